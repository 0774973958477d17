/*
 * Carries one string, the server's parse result for XML-format signed data, on top of what
 * ResponseSet provides, through a plain getter and setter.
 */
package cn.com.talvevo.angel.response;

import cn.com.talvevo.assp.css.util.ResponseSet;

/**
 * <h1>SVSP ActiveX 解析XML格式签名数据接口返回结果集</h1>
 * <b>功能详细描述：</b><br>
 * 解析XML格式签名数据<br>
 */
public class WSParseXMLSignedDataResponseSet extends ResponseSet {
    private static final long serialVersionUID = 8764011363847955078L;
    private String parsedInfo;  // 服务器解析结果

    public String getParsedInfo() {
        return parsedInfo;
    }

    public void setParsedInfo(String parsedInfo) {
        this.parsedInfo = parsedInfo;
    }

}
