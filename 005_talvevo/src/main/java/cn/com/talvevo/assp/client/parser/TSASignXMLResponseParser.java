/*
 * Fills a TSASignResponseSet from a time-stamp issue reply, matching the same doDSignResult status
 * tag as the lookup parser. On success the DTsaData text is kept as a reader and DTsaSid as a
 * string. On failure the error code and description are copied and scanning stops.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.client.response.TSASignResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;

/**
 * TSA签发XML返回结果解析器
 * 
 * @see XMLResponseParser
 */
public class TSASignXMLResponseParser extends XMLResponseParser {

    protected ResponseSet parse(SimpleElement selement) throws IOException {

        TSASignResponseSet _response = new TSASignResponseSet("1.0");
        _response.setSvcType(7);

        Object[] vObjse = selement.getChildElements();
        SimpleElement vSimElement = null;
        for (int j = 0; j < vObjse.length; j++) {
            String tStr = null;
            vSimElement = (SimpleElement) vObjse[j];

            if (vSimElement != null) {
                // 判断调用TSA签发接口是否成功
                if (vSimElement.getTagName().equals("doDSignResult")) {
                    tStr = vSimElement.getAttribute("status");
                    // The status is parsed without regard to case, so "True" succeeds, while null
                    // or "yes" fails.
                    boolean tBoolResult = new Boolean(tStr).booleanValue();
                    _response.setSucceed(tBoolResult);
                    if (!tBoolResult) {
                        tStr = vSimElement.getAttribute("errcode");
                        _response.setErrorCode(tStr);
                        tStr = vSimElement.getAttribute("errdesc");
                        _response.setErrorMessage(tStr);
                        // Children after a failed result element are ignored, so no time-stamp
                        // data from them reaches the response.
                        break;
                    }
                }
                // TSA时间戳
                else if (vSimElement.getTagName().equals("DTsaData")) {
                    // The reader goes to the response directly, without the InputStream wrapping
                    // used for lookup replies.
                    _response.setTsaDataReader(vSimElement.getReader4Text());
                } else if (vSimElement.getTagName().equals("DTsaSid")) {
                    _response.setTsaSid(vSimElement.getText());
                }
            }
        }

        vSimElement = null;
        vObjse = null;
        return _response;
    }

}
