package cn.com.talvevo.angel.request;

/**
 * 对称解密服务的请求数据类 <br>
 * 
 */
public class WSSymmDecryptRequestSet implements WSRequestSet {
	/**
	 * 导出密钥产生器对称加、解密密钥的Base64编码串
	 */
	private String symmKey;
	/**
	 * 待解密数据的Base64编码串
	 */
	private String encryptData;

	public String write2XMLString() {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSdoSymDecrypt\">");
		bf.append("<EncryptedData>").append(this.encryptData).append(
				"</EncryptedData>");
		bf.append("<Key>").append(this.symmKey).append("</Key>");
		bf.append("</Request>");
		bf.append("</DSignContext>");
		return bf.toString();
	}

	/**
	 * @return Returns the symmKey.
	 */
	public String getSymmKey() {
		return symmKey;
	}

	/**
	 * @param symmKey
	 *            The symmKey to set.
	 */
	public void setSymmKey(String symmKey) {
		this.symmKey = symmKey;
	}

	/**
	 * @return Returns the encryptData.
	 */
	public String getEncryptData() {
		return encryptData;
	}

	/**
	 * @param encryptData
	 *            The encryptData to set.
	 */
	public void setEncryptData(String encryptData) {
		this.encryptData = encryptData;
	}
}
