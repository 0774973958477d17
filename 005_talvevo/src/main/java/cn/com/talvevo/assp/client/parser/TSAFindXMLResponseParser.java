/*
 * Fills a TSAFindResponseSet from a time-stamp lookup reply. The doDSignResult element carries the
 * status and any errors, DTsaData becomes an input stream, and DTsaSid becomes a string. Elements
 * are visited in document order, and a failed status ends the scan.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.client.response.TSAFindResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;
import java.io.InputStream;

/**
 * TSA查询XML返回结果解析器
 * 
 * @see XMLResponseParser
 */
public class TSAFindXMLResponseParser extends XMLResponseParser {

    protected ResponseSet parse(SimpleElement _selement) throws IOException {

        TSAFindResponseSet _response = new TSAFindResponseSet("1.0");
        _response.setSvcType(10);

        Object[] vObjse = _selement.getChildElements();
        SimpleElement vSimElement = null;
        for (int j = 0; j < vObjse.length; j++) {
            String tStr = null;
            vSimElement = (SimpleElement) vObjse[j];

            if (vSimElement != null) {
                // 判断调用TSA查询接口是否成功
                if (vSimElement.getTagName().equals("doDSignResult")) {
                    tStr = vSimElement.getAttribute("status");
                    // Only "true" in any case counts as success; a missing status attribute
                    // becomes false.
                    boolean tBoolResult = new Boolean(tStr).booleanValue();
                    _response.setSucceed(tBoolResult);
                    if (!tBoolResult) {
                        tStr = vSimElement.getAttribute("errcode");
                        _response.setErrorCode(tStr);
                        tStr = vSimElement.getAttribute("errdesc");
                        _response.setErrorMessage(tStr);
                        // Leaving the loop here means that DTsaData or DTsaSid elements after a
                        // failed result are not stored.
                        break;
                    }
                }
                // TSA时间戳
                else if (vSimElement.getTagName().equals("DTsaData")) {
                    // The text reader is wrapped in a ReaderInputStream with the charset name
                    // "UTF-8", because this response type takes the time-stamp data as an
                    // InputStream, unlike the sign parser, which stores the reader.
                    InputStream tsaData = new ReaderInputStream(vSimElement
                            .getReader4Text(), "UTF-8");
                    _response.setTsaData(tsaData);
                } else if (vSimElement.getTagName().equals("DTsaSid")) {
                    // The serial id is read fully into a String, unlike the data.
                    _response.setTsaSid(vSimElement.getText());
                }
            }
        }

        vSimElement = null;
        vObjse = null;
        return _response;
    }

}
