/*
 * Holds the parameters of one request to a digital-envelope or digest service and turns them into
 * an XML request string. toXMLString picks one of five fixed XML layouts by the value of sid and
 * fills in only the fields that layout uses. Every field value passes through escapeXml first. The
 * certificate aliases are written by addAlias2XML into the CertAlias element of layouts 1 and 4.
 * All string fields start as "", so a request whose fields were never set still produces
 * well-formed, empty elements.
 */
package cn.com.talvevo.assp.css.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 请求数据业务类
 */
public class EnvelopRequestSet  implements Serializable{
 
    private static final long serialVersionUID = 0x001L;

    /**
     * Left null by default; addAlias2XML treats null and a zero-length array the same way and
     * writes an empty CertAlias element.
     */
    private String [] certAlias = null;

    /**
     * Chooses the request layout in toXMLString; only 1 to 5 produce output, so the default 0
     * yields an empty string.
     */
    private int sid = 0;

    // 待签名数据
    private String plainData = "";
    //明文类型，0为字符串，1为文件地址
    private String plainDataType = "";

    // 数字信封算法
    private String encAlg = "";
    // 数字摘要算法
    private String digestALG = "";
    // 签名信封数据
    private String signedEnvelopData = "";
    //签名数据
    private String envelopData = "";
    //业务类型ID
    private String applyID = "";

    /**
     *  将请求的数据转变成XML字符串
     * 
     *  @return 转换后的XML字符串
     */
    public String toXMLString() {
        // 3000 is only the starting capacity; the buffer grows if the plain data is longer.
        StringBuffer strbuf = new StringBuffer(3000);

        // Sign-and-envelope request: writes applyID, the plain data with its type fixed at "0"
        // regardless of plainDataType, the aliases, encAlg and digestALG.
        if (sid == 1) {
            strbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
            strbuf.append("<DSignContext Version =\"1.0\"><Request svcid=\"doSignEnvelop\">");
            strbuf.append("<ApplyID>").append(escapeXml(this.applyID)).append("</ApplyID>");
            strbuf.append("<PlainData type=\"0\">").append(escapeXml(this.plainData)).append("</PlainData>");
            strbuf.append("<CertAlias>");
            this.addAlias2XML(strbuf);
            strbuf.append("</CertAlias>");
            strbuf.append("<EncAlg>").append(escapeXml(this.encAlg)).append("</EncAlg>");
            strbuf.append("<DSDigestALG>").append(escapeXml(this.digestALG)).append("</DSDigestALG>");
            strbuf.append("</Request>");
            strbuf.append("</DSignContext>");
        } else if (sid == 2) {
            strbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
            strbuf.append("<DSignContext Version =\"1.0\">");
            strbuf.append("<Request svcid=\"verifyDSignEnvelop\">");
            strbuf.append("<SignedEnvelopData>").append(escapeXml(this.signedEnvelopData)).append("</SignedEnvelopData>");
            strbuf.append("<RequestRtnContent>");
            strbuf.append("<DSBaseInfo>"); 
            strbuf.append("<Item name=\"plaindata\"/>"); 
            strbuf.append("<Item name=\"dscert\"/>");
            strbuf.append("</DSBaseInfo>"); 
            strbuf.append("<DSCertBaseInfo>");
            strbuf.append("<Item name=\"sn\"/>");
            strbuf.append("<Item name=\"version\"/>");
            strbuf.append("<Item name=\"subjectdn\"/>");
            strbuf.append("<Item name=\"issuerdn\"/>");
            strbuf.append("</DSCertBaseInfo>"); 
            strbuf.append("</RequestRtnContent>"); 
            strbuf.append("</Request>");
            strbuf.append("</DSignContext>");
        }
        else if (sid == 3) {
            strbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
            strbuf.append("<DSignContext Version =\"2.0\">");
            strbuf.append("<Request svcid=\"doDigest\">");
            strbuf.append("<ParaInfo>");
            strbuf.append("<PlainText>").append(escapeXml(this.plainData)).append("</PlainText>");
            strbuf.append("<DigestALG>").append(escapeXml(this.digestALG)).append("</DigestALG>");
            strbuf.append("</ParaInfo>");
            strbuf.append("</Request>");
            strbuf.append("</DSignContext>");
        }
        else if (sid == 4) {
            strbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
            strbuf.append("<DSignContext Version =\"1.0\">");
            strbuf.append("<Request svcid=\"doEnvelop\">");
            // plainDataType goes into an attribute value; escaping turns a double quote into
            // &quot;, so the attribute stays well-formed.
            strbuf.append("<PlainData type=\"").append(escapeXml(this.plainDataType)).append("\">").append(escapeXml(this.plainData)).append("</PlainData>");
            strbuf.append("<CertAlias>");
            this.addAlias2XML(strbuf);
            strbuf.append("</CertAlias>");
            strbuf.append("<EncAlg>").append(escapeXml(this.encAlg)).append("</EncAlg>");
            strbuf.append("<DSDigestALG>").append(escapeXml(this.digestALG)).append("</DSDigestALG>");
            strbuf.append("</Request>");
            strbuf.append("</DSignContext>");
        }
        else if (sid == 5) {
            strbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
            strbuf.append("<DSignContext Version =\"1.0\">");
            strbuf.append("<Request svcid=\"verifyEnvelop\">");
            strbuf.append("<EnvelopData>").append(escapeXml(this.envelopData)).append("</EnvelopData>");
            strbuf.append("<RequestRtnContent>");
            strbuf.append("<DSBaseInfo>"); 
            strbuf.append("<Item name=\"plaindata\"/>"); 
            strbuf.append("<Item name=\"dscert\"/>");
            strbuf.append("</DSBaseInfo>"); 
            strbuf.append("<DSCertBaseInfo>");
            strbuf.append("<Item name=\"sn\"/>");
            strbuf.append("<Item name=\"version\"/>");
            strbuf.append("<Item name=\"subjectdn\"/>");
            strbuf.append("<Item name=\"issuerdn\"/>");
            strbuf.append("</DSCertBaseInfo>"); 
            strbuf.append("</RequestRtnContent>"); 
            strbuf.append("</Request>");
            strbuf.append("</DSignContext>");
        }

        // Any sid outside 1 to 5 matches no branch and returns "". A null field is written as the
        // text "null", because escapeXml returns null and StringBuffer appends it that way.
        return strbuf.toString();
    }

    // 将证书别名转换成字符串
    public void addAlias2XML(StringBuffer sb) {
        // Checked before any append, so a bad call leaves no partial output.
        if (sb == null) {
            throw new IllegalArgumentException("The argument sb is can't null");
        }
        // Each alias becomes its own element in array order, e.g. {"a","b&c"} gives
        // <alias>a</alias><alias>b&amp;c</alias>.
        if (this.certAlias != null && this.certAlias.length > 0) {
            for (int i=0; i<this.certAlias.length; i++) {
                sb.append("<alias>");
                sb.append(escapeXml(this.certAlias[i]));
                sb.append("</alias>");
            }
        }
        else {
            // Appending "" adds nothing, so the caller's surrounding CertAlias tags end up empty.
            sb.append("");
        }
    }

    // 转义XML特殊字符
    public static String escapeXml(String value) {
        // Null passes through unchanged instead of raising an exception.
        if (value == null) {
            return null;
        }
        // The capacity equals the input length and grows as the entities lengthen the text.
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Replaces the five predefined XML entity characters, so the value is safe inside both
            // element text and quoted attributes; e.g. a<"b' becomes a&lt;&quot;b&apos;.
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }


    /**
     * 
     * 重载的方法
     * @see java.lang.Object#toString()
     * 
     */
    public String toString() {
        // Only the class name, aliases and sid are shown, with no separators, e.g.
        // "…EnvelopRequestSetcertAlias:[x]sid:4".
        StringBuffer sb = new StringBuffer(50);
        sb.append(this.getClass().getName().toString());
        sb.append("certAlias:");
        // Arrays.toString prints "null" for a null array instead of throwing.
        sb.append(Arrays.toString(this.certAlias));
        sb.append("sid:");
        sb.append(this.sid);

        return sb.toString();
    }

    /**
     * @return 返回 certAlias
     */
    public String[] getCertAlias() {
        return certAlias;
    }
    /**
     * @param certAlias 要设置的 certAlias
     */
    public void setCertAlias(String[] certAlias) {
        // Keeps the caller's array reference, so later changes to that array appear in the next
        // toXMLString call.
        this.certAlias = certAlias;
    }
    /**
     * @return 返回 sid
     */
    public int getSid() {
        return sid;
    }
    /**
     * @param sid 要设置的 sid
     */
    public void setSid(int sid) {
        this.sid = sid;
    }
    /**
     * @return 返回 plaintext
     */
    public String getPlainData() {
        return plainData;
    }
    /**
     * @param plaintext 要设置的 plaintext
     */
    public void setPlainData(String plaintext) {
        // Used by sid 1 and 4 as PlainData and by sid 3 as PlainText.
        this.plainData = plaintext;
    }
    /**
     * @return 返回 encAlg
     */
    public String getEncAlg() {
        return encAlg;
    }
    /**
     * @param encAlg 要设置的 encAlg
     */
    public void setEncAlg(String encAlg) {
        // Written only for sid 1 and 4.
        this.encAlg = encAlg;
    }
    /**
     * @return 返回 digestALG
     */
    public String getDigestALG() {
        return digestALG;
    }
    /**
     * @param digestALG 要设置的 digestALG
     */
    public void setDigestALG(String digestALG) {
        // Written for sid 1 and 4 as DSDigestALG and for sid 3 as DigestALG.
        this.digestALG = digestALG;
    }

    /**
     * @return 返回 signedEnvelopData
     */
    public String getSignedEnvelopData() {
        return signedEnvelopData;
    }
    /**
     * @param signedEnvelopData 要设置的 signedEnvelopData
     */
    public void setSignedEnvelopData(String signedEnvelopData) {
        // Read only by the sid 2 layout.
        this.signedEnvelopData = signedEnvelopData;
    }

	/**
	 * @return 返回 envelopData。
	 */
	public String getEnvelopData() {
		return envelopData;
	}

	/**
	 * @param envelopData 要设置的 envelopData。
	 */
	public void setEnvelopData(String envelopData) {
		// Read only by the sid 5 layout.
		this.envelopData = envelopData;
	}

	/**
	 * @return 返回 applyID。
	 */
	public String getApplyID() {
		return applyID;
	}

	/**
	 * @param applyID 要设置的 applyID。
	 */
	public void setApplyID(String applyID) {
		// Sent only in the sid 1 request.
		this.applyID = applyID;
	}

    /**
     * 
     * @return plainDataType
     */
    public String getPlainDataType() {
        return plainDataType;
    }

    /**
     * 
     * @param plainDataType 要设置的 plainDataType
     */
    public void setPlainDataType(String plainDataType) {
        // Only the sid 4 layout writes this into the type attribute; sid 1 always writes "0".
        this.plainDataType = plainDataType;
    }
}
