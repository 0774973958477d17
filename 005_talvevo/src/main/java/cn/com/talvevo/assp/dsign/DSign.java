/*
 * Signs, verifies, digests and envelope-encrypts data by delegating to a DSignClient that talks to
 * a remote signing server, with settings read from the shared static Config. Each operation resets
 * and then records an error code and message in instance fields rather than throwing; it returns a
 * Base64 string, a long status where 0 means success, or null or "" on failure, and callers read
 * getErrorCode and getErrorMessage afterwards. Verification and decryption keep the latest
 * ResultSet and the recovered content, which getCertInfo, the TSA getters, getFile and the
 * composite sign-then-envelope methods read next. Because every call overwrites these fields, read
 * them before making the next call on the same instance. File overloads wrap a path in an XML
 * document through DSignTools before signing. The big* methods split large files into
 * length-prefixed packages and reassemble them on the way back.
 */
package cn.com.talvevo.assp.dsign;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.DSignClient;
import cn.com.talvevo.assp.css.client.ResultSet;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.CommUtil;
import cn.com.talvevo.assp.css.client.util.HelperUtil;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;
import cn.com.talvevo.assp.css.util.PDFUtil;
import cn.com.talvevo.assp.css.util.parser.EnvelopSimpResponseParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.pdmodel.PDDocument;

public class DSign {
	private static final Log LOGGER = LogFactory.getLog(DSign.class);
	/**
	 * Static and reassigned to Config.getInstance() by every constructor, so all instances read
	 * one configuration.
	 */
	private static Config config = null;
	/**
	 * Set only after loadConfig succeeds, so init loads the file once; setIS_INITED(false) lets a
	 * later init call load again.
	 */
	private static boolean IS_INITED = false;
	/**
	 * 0 means success; almost every public operation resets it on entry and sets it on failure.
	 */
	private long longErrCode = 0;
	private String strErrMsg = null;
	/**
	 * Result of the most recent verifySign, verify4Subsequent or unEnvelop call; getCertInfo and
	 * the TSA getters read it, and the verify and decrypt methods clear it first.
	 */
	private ResultSet rs = null;
	private DSignClient dsclient = null;
	/**
	 * Refilled from config on each sign call and handed to the client unchanged.
	 */
	private String digestAlgID = null;
	/**
	 * Holds recovered content only when the result carried no file name; decryptSignedEnvelop
	 * reads it back as the inner signature text.
	 */
	private String plainData = "";
	private byte[] plainByteData = null;

	public byte[] getPlainByteData() {
		return plainByteData;
	}

	public void setPlainByteData(byte[] plainByteData) {
		this.plainByteData = plainByteData;
	}

	public static void setIS_INITED(boolean is_inited) {
		IS_INITED = is_inited;
	}

	/**
	 * Digest algorithm reported by the last successful verification.
	 */
	private String rndigestAlgID = "";

	/**
	 * Content recovered when the result carried a file name; getFile and decDataProcessor write it
	 * to disk.
	 */
	private byte[] filePlainData = null;

	public void setFilePlainData(byte[] filePlainData) {
		this.filePlainData = filePlainData;
	}

	public byte[] getFilePlainData() {
		return filePlainData;
	}

	/**
	 * Empty when the recovered content is not a file; after decryptEnvelop it holds the decoded
	 * name text.
	 */
	private String fileName = "";
	//请求XML:预先准备好的XML字符串，不要再向服务器发送实际的数据
	private static final String VERSION_REQ_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
			+ "<DSignContext Version =\"2.0\">" + "<Request svcid=\"doDigest\">" + "<ParaInfo>"
			+ "<PlainText>cGxhaW5UZXh0VGVzdA==</PlainText>"
			+ "<DigestALG>MD5</DigestALG>" + "</ParaInfo>" + "</Request>"
			+ "</DSignContext>";


	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPlainData() {
		return plainData;
	}

	public void setPlainData(String plainData) {
		this.plainData = plainData;
	}

	/**
	 * Each instance owns its own client and result set, while the configuration stays shared.
	 */
	public DSign() {
		dsclient = new DSignClient();
		config = Config.getInstance();
		rs = new ResultSet();
	}

	/**
	 * Synchronized so that concurrent callers load the configuration at most once. A CSSException
	 * returns false and leaves IS_INITED false, so a later call tries again.
	 */
	public static synchronized boolean init(String filePath) {
		if (!IS_INITED) {
			try {
				if (config == null) {
					config = Config.getInstance();
				}
				config.loadConfig(filePath, false);
			} catch (CSSException e) {
				return false;
			}
			IS_INITED = true;
		}

		return IS_INITED;
	}

	public long getErrorCode() {
		return longErrCode;
	}

	public String getErrorMessage() {
		return strErrMsg;
	}

	public long setAlgorithm(String strSignType, String strEncType) {
		return 0;
	}

	public String getData() {
		return this.plainData;
	}

	public byte[] getByteData() {
		return this.plainByteData;
	}

	public String getRndigestAlgID() {
		return this.rndigestAlgID;
	}
	
	
	/**
	 * Posts the fixed doDigest request to the configured server, reads and discards the response
	 * body, and returns the SS-Server-Version response header. Any failure while reading returns
	 * null with strErrMsg set.
	 */
	public String getServerVersion() {
		HttpURLConnection httpurlconnection = null;
		OutputStream outputstream = null;
		try {
			URL url = config.getServerUrl();
				httpurlconnection = (HttpURLConnection) url.openConnection();
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setUseCaches(false);
			httpurlconnection.setRequestMethod("POST");
			httpurlconnection.setRequestProperty("Content-Type",
					"text/xml;charset=UTF-8");
			// Content-Length is taken from the same UTF-8 bytes that are written, so the header
			// matches the body.
			int i = VERSION_REQ_XML.getBytes("UTF-8").length;
			httpurlconnection.setRequestProperty("Content-Length",
					Integer.toString(i));
			outputstream = httpurlconnection.getOutputStream();
			outputstream.write(VERSION_REQ_XML.getBytes("UTF-8"));
			outputstream.flush();
		} catch (Exception e1) {
			// 当发送请求时出现异常时
			try {
				if (outputstream != null) {
					outputstream.close();
				}
			} catch (Exception ignored) {
			}
			try {
				if (httpurlconnection != null) {
					httpurlconnection.disconnect();
				}
			} catch (Exception ignored) {
			}
			// A send failure is logged, but the read step below still runs; with no connection its
			// failure is caught there and null is returned.
			strErrMsg = "发送请求超时！";
			LOGGER.error(
					new StringBuffer("errorMessage: ").append(this.strErrMsg)
							.toString(), e1);
		}
		InputStream in;
		try {
			// 开始读取应答
			in = httpurlconnection.getInputStream();
			byte content[] = new byte[1024];

			// The body is drained only so that the response is complete; the version comes from a
			// header, not from the body.
			while (in.read(content) > 0) {

			}
			String serverVersion = httpurlconnection.getHeaderField("SS-Server-Version");
			return serverVersion;
		} catch (Exception e) {
			strErrMsg = e.getMessage();
			LOGGER.error(new StringBuffer("errorMessage: ").append(this.strErrMsg)
					.toString(), e);
			return null;
		}finally {
			if(outputstream != null) {
				try {
					outputstream.close();
				} catch (IOException ioe) {
					strErrMsg = ioe.getMessage();
				}
			}
			if (httpurlconnection != null) {
				httpurlconnection.disconnect();
			}
		}
	}
	
	/**
	 * Validates the algorithm name, asks the server to digest plainText, and parses the reply XML.
	 * On success it returns the parsed plain data; when the server reports a failure it stores the
	 * server's error code and returns null.
	 */
	public String digest(String plainText, String digestALG) {
		String lreturnValue = null;
		longErrCode = 0;
		this.strErrMsg = null;
		EnvelopSimpResponseParser esrp;
		EnvelopResponseSet eResSet = new EnvelopResponseSet();
		String serverResponseXml = null;
		try {
			// Only the algorithm is checked here; plainText is passed on unchecked.
			if (CommUtil.isNull(digestALG))
				throw new CSSException("-10700101", "", "参数为空或不合法");
			serverResponseXml = dsclient.digest(plainText, digestALG);
			// A null or empty reply returns null while the error code stays 0.
			if (serverResponseXml == null || !(serverResponseXml.length() > 0))
				;
			else {
				esrp = new EnvelopSimpResponseParser();
				eResSet = esrp.parserXML(serverResponseXml);
				if (eResSet.isSucceed())
					lreturnValue = eResSet.getPlainData();
				else {
					this.longErrCode = Long.parseLong(eResSet
							.getErrCode());
					lreturnValue = null;
				}
			}
		} catch (CSSException e) {
			// The exception's string code becomes the numeric error code, with -10700000 passed as
			// the fallback value.
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000);
			strErrMsg = e.getDescription();
		}
		return lreturnValue;
	}

	/**
	 * Random bytes come from the server as Base64 and are decoded. A length below 1 stops early
	 * with -10002060, and an empty reply gives -10002059.
	 */
	public byte[] generateRandom(int length, String retType) {
		byte[] lreturnValue = (byte[]) null;
		this.longErrCode = 0;
		this.strErrMsg = null;
		if (length < 1) {
			this.longErrCode = -10002060;
			this.strErrMsg = "随机数长度要大于0！";
			return lreturnValue;
		}
		try {
			String strValue = dsclient.genRandom(length);
			if (strValue == null || strValue.length() < 1) {
				this.longErrCode = -10002059;
				this.strErrMsg = "获取随机数失败！";
				lreturnValue = (byte[]) null;
				return lreturnValue;
			}
			lreturnValue = Base64.decode(strValue);
			// retType "16", in any case, returns the bytes of the hex text made by
			// HelperUtil.bytesToHexString instead of the raw bytes.
			if (retType != null && retType.equalsIgnoreCase("16")) {
				lreturnValue = HelperUtil.bytesToHexString(lreturnValue)
						.getBytes();
			}
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
		}
		return lreturnValue;
	}

	/**
	 * The configured hash action position chooses the client call: 0 uses doSign with all three
	 * flags false, and any other value uses doQuickSign. The raw signature is Base64-encoded and
	 * passed through processBase64Code.
	 */
	public String simpleSign(String applyID, byte[] plainData) {
		longErrCode = 0;
		strErrMsg = null;
		String strRtnValue = null;
		byte[] signedData = (byte[]) null;
		try {
			if (CommUtil.isNull(plainData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			// A blank configured algorithm goes to the client unchanged here; only the stream
			// overload of detachSign falls back to SHA-1.
			digestAlgID = config.getDigestAlg();
			if (digestAlgID == null || digestAlgID.trim().length() == 0)
				;
			if (config.getHashActionPosition() == 0) {
				signedData = dsclient.doSign(plainData, false, false, false, digestAlgID, applyID);
			} else {
				signedData = dsclient.doQuickSign(plainData, true, false, digestAlgID, applyID);
			}
			if (signedData != null && signedData.length > 0) {
				strRtnValue = UtilTool.processBase64Code(new String(
						Base64.encode(signedData)));
			}
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000);
			strErrMsg = e.getDescription();
		}

		return strRtnValue;
	}

	/**
	 * Signs a PDF detached and embeds the signature in it. Returns the Base64 signature, or null
	 * with the error fields set.
	 */
	public String detachSignPDF(String strDN, String strFileNameIn,
			String strFileNameOut) {
		String strSignedResult = null;
		String strXmlPlainFileInfo = "";
		PDDocument pdfdocument = null;
		if (CommUtil.isNull(strFileNameIn)) {
			this.longErrCode = -10703110;
			this.strErrMsg = "参数不合法，原文文件的全路径不能为空！";
			return null;
		}
		try {
			FileInputStream pdfIn = new FileInputStream(strFileNameIn);
			try {
				pdfdocument = PDDocument.load(pdfIn);
			} finally {
				pdfIn.close();
			}
			// The input file is overwritten with PDFBox's re-serialized copy before anything is
			// hashed, so the signed bytes are that copy, not the caller's original file.
			pdfdocument.save(new FileOutputStream(strFileNameIn));
			// The signature slot is emptied before hashing so that the signed content equals what
			// verifyDetachSignPDF rebuilds after emptying the same slot.
			String setNullResult = PDFUtil.setPDFSignDataNull(strFileNameIn);
			if ("error".equals(setNullResult)) {
				this.longErrCode = -10703223;
				this.strErrMsg = "读取PDF文件错误！";
				return null;
			}
			ArrayList alData = new ArrayList();
			alData.add(strFileNameIn);
			// The XML records the output path, or the input path when no output is given.
			// verifyDetachSignPDF passes the signed file's path, so the two match when the signed
			// PDF is verified under that name.
			strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F", CommUtil.isNull(strFileNameOut) ? strFileNameIn : strFileNameOut)
					.toString();
			strSignedResult = detachSign(strDN, strXmlPlainFileInfo.getBytes());
			if (strSignedResult == null || strSignedResult.length() == 0) {
				return null;
			}
			String setPDFSignDataRe = PDFUtil.setPDFSignData(strSignedResult,
					strFileNameIn, strFileNameOut);
			if ("error".equals(setPDFSignDataRe)) {
				this.longErrCode = -10703223;
				this.strErrMsg = "读取PDF文件错误！";
				return null;
			}
			return strSignedResult;
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
			return null;
		} catch (Exception e) {
			// Unexpected failures use the positive code 10700000, are logged, and fall through to
			// the final return null.
			this.longErrCode = 10700000;
			this.strErrMsg = e.getMessage();
			LOGGER.error(e.getMessage(), e);
		} finally {
			try {
				if (pdfdocument != null)
					pdfdocument.close();
			} catch (Exception e) {

			}
		}
		return null;
	}

	/**
	 * Copies the PDF to a temp file and reads the embedded signature from the copy. It then
	 * empties the slot in the copy and builds the sign-data XML from the copy's content, but under
	 * the caller's path. Finally it verifies with verifyDetachedSign.
	 */
	public long verifyDetachSignPDF(String strPDFFileName) {
		File pdfFiles = null;
		if (CommUtil.isNull(strPDFFileName)) {
			this.longErrCode = -10703222;
			this.strErrMsg = "参数不合法，带签名结果的文件全路径不能为空！";
			return this.longErrCode;
		}
		byte[] byteSignedData = (byte[]) null;
		String strXmlPlainFileInfo = "";
		long longReturn = 0;
		try {
			// Work is done on a copy because setPDFSignDataNull rewrites the file it is given, and
			// the caller's PDF must stay intact.
			pdfFiles = File.createTempFile("temp", ".pdf");
			FileUtils.copyFile(new File(strPDFFileName), pdfFiles);
			String signData = PDFUtil.getPDFSignData(pdfFiles.getPath());
			if ("error".equals(signData)) {
				this.longErrCode = -10703223;
				this.strErrMsg = "读取PDF文件错误！";
				return this.longErrCode;
			}
			String setNullResult = PDFUtil.setPDFSignDataNull(pdfFiles.getPath());
			if ("error".equals(setNullResult)) {
				this.longErrCode = -10703223;
				this.strErrMsg = "读取PDF文件错误！";
				return this.longErrCode;
			}
			// The signature is kept as Base64 text; verifyDetachedSign normalises and decodes it.
			byteSignedData = signData == null ? null : signData.getBytes();
			ArrayList alData = new ArrayList();
			alData.add(pdfFiles.getPath());
			// The caller's path, not the temp path, is recorded as the name, so the XML matches
			// what detachSignPDF signed when the file kept its output name.
			strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F",strPDFFileName)
					.toString();
		} catch (IOException e) {
			this.longErrCode = -10703223;
			this.strErrMsg = "读取PDF文件错误！";
			return this.longErrCode;
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
			return this.longErrCode;
		}finally {
			// 删除临时文件
			if(pdfFiles != null) {
				// The temp copy is deleted in every case before verification runs; by then the XML
				// holds everything needed.
				pdfFiles.delete();
			}
		}

		longReturn = verifyDetachedSign(byteSignedData,
				strXmlPlainFileInfo.getBytes());
		return longReturn;
	}

	/**
	 * Detached signing of in-memory bytes: doSign gets flags false, true, false. Returns Base64
	 * text, or null with the error fields set.
	 */
	public String detachSign(String applayID, byte[] plainData) {
		longErrCode = 0;
		strErrMsg = null;
		String strRtnValue = null;
		byte[] signedData = (byte[]) null;
		try {
			if (CommUtil.isNull(plainData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			digestAlgID = config.getDigestAlg();
			if (digestAlgID == null || digestAlgID.trim().length() == 0)
				;
			signedData = dsclient.doSign(plainData, false, true, false, digestAlgID, applayID);
			if (signedData != null && signedData.length > 0) {
				strRtnValue = UtilTool.processBase64Code(new String(
						Base64.encode(signedData)));
			}
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000);
			strErrMsg = e.getDescription();
		}

		return strRtnValue;
	}

	/**
	 * With hash position 0, the whole stream is buffered in 4096-byte reads and signed as bytes;
	 * otherwise the stream goes straight to the client's stream overload. A blank configured
	 * algorithm becomes SHA-1. This method never closes is, so the caller closes it.
	 */
	public String detachSign(String applyID, InputStream is) {
		longErrCode = 0;
		strErrMsg = null;
		String strRtnValue = null;
		byte[] signedData = (byte[]) null;
		try {
			if (is == null) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			digestAlgID = config.getDigestAlg();
			if (digestAlgID == null || digestAlgID.trim().length() == 0) {
				digestAlgID = "SHA-1";
			}
			if (config.getHashActionPosition() == 0) {
				java.io.ByteArrayOutputStream source = new ByteArrayOutputStream();
				byte buf[] = new byte[4096];
				int len = -1;
				while ((len = is.read(buf)) != -1) {
					source.write(buf, 0, len);
				}
				source.flush();
				signedData = dsclient.doSign(source.toByteArray(), false, true, false, digestAlgID, applyID);
				source.close();
			} else {
				signedData = dsclient.doSign(is, true, false, digestAlgID, applyID);
			}
			if (signedData != null && signedData.length > 0) {
				strRtnValue = UtilTool.processBase64Code(new String(
						Base64.encode(signedData)));
			}
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000);
			strErrMsg = e.getDescription();
		} catch (IOException e) {
			// For I/O failures the exception message serves as both the source of the numeric code
			// and the error text.
			this.longErrCode = UtilTool.convertStr2Long(e.getMessage(),
					-10700000);
			this.strErrMsg = e.getMessage();
		}
		return strRtnValue;
	}

	/**
	 * Both arguments are required. signedData is Base64 text, normalised by convertBase64 and then
	 * decoded, and the configured info selectors tell the client which details to return. On
	 * failure the server's code is used, with positive 10700000 as the fallback.
	 */
	public long verifyDetachedSign(byte[] signedData, byte[] plainData) {
		longErrCode = 0;
		strErrMsg = null;
		rs.clear();
		long lRtnValue = 0;
		try {
			if (CommUtil.isNull(signedData))
				throw new CSSException("-10700101", "", "参数为空或不合法");
			if (CommUtil.isNull(plainData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			rs = dsclient.verifySign(plainData, Base64.decode(UtilTool.convertBase64(signedData)),config.getBaseInfo(), config.getCertBaseInfo(), config.getCertExtendInfo(), config.getTsaCertBaseInfo());
			if (!rs.isSucceed()) {
				lRtnValue = UtilTool.convertStr2Long(
						rs.getErrcode(), 10700000);
				longErrCode = lRtnValue;
				strErrMsg = rs.getErrDisc();
			} else {
				// On success the recovered content goes to filePlainData when a file name came
				// back; otherwise it goes to plainData and plainByteData, decoded with the
				// platform default charset.
				this.rndigestAlgID = rs.getDigestAlgID();
				byte[] plaindata = rs.getPlainData();
				this.fileName = rs.getFileName();
				if (fileName.equals("")) {
					setPlainData(new String(plaindata));
					setPlainByteData(plaindata);
				} else {
					setFilePlainData(plaindata);
				}
				// A reported code on a successful result makes the return value nonzero while
				// longErrCode stays 0, and the message states that verification passed but the
				// certificate has expired.
				if ((rs.getErrcode() != null)
						&& (!"".equals(rs.getErrcode()))) {
					lRtnValue = UtilTool.convertStr2Long(
							rs.getErrcode(), 10700000);
					strErrMsg = "验签成功，但证书已过期";
				}
			}
		} catch (CSSException e) {
			lRtnValue = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			longErrCode = lRtnValue;
			strErrMsg = e.getDescription();
		}

		return lRtnValue;
	}

	/**
	 * Stream counterpart of the byte verifier. It buffers or streams according to the hash action
	 * position, the same choice the stream detachSign makes. On success it records no recovered
	 * content, digest algorithm or file name.
	 */
	public long verifyDetachedSign(byte[] signedData, InputStream is) {
		longErrCode = 0;
		this.strErrMsg = null;
		rs.clear();
		long lRtnValue = 0;
		try {
			if (CommUtil.isNull(signedData))
				throw new CSSException("-10700101", "", "参数为空或不合法");
			if (is == null) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			if (config.getHashActionPosition() == 0) {
				java.io.ByteArrayOutputStream source = new ByteArrayOutputStream();
				byte buf[] = new byte[4096];
				int len = -1;
				while ((len = is.read(buf)) != -1) {
					source.write(buf, 0, len);
				}
				source.flush();
				rs = dsclient.verifySign(source.toByteArray(), Base64.decode(UtilTool.convertBase64(signedData)), config.getBaseInfo(), config.getCertBaseInfo(), config.getCertExtendInfo(), config.getTsaCertBaseInfo());
				source.close();
			} else {
				rs = dsclient.verifySign(is,Base64.decode(UtilTool.convertBase64(signedData)), config.getBaseInfo(),config.getCertBaseInfo(), config.getCertExtendInfo(), config.getTsaCertBaseInfo());
			}
			if (!rs.isSucceed()) {
				lRtnValue = UtilTool.convertStr2Long(
						rs.getErrcode(), 10700000);
				strErrMsg = rs.getErrDisc();
				longErrCode = lRtnValue;
			} else if ((rs.getErrcode() != null)
					&& (!"".equals(rs.getErrcode()))) {
				lRtnValue = UtilTool.convertStr2Long(
						rs.getErrcode(), 10700000);
				strErrMsg = "验签成功，但证书已过期";
			}
		} catch (CSSException e) {
			lRtnValue = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			strErrMsg = e.getDescription();
			longErrCode = lRtnValue;
		} catch (IOException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getMessage(),
					-10700000);
			this.strErrMsg = e.getMessage();
			lRtnValue = this.longErrCode;
		}
		return lRtnValue;
	}

	/**
	 * Same as verifyDetachedSign with byte arrays.
	 */
	public long simpleVerifySign(byte[] signedData, byte[] plainData) {
		return verifyDetachedSign(signedData, plainData);
	}

	/**
	 * Only the type "VS", in any case, is served, and it reads the signer certificate from the
	 * last result. A blank OID selects a field by intInfoType 0 to 7; for example, 4 returns the
	 * mail address taken from the subject DN, and other numbers return "". A non-blank OID is
	 * looked up directly and intInfoType is ignored.
	 */
	public String getCertInfo(String strCertType, int intInfoType, String strOID) {
		if (CommUtil.isNull(strCertType)) {
			return "";
		}
		if (strCertType.equalsIgnoreCase("VS")) {
			if (this.rs == null)
				return "";
			if ((strOID == null) || (strOID.trim().length() == 0)) {
				switch (intInfoType) {
				case 0:
					return rs.getCertItemValue("subjectdn");
				case 1:
					return rs.getCertItemValue("issuerdn");
				case 2:
					return rs.getCertItemValue("serialnumber");
				case 3:
					return rs.getCertItemValue("version");
				case 4:
					return UtilTool.getMailFormDN(rs
							.getCertItemValue("subjectdn"));
				case 5:
					return rs.getCertItemValue("notbefore");
				case 6:
					return rs.getCertItemValue("notafter");
				case 7:
					return rs.getBase64DsCert();
				}
				return "";
			}

			return rs.getCertItemValue(strOID);
		}

		return "";
	}

	/**
	 * The TSA getters read the last verification result held in rs.
	 */
	public String getTsaCertInfo(String itemName) {
		return this.rs.getTsaValue(itemName);
	}

	public Date getTsaTime() {
		return this.rs.getTsaTime();
	}

	public Date getTsaTimeByMS() {
		return this.rs.getTsaTimeByMS();
	}

	/**
	 * Attached signing of bytes: doSign gets flags true, true, false. encryptSignedEnvelop and the
	 * file overload build on it.
	 */
	public String attachSign(String applayID, byte[] plainData) {
		longErrCode = 0;
		strErrMsg = null;
		String strRtnValue = null;
		byte[] signedData = (byte[]) null;
		try {
			if (CommUtil.isNull(plainData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			digestAlgID = config.getDigestAlg();
			if (digestAlgID == null || digestAlgID.trim().length() == 0)
				;
			signedData = dsclient.doSign(plainData, true, true, false, digestAlgID, applayID);
			if (signedData != null && signedData.length > 0) {
				strRtnValue = UtilTool.processBase64Code(new String(
						Base64.encode(signedData)));
			}
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000);
			strErrMsg = e.getDescription();
		}

		return strRtnValue;
	}

	/**
	 * Passes null plaintext so that the client takes the content from the signature itself; the
	 * result handling matches verifyDetachedSign.
	 */
	public long verifyAttachedSign(byte[] signedData) {
		longErrCode = 0;
		strErrMsg = null;
		rs.clear();
		long lRtnValue = 0;
		byte[] plainData = (byte[]) null;
		try {
			if (CommUtil.isNull(signedData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			rs = dsclient.verifySign(plainData, Base64.decode(UtilTool.convertBase64(signedData)), config.getBaseInfo(), config.getCertBaseInfo(), config.getCertExtendInfo(), config.getTsaCertBaseInfo());
			if (!rs.isSucceed()) {
				lRtnValue = UtilTool.convertStr2Long(
						rs.getErrcode(), 10700000);
				longErrCode = lRtnValue;
				strErrMsg = rs.getErrDisc();
			} else {
				this.rndigestAlgID = rs.getDigestAlgID();
				byte[] plaindata = rs.getPlainData();
				this.fileName = rs.getFileName();
				if (fileName.equals("")) {
					setPlainData(new String(plaindata));
					setPlainByteData(plaindata);
				} else {
					setFilePlainData(plaindata);
				}
				if ((rs.getErrcode() != null)
						&& (!"".equals(rs.getErrcode()))) {
					lRtnValue = UtilTool.convertStr2Long(
							rs.getErrcode(), 10700000);
					strErrMsg = "验签成功，但证书已过期";
				}
			}
		} catch (CSSException e) {
			lRtnValue = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			longErrCode = lRtnValue;
			strErrMsg = e.getDescription();
		}

		return lRtnValue;
	}

	/**
	 * doSign gets all three flags true. Unlike the other sign methods, this one returns "" rather
	 * than null on failure.
	 */
	public String subsequentVerifySign(String applayID, byte[] plainData) {
		longErrCode = 0;
		strErrMsg = null;
		String strRtnValue = "";
		byte[] signedData = (byte[]) null;
		try {
			if (CommUtil.isNull(plainData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			digestAlgID = config.getDigestAlg();
			if (digestAlgID == null || digestAlgID.trim().length() == 0)
				;
			signedData = dsclient.doSign(plainData, true, true, true, digestAlgID, applayID);
			if (signedData != null && signedData.length > 0) {
				strRtnValue = UtilTool.processBase64Code(new String(
						Base64.encode(signedData)));
			}
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000);
			strErrMsg = e.getDescription();
		}
		return strRtnValue;
	}

	/**
	 * Uses verify4Subsequent, which gets no TSA info selector; the result handling otherwise
	 * matches verifyAttachedSign.
	 */
	public long verifySubsequent(byte[] signedData) {
		longErrCode = 0;
		strErrMsg = null;
		rs.clear();
		long lRtnValue = 0;
		byte[] plainData = (byte[]) null;
		try {
			if (CommUtil.isNull(signedData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			rs = dsclient.verify4Subsequent(plainData, Base64.decode(UtilTool.convertBase64(signedData)), config.getBaseInfo(), config.getCertBaseInfo(), config.getCertExtendInfo());
			if (!rs.isSucceed()) {
				lRtnValue = UtilTool.convertStr2Long(
						rs.getErrcode(), 10700000);
				longErrCode = lRtnValue;
				strErrMsg = rs.getErrDisc();
			} else {
				this.rndigestAlgID = rs.getDigestAlgID();
				byte[] plaindata = rs.getPlainData();
				this.fileName = rs.getFileName();
				if (fileName.equals("")) {
					setPlainData(new String(plaindata));
					setPlainByteData(plaindata);
				} else {
					setFilePlainData(plaindata);
				}
				if ((rs.getErrcode() != null)
						&& (!"".equals(rs.getErrcode()))) {
					lRtnValue = UtilTool.convertStr2Long(
							rs.getErrcode(), 10700000);
					strErrMsg = "验签成功，但证书已过期";
				}
			}
		} catch (CSSException e) {
			lRtnValue = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			longErrCode = lRtnValue;
			strErrMsg = e.getDescription();
		}

		return lRtnValue;
	}
	
	/**
	 * encAlg is null at its check, so the algorithm always comes from config. Returns the envelope
	 * from the parsed reply. A server-reported failure returns "" with that code and description,
	 * and a null or empty reply returns "" with -10703108.
	 */
	public String encryptEnvelop(String[] strCertAlias, byte[] bOrgData) {
		longErrCode = 0;
		strErrMsg = null;
		EnvelopSimpResponseParser esrp;
		EnvelopResponseSet eResSet = new EnvelopResponseSet();
		String envelopData = null;
		String encAlg = null;
		String serverResponseXml = null;
		try {
			if (CommUtil.isNull(bOrgData))
				throw new CSSException("-10700101", "", "参数为空或不合法");
			if (CommUtil.isNull(encAlg)) {
				encAlg = config.getEncAlg();
			}
			serverResponseXml = dsclient.makeEnvelop(strCertAlias, bOrgData,
					encAlg);
			if (serverResponseXml == null || !(serverResponseXml.length() > 0))
				;
			else {
				esrp = new EnvelopSimpResponseParser();
				eResSet = esrp.parserXML(serverResponseXml);
				if (eResSet.isSucceed()) {
					envelopData = eResSet.getEnvelopData();
				} else {
					this.longErrCode = UtilTool.convertStr2Long(eResSet.getErrCode(),
							-10700000);
					this.strErrMsg = eResSet.getErrDisc();
					return "";
				}
			}
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000);
			strErrMsg = e.getDescription();
			return "";
		}
		// After a non-empty reply this check passes, so only the empty-reply case reaches the
		// -10703108 branch.
		if (serverResponseXml == null || !(serverResponseXml.length() > 0)) {
			this.longErrCode = -10703108;
			this.strErrMsg = "服务器返回报文为空";
			return "";
		}
		return envelopData;
	}

	/**
	 * Decrypts through unEnvelop and routes the content like the verifiers do. When a file name is
	 * present, it is Base64-decoded into text. A CSSException uses positive 10700000 as the
	 * fallback code, and an unknown charset gives -10700000.
	 */
	public long decryptEnvelop(byte[] bEnvelop) {
		longErrCode = 0;
		strErrMsg = null;
		long lRtnValue = 0;
		rs.clear();
		try {
			if (CommUtil.isNull(bEnvelop))
				throw new CSSException("-10700101", "", "参数为空或不合法");
			this.rs = dsclient.unEnvelop(bEnvelop);
			if (!rs.isSucceed()) {
				lRtnValue = UtilTool.convertStr2Long(
						rs.getErrcode(), 10700000);
				longErrCode = lRtnValue;
				strErrMsg = rs.getErrDisc();
			} else {
				byte[] plaindata = rs.getPlainData();
				this.fileName = rs.getFileName();
				if (fileName.equals("")) {
					setPlainData(new String(plaindata));
					setPlainByteData(plaindata);
				} else {
					String fileSystemChartSet = Config.getInstance()
							.getFileSystemCharSet();
					String systemCharSet = Config.getInstance()
							.getSystemCharSet();
					// Charset choice for the name: a null or "default" file-system charset decodes
					// with the system charset; equal charsets decode with that charset; otherwise
					// the name is decoded with the file-system charset, re-encoded with the
					// platform default, and decoded again as the system charset.
					if ((fileSystemChartSet == null)
							|| ("default".equals(fileSystemChartSet))) {
						this.fileName = new String(Base64.decode(this.fileName),
								systemCharSet);
					}
					else if (fileSystemChartSet.equals(systemCharSet)) {
						this.fileName = new String(Base64.decode(this.fileName),
								fileSystemChartSet);
					} else {
						String tempStr = new String(Base64
								.decode(this.fileName), fileSystemChartSet);
						this.fileName = new String(tempStr.getBytes(),
								systemCharSet);
					}
					setFilePlainData(plaindata);
				}
			}
		} catch (UnsupportedEncodingException e) {
			lRtnValue = -10700000;
			longErrCode = lRtnValue;
			this.strErrMsg = "Encoding the fileName error!";
		} catch (CSSException e) {
			lRtnValue = UtilTool.convertStr2Long(e.getCode(),
					10700000);
			longErrCode = lRtnValue;
			strErrMsg = e.getDescription();
		}
		return lRtnValue;
	}
	/**
	 * Only a one-element list is handled, and its element is cast to byte[]. Any other size sets
	 * -10703105. The element is attach-signed, and the Base64 signature text is enveloped for the
	 * recipients. Returns the envelope, or null or "" on failure.
	 */
	public String encryptSignedEnvelop(String strSignCertAlias,
			String[] strEncCertAlias, ArrayList alOrgData) {
		String signedEnvelopData = null;
		String signReturn = null;
		if (alOrgData.size() == 1) {
			signReturn = attachSign(strSignCertAlias, (byte[]) alOrgData
					.get(0));
		} else {
			this.longErrCode = -10703105;
			this.strErrMsg = "用于应用扩展，目前未支持，请不要在ArrayList中添加一个以上的原文！";
		}
		if (("".equals(signReturn)) || (signReturn == null)) {
			this.longErrCode = getErrorCode();
			this.strErrMsg = getErrorMessage();
		} else {
			signedEnvelopData = encryptEnvelop(strEncCertAlias,
					signReturn.getBytes());
		}
		if (("".equals(signedEnvelopData)) || (signedEnvelopData == null)) {
			this.longErrCode = getErrorCode();
			this.strErrMsg = getErrorMessage();
		}
		return signedEnvelopData;
	}
	/**
	 * Decrypts the envelope and then verifies the attached signature found inside, returning the
	 * first nonzero status. getData holds that signature only when the envelope carried no file
	 * name.
	 */
	public long decryptSignedEnvelop(byte[] bEnvelop) {
		longErrCode = 0;
		strErrMsg = null;
		long envelopRtnValue = -1;
		long signedRtnValue = -1;
		long lRtnValue = -1;
		String signedData = null;
		envelopRtnValue = decryptEnvelop(bEnvelop);
		if (envelopRtnValue != 0) {
			this.longErrCode = getErrorCode();
			this.strErrMsg = getErrorMessage();
			lRtnValue = envelopRtnValue;
		} else {
			signedData = getData();
			// A verified signature that reports a certificate code also makes the result nonzero
			// here.
			signedRtnValue = verifyAttachedSign(signedData.getBytes());
			if (signedRtnValue != 0) {
				this.longErrCode = getErrorCode();
				this.strErrMsg = getErrorMessage();
				lRtnValue = signedRtnValue;
			}
			if ((envelopRtnValue == 0) && (signedRtnValue == 0))
				lRtnValue = 0;
		}
		return lRtnValue;
	}

	/**
	 * Wraps the input path in sign-data XML and attach-signs it. Without an output name it returns
	 * the signature; with one it writes the signature there and returns "". null means failure.
	 */
	public String attachSign(String strDN, String strFileNameIn,
			String strFileNameOut) {
		String strSignedResult = null;
		String strXmlPlainFileInfo = "";
		if (CommUtil.isNull(strFileNameIn)) {
			this.longErrCode = -10703110;
			this.strErrMsg = "参数不合法，原文文件的全路径不能为空！";
			return null;
		}
		try {
			ArrayList alData = new ArrayList();
			alData.add(strFileNameIn);
			strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F")
					.toString();
			strSignedResult = attachSign(strDN, strXmlPlainFileInfo.getBytes());
			if (strSignedResult == null || strSignedResult.length() == 0) {
				return null;
			}
			if (strFileNameOut == null || strFileNameOut.length() == 0) {
				return strSignedResult;
			}
			DSignTools.writeByteToFile(strFileNameOut,
					strSignedResult.getBytes());
			return "";
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
		}
		return null;
	}

	/**
	 * A missing name or a read failure is recorded, but verification still runs; with null bytes
	 * it resets the error fields and reports its own -10700101.
	 */
	public long verifyAttachedSign(String strFileNameAttached) {
		byte[] byteSignedFileInfoData = (byte[]) null;
		long longReturn = 0;
		try {
			if (CommUtil.isNull(strFileNameAttached)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			byteSignedFileInfoData = DSignTools.readFile(strFileNameAttached);
		} catch (CSSException e) {
			longReturn = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.longErrCode = longReturn;
			this.strErrMsg = e.getDescription();
		}

		longReturn = verifyAttachedSign(byteSignedFileInfoData);
		return longReturn;
	}

	/**
	 * Same flow as the attachSign file overload, but through subsequentVerifySign.
	 */
	public String subsequentVerifySign(String strDN, String strFileNameIn,
			String strFileNameOut) {
		String strSignedResult = null;
		String strXmlPlainFileInfo = "";
		if (CommUtil.isNull(strFileNameIn)) {
			this.longErrCode = -10703110;
			this.strErrMsg = "参数不合法，原文文件的全路径不能为空！";
			return null;
		}
		try {
			ArrayList alData = new ArrayList();
			alData.add(strFileNameIn);
			strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F")
					.toString();
			strSignedResult = subsequentVerifySign(strDN, strXmlPlainFileInfo
					.getBytes());
			if (strSignedResult == null || strSignedResult.length() == 0) {
				return null;
			}
			if (strFileNameOut == null || strFileNameOut.length() == 0) {
				return strSignedResult;
			}
			DSignTools.writeByteToFile(strFileNameOut,
					strSignedResult.getBytes());
			return "";
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
		}
		return null;
	}

	/**
	 * Same read-then-verify flow as verifyAttachedSign with a file name, using verifySubsequent.
	 */
	public long verifySubsequent(String strFileNameAttached) {
		byte[] byteSignedFileInfoData = (byte[]) null;
		long longReturn = 0;
		try {
			if (CommUtil.isNull(strFileNameAttached)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			byteSignedFileInfoData = DSignTools.readFile(strFileNameAttached);
		} catch (CSSException e) {
			longReturn = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.longErrCode = longReturn;
			this.strErrMsg = e.getDescription();
		}

		longReturn = verifySubsequent(byteSignedFileInfoData);
		return longReturn;
	}

	/**
	 * Calls the file attachSign with no output so that it returns the signature text, then
	 * envelopes that text. Unlike the other file overloads, it returns the envelope even after
	 * writing it to strFileNameOut.
	 */
	public String encryptSignedEnvelop(String strDNSignCert,
			String[] strDNEncCert, String strFileNameIn, String strFileNameOut) {
		try {
			this.longErrCode = -1;
			this.strErrMsg = null;
			String signedReturn = null;
			String signedEnvelopData = null;
			signedReturn = attachSign(strDNSignCert, strFileNameIn, null);
			if (("".equals(signedReturn)) || (signedReturn == null)) {
				this.longErrCode = getErrorCode();
				this.strErrMsg = getErrorMessage();
			} else {
				signedEnvelopData = encryptEnvelop(strDNEncCert, signedReturn
						.getBytes());
			}
			if (("".equals(signedEnvelopData)) || (signedEnvelopData == null)) {
				this.longErrCode = getErrorCode();
				this.strErrMsg = getErrorMessage();
				return signedEnvelopData;
			}
			if (strFileNameOut == null || strFileNameOut.length() == 0) {
				return signedEnvelopData;
			}
			DSignTools.writeByteToFile(strFileNameOut, signedEnvelopData
					.getBytes());
			return signedEnvelopData;
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
		}
		return null;
	}

	/**
	 * Reads the envelope file, decrypts it, and verifies the attached signature recovered as plain
	 * text. When decryption succeeds, the verification status is returned.
	 */
	public long decryptSignedEnvelop(String strFileNameIn) {
		long longReturn = -1;
		long longDecryptReturn = -1;
		long longVerifySignedReturn = -1;
		String decryptEnvelopRes = "";
		byte[] byteEnvelopedFileInfoData = (byte[]) null;
		try {
			if (CommUtil.isNull(strFileNameIn)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			byteEnvelopedFileInfoData = DSignTools.readFile(strFileNameIn);
		} catch (CSSException e) {
			longReturn = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.longErrCode = longReturn;
			this.strErrMsg = e.getDescription();
		}
		longDecryptReturn = decryptEnvelop(byteEnvelopedFileInfoData);
		if (longDecryptReturn != 0) {
			this.longErrCode = getErrorCode();
			this.strErrMsg = getErrorMessage();
			longReturn = longDecryptReturn;
		} else {
			decryptEnvelopRes = getPlainData();
			if (decryptEnvelopRes == null) {
				this.longErrCode = getErrorCode();
				this.strErrMsg = getErrorMessage();
				longReturn = longDecryptReturn;
			} else {
				longVerifySignedReturn = verifyAttachedSign(decryptEnvelopRes
						.getBytes());
			}
			if ((longDecryptReturn == 0) && (longVerifySignedReturn == 0))
				longReturn = 0;
			else {
				longReturn = longVerifySignedReturn;
			}
		}
		return longReturn;
	}

	/**
	 * When the configured envelope type is "encAfterDec", in any case, the raw file bytes are
	 * enveloped; otherwise an XML wrapper built by constructXmlPlainFileInfo is enveloped. Return
	 * values follow the attachSign file overload: the envelope, "" when written to a file, or
	 * null. strDN is not checked here.
	 */
	public String encryptEnvelop(String[] strDN, String strFileNameIn,
			String strFileNameOut) {
		String strEnvelopedResult = null;
		String strXmlPlainFileInfo = "";
		byte[] byteEnvelopedFileInfoData = (byte[]) null;
		if (CommUtil.isNull(strFileNameIn)) {
			this.longErrCode = -10703109;
			this.strErrMsg = "参数不合法，接收方签名证书的ID或DN，原文文件的全路径不能为空！";
			return null;
		}
		try {
			if (config.getEnvelopType().equalsIgnoreCase("encAfterDec")) {
				byteEnvelopedFileInfoData = DSignTools.readFile(strFileNameIn);
			} else {
				strXmlPlainFileInfo = DSignTools
						.constructXmlPlainFileInfo(strFileNameIn);
				byteEnvelopedFileInfoData = strXmlPlainFileInfo.getBytes();
			}
			strEnvelopedResult = encryptEnvelop(strDN,
					byteEnvelopedFileInfoData);
			if (strEnvelopedResult == null || strEnvelopedResult.length() == 0) {
				return null;
			}
			if (strFileNameOut == null || strFileNameOut.length() == 0) {
				return strEnvelopedResult;
			}
			DSignTools.writeByteToFile(strFileNameOut,
					strEnvelopedResult.getBytes());
			return "";
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
		}
		return null;
	}

	/**
	 * Read-then-decrypt with the same error flow as verifyAttachedSign with a file name.
	 */
	public long decryptEnvelop(String strFileNameIn) {
		byte[] byteEnvelopedFileInfoData = (byte[]) null;
		long longReturn = 0;
		try {
			if (CommUtil.isNull(strFileNameIn)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			byteEnvelopedFileInfoData = DSignTools.readFile(strFileNameIn);
		} catch (CSSException e) {
			longReturn = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.longErrCode = longReturn;
			this.strErrMsg = e.getDescription();
		}
		longReturn = decryptEnvelop(byteEnvelopedFileInfoData);
		return longReturn;
	}

	/**
	 * A blank DN falls back to the configured AppID, and a blank algorithm to the configured
	 * digest. P1 mode is switched on only around doSign and switched off in finally, so later
	 * calls on this client do not inherit it.
	 */
	public String p1Sign(String strDN, String strDigestAlg, byte[] strPlainData) {
		this.longErrCode = 0;
		this.strErrMsg = null;
		String strRtnValue = null;
		byte[] signedData = (byte[]) null;
		try {
			if (CommUtil.isNull(strPlainData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			String appId = strDN;
			if ((appId == null) || (appId.trim().length() == 0))
				appId = config.getAppID();
			String digest = strDigestAlg;
			if (digest == null || digest.trim().length() == 0)
				digest = config.getDigestAlg();
			dsclient.setP1(true);
			signedData = dsclient.doSign(strPlainData, false, false, false, digest, appId);
			if (signedData != null && signedData.length > 0) {
				strRtnValue = UtilTool.processBase64Code(new String(
						Base64.encode(signedData)));
			}
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
		} finally {
			dsclient.setP1(false);
		}
		return strRtnValue;
	}

	/**
	 * Puts the issuer-and-serial (Base64-normalised), digest, configured encryption algorithm and
	 * P1 mode on the client before verifying. Only P1 is reset afterwards; the other three
	 * settings stay on the client. A successful result returns 0 even when the server reports a
	 * certificate code.
	 */
	public long p1Verify(String strIssuerAndSn, String strDigetsAlg,
			byte[] signedData, byte[] strOrgData) {
		this.longErrCode = 0;
		this.strErrMsg = null;
		this.rs.clear();
		long lRtnValue = 0;
		try {
			String digest = strDigetsAlg;
			if (digest == null || digest.trim().length() == 0) {
				digest = config.getDigestAlg();
			}
			if (CommUtil.isNull(signedData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			if (CommUtil.isNull(strOrgData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			String encryptAlg = config.getEncAlg();

			dsclient.setIssuerAndSn(UtilTool.convertBase64(strIssuerAndSn));
			dsclient.setDigestAlg(digest);
			dsclient.setEncryptAlg(encryptAlg);
			dsclient.setP1(true);

			this.rs = dsclient.verifySign(strOrgData, Base64.decode(UtilTool
					.convertBase64(signedData)),config.getBaseInfo(), config.getCertBaseInfo(), config.getCertExtendInfo(), config.getTsaCertBaseInfo());
			if (!this.rs.isSucceed()) {
				lRtnValue = UtilTool.convertStr2Long(
						this.rs.getErrcode(), 10700000);
				this.longErrCode = lRtnValue;
				this.strErrMsg = this.rs.getErrDisc();
			} else {
				this.rndigestAlgID = this.rs.getDigestAlgID();
				byte[] plaindata = this.rs.getPlainData();
				this.fileName = this.rs.getFileName();
				if (fileName.equals("")) {
					this.setPlainData(new String(plaindata));
					setPlainByteData(plaindata);
				} else {
					this.setFilePlainData(plaindata);
				}
			}
		} catch (CSSException e) {
			lRtnValue = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.longErrCode = lRtnValue;
			this.strErrMsg = e.getDescription();
		} finally {
			dsclient.setP1(false);
		}
		return lRtnValue;
	}

	/**
	 * Wraps the file path in sign-data XML and P1-signs it. It never writes a file and returns the
	 * signature or null.
	 */
	public String p1Sign(String strDN, String strDigestAlg, String strFileNameIn) {
		String strSignedResult = null;
		String strXmlPlainFileInfo = "";
		if (CommUtil.isNull(strFileNameIn)) {
			this.longErrCode = -10703110;
			this.strErrMsg = "参数不合法，原文文件的全路径不能为空！";
			return null;
		}
		try {
			ArrayList alData = new ArrayList();
			alData.add(strFileNameIn);
			strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F")
					.toString();
			strSignedResult = p1Sign(strDN, strDigestAlg, strXmlPlainFileInfo
					.getBytes());
			if (strSignedResult == null || strSignedResult.length() == 0) {
				return null;
			}
			return strSignedResult;
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
		}
		return null;
	}

	/**
	 * Rebuilds the same XML from the file and P1-verifies it against byteSignedData.
	 */
	public long p1Verify(String strIssuerAndSn, String strDigetsAlg,
			String strFileNameIn, byte[] byteSignedData) {
		String strXmlPlainFileInfo = "";
		long longReturn = 0;
		try {
			if (CommUtil.isNull(strFileNameIn)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			if (CommUtil.isNull(byteSignedData)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
			ArrayList alData = new ArrayList();
			alData.add(strFileNameIn);
			strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F")
					.toString();
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
			return this.longErrCode;
		}

		longReturn = p1Verify(strIssuerAndSn, strDigetsAlg, byteSignedData,
				strXmlPlainFileInfo.getBytes());
		return longReturn;
	}

	/**
	 * Writes the file content recovered by the last verify or decrypt into strSaveFilePath under
	 * its recovered name. Returns that name, "" when no file name was recorded, or null on
	 * failure.
	 */
	public String getFile(String strSaveFilePath) {
		String strSaveFileName = null;
		byte[] byteSaveFileContent = (byte[]) null;
		String strSaveFileTotalPath = null;
		if (CommUtil.isNull(strSaveFilePath)) {
			this.longErrCode = -10703111;
			this.strErrMsg = "参数不合法，还原文件的存储路径不能为空！";
			return null;
		}
		strSaveFileName = getFileName();
		byteSaveFileContent = getFilePlainData();
		if ((strSaveFileName == null) || (strSaveFileName.trim().length() == 0)) {
			return "";
		}
		// A separator is added when the last character is not one; for example, "out" becomes
		// "out" plus File.separator.
		String strSaveDir = strSaveFilePath.substring(strSaveFilePath
				.length() - 1).equals(File.separator) ? strSaveFilePath
				: new StringBuffer(String.valueOf(strSaveFilePath))
				.append(File.separator).toString();
		try {
			// resolveInDir rejects names that would resolve outside the target directory.
			strSaveFileTotalPath = resolveInDir(strSaveDir, strSaveFileName);
			DSignTools.writeByteToFile(strSaveFileTotalPath,
					byteSaveFileContent);
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
			strSaveFileName = null;
		}
		return strSaveFileName;
	}

	/**
	 * Detached counterpart of the attachSign file overload, with the same return convention.
	 */
	public String detachSign(String strDN, String strFileNameIn,
			String strFileNameOut) {
		String strSignedResult = null;
		String strXmlPlainFileInfo = "";
		if (CommUtil.isNull(strFileNameIn)) {
			this.longErrCode = -10703110;
			this.strErrMsg = "参数不合法，原文文件的全路径不能为空！";
			return null;
		}
		try {
			ArrayList alData = new ArrayList();
			alData.add(strFileNameIn);
			strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F")
					.toString();
			strSignedResult = detachSign(strDN, strXmlPlainFileInfo.getBytes());
			if (strSignedResult == null || strSignedResult.length() == 0) {
				return null;
			}
			if (strFileNameOut == null || strFileNameOut.length() == 0) {
				return strSignedResult;
			}
			DSignTools.writeByteToFile(strFileNameOut,
					strSignedResult.getBytes());
			return "";
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
		}
		return null;
	}

	/**
	 * Exactly one signature source may be given: in-memory bytes or a file holding the signature.
	 * Both empty gives -10703112, both present gives -10703113, and a missing original path gives
	 * -10700101. The original file is always wrapped in sign-data XML before verifying.
	 */
	public long verifyDetachedSign(String strFileNameIn, byte[] bDetachedData,
			String strFileNameDetached) {
		if ((CommUtil.isNull(bDetachedData))
				&& (CommUtil.isNull(strFileNameDetached))) {
			this.longErrCode = -10703112;
			this.strErrMsg = "参数不合法，byte型签名结果和存放detached签名结果的文件名（全路径）不能同时为空！";
			return this.longErrCode;
		}
		if ((CommUtil.isNotNull(bDetachedData))
				&& (CommUtil.isNotNull(strFileNameDetached))) {
			this.longErrCode = -10703113;
			this.strErrMsg = "参数不合法，byte型签名结果和存放detached签名结果的文件名（全路径）只能输入一项，另外一个置“”或null";
			return this.longErrCode;
		}
		if (CommUtil.isNull(strFileNameIn)) {
			this.longErrCode = UtilTool.convertStr2Long("-10700101",
					-10700000);
			this.strErrMsg = "参数为空或不合法";
			return this.longErrCode;
		}

		if (CommUtil.isNotNull(bDetachedData)) {
			String strXmlPlainFileInfo = "";
			try {
				ArrayList alData = new ArrayList();
				alData.add(strFileNameIn);
				strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData,
						"F").toString();
			} catch (CSSException e) {
				this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
						-10700000);
				this.strErrMsg = e.getDescription();
				return this.longErrCode;
			}

			long longReturn = 0;
			longReturn = verifyDetachedSign(bDetachedData, strXmlPlainFileInfo
					.getBytes());
			return longReturn;
		}
		byte[] byteSignedData = (byte[]) null;
		String strXmlPlainFileInfo = "";
		long longReturn = 0;
		try {
			byteSignedData = DSignTools.readFile(strFileNameDetached);
			ArrayList alData = new ArrayList();
			alData.add(strFileNameIn);
			strXmlPlainFileInfo = DSignTools.generateSignDataXmlSB(alData, "F")
					.toString();
		} catch (CSSException e) {
			this.longErrCode = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			this.strErrMsg = e.getDescription();
			return this.longErrCode;
		}
		longReturn = verifyDetachedSign(byteSignedData, strXmlPlainFileInfo
				.getBytes());
		return longReturn;
	}

	/**
	 * Local SecureRandom, with no server call. A negative length returns null, and 0 returns an
	 * empty array.
	 */
	public byte[] generateRandom(int length) {
		if (length < 0) {
			return null;
		}
		SecureRandom sRandom = new SecureRandom();
		byte[] data = new byte[length];
		sRandom.nextBytes(data);
		return data;
	}

	/**
	 * Builds the single-file sign-data XML from a name and content in memory. Both are
	 * Base64-encoded and normalised by processBase64Code, and the name's bytes use the platform
	 * default charset. A blank name or empty content returns null.
	 */
	public byte[] generateSignDataXmlSB(String fileName, byte[] fileContent) {
		StringBuffer bufSignData = new StringBuffer();
		if ((fileName == null) || (fileName.equals(""))) {
			return null;
		}
		if ((fileContent != null) && (fileContent.length > 0)) {
			bufSignData
					.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
			bufSignData.append("<DSign>");

			bufSignData.append("\r\n").append("\t").append("<File>");
			byte[] fileNameBase64 = Base64.encode(fileName.getBytes());
			fileName = UtilTool.processBase64Code(new String(fileNameBase64));
			bufSignData.append("\r\n").append("\t\t").append("<name>");
			bufSignData.append(fileName);
			bufSignData.append("</name>");
			byte[] b = Base64.encode(fileContent);
			bufSignData.append("\r\n").append("\t\t").append("<content>");
			bufSignData.append(UtilTool.processBase64Code(new String(b))
					.toString());
			bufSignData.append("</content>");
			bufSignData.append("\r\n").append("\t").append("</File>");

			bufSignData.append("\r\n").append("</DSign>");
			return bufSignData.toString().getBytes();
		}
		return null;
	}

	/*big file*/

	public long bigEncryptSignedEnvelop(String strDNSignCert,
			String[] strDNEncCert, String strFileNameIn, String strFileNameOut) {

		// The status comes from the error field that encDataProcessor sets.
		encDataProcessor(strDNSignCert, strDNEncCert, strFileNameIn,
				strFileNameOut, "SignedEnvelop");
		return longErrCode;
	}

	public long bigEncryptEnvelop(String[] strDNEncCert, String strFileNameIn,
			String strFileNameOut) {

		encDataProcessor(null, strDNEncCert, strFileNameIn, strFileNameOut,
				"Envelop");
		return longErrCode;

	}

	/**
	 * A file larger than one package is split into chunks of getPackageSize()*1024 bytes. Each
	 * chunk is wrapped by genxml and processed by type, and the output file gets a 16-byte count
	 * header followed by one length-prefixed result per chunk. Files no larger than a package go
	 * through the whole-file method of that type, which writes its own single-result output.
	 */
	private void encDataProcessor(String strDNSignCert, String[] strDNEncCert,
			String strFileNameIn, String strFileNameOut, String type) {
		String filenamebase64;
		String contentbase64;
		String xml;
		String strENCData = null;
		String realFileName = "";
		byte[] lv;
		int i;
		int length;
		BufferedInputStream bais = null;
		try {
			File inFile = new File(strFileNameIn);
			bais = new BufferedInputStream(
					new FileInputStream(inFile));

			i = 0;
			int packagesize = config.getPackageSize() * 1024;
			byte[] bytes = new byte[packagesize];
			int len = 0;
			long filesize = inFile.length();
			if (filesize > packagesize) { // 如果文件大于包大小，进行分包处理
				// Number of packages, rounded up. With a package size of 512 KB = 524288 bytes, a
				// 1,200,000-byte file gives 2 full packages and a remainder of 151,424, so 3
				// packages.
				long pnum = filesize / packagesize;
				long num = filesize % packagesize;
				if (num > 0) {
					pnum += 1;
				}

				// 如果输出文件目录不存在，就先创建该目录
				File file = (new File(strFileNameOut)).getAbsoluteFile().getParentFile();
				if (!file.exists()) {
					if (!file.mkdirs())
						throw new CSSException("-10700001", "没有找到相应的文件");
				}

				// 首先保存 ****包块个数 到输出文件
				saveResToFile(strFileNameOut, genHeadAndBlockNumByte(pnum),
						true);

				// The header was written with clearExist true, which replaces any old output; each
				// package's result is then appended in read order.
				while ((len = bais.read(bytes)) > 0) {
					java.io.ByteArrayOutputStream baos = new ByteArrayOutputStream();
					baos.write(bytes, 0, len);
					baos.flush();
					baos.close();
					i++;
					// 取文件名
					realFileName = "";
					// The base name is taken after the last '/', or after the last '\\' when there
					// is no '/', and the same name goes into every package.
					if (strFileNameIn.lastIndexOf("/") == -1) {
						realFileName = strFileNameIn.substring(strFileNameIn
								.lastIndexOf("\\") + 1);
					} else {
						realFileName = strFileNameIn.substring(strFileNameIn
								.lastIndexOf("/") + 1);
					}

					filenamebase64 = new String(Base64.encode(realFileName
							.getBytes()));
					contentbase64 = new String(Base64.encode(baos
							.toByteArray()));
					xml = genxml(filenamebase64, contentbase64);
					strENCData = null;

					// 按类型处理当前包块
					if (type.equalsIgnoreCase("SignedEnvelop")) // 签名加密
					{
						ArrayList orgDatalist = new ArrayList();
						orgDatalist.add(xml.getBytes());
						strENCData = encryptSignedEnvelop(strDNSignCert,
								strDNEncCert, orgDatalist);
					} else if (type.equalsIgnoreCase("Envelop")) {
						strENCData = encryptEnvelop(strDNEncCert, xml
								.getBytes());
					} else if (type.equalsIgnoreCase("AttachSign")) {
						strENCData = attachSign(strDNSignCert, xml.getBytes());
					} else if (type.equalsIgnoreCase("DetachSign")) {
						strENCData = detachSign(strDNSignCert, xml.getBytes());
					}

					// The first failing chunk stops the loop; packages already written stay in the
					// output file.
					if (("".equals(strENCData)) || (strENCData == null)) {
						this.strErrMsg = this.getErrorMessage();
						this.longErrCode = this.getErrorCode();
						break;
					} else {
						this.longErrCode = 0;
					}

					// The prefix counts characters while the body is written as bytes, so the two
					// agree only for single-byte text such as Base64.
					length = strENCData.length();
					// 封装lv格式
					lv = genLvByte(length, strENCData);
					saveResToFile(strFileNameOut, lv, false);

				}// End While
				bais.close();
			}// End if
			else { // 文件不大于包大小时的处理方式
				// A one-byte read tells an empty file apart, which gives -10703213; the whole-file
				// methods reopen the file by path themselves.
				if (bais.read(new byte[1]) != -1) {
					strENCData = null;

					if (type.equalsIgnoreCase("SignedEnvelop")) {
						strENCData = encryptSignedEnvelop(strDNSignCert,
								strDNEncCert, strFileNameIn, strFileNameOut);
					} else if (type.equalsIgnoreCase("Envelop")) {
						strENCData = encryptEnvelop(strDNEncCert,
								strFileNameIn, strFileNameOut);
					} else if (type.equalsIgnoreCase("AttachSign")) {
						strENCData = attachSign(strDNSignCert, strFileNameIn,
								strFileNameOut);
					} else if (type.equalsIgnoreCase("DetachSign")) {
						strENCData = detachSign(strDNSignCert, strFileNameIn,
								strFileNameOut);
					}

					// On an empty or null result, the error fields keep what the called method
					// recorded.
					if (("".equals(strENCData)) || (strENCData == null)) {
						this.strErrMsg = this.getErrorMessage();
						this.longErrCode = this.getErrorCode();
					} else {
						this.longErrCode = 0;
					}
				} else {
					this.longErrCode = UtilTool.convertStr2Long(
								"-10703213", -10703213);
						this.strErrMsg = "文件内容为空！";
				}

			}

		} catch (FileNotFoundException e) {
			// CSSException here comes only from the failed directory creation and is reported with
			// a fixed code and message.
			this.longErrCode = UtilTool
					.convertStr2Long("-10700001", -10700001);
			this.strErrMsg = "没有找到相应的文件";
		} catch (IOException e) {
			this.longErrCode = UtilTool
					.convertStr2Long("-10700002", -10700002);
			this.strErrMsg = "IO流错误";
		} catch (CSSException e) {
			this.longErrCode = UtilTool
					.convertStr2Long("-10700001", -10700001);
			this.strErrMsg = "没有找到相应的文件";
		} finally {
			// closeQuietly also covers the early close in the split branch and ignores errors.
			IOUtils.closeQuietly(bais);
		}

	}


	public long bigAttachSign(String strDN, String strFileNameIn,
			String strFileNameOut) {
		encDataProcessor(strDN, null, strFileNameIn, strFileNameOut,
				"AttachSign");
		return longErrCode;
	}

	public long bigDetachSign(String strDN, String strFileNameIn,
			String strFileNameOut) {
		encDataProcessor(strDN, null, strFileNameIn, strFileNameOut,
				"DetachSign");
		return longErrCode;
	}


	/**
	 * Non-detached types need no original file, so an empty plain name is passed.
	 */
	public long bigVerifyAttachedSign(String strFileNameIn,
			String strFileDir) {
		decDataProcessor(strFileNameIn, "", strFileDir, "AttachSign");
		return longErrCode;

	}

	public long bigVerifyDetachedSign(String strFileNameIn,
			String strFileNamePlain, String strFileDir) {
		decDataProcessor(strFileNameIn, strFileNamePlain, strFileDir,
				"DetachSign");
		return longErrCode;

	}

	public long bigDecryptSignedEnvelop(String strFileNameIn,
			String strFileDir) {
		decDataProcessor(strFileNameIn, "", strFileDir, "SignedEnvelop");
		return longErrCode;
	}

	public long bigDecryptEnvelop(String strFileNameIn, String strFileDir) {
		decDataProcessor(strFileNameIn, "", strFileDir, "Envelop");
		return longErrCode;
	}

	/**
	 * Checks the arguments and reads the 8-byte head. A leading '*' marks the packaged format
	 * written by encDataProcessor: an 8-digit count, then for each package an 8-digit length and
	 * its content. Each package is decrypted or verified and appended to the recovered file under
	 * strFileDir. Any other input is handled whole by path and saved through getFile.
	 */
	private void decDataProcessor(String strFileNameIn,
			String strFileNamePlain, String strFileDir, String type) {
		int packageNumInt;
		int lengthInt;
		byte[] srcContentStr = (byte[]) null;
		String srcFileName = "";
		File file;
		File plainFile;
		BufferedInputStream bais = null;
		BufferedInputStream plainIn = null;
		try {

			if (CommUtil.isNull(type) || CommUtil.isNull(strFileNameIn)
					|| (type.equalsIgnoreCase("DetachSign") && CommUtil.isNull(strFileNamePlain))
					|| CommUtil.isNull(strFileDir)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}

			File inFile = new File(strFileNameIn);
			bais = new BufferedInputStream(
					new FileInputStream(inFile));
			byte[] headbyte = new byte[8];
			bais.read(headbyte, 0, 8);
			String headstr = new String(headbyte);

			String strSaveFilePath = strFileDir.substring(strFileDir.length() - 1).equals(
					File.separator) ? strFileDir
					: new StringBuffer(String.valueOf(strFileDir)).append(File.separator)
							.toString();

			// 如果输出文件目录不存在，就先创建该目录
			file = new File(strSaveFilePath);
			if (!file.exists()) {
				if (!file.mkdirs())
					throw new CSSException("-10700001", "没有找到相应的文件");
			}

			// genHeadAndBlockNumByte starts every packaged file with "*0000000", so '*' at
			// position 0 identifies one.
			if (headstr.indexOf("*") == 0) // 验证是否是大文件的包块
			{
				byte[] packagenumByte = new byte[8];
				bais.read(packagenumByte, 0, 8);
				String packageNumStr = new String(packagenumByte);
				// Eight ASCII digits become the package count; for example, "00000003" gives 3.
				packageNumInt = Integer.parseInt(packageNumStr);

				if (packageNumInt > 0) {
					plainFile = new File(strFileNamePlain);
					plainIn = type.equalsIgnoreCase("DetachSign") ? new BufferedInputStream(
							new FileInputStream(plainFile)) : null;
					for (int i = 0; i < packageNumInt; i++) {
						byte[] lengthByte = new byte[8];
						bais.read(lengthByte, 0, 8);
						String lengthStr = new String(lengthByte);
						lengthInt = Integer.parseInt(lengthStr);
						byte[] contentByte = new byte[lengthInt];
						bais.read(contentByte, 0, lengthInt);

						srcContentStr = (byte[]) null;
						srcFileName = "";
						if (type.equalsIgnoreCase("SignedEnvelop")) {
							longErrCode = decryptSignedEnvelop(contentByte);
						} else if (type.equalsIgnoreCase("Envelop")) {
							longErrCode = decryptEnvelop(contentByte);
						} else if (type.equalsIgnoreCase("AttachSign")) {
							longErrCode = verifyAttachedSign(contentByte);
						} else if (type.equalsIgnoreCase("DetachSign")) {
							// For detached signatures, the next package-sized chunk of the
							// original is re-read and wrapped by genxml just as encDataProcessor
							// did, so the verified bytes equal the signed ones. A failing chunk
							// ends the package loop with its code left in place.
							int count = 0;
							int packagesize = config.getPackageSize() * 1024;
							byte[] bytes = new byte[packagesize];
							int len = 0;
							long filesize = plainFile.length();
							if (filesize > packagesize) { // 如果原文文件大于包大小，按包读取原文
								long pnum = filesize / packagesize;
								long num = filesize % packagesize;
								if (num > 0) {
									pnum += 1;
								}
								len = plainIn.read(bytes);
								if (len > 0) {
									java.io.ByteArrayOutputStream baos = new ByteArrayOutputStream();
									baos.write(bytes, 0, len);
									baos.flush();
									baos.close();
									count++;
									// 取文件名
									String realFileName = "";
									if (strFileNamePlain.lastIndexOf("/") == -1) {
										realFileName = strFileNamePlain
												.substring(strFileNamePlain
														.lastIndexOf("\\") + 1);
									} else {
										realFileName = strFileNamePlain
												.substring(strFileNamePlain
														.lastIndexOf("/") + 1);
									}
									String filenamebase64 = new String(
											Base64.encode(realFileName
													.getBytes()));
									String contentbase64 = new String(Base64
											.encode(baos.toByteArray()));
									String xml = genxml(filenamebase64,
											contentbase64);
									longErrCode = verifyDetachedSign(
											contentByte, xml.getBytes());
									if (longErrCode != 0) {
										break;
									}
								}
							}
						}

						// Any nonzero status aborts, including a verified signature that reports a
						// certificate code.
						String strErrCode = String.valueOf(longErrCode);
						if (!strErrCode.equalsIgnoreCase("0")) {
							throw new CSSException(strErrCode, getErrorMessage());
						}
						srcContentStr = getFilePlainData();
						srcFileName = getFileName();
						boolean clearExist = false;
						// The first package truncates any existing target file and later packages
						// append, so the chunks are reassembled in order.
						if (i == 0) {
							clearExist = true;
						}

						saveResToFile(resolveInDir(strSaveFilePath, srcFileName),
								srcContentStr, clearExist);
					} // end for

				} // end if.
				bais.close();
			}

			else {

				// Opened again by path only to test for an empty file; the whole-file methods read
				// it themselves.
				plainIn = new BufferedInputStream(
						new FileInputStream(new File(strFileNameIn)));

				// 校验输入文件是否为空文件
				if (plainIn.read(new byte[1]) != -1) {
					if (type.equalsIgnoreCase("SignedEnvelop")) {
						longErrCode = decryptSignedEnvelop(strFileNameIn);
					} else if (type.equalsIgnoreCase("Envelop")) {
						longErrCode = decryptEnvelop(strFileNameIn);
					} else if (type.equalsIgnoreCase("AttachSign")) {
						longErrCode = verifyAttachedSign(strFileNameIn);
					} else if (type.equalsIgnoreCase("DetachSign")) {
						// The input file is passed as the detached-signature file, with an empty
						// byte array as the in-memory signature.
						longErrCode = verifyDetachedSign(strFileNamePlain,
								"".getBytes(), strFileNameIn);
					}

					String strErrCode = String.valueOf(longErrCode);
					if (strErrCode.equalsIgnoreCase("0")) {
						// getFile writes only when a file name was recovered; its own failures
						// update the error fields but are not checked here.
						getFile(strSaveFilePath);
					}
				} else {
					this.longErrCode = UtilTool.convertStr2Long(
							"-10703213", -10703213);
					this.strErrMsg = "文件内容为空！";
				}

			}

		} catch (FileNotFoundException e) {
			this.longErrCode = UtilTool
					.convertStr2Long("-10700001", -10700001);
			this.strErrMsg = "没有找到相应的文件";
		} catch (IOException e) {
			this.longErrCode = UtilTool
					.convertStr2Long("-10700002", -10700002);
			this.strErrMsg = "IO流错误";
		} catch (CSSException e) {
			this.longErrCode = UtilTool
					.convertStr2Long(e.getCode(), -10700001);
			this.strErrMsg = e.getPosition();
		} finally {
			IOUtils.closeQuietly(plainIn);
			IOUtils.closeQuietly(bais);
		}
	}

	/**
	 * Stream form of the packaged SignedEnvelop decode. It expects the stream to start with the
	 * 8-digit count, so for a file written by encDataProcessor the 8-byte '*' head must already be
	 * consumed. readFully either fills each buffer or throws EOFException. Failures propagate, and
	 * the stream is closed only after success.
	 */
	public void unpack(InputStream in, String strFileDir) throws IOException,
			CSSException {
		byte[] packagenumByte = new byte[8];
		int packageNumInt;
		byte[] srcContentStr;
		String srcFileName;
		int lengthInt;

		if ((in == null) || (CommUtil.isNull(strFileDir))) {
			throw new CSSException("-10700101", "", "参数为空或不合法");
		}

		new DataInputStream(in).readFully(packagenumByte);
		String packageNumStr = new String(packagenumByte);
		packageNumInt = Integer.parseInt(packageNumStr);

		if (packageNumInt > 0) {
			for (int i = 0; i < packageNumInt; i++) {
				byte[] lengthByte = new byte[8];
				new DataInputStream(in).readFully(lengthByte);
				String lengthStr = new String(lengthByte);
				lengthInt = Integer.parseInt(lengthStr);
				byte[] contentByte = new byte[lengthInt];
				new DataInputStream(in).readFully(contentByte);

				srcContentStr = (byte[]) null;
				srcFileName = "";
				// The status stays in a local variable, while decryptSignedEnvelop has already set
				// the instance error fields that getErrorMessage reads.
				long longErrCode = decryptSignedEnvelop(contentByte);
				String strErrCode = String.valueOf(longErrCode);
				if (!strErrCode.equalsIgnoreCase("0")) {
					throw new CSSException(strErrCode, getErrorMessage());
				}
				srcContentStr = getFilePlainData();
				srcFileName = getFileName();
				boolean clearExist = false;
				if (i == 0) {
					clearExist = true;
				}
				saveResToFile(resolveInDir(strFileDir, srcFileName),
						srcContentStr, clearExist);
			}

		}

		in.close();
	}

	/**
	 * 生成Lv格式的字节数组 L刚好8个字节，不够以0补齐
	 */

	public byte[] genLvByte(int length, String content) {
		if ((content == null) || (length < 0)) {
			return null;
		}
		// The decimal length is left-padded with zeros to 8 digits; for example, 345 becomes
		// "00000345" followed by the content bytes. Lengths above 99,999,999 get no padding and no
		// longer fit the 8-byte field that the readers expect.
		String len = String.valueOf(length);
		String addstr = "";
			switch (len.length()) {
			case 1:
				addstr = "0000000";
				break;
			case 2:
				addstr = "000000";
				break;
			case 3:
				addstr = "00000";
				break;
			case 4:
				addstr = "0000";
				break;
			case 5:
				addstr = "000";
				break;
			case 6:
				addstr = "00";
				break;
			case 7:
				addstr = "0";
				break;
			}
		
		len = new StringBuffer(String.valueOf(addstr)).append(len).toString();
		byte lv[] = ArrayUtils.addAll(len.getBytes(), content.getBytes());
		
		return lv;
	}
	
	
	/**
	 * Builds the 16-byte packaged-file head: "*0000000" and then the count padded to 8 digits, so
	 * 3 gives "*000000000000003". A negative count returns null.
	 */
	public byte[] genHeadAndBlockNumByte(long pnum) {
		if (pnum < 0) {
			return null;
		}
		String head = "*0000000";
		byte[] headByte = head.getBytes();
		byte blockNumByte[] = (byte[]) null;
		String blockNum = String.valueOf(pnum);
		
		String addstr = "";
			switch (blockNum.length()) {
			case 1:
				addstr = "0000000";
				break;
			case 2:
				addstr = "000000";
				break;
			case 3:
				addstr = "00000";
				break;
			case 4:
				addstr = "0000";
				break;
			case 5:
				addstr = "000";
				break;
			case 6:
				addstr = "00";
				break;
			case 7:
				addstr = "0";
				break;
			}
		
		blockNum = new StringBuffer(String.valueOf(addstr)).append(blockNum)
				.toString();
		blockNumByte = blockNum.getBytes();
		byte headAndbLockNumByte[] = ArrayUtils
				.addAll(headByte, blockNumByte);
		
		return headAndbLockNumByte;
	}
	
	/**
	 * 生成大文件解包中文件格式： 文件名称 + 文件内容 的XML格式
	 */
	public String genxml(String fileName, String content) {
		// Inserts both values as given, so callers pass Base64 text; unlike generateSignDataXmlSB,
		// it does not apply processBase64Code.
		StringBuffer bufSignData = new StringBuffer();

		bufSignData
				.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
		bufSignData.append("<DSign>");

		bufSignData.append("\r\n\t");
		bufSignData.append("<File>");

		bufSignData.append("\r\n\t\t");
		bufSignData.append("<name>");
		bufSignData.append(fileName);
		bufSignData.append("</name>");

		bufSignData.append("\r\n\t\t");
		bufSignData.append("<content>");
		bufSignData.append(content);
		bufSignData.append("</content>");

		bufSignData.append("\r\n\t");
		bufSignData.append("</File>");

		bufSignData.append("\r\n");
		bufSignData.append("</DSign>");
		return bufSignData.toString();
	}
	
	/**
	 * Joins dir and name, so dir must already end with a separator. The base is dir itself when it
	 * ends with a separator or '/', otherwise its parent. The joined canonical path must start
	 * with the canonical base plus a separator; for example, "/data/out/" with "../x" resolves to
	 * "/data/x" and is rejected with -10700101. An IOException maps to -10700002.
	 */
	private static String resolveInDir(String dir, String name) throws CSSException {
		String path = new StringBuffer(String.valueOf(dir)).append(name).toString();
		try {
			File baseDir = (dir.endsWith(File.separator) || dir.endsWith("/")) ? new File(dir)
					: new File(dir).getAbsoluteFile().getParentFile();
			String base = baseDir == null ? "" : baseDir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!new File(path).getCanonicalPath().startsWith(base)) {
				throw new CSSException("-10700101", "", "参数为空或不合法");
			}
		} catch (IOException e) {
			throw new CSSException("-10700002", "", "IO流错误");
		}
		return path;
	}

	/**
	 * A null path is ignored. clearExist deletes any existing file first, and the value is then
	 * appended at the current end through a RandomAccessFile that is closed in every case.
	 */
	public void saveResToFile(String strFileNameOut, byte[] value,boolean clearExist) throws IOException {

		if (strFileNameOut == null)
			return;
		
		if (clearExist) {
			File existFile = new File(strFileNameOut);
			if (existFile.exists()) {
				existFile.delete();
			}
		}
		RandomAccessFile raf = new RandomAccessFile(strFileNameOut, "rw");
		try {
			raf.seek(raf.length());
			raf.write(value);
		} finally {
			raf.close();
		}
	}
	
	
	/**
	 * Both timeout setters write to the shared Config singleton, so they affect every instance.
	 */
	public void setTimeout(String timeout) {
		Config.getInstance().setTimeout(timeout);
	}
	
	public void setConnectTimeOut(String connectTimeOut) {
		Config.getInstance().setConnectTimeOut(connectTimeOut);
	}
	
	/**
	 * XML mode is on only around doSign and off again in finally. The result is turned into a
	 * String with the platform default charset rather than Base64-encoded, and plainData is not
	 * checked for null.
	 */
	public String attachXMLSign(String applayID, byte[] plainData) {
		longErrCode = 0;
		strErrMsg = null;
		String strRtnValue = null;
		byte[] signedData = (byte[]) null;
		try {
			digestAlgID = config.getDigestAlg();
			if (digestAlgID == null || digestAlgID.trim().length() == 0)
				;
			dsclient.setXML(true);
			signedData = dsclient.doSign(plainData, true, true, false, digestAlgID, applayID);
			if (signedData != null && signedData.length > 0) {
				strRtnValue = new String(signedData);
			}
		} catch (CSSException e) {
			longErrCode = UtilTool.convertStr2Long(e.getCode(), -10700000);
			strErrMsg = e.getDescription();
		} finally {
			dsclient.setXML(false);
		}
		return strRtnValue;
	}
	
	/**
	 * The signature is passed to the client as raw bytes without Base64 decoding, matching
	 * attachXMLSign output; XML mode is reset in finally and the result is handled like
	 * verifyAttachedSign.
	 */
	public long verifyAttachedXMLSign(byte[] signedData) {
		longErrCode = 0;
		strErrMsg = null;
		rs.clear();
		long lRtnValue = 0;
		byte[] plainData = (byte[]) null;
		try {
			dsclient.setXML(true);
			rs = dsclient.verifySign(plainData, signedData, config.getBaseInfo(),
					config.getCertBaseInfo(), config.getCertExtendInfo(), config.getTsaCertBaseInfo());

			if (!rs.isSucceed()) {
				lRtnValue = UtilTool.convertStr2Long(rs.getErrcode(),
						10700000);
				longErrCode = lRtnValue;
				strErrMsg = rs.getErrDisc();
			} else {
				this.rndigestAlgID = rs.getDigestAlgID();
				byte[] plaindata = rs.getPlainData();
				this.fileName = rs.getFileName();
				if (fileName.equals("")) {
					setPlainData(new String(plaindata));
					setPlainByteData(plaindata);
				} else {
					setFilePlainData(plaindata);
				}
				if ((rs.getErrcode() != null)
						&& (!"".equals(rs.getErrcode()))) {
					lRtnValue = UtilTool.convertStr2Long(
							rs.getErrcode(), 10700000);
					strErrMsg = "验签成功，但证书已过期";
				}
			}
		} catch (CSSException e) {
			lRtnValue = UtilTool.convertStr2Long(e.getCode(),
					-10700000);
			longErrCode = lRtnValue;
			strErrMsg = e.getDescription();
		} finally {
			dsclient.setXML(false);
		}

		return lRtnValue;
	}

}
