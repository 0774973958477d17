/*
 * Wraps a certificate usage value in a WSgetServerCertificate request, placing CertUsage inside
 * ParaInfo under Request and DSignContext.
 */
package cn.com.talvevo.angel.request;

import cn.com.talvevo.assp.css.client.CSSException;

/**
 * 获取服务器签名证书服务的请求数据类 <br>
 * 
 */
public class GetServerCertificateRequestSet implements WSRequestSet {
	private String certUsage; // 证书用途值

	/**
	 * @return Returns the certUsage.
	 */
	public String getCertUsage() {
		return certUsage;
	}

	/**
	 * @param certUsage
	 *            The certUsage to set.
	 */
	public void setCertUsage(String certUsage) {
		this.certUsage = certUsage;
	}

	public String write2XMLString() throws CSSException {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSgetServerCertificate\">");
		bf.append("<ParaInfo>");
		// certUsage is appended unchanged, so if it was never set it is written as the text null,
		// and markup characters in it are not escaped.
		bf.append("<CertUsage>").append(certUsage).append("</CertUsage>");
		bf.append("</ParaInfo>");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();

	}

}
