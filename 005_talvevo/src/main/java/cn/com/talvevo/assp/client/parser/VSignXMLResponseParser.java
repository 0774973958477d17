/*
 * Parses a CMS signature-verification reply into a VSignResponseSet. parse reads the
 * verifyDSignResult status and passes each ReturnContent to parserRtnInfo4Verify. That method
 * flattens DSInfo into fields such as the digest, the algorithms, the file name and the signer
 * certificate, and stores DSCertInfo as a map. getItemMap4Verify builds both maps and may write
 * the plain-data reader straight into the response, so the response is passed through both
 * helpers.
 */
package cn.com.talvevo.assp.client.parser;

import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.client.response.VSignResponseSet;
import cn.com.talvevo.assp.css.util.parser.SimpleElement;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

/**
 * cms验签XML返回内容解析器
 * 
 * @see XMLResponseParser
 */
public class VSignXMLResponseParser extends XMLResponseParser {

    protected ResponseSet parse(SimpleElement _selement) throws IOException {

        VSignResponseSet _response = new VSignResponseSet("1.0");
        _response.setSvcType(2);

        Object[] vObjse = _selement.getChildElements();
        SimpleElement vSimElement = null;
        for (int j = 0; j < vObjse.length; j++) {
            vSimElement = (SimpleElement) vObjse[j];
            String tStr = null;
            if (vSimElement != null) {
                // 判断cms验签是否成功
                if (vSimElement.getTagName().equals("verifyDSignResult")) {
                    tStr = vSimElement.getAttribute("status");
                    // "true" in any case means success; null or any other text means failure.
                    boolean tBoolResult = new Boolean(tStr).booleanValue();
                    _response.setSucceed(tBoolResult);
                    if (!tBoolResult) {
                        tStr = vSimElement.getAttribute("errcode");
                        _response.setErrorCode(tStr);
                        tStr = vSimElement.getAttribute("errdesc");
                        _response.setErrorMessage(tStr);
                        // Ending the loop leaves any later ReturnContent unparsed.
                        break;
                    }
                } else if (vSimElement.getTagName().equals("ReturnContent")) { // 返回内容列表
                    this.parserRtnInfo4Verify(vSimElement, _response);
                }
            }
        }
        return _response;
    }

    /**
     * 对返回内容进行解析
     * 
     * @param _selement
     * @param _response
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public void parserRtnInfo4Verify(SimpleElement _selement,
            VSignResponseSet _response) throws IOException {
        Object[] tobjse = _selement.getChildElements();
        SimpleElement ttse = null;
        for (int j = 0; j < tobjse.length; j++) {
            ttse = (SimpleElement) tobjse[j];
            if (ttse != null) {
                // 验证数据信息
                if (ttse.getTagName().equals("DSInfo")) {
                    HashMap dsInfos = getItemMap4Verify(ttse, _response);
                    // A null map means that DSInfo had no children; skipping it leaves every
                    // signature field unset.
                    if (dsInfos == null) {
                        continue;
                    }
                    // A plaindata Item with stream="true" never reaches the map, because its
                    // reader was already set, so nothing here overwrites it. Without the stream
                    // attribute, the text is stored in the map and wrapped in a StringReader here.
                    if (dsInfos.containsKey("plaindata")
                            && dsInfos.get("plaindata") != null) {
                        _response.setSourceDataReader(new StringReader(
                                (String) dsInfos.get("plaindata")));
                    }
                    // Missing keys give null, so any absent Item sets its field to null.
                    _response.setDigestAlg((String) dsInfos.get("digestalg"));
                    
                    if(dsInfos.get("digestdata") != null)
                        _response.setDigestData(((String)dsInfos.get("digestdata")).getBytes());
                    
                    _response.setDsAlg((String) dsInfos.get("dsalg"));
                    // This value comes from the fileName attribute of an Item; an Item named
                    // fileName would be stored under "filename" instead.
                    _response.setFileName((String) dsInfos.get("fileName"));
                    _response.setDsCertBase64((String) dsInfos.get("dscert"));
                }
                // 证书信息
                else if (ttse.getTagName().equals("DSCertInfo")) {
                    _response.setDsCertInfo(getItemMap4Verify(ttse, _response));
                }
            }
        }

        ttse = null;
        tobjse = null;
    }

    /**
     * Returns null when there are no children. A plaindata Item whose stream attribute equals
     * "true" in any case is left out of the map, and its text reader is set on the response
     * instead.
     */
    @SuppressWarnings("unchecked")
    private HashMap getItemMap4Verify(SimpleElement _selement,
            VSignResponseSet _response) throws IOException {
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
                        if (tname.equals("plaindata")
                                && ttse.getAttribute("stream") != null
                                && ttse.getAttribute("stream")
                                        .equalsIgnoreCase("true")) {
                            _response.setSourceDataReader(ttse
                                    .getReader4Text());
                        } else {
                            tvalue = ttse.getText();
                            // Other names become lower-cased keys, and for duplicates the last
                            // value is kept.
                            tmap.put(tname.toLowerCase(), tvalue);
                        }
                    }
                    tname = ttse.getAttribute("fileName");
                    if (tname != null && tname.length() > 0) {
                        // The value is decoded with the platform default charset, and the key
                        // stays "fileName".
                        tmap.put("fileName", new String(Base64.decodeBase64(tname
                                    .getBytes())));
                    }
                }
            }
        }
        return tmap;
    }

}
