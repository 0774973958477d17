/*
 * Holds one response from the signing server and can render it back into DSignContext response
 * XML. Values arrive either through single setters or through setDsBaseInfo, whose map fills the
 * same fields. returnInfo records whether any return content was set, and together with dsCertInfo
 * it decides whether toXMLString writes a ReturnContent block. getErrDesc prefers a description
 * looked up from errCode through ErrorProcess over the stored errDesc. The FromMap getters read
 * dsBaseInfo directly instead of the fields.
 */
package cn.com.talvevo.assp.css.util;

import cn.com.talvevo.assp.css.client.log.ErrorProcess;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 应答数据封装类
 */
public class ResponseSet implements Serializable {
	/**
	 * Written into the Version attribute of DSignContext by toXMLString.
	 */
	private String version = "";

	/** 签名原文的签名值 */
	private String signedData;
	/** 原文 */
	private String plainData;
	/** 摘要数据 */
	private String digestData;
	private int signedDataType;
	/** 业务编码 */
	private int sid;
	/** WebService名称 */
	private String svcName;
	/** 摘要算法 */
	private String digestAlg;
	/** 签名算法 */
	private String dsAlg;
	/** 签名证书 */
	private String dsCert;
	/** 服务是否成功执行 */
	private boolean succeed;
	/** 错误类型 */
	private String errCode;
	/** 错误描述 */
	private String errDesc;
	/** 原公共基本信息项 */
	private HashMap dsBaseInfo;
	/** 用户证书基本信息项 */
	private HashMap dsCertInfo;
	/** TSA证书基本信息项 */
	private HashMap tsaInfo;
	/** 返回的文件名 */
	private String fileName = "";
	/** TSA 服务标识 */
	private String tsaSid = null;
	/**
	 * Set true by setPlainData, setDsAlg, setDsCert, setDigestData and setDigestAlg when given a
	 * non-empty value. addCertInfo and setDsCertInfo with a non-empty map set it too. Nothing here
	 * resets it, and setDsBaseInfo fills fields without touching it.
	 */
	private boolean returnInfo;
	/** 随机数返回值 */
	private String randomData;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Error code and description start empty rather than null, so getErrDesc returns the empty
	 * description until an error is set.
	 */
	public ResponseSet() {
		this.dsBaseInfo = null;
		dsCertInfo = null;
		this.errCode = "";
		this.errDesc = "";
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
		// A non-empty value marks that return content exists. Passing null or an empty string
		// later replaces the data but leaves the flag on.
		if (_data != null && _data.length() > 0) {
			this.returnInfo = true;
		}
		this.plainData = _data;
	}

	/**
	 * @return Returns the plainData.
	 */
	public String getPlainData() {
		return plainData;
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
	 * @param _dsalg
	 *            The DSAlg to set.
	 */
	public void setDsAlg(String _dsalg) {
		if (_dsalg != null && _dsalg.length() > 0) {
			this.returnInfo = true;
		}
		this.dsAlg = _dsalg;
	}

	/**
	 * @return Returns the DSAlg.
	 */
	public String getDsAlg() {
		return dsAlg;
	}

	/**
	 * @param _cert
	 *            The DSCert to set.
	 */
	public void setDsCert(String _cert) {
		if (_cert != null && _cert.length() > 0) {
			this.returnInfo = true;
		}
		this.dsCert = _cert;
	}

	/**
	 * @return Returns the DSCert.
	 */
	public String getDsCert() {
		return dsCert;
	}

	/**
	 * @param _digestData
	 *            The DigestData to set.
	 */
	public void setDigestData(String _digestData) {
		if (_digestData != null && _digestData.length() > 0) {
			this.returnInfo = true;
		}
		this.digestData = _digestData;
	}

	/**
	 * @return Returns the DigestData.
	 */
	public String getDigestData() {
		return digestData;
	}

	/**
	 * @param _digestAlg
	 *            The digestAlg to set.
	 */
	public void setDigestAlg(String _digestAlg) {
		if (_digestAlg != null && _digestAlg.length() > 0) {
			this.returnInfo = true;
		}
		this.digestAlg = _digestAlg;
	}

	/**
	 * @return Returns the digestAlg.
	 */
	public String getDigestAlg() {
		return digestAlg;
	}

	/**
	 * @return Returns the tsaInfo.
	 */
	public HashMap getTsaInfo() {
		return tsaInfo;
	}

	/**
	 * @param tsaInfo
	 *            The tsaInfo to set.
	 */
	public void setTsaInfo(HashMap tsaInfo) {
		this.tsaInfo = tsaInfo;
	}

	/**
	 * @param success
	 *            The succeed to set.
	 */
	public void setSucceed(boolean success) {
		this.succeed = success;
	}

	/**
	 * @return Returns the succeed.
	 */
	public boolean isSucceed() {
		return succeed;
	}

	/**
	 * @param _code
	 *            The errCode to set.
	 */
	public void setErrCode(String _code) {
		this.errCode = _code;
	}

	/**
	 * @return Returns the errCode.
	 */
	public String getErrCode() {
		return errCode;
	}

	/**
	 * @param _desc
	 *            The errDesc to set.
	 */
	public void setErrDesc(String _desc) {
		this.errDesc = _desc;
	}

	public String getErrDesc() {
		// A non-empty errCode wins: the description comes from ErrorProcess for that code with
		// vDefServerInfo. The value from setErrDesc is returned only when the code is null or
		// empty.
		if (this.errCode != null && this.errCode.length() > 0) {
			return ErrorProcess.getInstance().getErrDesc(this.errCode,
					ErrorProcess.vDefServerInfo);
		}
		return this.errDesc;
	}

	/**
	 * 生成符合要求的XML
	 * 
	 * @return String
	 */
	public String toXMLString() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<?xml version=\"1.0\"").append(" encoding=")
				.append("\"").append("UTF-8").append("\"").append(" standalone=")
				.append("\"").append("yes").append("\"").append("?>").append(
						"\n");
		stringbuffer.append("<DSignContext Version=\"").append(this.getVersion())
				.append("\">").append("\n");
		boolean isWritedRtnContextTag = false;
		// sid 1 writes a doDSign result and 2 a verifyDSign result with optional return content.
		// Any other value writes an Exception element carrying errCode.
		switch (this.sid) {
		case 1:
			stringbuffer.append("<Response svcid=").append("\"").append(
					"doDSign").append("\">").append("\n");
			// On success only the status and the signature value are written, the latter
			// unescaped. On failure the error code and the description from getErrDesc are written
			// unescaped in attributes.
			if (this.succeed) {
				stringbuffer.append("<doDSignResult status=").append("\"")
						.append(this.succeed).append("\"/>").append("\n");
				// 写入doDSign 的 返回值内容
				stringbuffer.append("<DSignData>").append(this.signedData)
						.append("</DSignData>").append("\n");
			} else {
				stringbuffer.append("<doDSignResult status=").append("\"")
						.append(this.succeed).append("\" errcode=\"").append(
								this.errCode).append("\" errdesc=\"").append(
								this.getErrDesc()).append("\"/>").append("\n");
			}
			break;
		case 2:
			stringbuffer.append("<Response svcid=").append("\"").append(
					"verifyDSign").append("\">").append("\n");
			if (this.succeed) {
				stringbuffer.append("<verifyDSignResult status=").append("\"")
						.append(this.succeed).append("\"/>").append("\n");
			} else {
				stringbuffer.append("<verifyDSignResult status=").append("\"")
						.append(this.succeed).append("\" errcode=\"").append(
								this.getErrCode()).append("\" errdesc=\"")
						.append(this.getErrDesc()).append("\"/>").append("\n");
			}
			// 是否返回ReturnContent
			if (returnInfo) {
				// 写头信息
				stringbuffer.append("<ReturnContent>").append("\n");
				// Remembered so that the DSCertInfo branch opens ReturnContent only if this block
				// did not, and the block is closed once.
				isWritedRtnContextTag = true;
				// 写入公共信息项
				stringbuffer.append("<DSInfo>").append("\n");
				// Each item is written only when non-empty. DSInfo can therefore be empty when
				// returnInfo came from certificate info alone.
				if (this.plainData != null && this.plainData.length() > 0) {
					stringbuffer.append("<Item name=\"plainData\">").append(
							EnvelopRequestSet.escapeXml(this.plainData)).append("</Item>").append("\n");
				}
				if (this.dsAlg != null && this.dsAlg.length() > 0) {
					stringbuffer.append("<Item name=\"dsalg\">").append(
							EnvelopRequestSet.escapeXml(this.dsAlg)).append("</Item>").append("\n");
				}
				if (this.digestAlg != null && this.digestAlg.length() > 0) {
					stringbuffer.append("<Item name=\"digestalg\">")
							.append(EnvelopRequestSet.escapeXml(this.digestAlg)).append("</Item>")
							.append("\n");
				}
				if (this.digestData != null && this.digestData.length() > 0) {
					stringbuffer.append("<Item name=\"digestdata\">").append(
							EnvelopRequestSet.escapeXml(this.digestData)).append("</Item>").append("\n");
				}
				if (this.dsCert != null && this.dsCert.length() > 0) {
					stringbuffer.append("<Item name=\"dscert\">").append(
							EnvelopRequestSet.escapeXml(this.dsCert)).append("</Item>").append("\n");
				}
				stringbuffer.append("</DSInfo>").append("\n");
			}

			// 是否返回DSCertInfo
			if (dsCertInfo != null && dsCertInfo.size() > 0) {
				if (!isWritedRtnContextTag) {
					stringbuffer.append("<ReturnContent>").append("\n");
					isWritedRtnContextTag = true;
				}
				stringbuffer.append("<DSCertInfo>").append("\n");
				// Entries come out in HashMap iteration order, which is unspecified. Keys and
				// values are cast to String, so other types throw ClassCastException.
				Iterator titerator = dsCertInfo.entrySet().iterator();
				while (titerator.hasNext()) {
					Map.Entry e = (Map.Entry) titerator.next();
					stringbuffer.append("<Item name=").append("\"").append(
							EnvelopRequestSet.escapeXml((String) e.getKey())).append("\">").append(
							EnvelopRequestSet.escapeXml((String) e.getValue())).append("</Item>").append(
							"\n");
				}
				stringbuffer.append("</DSCertInfo>").append("\n");
			}

			if (isWritedRtnContextTag) {
				stringbuffer.append("</ReturnContent>").append("\n");
			}
			break;
		default:
			stringbuffer.append("<Response>").append("\n");
			// errCode is appended unescaped, and no newline follows before the shared closing
			// tags.
			stringbuffer.append("<Exception errcode=\"").append(this.errCode)
					.append("\"/>");
			break;
		}
		stringbuffer.append("</Response>").append("\n").append("</DSignContext>");
		return stringbuffer.toString();
	}

	public String getDigestDataFromMap() {
		// Reads the raw map, not the digestData field. Returns an empty string when the map is
		// unset or lacks the key, but null when the key maps to null.
		if (dsBaseInfo != null && dsBaseInfo.containsKey("digestdata")) {
			return (String) dsBaseInfo.get("digestdata");
		}
		return "";
	}

	public Map getDsBaseInfoMap() {
		return dsBaseInfo;
	}

	/**
	 * 从返回MAP 结果中获取签名算法
	 * 
	 * @return String
	 */
	public String getDsAlgFromMap() {
		if (dsBaseInfo != null && dsBaseInfo.containsKey("dsalg")) {
			return (String) dsBaseInfo.get("dsalg");
		}
		return "";
	}

	public String getDSCertFromMap() {
		if (dsBaseInfo != null && dsBaseInfo.containsKey("dscert")) {
			return (String) dsBaseInfo.get("dscert");
		}
		return "";
	}

	public String getSrcDataFromMap() {
		// Looks up srcdata, a key that setDsBaseInfo never copies. The plainData field comes from
		// the key plaindata instead.
		if (dsBaseInfo != null && dsBaseInfo.containsKey("srcdata")) {
			return (String) dsBaseInfo.get("srcdata");
		}
		return "";
	}

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	public void setDsBaseInfo(HashMap dsBaseInfo) {
		// Keeps the map itself and copies the recognised keys into the matching fields,
		// overwriting earlier values only for keys that are present. fileName is read through
		// toString, so a null value under that key throws NullPointerException. Fields are
		// assigned directly, so this path never sets returnInfo.
		this.dsBaseInfo = dsBaseInfo;
		if (dsBaseInfo != null) {
			if (dsBaseInfo.containsKey("fileName")) {
				this.fileName = dsBaseInfo.get("fileName").toString();
			}
			if (dsBaseInfo.containsKey("plaindata")) {
				this.plainData = (String) dsBaseInfo.get("plaindata");
			}

			if (dsBaseInfo.containsKey("digestalg")) {
				this.digestAlg = (String) dsBaseInfo.get("digestalg");
			}

			if (dsBaseInfo.containsKey("dsalg")) {
				this.dsAlg = (String) dsBaseInfo.get("dsalg");
			}

			if (dsBaseInfo.containsKey("digestdata")) {
				this.digestData = (String) dsBaseInfo.get("digestdata");
			}
			if (dsBaseInfo.containsKey("dscert")) {
				this.dsCert = (String) dsBaseInfo.get("dscert");
			}
		}
	}

	/**
	 * 添加一条证书信息
	 * 
	 * @param _key
	 * @param _value
	 */
	public void addCertInfo(String _key, String _value) {
		// Pairs with a null key or value are ignored. Otherwise the map is created on first use,
		// and a repeated key replaces the earlier value.
		if (_key != null && _value != null) {
			returnInfo = true;
			if (dsCertInfo == null) {
				dsCertInfo = new HashMap();
			}
			dsCertInfo.put(_key, _value);
		}
	}

	/**
	 * 从返回MAP 结果中获取摘要算法
	 * 
	 * @return String
	 */
	public String getDigestAlgFromMap() {
		if (dsBaseInfo != null && dsBaseInfo.containsKey("digestalg")) {
			return (String) dsBaseInfo.get("digestalg");
		}
		return "";
	}

	public HashMap getDsCertInfo() {
		return dsCertInfo;
	}

	public void setDsCertInfo(HashMap dsCertInfo) {
		// A null or empty map is stored but leaves returnInfo as it was. toXMLString then writes
		// no DSCertInfo section.
		if (dsCertInfo != null && dsCertInfo.size() > 0) {
			this.returnInfo = true;
		}
		this.dsCertInfo = dsCertInfo;
	}

	public String getTsaSid() {
		return tsaSid;
	}

	public void setTsaSid(String tsaSid) {
		this.tsaSid = tsaSid;
	}

	public String getRandomData() {
		return randomData;
	}

	public void setRandomData(String randomData) {
		this.randomData = randomData;
	}

}
