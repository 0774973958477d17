/*
 * Turns the children of a symmetric-decryption reply into a SymmDecryptResponseSet. It reads the
 * result status, copies the error code and message when the status is a failure, and keeps the
 * plain data as a reader. Children are scanned once in document order, so the fields that get set
 * depend on where the result element sits.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.client.response.SymmDecryptResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;

/**
 * 对称解密XML返回结果解析器
 */
public class SymmDecryptXMLResponseParser extends XMLResponseParser {

    protected ResponseSet parse(SimpleElement _selement) throws IOException {
        SymmDecryptResponseSet response = new SymmDecryptResponseSet("1.0");
        response.setSvcType(6);
        Object[] vObjse = _selement.getChildElements();
        SimpleElement vSimElement = null;
        for (int j = 0; j < vObjse.length; j++) {
            String tStr = null;
            vSimElement = (SimpleElement) vObjse[j];
            if (vSimElement != null) {
                String name = vSimElement.getTagName();
                // The result tag is trimmed before it is compared, so surrounding whitespace still
                // matches; the PlainData branch below compares the name untrimmed.
                if (name != null && !"".equals(name)
                        && "doSymDecryptResult".equals(name.trim())) {
                    tStr = vSimElement.getAttribute("status");
                    // Parsing a Boolean accepts "true" in any case. A missing attribute, or text
                    // such as "1", gives false and takes the error path.
                    boolean tBoolResult = new Boolean(tStr).booleanValue();
                    response.setSucceed(tBoolResult);
                    if (!tBoolResult) {
                        // 判断对称解密是否成功
                        tStr = vSimElement.getAttribute("errcode");
                        response.setErrorCode(tStr);
                        tStr = vSimElement.getAttribute("errdesc");
                        response.setErrorMessage(tStr);
                        // Scanning stops at the first failure, so a PlainData element after the
                        // result is never read, while one before it is already stored.
                        break;
                    }
                } else if (vSimElement.getTagName().equals("PlainData")) {
                    // 读取明文数据
                    response.setSourceDataReader(vSimElement.getReader4Text());
                }
            }
        }
        vSimElement = null;
        vObjse = null;
        return response;
    }
}
