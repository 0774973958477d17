/*
 * Parses a time-stamp verification reply into a TSAVerifyResponseSet. parse reads the
 * verifyDSignResult status and hands each ReturnContent element to parserRtnInfo. That method
 * turns the DSInfo and DSCertInfo children into maps through getItemMap, keyed by the lower-cased
 * name of each Item.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.client.response.TSAVerifyResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * TSA验证XML返回结果解析器
 * 
 * @see XMLResponseParser
 */
public class TSAVerifyXMLResponseParser extends XMLResponseParser {

    protected ResponseSet parse(SimpleElement selement) throws IOException {

        TSAVerifyResponseSet _response = new TSAVerifyResponseSet("1.0");
        _response.setSvcType(8);

        Object[] vObjse = selement.getChildElements();
        SimpleElement vSimElement = null;
        for (int j = 0; j < vObjse.length; j++) {
            vSimElement = (SimpleElement) vObjse[j];
            String tStr = null;
            if (vSimElement != null) {
                // 判断调用TSA验证接口是否成功
                if (vSimElement.getTagName().equals("verifyDSignResult")) {
                    tStr = vSimElement.getAttribute("status");
                    // "true" in any case means success; anything else, including a missing
                    // attribute, fills the error fields.
                    boolean tBoolResult = new Boolean(tStr).booleanValue();
                    _response.setSucceed(tBoolResult);
                    if (!tBoolResult) {
                        tStr = vSimElement.getAttribute("errcode");
                        _response.setErrorCode(tStr);
                        tStr = vSimElement.getAttribute("errdesc");
                        _response.setErrorMessage(tStr);
                        // Stops at the first failure, so a ReturnContent after a failed result is
                        // never parsed.
                        break;
                    }
                } else if (vSimElement.getTagName().equals("ReturnContent")) { // 返回内容列表
                    // A second ReturnContent overwrites the maps set by the first.
                    this.parserRtnInfo(vSimElement, _response);
                }
            }
        }

        vSimElement = null;
        vObjse = null;
        return _response;
    }

    /**
     * 对返回内容进行解析
     * 
     * @param _selement
     *            root
     * @param _response
     *            响应数据集
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public void parserRtnInfo(SimpleElement _selement,
            TSAVerifyResponseSet _response) throws IOException {
        Object[] tobjse = _selement.getChildElements();
        SimpleElement ttse = null;
        for (int j = 0; j < tobjse.length; j++) {
            ttse = (SimpleElement) tobjse[j];
            if (ttse != null) {
                // 验证数据信息
                if (ttse.getTagName().equals("DSInfo")) {
                    // The response receives null when DSInfo has no children.
                    _response.setDsBaseInfo(getItemMap(ttse));
                }
                // 证书信息
                else if (ttse.getTagName().equals("DSCertInfo")) {
                    _response.setDsCertInfo(getItemMap(ttse));
                }
            }
        }

        ttse = null;
        tobjse = null;
    }

    /**
     * Returns null when the element has no children, and an empty map when none of its children is
     * an Item.
     */
    @SuppressWarnings("unchecked")
    private Map getItemMap(SimpleElement _selement) throws IOException {
        HashMap tmap = null;
        Object[] tobjse = _selement.getChildElements();
        SimpleElement ttse = null;
        String tname = null;
        String tvalue = null;
        if (tobjse != null && tobjse.length > 0) {
            tmap = new HashMap(tobjse.length);
            for (int j = 0; j < tobjse.length; j++) {
                ttse = (SimpleElement) tobjse[j];
                if (ttse != null && ttse.getTagName().equals("Item")) {
                    tname = ttse.getAttribute("name");
                    if (tname != null && tname.length() > 0) {
                        tvalue = ttse.getText();
                        // Keys are lower-cased, so name="DSAlg" is stored as "dsalg"; a later Item
                        // with the same lower-cased name replaces the earlier value.
                        tmap.put(tname.toLowerCase(), tvalue);
                    }

                    // The fileName attribute is checked on every Item, whatever its name. Its
                    // value is Base64-decoded with the platform default charset, and it is kept
                    // under the key "fileName", which is not lower-cased; the last Item that has
                    // the attribute wins.
                    tname = ttse.getAttribute("fileName");
                    if (tname != null && tname.length() > 0) {
                        tmap.put("fileName", new String(Base64.decodeBase64(tname
                                .getBytes())));
                    }
                }
            }
            return tmap;
        } else {
            return tmap;
        }
    }
}
