package cn.com.talvevo.angel.request;

/**
 * @ClassName WSSymmEncryptRequestSet
 * @Description 对称加密服务的请求数据类
 * 
 */
public class WSSymmEncryptRequestSet implements WSRequestSet {
	/**
	 * 导出密钥产生器对称加、解密密钥的Base64编码串
	 */
	private String symmKey;
	/**
	 * 待加密数据的Base64编码串
	 */
	private String plainData;

	public String write2XMLString() {
		StringBuffer bf = new StringBuffer(3000);
		bf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r");
		bf.append("<DSignContext Version =\"1.0\">");
		bf.append("<Request svcid=\"WSdoSymEncrypt\">");
		bf.append("<PlainData>").append(this.plainData).append("</PlainData>");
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
	 * @return Returns the plainData.
	 */
	public String getPlainData() {
		return plainData;
	}

	/**
	 * @param plainData
	 *            The plainData to set.
	 */
	public void setPlainData(String plainData) {
		this.plainData = plainData;
	}
}
