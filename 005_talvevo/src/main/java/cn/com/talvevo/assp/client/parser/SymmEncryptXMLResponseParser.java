/*
 * Builds a SymmEncryptResponseSet from the children of a symmetric-encryption reply. The
 * doSymEncryptResult element gives the status and, on failure, the error code and message.
 * EncryptedData is handed on as a reader rather than read into a string.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.client.response.SymmEncryptResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;

/**
 * 对称加密XML返回结果解析器
 */
public class SymmEncryptXMLResponseParser extends XMLResponseParser {

    protected ResponseSet parse(SimpleElement _selement) throws IOException {
        SymmEncryptResponseSet response = new SymmEncryptResponseSet("1.0");
        response.setSvcType(5);

        Object[] vObjse = _selement.getChildElements();
        SimpleElement vSimElement = null;
        for (int j = 0; j < vObjse.length; j++) {
            String tStr = null;
            vSimElement = (SimpleElement) vObjse[j];
            if (vSimElement != null) {
                if (vSimElement.getTagName().equals("doSymEncryptResult")) {
                    // 判断对称加密是否成功
                    tStr = vSimElement.getAttribute("status");
                    // "TRUE" or "true" counts as success; null, empty or any other value counts as
                    // failure.
                    boolean tBoolResult = new Boolean(tStr).booleanValue();
                    response.setSucceed(tBoolResult);
                    if (!tBoolResult) {
                        tStr = vSimElement.getAttribute("errcode");
                        response.setErrorCode(tStr);
                        tStr = vSimElement.getAttribute("errdesc");
                        response.setErrorMessage(tStr);
                        // The scan ends on failure, so an EncryptedData element that follows the
                        // result is skipped, but one that precedes it stays set.
                        break;
                    }
                } else if (vSimElement.getTagName().equals("EncryptedData")) {
                    // 读取密文数据
                    response.setEncryptDataReader(vSimElement.getReader4Text());
                }
            }
        }

        vSimElement = null;
        vObjse = null;
        return response;
    }

}
