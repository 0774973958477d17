/*
 * Holds the parameters of one client request to the signing server and turns them into
 * DSignContext request XML through toXMLString. Callers fill it through setters, and sid picks
 * what toXMLString writes: 1 a doDSign signing request, 2 a verifyDSign verification request, 3 a
 * genRandom request. Any other sid adds nothing between the DSignContext header and the closing
 * tags. Some setters also change other fields. setDSignMode derives containDsCert and
 * containPlainData, while setVerifyMode and setReqDSBaseKeys switch return flags on. destroy
 * clears and nulls the four name lists, and toXMLString then leaves their sections out.
 */
package cn.com.talvevo.assp.css.util;

import cn.com.talvevo.assp.css.client.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 请求数据封装类
 */
public class RequestSet implements Serializable {
	/**
	 * signedData 签名原文的签名值
	 * plainData 原文
	 */
	private String signedData;
	private String plainData;
	/**
	 * Written escaped into ApplyID of a signing request; starts as the empty string rather than
	 * null.
	 */
	private String applyID = "";
	/**
	 * Mode code written into DSignMode for signing requests; it has no other setter than
	 * setDSignMode, which also derives containDsCert and containPlainData from it.
	 */
	private int dsignMode;
	/** 业务标识 */
	private int sid = 0;
	/** 摘要算法 */
	private String digestAlg;
	/** 返回Web Service名称 */
	private String svcName;
	/** 数字签名数据类型 */
	private int signedDataType = 0;
	/** 原文数据类型 */
	private int plainDataType = 0;

	/** 控制验证数字 */
	private int verifyMode;
	/** 与服务器的通讯协议版本号 */
	private String version = "";
	/** 用户证书或数字信封的标示方式 */
	private int dsCertIODType = 0;
	/** 要获取的原公共基本信息项名称 */
	private List dsBaseParaInfoList;
	/** 要获取的用户证书基本信息项名称 */
	private List dsCertBaseParaInfoList;
	/** 要获取的TSA证书基本信息项名称 */
	private List tsaCertBaseParaInfoList;
	/** 要获取的用户证书扩展信息项名称 */
	private List dsCertExtParaInfoList;
	/** 签名证书 */
	private String dsCert = "";
	/** 签名算法 */
	private String dsAlg = "";
	/**
	 * The return flags start off. setVerifyMode and setReqDSBaseKeys can switch several of them
	 * on, and only the plain setters switch them back off.
	 */
	private boolean returnPlainData = false;
	private boolean returnDsCert = false;
	private boolean returnDsAlg = false;
	private boolean returnDigestAlg = false;
	private boolean returnDigestData = false;
	/**
	 * containPlainData and containDsCert have no setters; setDSignMode derives them from the mode
	 * value.
	 */
	private boolean containPlainData = false;
	private boolean containDsCert = false;
	private boolean returnDefCertInfo = false;
	/**
	 * Written into EncAlg only in a verification request whose verifyMode is 3.
	 */
	private String encryptAlg;
	/**
	 * Escaped into VerifySignCertIssuerAndSN only when a verification request has verifyMode 3.
	 */
	private String issuerAndSn;
	/** 生成随机数长度 */
	private int randomLength;

	/**
	 * Starts all four name lists empty. A new verification request therefore writes no DSBaseInfo,
	 * DSCertBaseInfo or TSACertBaseInfo section, but does write an empty DSCertExtInfo element.
	 */
	public RequestSet() {
		this.dsBaseParaInfoList = new ArrayList(0);
		this.dsCertBaseParaInfoList = new ArrayList(0);
		this.dsCertExtParaInfoList = new ArrayList(0);
		this.tsaCertBaseParaInfoList = new ArrayList(0);
	}

	public void setReturnPlainData(boolean _value) {
		this.returnPlainData = _value;
	}

	public boolean isReturnPlainData() {
		return this.returnPlainData;
	}

	public void setReturnDigestData(boolean _value) {
		this.returnDigestData = _value;
	}

	public boolean isReturnDigestData() {
		return this.returnDigestData;
	}

	public void setReturnDigestAlg(boolean _value) {
		this.returnDigestAlg = _value;
	}

	public boolean isReturnDigestAlg() {
		return this.returnDigestAlg;
	}

	public void setReturnDsCert(boolean _value) {
		this.returnDsCert = _value;
	}

	public boolean isReturnDsCert() {
		return this.returnDsCert;
	}

	public boolean isContainDsCert() {
		return containDsCert;
	}

	public boolean isContainPlainData() {
		return containPlainData;
	}

	public void setReturnDsAlg(boolean _value) {
		this.returnDsAlg = _value;
	}

	public boolean isReturnDsAlg() {
		return this.returnDsAlg;
	}

	/**
	 * @param _data
	 *            The signedData to set.
	 */
	public void setSignedData(String _data) {
		this.signedData = _data;
	}

	/**
	 * @return Returns the signedData.
	 */
	public String getSignedData() {
		return signedData;
	}

	/**
	 * @param _data
	 *            The plainData to set.
	 */
	public void setPlainData(String _data) {
		this.plainData = _data;
	}

	/**
	 * @return Returns the plainData.
	 */
	public String getPlainData() {
		return plainData;
	}

	public String getEncryptAlg() {
		return encryptAlg;
	}

	public void setEncryptAlg(String encryptAlg) {
		this.encryptAlg = encryptAlg;
	}

	public String getIssuerAndSn() {
		return issuerAndSn;
	}

	public void setIssuerAndSn(String issuerAndSn) {
		this.issuerAndSn = issuerAndSn;
	}

	/**
	 * @param _type
	 *            The dsignMode to set; also decides whether the certificate
	 *            and the plain data are contained.
	 */
	public void setDSignMode(int _type) {
		this.dsignMode = _type;
		// Mode decides two flags: 0 neither, 1 certificate only, 2 plain data only, 3 both.
		// Example: mode 2 gives containDsCert false and containPlainData true. Any value outside 0
		// to 3 is still stored in dsignMode as given, with both flags cleared as for 0.
		switch (_type) {
		case 0:
			containDsCert = false;
			containPlainData = false;
			break;
		case 1:
			containDsCert = true;
			containPlainData = false;
			break;
		case 2:
			containDsCert = false;
			containPlainData = true;
			break;
		case 3:
			containDsCert = true;
			containPlainData = true;
			break;
		default:
			containDsCert = false;
			containPlainData = false;
		}
	}

	/**
	 * @return Returns the signedDataType.
	 */
	public int getSignedDataType() {
		return signedDataType;
	}

	/**
	 * @param _value
	 *            The signedDataType to set.
	 */
	public void setSignedDataType(int _value) {
		this.signedDataType = _value;
	}

	public void setPlainDataType(int _srctype) {
		this.plainDataType = _srctype;
	}

	public int getPlainDataType() {
		return this.plainDataType;
	}

	/**
	 * @param _verifyMode
	 *            The verifyMode to set.
	 */
	public void setVerifyMode(int _verifyMode) {
		// Mode 2 forces the digest algorithm and digest data to be returned. Other modes leave
		// both flags as they were, so calling with 2 and then 1 keeps them on.
		if (_verifyMode == 2) {
			this.returnDigestAlg = true;
			this.returnDigestData = true;
		}
		this.verifyMode = _verifyMode;
	}

	public int getVerifyMode() {
		return this.verifyMode;
	}

	/**
	 * @param _sid
	 *            The sid to set.
	 */
	public void setSid(int _sid) {
		this.sid = _sid;
	}

	/**
	 * @return Returns the sid.
	 */
	public int getSid() {
		return sid;
	}

	/**
	 * @param _svcname
	 *            The svcName to set.
	 */
	public void setSvcName(String _svcname) {
		this.svcName = _svcname;
	}

	/**
	 * @return Returns the svcName.
	 */
	public String getSvcName() {
		return svcName;
	}

	/**
	 * @param _version
	 *            The version to set.
	 */
	public void setVersion(String _version) {
		this.version = _version;
	}

	/**
	 * @return Returns the version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param _alg
	 *            The signature algorithm to set.
	 */
	public void setDsAlg(String _alg) {
		this.dsAlg = _alg;
	}

	/**
	 * @return Returns the signature algorithm.
	 */
	public String getDsAlg() {
		return dsAlg;
	}

	/**
	 * @param _cert
	 *            The signer's certificate to set.
	 */
	public void setDsCert(String _cert) {
		this.dsCert = _cert;
	}

	/**
	 * @return Returns the signer's certificate.
	 */
	public String getDsCert() {
		return dsCert;
	}

	/**
	 * @param _list
	 *            设置需要获取的用户证书基本信息项
	 */
	public void setReqCertBaseKeys(List _list) {
		// Stores the caller's list itself, not a copy. Later changes by the caller show up in
		// toXMLString, and destroy clears the caller's list.
		this.dsCertBaseParaInfoList = _list;
	}

	/**
	 * @param _list
	 *            设置需要获取的TSA证书基本信息项
	 */
	public void setReqTsaCertBaseKeys(List _list) {
		this.tsaCertBaseParaInfoList = _list;
	}

	/**
	 * @return 获取需要返回的用户证书基本信息项
	 */
	public List getReqCertBaseKeys() {
		return this.dsCertBaseParaInfoList;
	}

	/**
	 * @param _list
	 *            设置需要获取的用户证书扩展信息项
	 */
	public void setReqCertExtKeys(List _list) {
		// Like the other list setters, keeps the caller's reference. A null list removes the
		// DSCertExtInfo section from the XML.
		this.dsCertExtParaInfoList = _list;
	}

	public int getDsCertOidType() {
		return this.dsCertIODType;
	}

	/**
	 * 设置用户证书或数字信封的标示方式
	 * 
	 * @param _value
	 */
	public void setDsCertOidType(int _value) {
		this.dsCertIODType = _value;
	}

	/**
	 * @return 获取需要返回的扩展项
	 */
	public List getReqCertExtKeys() {
		return this.dsCertExtParaInfoList;
	}

	/**
	 * 设置要返回的公共基本信息项 。其中包含原文（plaindata）,证书（dscert）,原报文摘要（digestalg）,签名值要求返回的项
	 * 
	 * @param _list
	 */
	public void setReqDSBaseKeys(List _list) {
		// Besides storing the list, switches on the return flag for each exact lowercase name
		// found: plaindata, dscert, dsalg, digestalg and digestdata. Flags already on stay on, and
		// a null list is stored but sets nothing. Example: a list of "dscert" and "DigestAlg" sets
		// only returnDsCert, because contains compares case-sensitively.
		this.dsBaseParaInfoList = _list;
		if (_list != null) {
			dsBaseParaInfoList = _list;
			if (_list.contains("plaindata")) {
				this.returnPlainData = true;
			}
			if (_list.contains("dscert")) {
				this.returnDsCert = true;
			}
			if (_list.contains("dsalg")) {
				this.returnDsAlg = true;
			}
			if (_list.contains("digestalg")) {
				this.returnDigestAlg = true;
			}
			if (_list.contains("digestdata")) {
				this.returnDigestData = true;
			}
		}
	}

	/**
	 * @return 获取公共基本信息项
	 */
	public List getReqDSBaseKeys() {
		return this.dsBaseParaInfoList;
	}

	/**
	 * 接口中对象销毁
	 */
	public void destroy() {
		// Each list is cleared before the reference is dropped, which also empties any list a
		// caller passed in. Later toXMLString and toString calls treat the nulled lists as absent.
		if (dsCertBaseParaInfoList != null) {
			dsCertBaseParaInfoList.clear();
			dsCertBaseParaInfoList = null;
		}
		if (tsaCertBaseParaInfoList != null) {
			tsaCertBaseParaInfoList.clear();
			tsaCertBaseParaInfoList = null;
		}
		if (dsCertExtParaInfoList != null) {
			dsCertExtParaInfoList.clear();
			dsCertExtParaInfoList = null;
		}
		if (dsBaseParaInfoList != null) {
			dsBaseParaInfoList.clear();
			dsBaseParaInfoList = null;
		}
	}

	/**
	 * 生成符合要求的XML
	 * 
	 * @return String
	 */
	public String toXMLString() {
		StringBuffer stringbuffer = new StringBuffer(3000);
		// The XML declaration is followed by a carriage return, not a newline.
		stringbuffer
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r");
		stringbuffer.append("<DSignContext Version =\"1.0\">");
		// Request body by service: sid 1 signs, 2 verifies, 3 asks for random data.
		if (this.sid == 1) {
			stringbuffer.append("<Request svcid=\"doDSign\">");
			// Apply ID and plain data go through EnvelopRequestSet.escapeXml. The digest algorithm
			// below is appended raw, and its element is left out when it is null.
			stringbuffer.append("<ApplyID>").append(EnvelopRequestSet.escapeXml(this.applyID)).append("</ApplyID>");
			// 添加要签名的原文
			stringbuffer.append("<PlainData type=\"").append(this.plainDataType)
					.append("\">").append(EnvelopRequestSet.escapeXml(this.plainData)).append("</PlainData>");
			// 添加数字签名模式
			stringbuffer.append("<DSignMode>").append(this.dsignMode).append(
					"</DSignMode>");
			// 添加签名摘要算法
			if (this.digestAlg != null) {
				stringbuffer.append("<DSDigestALG>").append(this.digestAlg)
						.append("</DSDigestALG>");
			}
		} else if (this.sid == 2) {
			stringbuffer.append("<Request svcid=\"verifyDSign\">");
			// Plain data is optional for verification. It is written only when non-empty, and
			// without the type attribute used when signing.
			if (this.plainData != null && this.plainData.length() > 0) {
				stringbuffer.append("<PlainData>").append(EnvelopRequestSet.escapeXml(this.plainData))
						.append("</PlainData>");
			}
			// 数字签名数据
			stringbuffer.append("<DSignData verifyMode=\"").append(
					this.verifyMode).append("\">").append(EnvelopRequestSet.escapeXml(this.signedData))
					.append("</DSignData>");
			// 验证模式 3：按颁发者和序列号验证签名
			if (this.verifyMode == 3) {
				// 是否根据颁发者和序列号验证枚举类型和需要用到的加密算法
				stringbuffer.append(
						"<VerifySignCertIssuerAndSN paramType=\"").append(Config.getInstance().getP1VerifyCertId()).append("\">");
				stringbuffer.append(EnvelopRequestSet.escapeXml(issuerAndSn));
				stringbuffer.append("</VerifySignCertIssuerAndSN>");
				// Digest and encryption algorithms are appended unescaped; a null value appears as
				// the text null, as StringBuffer writes it.
				stringbuffer.append("<DSDigestALG>");
				stringbuffer.append(this.digestAlg);
				stringbuffer.append("</DSDigestALG>");
				stringbuffer.append("<EncAlg>");
				stringbuffer.append(this.encryptAlg);
				stringbuffer.append("</EncAlg>");
			}
			// RequestRtnContent is always written in a verification request, even when no list has
			// items.
			stringbuffer.append("<RequestRtnContent>");
			String tmpStr = null;
			// 要获取的公共基本信息项
			if (dsBaseParaInfoList != null && dsBaseParaInfoList.size() > 0) {
				stringbuffer.append("<DSBaseInfo>");
				for (int i = 0; i < dsBaseParaInfoList.size(); i++) {
					// Names in this list are lowercased but not trimmed, unlike the certificate
					// and TSA lists, and null entries are skipped. Entries are cast to String, so
					// a list holding another type throws ClassCastException.
					tmpStr = (String) dsBaseParaInfoList.get(i);
					if (tmpStr != null) {
						stringbuffer.append("<Item name=\"").append(
								tmpStr.toLowerCase()).append("\"/>");
					}
				}
				stringbuffer.append("</DSBaseInfo>");
			}
			// 要获取的签名证书基本信息项
			if (dsCertBaseParaInfoList != null
					&& dsCertBaseParaInfoList.size() > 0) {
				stringbuffer.append("<DSCertBaseInfo>");
				for (int i = 0; i < dsCertBaseParaInfoList.size(); i++) {
					// Each name is trimmed and lowercased; for example " CN " becomes "cn".
					tmpStr = (String) dsCertBaseParaInfoList.get(i);
					if (dsCertBaseParaInfoList.get(i) != null) {
						stringbuffer.append("<Item name=\"").append(
								tmpStr.trim().toLowerCase()).append("\"/>");
					}
				}
				stringbuffer.append("</DSCertBaseInfo>");
			}

			// 要获取的TSA证书基本信息项
			if (this.tsaCertBaseParaInfoList != null
					&& this.tsaCertBaseParaInfoList.size() > 0) {
				stringbuffer.append("<TSACertBaseInfo>");
				for (int i = 0; i < this.tsaCertBaseParaInfoList.size(); i++) {
					tmpStr = (String) this.tsaCertBaseParaInfoList.get(i);
					if (this.tsaCertBaseParaInfoList.get(i) != null) {
						stringbuffer.append("<Item name=\"").append(
								tmpStr.trim().toLowerCase()).append("\"/>");
					}
				}
				stringbuffer.append("</TSACertBaseInfo>");
			}
			// 要获取的签名证书扩展信息项
			if (dsCertExtParaInfoList != null) {
				stringbuffer.append("<DSCertExtInfo>");
				for (int i = 0; i < dsCertExtParaInfoList.size(); i++) {
					tmpStr = (String) dsCertExtParaInfoList.get(i);
					if (tmpStr != null) {
						stringbuffer.append("<Item name=\"").append(
								tmpStr.toLowerCase()).append("\"/>");
					}
				}
				stringbuffer.append("</DSCertExtInfo>");
			}
			stringbuffer.append("</RequestRtnContent>");

			tmpStr = null;
		} else if (this.sid == 3) {
			// A random-number request sends only randomLength, with no check on its value.
			stringbuffer.append("<Request svcid=\"genRandom\">");
			stringbuffer.append("<ParaInfo>");
			stringbuffer.append("<Length>").append(this.randomLength).append(
					"</Length>");
			stringbuffer.append("</ParaInfo>");
		}
		// The closing tags are appended for every sid.
		stringbuffer.append("</Request>");
		stringbuffer.append("</DSignContext>");

		return stringbuffer.toString();
	}

	/**
	 * 输出请求的主要内容
	 */
	public String toString() {
		// Plain and signed data are printed in full, and a null field prints as an empty value. Of
		// the lists, only the certificate base names appear, joined with semicolons, for example
		// "cn;o".
		StringBuffer sb = new StringBuffer(50);
		if (this.plainData != null) {
			sb.append("srcData:").append(this.plainData).append("\n");
		} else {
			sb.append("srcData:").append("\n");
		}
		if (this.signedData != null) {
			sb.append("signedData:").append(this.signedData).append("\n");
		} else {
			sb.append("signedData:").append("\n");
		}
		if (this.svcName != null) {
			sb.append("svcName:").append(this.svcName).append("\n");
		} else {
			sb.append("svcName:").append("\n");
		}
		if (this.digestAlg != null) {
			sb.append("dsDigestAlg:").append(this.digestAlg).append("\n");
		} else {
			sb.append("dsDigestAlg:").append("\n");
		}
		// 要获取的签名证书基本信息项
		if (dsCertBaseParaInfoList != null && dsCertBaseParaInfoList.size() > 0) {
			sb.append("dsCertBaseParaInfo:").append(
					(String) dsCertBaseParaInfoList.get(0));
			for (int i = 1; i < dsCertBaseParaInfoList.size(); i++) {
				sb.append(";");
				sb.append((String) dsCertBaseParaInfoList.get(i));
			}
			sb.append("\n");
		} else {
			sb.append("dsCertBaseParaInfo:").append("\n");
		}

		sb.append("verifyMode:").append(this.verifyMode).append("\n");
		sb.append("signedDataType:").append(this.signedDataType).append("\n");

		return sb.toString();
	}

	public String getDigestAlg() {
		return digestAlg;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	/**
	 * 是否返回默认证书信息
	 * 
	 * @return boolean
	 */
	public boolean isReturnDefCertInfo() {
		return returnDefCertInfo;
	}

	public void setReturnDefCertInfo(boolean returnDefCertInfo) {
		this.returnDefCertInfo = returnDefCertInfo;
	}

	public String getApplyID() {
		return applyID;
	}

	public void setApplyID(String applyID) {
		this.applyID = applyID;
	}

	public int getRandomLength() {
		return randomLength;
	}

	public void setRandomLength(int randomLength) {
		this.randomLength = randomLength;
	}
}
