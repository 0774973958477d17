/*
 * Client-side signing, verification, envelope, digest and random-number calls to a remote service.
 * The signing and verifying methods check their input, Base64-encode payload bytes into a
 * RequestSet or EnvelopRequestSet, and pass it to one of four private senders. requestSign,
 * requestVerifySign and requestGenRandom send either the request's XML text or the request object,
 * depending on Config.getSendMsgFormat(); requestEnvelop always sends XML and returns the raw
 * reply text. The isP1 and isXML flags and the issuerAndSn, digestAlg and encryptAlg fields are
 * per-instance state, so the setters must be called before doSign or verifySign reads them.
 * Several verify paths end locally: they recompute a digest with the algorithm the server names
 * and compare the bytes.
 */
package cn.com.talvevo.assp.css.client;

import cn.com.talvevo.assp.css.client.communication.RequestClient;
import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.CommUtil;
import cn.com.talvevo.assp.css.client.util.SecurityUtil;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.EnvelopRequestSet;
import cn.com.talvevo.assp.css.util.EnvelopResponseSet;
import cn.com.talvevo.assp.css.util.RequestSet;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.EnvelopSimpResponseParser;
import cn.com.talvevo.assp.css.util.parser.ResponseParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 类名：DSignClient<br>
 * 功能：客户端签名、验签类<br>
 */
public class DSignClient {

	/**
	 * Commons Logging logger shared by all instances. It records decode and transport failures
	 * before they are turned into CSSException.
	 */
	private static final Log LOGGER = LogFactory
			.getLog(DSignClient.class);

	/**
	 * Prefix for the location string given to most CSSExceptions raised here, joined with each
	 * method's METHOD_NAME. A few throws use a fixed literal instead.
	 */
	public static final String CLASS_NAME = DSignClient.class.getName();

	/**
	 * Captured once in the constructor. It supplies the server URL, the send format, the print-log
	 * switch, the default certificate aliases, the envelope type and the default digest algorithm.
	 */
	private Config config = null;
	/**
	 * Turns server error codes into descriptions. The request methods throw only when this yields
	 * a non-empty description.
	 */
	private ErrorProcess errprocess = null;
	
	// p1签名验签用
	private String issuerAndSn;
	/**
	 * Sent only by the six-argument byte verifySign, and only when isP1 is set. The signing
	 * methods use their own hash argument instead.
	 */
	private String digestAlg;
	private String encryptAlg;
	/**
	 * Changes doSign's plain data type to 3 when neither the source nor the certificate is
	 * embedded. It also makes the six-argument byte verifySign send verifyMode 3 together with the
	 * three P1 fields.
	 */
	private boolean isP1;
	/**
	 * Checked after isP1 in both places where it is read, so it wins. doSign forces plain data
	 * type 4 and verifySign forces verifyMode 4, even when P1 has already set mode 3.
	 */
	private boolean isXML = false;

	//构造方法
	public DSignClient() {
		// The test helpers set values on Config.getInstance() before constructing a client, and
		// this reference is what the senders later read the server URL and format from.
		config = Config.getInstance();
		errprocess = ErrorProcess.getInstance();
	}

	/**
	 * Method：doSign<br>
	 * 功能：原文签名类，原文可以为字节数组和输入流<br>
	 * 输入：原文字节数组，是否返回原文，是否返回证书，是否批量复核签名<br>
	 * 返回：返回签名结果<br>
	 * @param _srcData
	 * @param _isContainSrc
	 * @param _isContainCert
	 * @param isSubsequentVerify
	 * @param _hashAlg
	 * @param _applyID
	 * @return
	 * @throws CSSException
	 */
	public byte[] doSign(byte[] _srcData, boolean _isContainSrc,
			boolean _isContainCert, boolean isSubsequentVerify, String _hashAlg, String _applyID)
			throws CSSException {
		final String METHOD_NAME = "doSign(byte[] _srcData, boolean _isContainSrc,"
				+ "boolean _isContainCert, String _hashAlg, String _applyID)";
		// Input rejected by CommUtil.isNull stops here with code -10701001, before any encoding or
		// network call happens.
		if (CommUtil.isNull(_srcData)) {
			throw new CSSException("-10701001", CLASS_NAME
					+ "." + METHOD_NAME, "参数不合法，原文输入为空！");
		}

		String vStrSrcData = null;
		RequestSet vReqset = null;
		//签名模式id
		int vContentTypeID = 0;
		byte[] vDsData = null;
		int plainDataType = 0;
		//组织签名模式
		if (_isContainSrc && _isContainCert) {
			// The two flags map to the content type ID like a two-bit number: embedding the source
			// adds 2 and embedding the certificate adds 1. For example, source plus certificate
			// gives 3 and certificate alone gives 1.
			vContentTypeID = 3;
		} else if (_isContainSrc && !_isContainCert) {
			vContentTypeID = 2;
		} else if (!_isContainSrc && _isContainCert) {
			vContentTypeID = 1;
		} else if (!_isContainSrc && !_isContainCert) {
			vContentTypeID = 0;
			// plainDataType changes only in the branch where both flags are false. When either
			// flag is set, isP1 has no effect here.
			if (isP1) {
				plainDataType = 3;
			} else {
				plainDataType = 0;
			}
		}

		// Subsequent verification overrides the flags' choice. doSign(data, true, true, true, ...)
		// sends mode 4, not 3.
		if (isSubsequentVerify) {
			vContentTypeID = 4;
		}

		// Applied last, so it replaces the P1 or default plain data type whatever the flags chose.
		if (isXML) {
			plainDataType = 4;
		}

		// The whole source is Base64-encoded and sent. doQuickSign and the stream overload differ:
		// they send only a locally computed digest.
		vStrSrcData = new String(Base64.encode(_srcData));
		vReqset = new RequestSet();
		vReqset.setSid(1);
		vReqset.setPlainData(vStrSrcData);
		vReqset.setPlainDataType(plainDataType);
		vReqset.setDSignMode(vContentTypeID);
		// A null or blank algorithm leaves the request's digest algorithm untouched, instead of
		// writing an empty value.
		if (_hashAlg != null && _hashAlg.trim().length() > 0) {
			vReqset.setDigestAlg(_hashAlg);
		}
		vReqset.setApplyID(_applyID);
		// Returns the decoded signature bytes or throws. It can also return null when the server's
		// error code has no description.
		vDsData = requestSign(vReqset);
		vReqset = null;
		return vDsData;
	}

	/**
	 * Method：requestSign<br>
	 * 功能：客户端请求类，通过同步方式发送信息给服务端<br>
	 * 输入：请求集<br>
	 * 返回：签名结果<br>
	 * @param reqSet
	 * @return
	 * @throws CSSException
	 */
	private byte[] requestSign(RequestSet reqSet) throws CSSException {
		final String METHOD_NAME = "requestSign(RequestSet reqSet)";
		URL vUrl = null;
		String reqXmlStr = null;
		String vResponseXml = null;
		ResponseParser vRespParser = null;
		ResponseSet vRespSet = null;
		byte[] vDsData = null;
		String errcode;
		String errdic;
		boolean result = false;

		//获取服务器地址
		vUrl = config.getServerUrl();
		// Format 0 turns the request into XML and parses the reply with ResponseParser. Format 1
		// passes the RequestSet object to RequestClient.sendByObj and casts the reply. Only these
		// two values produce a response set.
		switch (config.getSendMsgFormat()) {
			//以XML报文方式发送
			case 0:
				//将请求参数数据转换成请求报文
				reqXmlStr = reqSet.toXMLString();
				// Diagnostic output goes to standard output rather than LOGGER, and is controlled
				// only by config.isPrintLog().
				if (config.isPrintLog()) {
					System.out.println("客户端发送签名请求");
					System.out.println("签名请求报文：");
					System.out.println(reqXmlStr);
				}
				try {
					//发送信息给服务端
					vResponseXml = RequestClient.sendMessage(vUrl, reqXmlStr, "");
					if (config.isPrintLog()) {
						System.out.println("客户端接收到服务器端返回的应答");
						System.out.println("签名应答报文：");
						System.out.println(vResponseXml);
					}
				} catch (CSSException e) {
					throw e;
				}

				// An empty reply is turned into error -10701006 before parsing, so the parser
				// never receives blank input.
				if (vResponseXml == null || vResponseXml.length() == 0) {
					throw new CSSException("-10701006", CLASS_NAME
							+ "." + METHOD_NAME, "返回报文为空");
				}
				//解析返回报文成应答集
				vRespParser = new ResponseParser();
				try {
					vRespSet = vRespParser.parserXML(vResponseXml);
					// Drops the reply text once it has been parsed, since only the response set is
					// read from here on.
					vResponseXml = null;
				} catch (CSSException e) {
					throw e;
				}
				break;
			//以对象方式发送
			case 1:
				if (config.isPrintLog()) {
					System.out.print("签名请求报文：");
					System.out.println(reqSet.toXMLString());
				}
				try {
					//发送信息给服务端
					vRespSet = (ResponseSet) RequestClient.sendByObj(vUrl,
							reqSet);
					if (config.isPrintLog()) {
						System.out.print("签名应答报文：");
						System.out.println(vRespSet.toXMLString());
					}
				} catch (CSSException csse) {
					throw csse;
				} catch (Exception e) {
					LOGGER.error("error code:" + "-10700000"
							+ ", message:" + e.getMessage(), e);
					throw new CSSException("-10700000",
							CLASS_NAME + "." + METHOD_NAME, e.getMessage());
				}
				break;
			
			default:
				break;
		}

		//获取返回报文代码
		errcode = vRespSet.getErrCode();
		//获取签名返回结果
		result = vRespSet.isSucceed();
		// Success is decided by the response's own flag. errcode is read beforehand so that the
		// failure branch can look up its description.
		if (result) {
			//返回成功，获取签名结果
			String dsdata = vRespSet.getSignedData();
			try {
				// A missing signed-data field becomes an empty string, so the convert-and-decode
				// step never receives null.
				if (dsdata == null) {
					dsdata = "";
				}
				//执行Base64解码
				vDsData = Base64.decode(UtilTool.convertBase64(dsdata
						.getBytes()));
			} catch (Exception ex1) {
				// Any failure in convertBase64 or Base64.decode becomes -10701007, with the
				// original exception's text attached as detail.
				LOGGER.error("errorCode: " + "-10701007"
						+ "errorMessage: Base64解码时出现错误", ex1);
				throw new CSSException("-10701007",
						CLASS_NAME + "." + METHOD_NAME, "Base64解码时出现错误", ex1
								.toString());
			} finally {
				// Runs on both success and decode failure, so the response set is released either
				// way.
				vRespSet = null;
			}
		} else {
			//处理错误代码，返回错误代码的描述
			errdic = errprocess.getErrDesc(errcode,
					ErrorProcess.vDefServerInfo);
			// Released before the description is checked.
			vRespSet = null;
			// An exception is thrown only for a non-empty description. With an empty one the
			// method falls through and returns null, which doSign and doQuickSign then pass on to
			// their callers.
			if (!errdic.equals("")) {
				throw new CSSException(errcode, CLASS_NAME + "." + METHOD_NAME,
						errdic);
			}
		}
		return vDsData;
	}

	/**
	 * Method：requestVerifySign<br>
	 * 功能：客户端请求类，通过同步方式发送信息给服务端<br>
	 * 输入：请求集<br>
	 * 返回：应答集<br>
	 * @param reqSet
	 * @return
	 * @throws CSSException
	 */
	private ResponseSet requestVerifySign(RequestSet reqSet)
			throws CSSException {
		final String METHOD_NAME = "requestVerifySign(RequestSet reqSet)";
		URL vUrl = null;
		String reqXmlStr = null;
		String vResponseXml = null;
		ResponseParser vRespParser = null;
		ResponseSet vRespSet = null;
		//获取服务器地址
		vUrl = config.getServerUrl();
		
		// Uses the same transport choice as requestSign, but returns the response set without
		// checking it; each caller decides what success and error codes mean. In object mode only
		// CSSException is caught, so unchecked failures such as a bad cast are not wrapped here.
		switch (config.getSendMsgFormat()) {
			//以XML报文方式发送
			case 0:
				//将请求xml数据转换成请求报文
				reqXmlStr = reqSet.toXMLString();
				if (config.isPrintLog()) {
					System.out.println("客户端发送验签请求");
					System.out.println("签名验证请求报文：");
					System.out.println(reqXmlStr);
				}
				try {
					//发送信息给服务端
					vResponseXml = RequestClient.sendMessage(vUrl, reqXmlStr,
							"");
					if (config.isPrintLog()) {
						System.out.println("客户端接收到服务器返回验签应答");
						System.out.println("签名验证应答报文：");
						System.out.println(vResponseXml);
					}
				} catch (CSSException e) {

					throw e;
				}

				// Same empty-reply rule as in requestSign, with the same code -10701006.
				if (vResponseXml == null || vResponseXml.length() == 0) {

					throw new CSSException("-10701006",
							CLASS_NAME + "." + METHOD_NAME, "返回报文为空");
				}
				//解析返回报文成应答集
					vRespParser = new ResponseParser();
				try {
					vRespSet = vRespParser.parserXML(vResponseXml);
				} catch (CSSException e) {

					throw e;
				}
				break;
			//以对象方式发送
			case 1:
				if (config.isPrintLog()) {
					System.out.print("签名验证请求报文：");
					System.out.println(reqSet.toXMLString());
				}
				try {
					//发送信息给服务端
						vRespSet = (ResponseSet) RequestClient.sendByObj(vUrl,
							reqSet);
					if (config.isPrintLog()) {
						System.out.print("签名验证应答报文：");
						System.out.println(vRespSet.toXMLString());
					}
				} catch (CSSException e) {

					throw e;
				}
				break;
			default:
				break;
		}
		reqXmlStr = null;
		vRespParser = null;
		vResponseXml = null;
		return vRespSet;
	}

	/**
	 * Method：doSign<br>
	 * 功能：原文签名类，原文可以为字节数组和输入流<br>
	 * 输入：原文输入流，是否返回证书，是否批量复核签名<br>
	 * 返回：返回签名结果<br>
	 * @param _in
	 * @param _isContainCert
	 * @param isSubsequentVerify
	 * @param _hashAlg
	 * @param _applyID
	 * @return 
	 * @throws CSSException
	 */
	public byte[] doSign(InputStream _in, boolean _isContainCert, boolean isSubsequentVerify,
			String _hashAlg, String _applyID) throws CSSException {
		final String METHOD_NAME = "doSign(InputStream _in, boolean _isContainCert,"
				+ "String _hashAlg,String _applyID)";
		if (_in == null) {
			throw new CSSException("-10701001", CLASS_NAME
					+ "." + METHOD_NAME, "参数不合法，原文输入为空！");
		}

		byte[] vDigestData = null;
		String vStrSrcData = null;
		RequestSet vReqset = null;
		//签名模式id
		int vContentTypeID = 0;
		byte[] vDsData = null;

		// The stream is digested locally first, so only the hash travels to the server. The stream
		// is consumed here, and an unsupported algorithm fails before any mode is chosen.
		vDigestData = doLocalDigest(_in, _hashAlg);
		//组织签名模式
		if (_isContainCert) {
			// There is no option to embed the source in this overload, so the ID is only 0 or 1
			// before the subsequent-verify override.
			vContentTypeID = 1;
		} else {
			vContentTypeID = 0;
		}

		if (isSubsequentVerify) {
			vContentTypeID = 4;
		}

		// Guards against an empty digest from SecurityUtil. It reuses -10703004, the code
		// doLocalDigest also uses for an unknown algorithm.
		if (vDigestData == null || vDigestData.length == 0) {
			throw new CSSException("-10703004",
					CLASS_NAME + "." + METHOD_NAME, "原文不合法，未获得摘要信息！");
		}
		vStrSrcData = new String(Base64.encode(vDigestData));
		//客户端请求集
		vReqset = new RequestSet();
		vReqset.setSid(1);
		vReqset.setPlainData(vStrSrcData);
		// Type 1 goes with a digest payload, both here and in doQuickSign. doSign uses 0, 3 or 4
		// when it sends the full source.
		vReqset.setPlainDataType(1);
		// Set unconditionally, so a null or blank _hashAlg is still written. The guarded call that
		// follows repeats the assignment only for non-blank values.
		vReqset.setDigestAlg(_hashAlg);
		vReqset.setDSignMode(vContentTypeID);
		if (_hashAlg != null && _hashAlg.trim().length() > 0) {
			vReqset.setDigestAlg(_hashAlg);
		}
		vReqset.setApplyID(_applyID);
		//发送信息给服务端
		vDsData = requestSign(vReqset);
		return vDsData;
	}

	/**
	 * Method：doLocalDigest<br>
	 * 功能：本地摘要(根据客户端摘要方式)<br>
	 * 输入：原文输入流与摘要算法<br>
	 * 返回：摘要后结果<br>
	 * @param _in
	 * @param _hashAlgID
	 * @return
	 * @throws CSSException
	 */
	public byte[] doLocalDigest(InputStream _in, String _hashAlgID)
			throws CSSException {
		final String METHOD_NAME = "doLocalDigest(InputStream _in, String _hashAlgID)";
		byte[] vDigestData = null;
		// Null streams get -10703001, distinct from the -10701001 that the signing methods use for
		// empty source.
		if (_in == null) {
			throw new CSSException("-10703001",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，要做摘要的原文数据为空！");
		}
		// An IOException while reading maps to -10703002 and keeps its message. A
		// NoSuchAlgorithmException maps to -10703004, so a misspelled algorithm name surfaces as a
		// CSSException rather than a JCA exception.
		try {
			//原文摘要
			vDigestData = SecurityUtil.doDigest(_in, _hashAlgID);
		} catch (IOException ex) {
			throw new CSSException("-10703002",
					CLASS_NAME + "." + METHOD_NAME, ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			throw new CSSException("-10703004",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，不支持此种摘要算法");
		}
		return vDigestData;
	}

	/**
	 * Method：doLocalDigest<br>
	 * 功能：本地摘要(根据客户端摘要方式)<br>
	 * 输入：原文字节数组与摘要算法<br>
	 * 返回：摘要后结果<br>
	 * @param _srcData
	 * @param _hashAlgID
	 * @return
	 * @throws CSSException
	 */
	public byte[] doLocalDigest(byte[] _srcData, String _hashAlgID)
			throws CSSException {
		final String METHOD_NAME = "doLocalDigest(byte[] _srcData, String _hashAlgID)";
		byte[] vDigestData = null;
		// Only null is rejected. An empty array is passed through to SecurityUtil.doDigest like
		// any other input.
		if (_srcData == null) {
			throw new CSSException("-10703001",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，要做摘要的原文数据为空！");
		}
		// No IOException path exists here because the data is already in memory. Only an unknown
		// algorithm is translated.
		try {
			vDigestData = SecurityUtil.doDigest(_srcData, _hashAlgID);
		} catch (NoSuchAlgorithmException ex) {
			throw new CSSException("-10703004",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，不支持此种摘要算法");
		}
		return vDigestData;
	}

	/**
	 * Method：doQuickSign<br>
	 * 功能：快速签名，本地摘要后进行签名<br>
	 * 输入：原文字节数组，是否返回证书，是否批量复核签名<br>
	 * 返回：签名结果<br>
	 * @param _srcData
	 * @param _isContainCert
	 * @param isSubsequentVerify
	 * @param _hashAlg
	 * @param _applyID
	 * @return
	 * @throws CSSException
	 */
	public byte[] doQuickSign(byte[] _srcData, boolean _isContainCert, boolean isSubsequentVerify,
			String _hashAlg, String _applyID)
			throws CSSException {
		final String METHOD_NAME = "doQuickSign(byte[] _srcData, boolean _isContainCert,"
				+ "String _hashAlg, String _applyID)";
		// Same emptiness rule and code as the byte-array doSign, applied before the local digest
		// is taken.
		if (CommUtil.isNull(_srcData)) {
			throw new CSSException("-10701001", CLASS_NAME
					+ "." + METHOD_NAME, "参数不合法，原文输入为空！");
		}

		byte[] vDigestData = null;
		String vStrSrcData = null;
		RequestSet vReqSet = null;
		// Starts at 0 and becomes 1 only when the certificate is wanted. There is no embed-source
		// case, because only the digest is sent.
		int vContentTypeID = 0;
		byte[] vDsData = null;
		//本地摘要
		vDigestData = doLocalDigest(_srcData, _hashAlg);
		//组织签名模式，是否返回证书
		if (_isContainCert) {
			vContentTypeID = 1;
		}

		// Subsequent verification again overrides the certificate choice with mode 4.
		if (isSubsequentVerify) {
			vContentTypeID = 4;
		}

		//摘要做base64编码
		vStrSrcData = new String(Base64.encode(vDigestData));
		//客户端请求集
		vReqSet = new RequestSet();
		vReqSet.setSid(1);
		vReqSet.setPlainData(vStrSrcData);
		// Marks the payload as a digest, matching the stream overload of doSign.
		vReqSet.setPlainDataType(1);
		vReqSet.setDSignMode(vContentTypeID);
		// The algorithm is forwarded only when non-blank. The local digest above was still
		// computed with whatever was passed, blank or not.
		if (_hashAlg != null && _hashAlg.trim().length() > 0) {
			vReqSet.setDigestAlg(_hashAlg);
		}
		vReqSet.setApplyID(_applyID);
		//发送信息给服务端
		vDsData = requestSign(vReqSet);
		return vDsData;
	}

	/**
	 * Method：verifySign<br>
	 * 功能：验证签名类<br>
	 * 输入：原文(无原文为空)、签名结果、基本信息字段列表、证书信息字段列表、时间戳证书信息列表<br>
	 * 返回：ResultSet<br>
	 * @param _srcData
	 * @param _signedData
	 * @param _baseDsRtnKeyList
	 * @param _certBaseItemList
	 * @param _certExtItemList
	 * @param _tsaCertBaseItemList
	 * @return 
	 * @throws CSSException
	 */
	public ResultSet verifySign(byte[] _srcData, byte[] _signedData,
			String _baseDsRtnKeyList, String _certBaseItemList, String _certExtItemList,
			String _tsaCertBaseItemList) throws CSSException {
		final String METHOD_NAME = "verifySign(byte[] _srcData, byte[] _signedData,"
				+ "String _baseDsRtnKeyList, String _certBaseItemList,"
				+ "String _certExtItemList)";
		RequestSet vReqSet = null;
		String vStrSrcData = null;
		String vStrSignedData = null;
		String vXmlStr = null;
		ResponseSet vRespSet = null;
		// Only null is rejected here. The boolean verify overloads also reject an empty array.
		if (_signedData == null) {
			throw new CSSException("-10701102",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！");
		}
		//客户端请求集
		vReqSet = new RequestSet();
		// The source is optional. Without it, the request carries only the signed data and the key
		// lists.
		if (_srcData != null) {
			vStrSrcData = new String(Base64.encode(_srcData));
			vReqSet.setPlainData(vStrSrcData);
		}
		
		// 设置返回的签名基本信息
		vReqSet.setReqDSBaseKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_baseDsRtnKeyList,
						";")));
		
		// 设置返回的证书基本信息
		vReqSet.setReqCertBaseKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_certBaseItemList,
						";")));
		
		// 设置返回的证书扩展信息
		vReqSet.setReqCertExtKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_certExtItemList,
						";")));
		
		// 设置返回的时间戳证书基本信息
		vReqSet.setReqTsaCertBaseKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_tsaCertBaseItemList,
						";")));
		//签名结果base64编码
		vStrSignedData = new String(Base64.encode(_signedData));

		// Every verification request in this class uses sid 2, while every signing request uses
		// sid 1.
		vReqSet.setSid(2);
		//如果是p1格式设置摘要算法，加密算法，颁发者证书信息
		if (isP1) {
			// The three P1 values come from the instance setters and are sent as they stand. Any
			// value whose setter was never called is still null.
			vReqSet.setDigestAlg(digestAlg);
			vReqSet.setEncryptAlg(encryptAlg);
			vReqSet.setIssuerAndSn(issuerAndSn);
			vReqSet.setVerifyMode(3);

		}

		// Evaluated after the P1 block, so an instance with both flags set ends with verifyMode 4.
		if (isXML) {
			vReqSet.setVerifyMode(4);
		}

		vReqSet.setSignedData(vStrSignedData);

		//发送信息到服务端
		vRespSet = requestVerifySign(vReqSet);
		// The response is wrapped without checking isSucceed. Callers read failure from the
		// ResultSet instead of catching an exception.
		return new ResultSet(vRespSet);
	}

	/**
	 * Method：verify4Subsequent<br>
	 * 功能：复核验证签名<br>
	 * 输入：原文(无原文为空)、签名结果、基本信息字段列表、证书信息字段列表<br>
	 * 返回：ResultSet<br>
	 * @param _srcData
	 * @param _signedData
	 * @param _baseDsRtnKeyList
	 * @param _certBaseItemList
	 * @param _certExtItemList
	 * @return 
	 * @throws CSSException
	 */
	public ResultSet verify4Subsequent(byte[] _srcData, byte[] _signedData,
			String _baseDsRtnKeyList, String _certBaseItemList, String _certExtItemList) throws CSSException {
		final String METHOD_NAME = "verifySign(byte[] _srcData, byte[] _signedData,"
			+ "String _baseDsRtnKeyList, String _certBaseItemList,"
			+ "String _certExtItemList)";
		RequestSet vReqSet = null;
		String vStrSrcData = null;
		String vStrSignedData = null;
		String vXmlStr = null;
		ResponseSet vRespSet = null;
		// Same signature guard as the six-argument verifySign. Only null is rejected, not an empty
		// array.
		if (_signedData == null) {
			throw new CSSException("-10701102",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！");
		}
		//客户端请求集
		vReqSet = new RequestSet();
		if (_srcData != null) {
			vStrSrcData = new String(Base64.encode(_srcData));
			vReqSet.setPlainData(vStrSrcData);
		}
		
		// 设置返回的签名基本信息
		vReqSet.setReqDSBaseKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_baseDsRtnKeyList,
						";")));
		
		// 设置返回的证书基本信息
		vReqSet.setReqCertBaseKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_certBaseItemList,
						";")));
		
		// 设置返回的证书扩展信息
		vReqSet.setReqCertExtKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_certExtItemList,
						";")));

		//签名结果base64编码
		vStrSignedData = new String(Base64.encode(_signedData));

		vReqSet.setSid(2);

		// Mode 10 is fixed here whatever isP1 or isXML hold, and no TSA certificate keys are
		// requested.
		vReqSet.setVerifyMode(10);

		vReqSet.setSignedData(vStrSignedData);

		//发送信息到服務端
		vRespSet = requestVerifySign(vReqSet);
		return new ResultSet(vRespSet);
	}
	
	/**
	 * Method：verifyQuickSign<br>
	 * 功能：验证签名类<br>
	 * 输入：原文、签名结果、基本信息字段列表、证书信息字段列表<br>
	 * 返回：ResultSet<br>
	 * @param _srcData
	 * @param _signedData
	 * @param _baseDsRtnKeyList
	 * @param _certBaseItemList
	 * @param _certExtItemList
	 * @return
	 * @throws CSSException
	 */
	public ResultSet verifyQuickSign(byte[] _srcData, byte[] _signedData,
			String _baseDsRtnKeyList, String _certBaseItemList, String _certExtItemList)
			throws CSSException {
		final String METHOD_NAME = "verifySign(byte[] _srcData, byte[] _signedData,"
				+ "String _baseDsRtnKeyList, String _certBaseItemList,"
				+ "String _certExtItemList)";
		RequestSet vReqSet = null;
		String vStrSignedData = null;
		byte[] vLocalDigestData = null;
		byte[] vServerDigestData = null;
		String vXmlStr = null;
		boolean vCompHashResult = false;
		boolean vServerRtnResult = false;
		//服务器应答集
		ResponseSet vRespSet = null;
		ResultSet vResultSet = null;
		String vHashAlg = null;
		// Both null and empty signatures are rejected before anything else is checked.
		if (_signedData == null || _signedData.length == 0) {
			throw new CSSException("-10701102",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！");
		}
		//客户端请求集
		vReqSet = new RequestSet();
		// The source is mandatory because it is never sent; it is digested locally after the
		// server replies.
		if (_srcData == null) {
			throw new CSSException("-10701101",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！");
		}
		// 客户端加入签名原文信息摘要
		if (_baseDsRtnKeyList == null || _baseDsRtnKeyList.length() == 0) {
			// Defaults to digestalg only. digestdata is appended below in any case, so the
			// effective default is both keys.
			_baseDsRtnKeyList = "digestalg";
		}
		// Lower-casing lets caller keys match the contains checks. For example,
		// "Subject;DIGESTALG" becomes "subject;digestalg", and only digestdata is then appended.
		_baseDsRtnKeyList = _baseDsRtnKeyList.toLowerCase();
		ArrayList al = null;
		al = UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_baseDsRtnKeyList,
						";"));
		// Both keys must be requested, because getDigestAlg and getDigestData on the response
		// drive the local comparison. Without them, vCompHashResult stays false and the result is
		// marked failed.
		if (!al.contains("digestalg")) {
			al.add("digestalg");
		}
		if (!al.contains("digestdata")) {
			al.add("digestdata");
		}
		// 设置返回的签名基本信息
		vReqSet.setReqDSBaseKeys(al);
		// 设置返回的证书基本信息
		vReqSet.setReqCertBaseKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_certBaseItemList,
						";")));
		// 设置返回的证书扩展信息
		vReqSet.setReqCertExtKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_certExtItemList,
						";")));

		//签名结果base64编码
		vStrSignedData = new String(Base64.encode(_signedData));

		vReqSet.setSid(2);

		vReqSet.setSignedData(vStrSignedData);

		// Every verify path in this class that compares digests locally sends mode 2.
		vReqSet.setVerifyMode(2);
		//发送信息到服务端
		vRespSet = requestVerifySign(vReqSet);
		vHashAlg = vRespSet.getDigestAlg();
		vResultSet = new ResultSet(vRespSet);
		//获取返回内容
		vServerRtnResult = vRespSet.isSucceed();
		// A server-side failure is returned as it is, keeping the server's error code rather than
		// the local verify-fail code.
		if (!vServerRtnResult) {
			return vResultSet;
		}
		// The local digest is computed only when the server supplied both an algorithm and a
		// digest. Otherwise the comparison flag stays false.
		if (vHashAlg != null && vHashAlg.length() > 0
				&& vRespSet.getDigestData() != null
				&& vRespSet.getDigestData().length() > 0) {
			//按服务器返回的摘要算法做本地摘要
			vLocalDigestData = doLocalDigest(_srcData, vHashAlg);
			// Unlike the transport output, this print is not controlled by config.isPrintLog().
			System.out.println("localHash:"
					+ new String(Base64.encode(vLocalDigestData)));
			try {
				//服务器摘要
				vServerDigestData = Base64.decode(vRespSet.getDigestData());
			} catch (Exception ex) {
				// A decode failure is only logged. vServerDigestData stays null, so the comparison
				// below fails unless the local digest is null too.
				LOGGER.error(ex.getMessage(), ex);
			}
			// Arrays.equals checks length and then each byte. For example, a 20-byte local digest
			// against a 32-byte server digest is unequal at once.
			vCompHashResult = Arrays.equals(vLocalDigestData,
					vServerDigestData);
		}
		// Any mismatch or missing digest turns the wrapped result into a failure with
		// ErrorProcess.vVerifyFailErrNo, overriding the server's success.
		if (!vCompHashResult) {
			vResultSet.setSucceed(false);
			vResultSet.setErrcode(ErrorProcess.vVerifyFailErrNo);
		}
		return vResultSet;

	}
	
	/**
	 * Method：verifySign<br>
	 * 功能：验证签名<br>
	 * 输入：原文输入流、签名结果、基本信息字段列表、证书信息字段列表、时间戳证书信息字段列表<br>
	 * 返回：ResultSet<br>
	 * @param _in
	 * @param _signedData
	 * @param _baseDsRtnKeyList
	 * @param _certBaseItemList
	 * @param _certExtItemList
	 * @param _tsaCertBaseItemList
	 * @return 
	 * @throws CSSException
	 */
	public ResultSet verifySign(InputStream _in, byte[] _signedData,
			String _baseDsRtnKeyList, String _certBaseItemList, String _certExtItemList,
			String _tsaCertBaseItemList)
			throws CSSException {
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData,"
				+ "String _baseDsRtnKeyList, String _certBaseItemList,"
				+ "String _certExtItemList)";
		RequestSet vReqSet = null;
		String vStrSignedData = null;
		byte[] vLocalDigestData = null;
		byte[] vServerDigestData = null;
		String vXmlStr = null;
		boolean vCompHashResult = false;
		//服务器返回信息
		ResponseSet vRespSet = null;
		ResultSet vResultSet = null;
		String vHashAlg = null;
		if (_signedData == null || _signedData.length == 0) {
			throw new CSSException("-10701102",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！");
		}
		//客户端请求集
		vReqSet = new RequestSet();
		if (_in == null) {
			throw new CSSException("-10701101",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！");
		}
		// 客户端加入签名原文信息摘要
		if (_baseDsRtnKeyList == null || _baseDsRtnKeyList.length() == 0) {
			// Here the default already lists both keys, so the contains checks below add nothing
			// for it.
			_baseDsRtnKeyList = "digestalg;digestdata";
		}
		_baseDsRtnKeyList = _baseDsRtnKeyList.toLowerCase();
		ArrayList al = null;
		al = UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_baseDsRtnKeyList,
						";"));
		if (!al.contains("digestalg")) {
			al.add("digestalg");
		}
		if (!al.contains("digestdata")) {
			al.add("digestdata");
		}
		// 设置返回的签名基本信息
		vReqSet.setReqDSBaseKeys(al);
		// 设置返回的证书基本信息
		vReqSet.setReqCertBaseKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_certBaseItemList,
						";")));
		// 设置返回的证书扩展信息
		vReqSet.setReqCertExtKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_certExtItemList,
						";")));
		// 设置返回的时间戳证书信息
		vReqSet.setReqTsaCertBaseKeys(UtilTool
				.convertStrArrayToList(UtilTool.splitStr(_tsaCertBaseItemList,
						";")));

		//签名数据base64编码
		vStrSignedData = new String(Base64.encode(_signedData));

		vReqSet.setSid(2);

		vReqSet.setSignedData(vStrSignedData);

		vReqSet.setVerifyMode(2);

		//发送信息到服务端
		vRespSet = requestVerifySign(vReqSet);
		vResultSet = new ResultSet(vRespSet);
		// A server failure returns before the stream is read, so in that case the stream is left
		// unconsumed.
		if (!vRespSet.isSucceed()) {
			return vResultSet;
		}

		vHashAlg = vRespSet.getDigestAlg();
		if (vHashAlg != null && vHashAlg.length() > 0
				&& vRespSet.getDigestData() != null
				&& vRespSet.getDigestData().length() > 0) {
			//从返回结果中取出摘要算法,根据服务器端摘要算法进行摘要
			vLocalDigestData = doLocalDigest(_in, vHashAlg);
			//解码服务器返回信息中摘要数据
			try {
				// Decoded directly. The private stream overload first passes the text through
				// UtilTool.convertBase64.
				vServerDigestData = Base64.decode(vRespSet.getDigestData());
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}

			vCompHashResult = Arrays.equals(vLocalDigestData,
					vServerDigestData);
		}
		// The if and else-if together cover both cases, so the final return is reached only after
		// a failure has been marked.
		if (vCompHashResult) {
			return vResultSet;
		} else if (!vCompHashResult) {
			vResultSet.setSucceed(false);
			vResultSet.setErrcode(ErrorProcess.vVerifyFailErrNo);
		}
		return vResultSet;
	}
	
	/**
	 * Method：verifySign<br>
	 * 功能：验证签名<br>
	 * 输入：原文、签名结果 <br>
	 * 返回：验证结果<br>
	 * @param _srcData
	 * @param _signedData
	 * @return 
	 * @throws CSSException
	 */
	public boolean verifySign(byte[] _srcData, byte[] _signedData)
			throws CSSException {
		final String METHOD_NAME = "verifySign(byte[] _srcData, byte[] _signedData)";
		RequestSet vReqSet = null;
		String vStrSrcData = null;
		String vStrSignedData = null;
		String vXmlStr = null;
		ResponseSet vRespSet = null;
		
		//签名结果不可能为空
		if (_signedData == null || _signedData.length == 0) {
			// Here both null and empty signatures are rejected.
			throw new CSSException("-10701102",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！");
		}
		vReqSet = new RequestSet();
		
		//有原文时才设置原文
		if (_srcData != null && _srcData.length > 0) {
			//原文数据进行base64编码
			vStrSrcData = new String(Base64.encode(_srcData));
			// An empty source is treated like a missing one and is not sent.
			vReqSet.setPlainData(vStrSrcData);
		}
		//签名结果base64编码
		vStrSignedData = new String(Base64.encode(_signedData));

		// No verifyMode or return keys are set, so the request goes out with whatever defaults
		// RequestSet holds.
		vReqSet.setSid(2);

		vReqSet.setSignedData(vStrSignedData);
		
		vRespSet = requestVerifySign(vReqSet);
		
		// Returns true or throws; false is never returned. Callers must catch CSSException to
		// detect a failed verification.
		boolean result = vRespSet.isSucceed();
		if (result) {
			return true;
		} else {
			throw new CSSException(vRespSet.getErrCode(), CLASS_NAME + "."
					+ METHOD_NAME, errprocess.getErrDesc(vRespSet.getErrCode(),
					ErrorProcess.vDefServerInfo));
		}
	}

	/**
	 * Method：verifySign<br>
	 * 功能：验证签名<br>
	 * 输入：原文输入流、签名结果、摘要算法<br>
	 * 返回：验证结果<br>
	 * @param _in
	 * @param _signedData
	 * @param _hashAlg
	 * @return 
	 * @throws CSSException
	 */
	private boolean verifySign(InputStream _in, byte[] _signedData,
			String _hashAlg) throws CSSException {
		final String METHOD_NAME = "(InputStream _in, byte[] _signedData,String _hashAlg)";
		RequestSet vReqSet = null;
		String vStrSrcData = null;
		String vStrSignedData = null;
		byte[] vDigestData = null;
		String vXmlStr = null;
		//服务器返回信息
		ResponseSet vRespSet = null;
		if (_signedData == null || _signedData.length == 0) {
			throw new CSSException("-10701102",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！");
		}
		//客户端请求集
		vReqSet = new RequestSet();
		if (_in == null) {
			throw new CSSException("-10701101",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！");
		}

		// Without an algorithm, the call is delegated to the two-argument stream overload, which
		// takes the algorithm from the server and compares digests locally.
		if (_hashAlg == null || _hashAlg.trim().length() == 0) {
			return verifySign(_in, _signedData);
		}
		//摘要
		vDigestData = doLocalDigest(_in, _hashAlg);
		// The locally computed digest is sent as plain data with verifyMode 1, so the server
		// receives only the hash and never the stream contents.
		vStrSrcData = new String(Base64.encode(vDigestData));
		vReqSet.setPlainData(vStrSrcData);
		//签名结果base64编码
		vStrSignedData = new String(Base64.encode(_signedData));

		vReqSet.setSid(2);
		vReqSet.setVerifyMode(1);
		vReqSet.setSignedData(vStrSignedData);

		//发送信息到服务端
		vRespSet = requestVerifySign(vReqSet);
		
		boolean result = vRespSet.isSucceed();
		if (result) {
			return true;
		} else {
			throw new CSSException(vRespSet.getErrCode(), CLASS_NAME + "."
					+ METHOD_NAME, errprocess.getErrDesc(vRespSet.getErrCode(),
					ErrorProcess.vDefServerInfo));
		}
	}

	/**
	 * Method：verifySign<br>
	 * 功能：验证签名原始文件<br>
	 * 输入：文件内容、文件名称、签名结果<br>
	 * 返回：验证结果<br>
	 * @param filecontent
	 * @param filename
	 * @param signedData
	 * @return 
	 * @throws CSSException
	 */
	public boolean verifySign(byte[] filecontent, String filename,
			byte[] signedData) throws CSSException {
		if (filecontent == null || filecontent.length == 0) {
			throw new CSSException("-10700001",
					"cn.com.talvevo.assp.css.client.DSignClient.doFileSign",
					"参数不合法！");
		}
		/**
		 * 创建解析格式
		 */
		java.lang.StringBuffer srcbuffer = new java.lang.StringBuffer();
		// Wraps the file in a fixed XML document and verifies those bytes. A signature therefore
		// matches only if it was made over exactly this text: the declaration, the CRLF-and-tab
		// layout, the Base64 name and the content as reformatted by UtilTool.processBase64Code.
		// Changing any character here breaks verification of existing signatures.
		srcbuffer.append("<?xml version=\"1.0\" encoding=\"GB2312\" standalone=\"no\"?>\r\n");
		srcbuffer.append("<DSign>");
		srcbuffer.append("\r\n").append("\t").append("<File>");
		srcbuffer.append("\r\n").append("\t\t").append("<name>");
		// The name is converted to bytes with the platform default charset before Base64 encoding.
		srcbuffer.append(new String(Base64.encode(filename.getBytes())));
		srcbuffer.append("</name>");
		srcbuffer.append("\r\n").append("\t\t").append("<content>");
		srcbuffer.append(UtilTool.processBase64Code(new String(Base64
				.encode(filecontent))));
		srcbuffer.append("</content>");
		srcbuffer.append("\r\n").append("\t").append("</File>");
		srcbuffer.append("\r\n").append("</DSign>");
		if (config.isPrintLog()) {
			System.out.print("多文件签名原文组织格式:");
			System.out.println(srcbuffer.toString());
		}

		// getBytes() uses the platform default charset, so the digested bytes, and with them the
		// result, depend on the JVM's default encoding.
		byte[] srcbyte = srcbuffer.toString().getBytes();
		// Delegates to the private verifyQuickSign, which returns true or throws.
		return verifyQuickSign(srcbyte, signedData);
	}

	/**
	 * Method：verifySign<br>
	 * 功能：验证签名<br>
	 * 输入：原文输入流、签名结果 <br>
	 * 返回：验证结果<br>
	 * @param _in
	 * @param _signedData
	 * @return 
	 * @throws CSSException
	 */
	private boolean verifySign(InputStream _in, byte[] _signedData)
			throws CSSException {
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";
		RequestSet vReqSet = null;
		String vStrSignedData = null;
		byte[] vLocalDigestData = null;
		byte[] vServerDigestData = null;
		String vXmlStr = null;
		boolean vCompHashResult = false;
		boolean vServerRtnResult = false;
		//服务器返回结果
		ResponseSet vRespSet = null;
		String vHashAlg = null;
		if (_signedData == null || _signedData.length == 0) {
			throw new CSSException("-10701102",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！");
		}
		//请求集合
		vReqSet = new RequestSet();
		// The request set is created before this check, but nothing is sent when the stream is
		// null.
		if (_in == null) {
			throw new CSSException("-10701101",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！");
		}
		// 客户端加入签名原文信息摘要
		vReqSet.setReqDSBaseKeys(UtilTool.convertStrArrayToList(UtilTool
				.splitStr("digestalg;digestdata", ";")));

		vStrSignedData = new String(Base64.encode(_signedData));

		vReqSet.setSid(2);
		vReqSet.setSignedData(vStrSignedData);
		// Mode 2 with only the digest keys requested. The signature goes to the server, but the
		// stream is digested locally.
		vReqSet.setVerifyMode(2);
		//发送信息给服务器
		vRespSet = requestVerifySign(vReqSet);

		// Unlike the public stream overload, a server failure throws here instead of returning a
		// ResultSet. The location string is a fixed literal rather than CLASS_NAME.
		if (!vRespSet.isSucceed()) {
			throw new CSSException(vRespSet.getErrCode(),
					"cn.com.talvevo.assp.client.DSignClient.verifySign()", errprocess
							.getErrDesc(vRespSet.getErrCode(),
									ErrorProcess.vDefServerInfo));
		}
		vHashAlg = vRespSet.getDigestAlg();
		if (vHashAlg != null && vHashAlg.length() > 0
				&& vRespSet.getDigestData() != null
				&& vRespSet.getDigestData().length() > 0) {
			//本地摘要
			vLocalDigestData = doLocalDigest(_in, vHashAlg);
			//解码服务器返回数据摘要
			try {
				// The digest text passes through UtilTool.convertBase64 before decoding, the same
				// step requestSign applies to signed data.
				vServerDigestData = Base64.decode(UtilTool
						.convertBase64(vRespSet.getDigestData().getBytes()));
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
			vCompHashResult = Arrays
					.equals(vLocalDigestData, vServerDigestData);
		}
		// A mismatch, an undecodable server digest or a missing digest all throw vVerifyFailErrNo.
		// Success is reported only as true.
		if (vCompHashResult) {
			return true;
		} else {
			throw new CSSException(ErrorProcess.vVerifyFailErrNo, CLASS_NAME
					+ "." + METHOD_NAME, errprocess.getErrDesc(
					ErrorProcess.vVerifyFailErrNo, ErrorProcess.vDefServerInfo));
		}
	}

	/**
	 * Method：verifyQuickSign<br>
	 * 功能：验证签名<br>
	 * 输入：原文、签名结果 <br>
	 * 返回：验证结果<br>
	 * @param _srcData
	 * @param _signedData
	 * @return 
	 * @throws CSSException
	 */
	private boolean verifyQuickSign(byte[] _srcData, byte[] _signedData)
			throws CSSException {
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";
		RequestSet vReqSet = null;
		String vStrSignedData = null;
		byte[] vLocalDigestData = null;
		byte[] vServerDigestData = null;
		String vXmlStr = null;
		boolean vCompHashResult = false;
		boolean vServerRtnResult = false;
		//服务器返回结果
		ResponseSet vRespSet = null;
		String vHashAlg = null;
		if (_signedData == null || _signedData.length == 0) {
			throw new CSSException("-10701102",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名结果输入为空！");
		}
		//请求集
		vReqSet = new RequestSet();
		// An empty source is rejected here as well, unlike the public verifyQuickSign, which
		// rejects only null.
		if (_srcData == null || _srcData.length == 0) {
			throw new CSSException("-10701101",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，验证签名时签名原文输入为空！");
		}
		// 客户端加入签名原文信息摘要
		vReqSet.setReqDSBaseKeys(UtilTool.convertStrArrayToList(UtilTool
				.splitStr("digestalg;digestdata", ";")));

		vStrSignedData = new String(Base64.encode(_signedData));

		vReqSet.setSid(2);
		vReqSet.setSignedData(vStrSignedData);
		vReqSet.setVerifyMode(2);
		//发送到服务端，获取应答集
		vRespSet = requestVerifySign(vReqSet);

		if (!vRespSet.isSucceed()) {
			throw new CSSException(vRespSet.getErrCode(), CLASS_NAME + "."
					+ METHOD_NAME, errprocess.getErrDesc(vRespSet.getErrCode(),
					ErrorProcess.vDefServerInfo));
		}
		vHashAlg = vRespSet.getDigestAlg();
		if (vHashAlg != null && vHashAlg.length() > 0
				&& vRespSet.getDigestData() != null
				&& vRespSet.getDigestData().length() > 0) {
			// The digest algorithm comes only from the server response; the client passes none.
			vLocalDigestData = doLocalDigest(_srcData, vHashAlg);
			try {
				vServerDigestData = Base64.decode(vRespSet.getDigestData());
			} catch (Exception ex) {
				LOGGER.error(ex.getMessage(), ex);
			}
			vCompHashResult = Arrays
					.equals(vLocalDigestData, vServerDigestData);
		}
		// Mirrors the stream overload: true on a match, otherwise a CSSException carrying
		// vVerifyFailErrNo and its description.
		if (vCompHashResult) {
			return true;
		} else {
			throw new CSSException(ErrorProcess.vVerifyFailErrNo, CLASS_NAME
					+ "." + METHOD_NAME, errprocess.getErrDesc(
					ErrorProcess.vVerifyFailErrNo, ErrorProcess.vDefServerInfo));
		}
	}

	/**
	 * Method：makeSignedEnvelop<br>
	 * 功能：makeSignedEnvelop信封签名<br>
	 * 输入：应用标识、证书别名列表、原文、加密算法、摘要算法<br>
	 * 返回：签名信封结果<br>
	 * @param applyID
	 * @param certAlias
	 * @param plainData
	 * @param encAlg
	 * @param digestALG
	 * @return 
	 * @throws CSSException
	 */
	public String makeSignedEnvelop(String applyID, String[] certAlias,
			byte[] plainData, String encAlg, String digestALG)
			throws CSSException {
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";
		String[] t_certAlias = certAlias;
		if (CommUtil.isNull(plainData)) {
			throw new CSSException("-10703101",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，原文输入为空！");
		}
		// Missing aliases fall back to the configured list split on ';'. For example, "a;b" gives
		// two aliases. An empty configured value is an error.
		if (t_certAlias == null || t_certAlias.length <= 0) {
			String cas = config.getCertAlias();
			if (cas == null || cas.length() <= 0) {
				throw new CSSException("-10703102",
						CLASS_NAME + "." + METHOD_NAME, "参数不合法，证书别名输入为空！");
			}
			t_certAlias = cas.split(";");
		}
		String vplainData = null;
		EnvelopRequestSet vReqset = null;
		String vDsData = null;
		// The whole plain data is Base64-encoded, and no digest is taken locally.
		vplainData = new String(Base64.encode(plainData));
		vReqset = new EnvelopRequestSet();
		vReqset.setSid(1);
		vReqset.setPlainData(vplainData);
		vReqset.setCertAlias(t_certAlias);
		vReqset.setEncAlg(encAlg);
		// A blank digest algorithm is left unset rather than sent empty.
		if (digestALG != null && digestALG.trim().length() > 0) {
			vReqset.setDigestALG(digestALG);
		}
		vReqset.setApplyID(applyID);
		// Returns requestEnvelop's raw reply text. No parsing or success check happens here.
		vDsData = requestEnvelop(vReqset);
		vReqset = null;
		return vDsData;
	}

	/**
	 * Method：unSignedEnvelop<br>
	 * 功能：解签名信封<br>
	 * 输入：签名信封结果<br>
	 * 返回：签名后返回结果集<br>
	 * @param signedEnvelopData
	 * @return 
	 * @throws CSSException
	 */
	public ResultSet unSignedEnvelop(byte[] signedEnvelopData)
			throws CSSException {
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";
		if (signedEnvelopData == null || signedEnvelopData.length == 0) {
			throw new CSSException("-10704201",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，签名结果的Base64编码为空！");
		}

		EnvelopRequestSet envelopRequestSet = null;
		envelopRequestSet = new EnvelopRequestSet();
		envelopRequestSet.setSid(2);
		// The bytes are turned into a String with the platform default charset and sent unchanged,
		// so they are expected to be the envelope's text form, as the empty-input message
		// describes.
		envelopRequestSet.setSignedEnvelopData(new String(signedEnvelopData));
		EnvelopResponseSet envelopResponseSet = null;
		ResultSet rs = null;
		ResponseSet responseSet = null;
		String serverResposeXml = null;
		try {
			// An empty or null reply leaves rs null, so callers get null rather than an exception.
			serverResposeXml = requestEnvelop(envelopRequestSet);
			if (serverResposeXml != null && serverResposeXml.length() > 0) {
				// This dump of the reply is always printed, with no isPrintLog check.
				System.out
						.println("********************************************************");
				System.out.println(serverResposeXml);
				EnvelopSimpResponseParser esrp = new EnvelopSimpResponseParser();
				envelopResponseSet = esrp.parserXML(serverResposeXml);
				// Copies only success, error code, certificate info, plain data and file name from
				// the envelope parser's result. This lets the envelope reply be exposed through
				// the common ResultSet type.
				responseSet = new ResponseSet();
				responseSet.setSucceed(envelopResponseSet.isSucceed());
				responseSet.setErrCode(envelopResponseSet.getErrCode());
				responseSet.setDsCertInfo(envelopResponseSet.getCertInfo());
				responseSet.setPlainData(envelopResponseSet.getPlainData());
				responseSet.setFileName(envelopResponseSet.getFileName());
				rs = new ResultSet(responseSet);
			}
		} catch (CSSException e) {
			throw e;
		}
		return rs;
	}

	/**
	 * Method：makeEnvelop<br>
	 * 功能：makeEnvelop信封<br>
	 * 输入：证书别名列表、原文、加密算法<br>
	 * 返回：信封结果<br>
	 * @param certAlias
	 * @param plainData
	 * @param encAlg
	 * @return 
	 * @throws CSSException
	 */
	public String makeEnvelop(String[] certAlias, byte[] plainData,
			String encAlg) throws CSSException {
		final String METHOD_NAME = "verifySign(InputStream _in, byte[] _signedData)";
		String[] t_certAlias = certAlias;
		if (CommUtil.isNull(plainData)) {
			throw new CSSException("-10703101",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，原文输入为空！");
		}
		// Same alias fallback as makeSignedEnvelop, with the emptiness test delegated to
		// CommUtil.isNull.
		if (t_certAlias == null || t_certAlias.length <= 0) {
			String cas = config.getCertAlias();
			if (CommUtil.isNull(cas)) {
				throw new CSSException("-10703102",
						CLASS_NAME + "." + METHOD_NAME, "参数不合法，证书别名输入为空！");
			}
			t_certAlias = cas.split(";");
		}
		String vplainData = null;
		EnvelopRequestSet vReqset = null;
		String vDsData = null;
		vplainData = new String(Base64.encode(plainData));
		vReqset = new EnvelopRequestSet();
		// Unlike makeSignedEnvelop, no digest algorithm or applyID is set, and the plain data type
		// comes from config.getEnvelopType().
		vReqset.setSid(4);
		vReqset.setPlainData(vplainData);
		vReqset.setCertAlias(t_certAlias);
		vReqset.setEncAlg(encAlg);
		// Read from Config on each call, so changing the configured envelope type affects later
		// envelopes.
		vReqset.setPlainDataType(config.getEnvelopType());
		vDsData = requestEnvelop(vReqset);
		vReqset = null;
		return vDsData;
	}

	/**
	 * Method：unEnvelop<br>
	 * 功能：解信封结果<br>
	 * 输入：信封结果字节信息<br>
	 * 返回：解信封结果集<br>
	 * @param envelopData
	 * @return 
	 * @throws CSSException
	 */
	public ResultSet unEnvelop(byte[] envelopData)
			throws CSSException {
		final String METHOD_NAME = "unEnvelop(byte[] envelopData)";
		if (envelopData == null || envelopData.length == 0) {
			throw new CSSException("-10704202",
					CLASS_NAME + "." + METHOD_NAME, "参数不合法，信封结果的Base64编码为空！");
		}

		EnvelopRequestSet envelopRequestSet = null;
		envelopRequestSet = new EnvelopRequestSet();
		envelopRequestSet.setSid(5);
		envelopRequestSet.setEnvelopData(new String(envelopData));
		EnvelopResponseSet envelopResponseSet = null;
		ResultSet rs = null;
		ResponseSet responseSet = null;
		String serverResposeXml = null;

		// Same conversion as unSignedEnvelop, without the console dump. An empty reply again
		// yields null.
		serverResposeXml = requestEnvelop(envelopRequestSet);
		if (serverResposeXml != null && serverResposeXml.length() > 0) {
			EnvelopSimpResponseParser esrp = new EnvelopSimpResponseParser();
			envelopResponseSet = esrp.parserXML(serverResposeXml);
			responseSet = new ResponseSet();
			responseSet.setSucceed(envelopResponseSet.isSucceed());
			responseSet.setErrCode(envelopResponseSet.getErrCode());
			responseSet.setDsCertInfo(envelopResponseSet.getCertInfo());
			responseSet.setPlainData(envelopResponseSet.getPlainData());
			responseSet.setFileName(envelopResponseSet.getFileName());
			rs = new ResultSet(responseSet);
		}
		return rs;
	}

	/**
	 * Method：digest<br>
	 * 功能：摘要<br>
	 * 输入：摘要原文、摘要算法<br>
	 * 返回：摘要结果<br>
	 * @param plainText
	 * @param digestALG
	 * @return
	 * @throws CSSException
	 */
	public String digest(String plainText, String digestALG)
			throws CSSException {
		final String METHOD_NAME = "digest(String plainText, String digestALG)";
		String vResponseData = "";
		// validate returns true for missing input, so a null or empty text is rejected with
		// -10706102.
		if (validate(plainText)) {
			throw new CSSException("-10706102", CLASS_NAME
					+ "." + METHOD_NAME, "摘要原文为空");
		}

		if (validate(digestALG)) {
			// A missing algorithm falls back to the configured default digest algorithm.
			digestALG = config.getDigestAlg();
			validate(digestALG);
		}
		// The text is converted with the platform default charset before Base64, so non-ASCII
		// input digests differently on JVMs with different defaults.
		plainText = new String(Base64.encode(plainText.getBytes()));
		EnvelopRequestSet vReqset = null;
		vReqset = new EnvelopRequestSet();
		vReqset.setSid(3);
		vReqset.setPlainData(plainText);
		vReqset.setDigestALG(digestALG);
		try {
			// The value returned is the server's raw reply text, not a parsed digest.
			vResponseData = requestEnvelop(vReqset);
			vReqset = null;
		} catch (CSSException e) {

			throw e;
		}
		return vResponseData;
	}

	/**
	 * Method：requestEnvelop<br>
	 * 功能：发送请求，处理多种功能的客户端同步发送<br>
	 * 输入：请求集<br>
	 * 返回：应答报文<br>
	 * @param reqSet
	 * @return
	 * @throws CSSException
	 */
	private String requestEnvelop(EnvelopRequestSet reqSet) throws CSSException {
		String reqXmlStr = null;
		String vResponseXml = null;
		URL vUrl = null;
		//设置url
		vUrl = config.getServerUrl();
		// Always sends XML through sendMessage, whatever getSendMsgFormat returns, and returns the
		// reply unparsed. Empty replies are checked only by the callers that parse.
		reqXmlStr = reqSet.toXMLString();
		if(config.isPrintLog()){
			System.out.print("请求报文：");
			System.out.println(reqXmlStr);
		}
		//向服务端发送请求，并获得响应
		try {
			vResponseXml = RequestClient.sendMessage(vUrl, reqXmlStr, "");
			if(config.isPrintLog()){
				System.out.print("返回报文：");
				System.out.println(vResponseXml);
			}

		} catch (CSSException e) {

			throw e;

		}
		return vResponseXml;
	}

	/**
	 * Returns true when the string is null or empty, meaning the input is unusable.
	 */
	private boolean validate(String data) {
		if (data == null || data.length() < 1 || data.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs only the sign-then-verify demonstration.
	 */
	public static void main(String[] args) {
		dsignModeTest();
	}

	/**
	 * Switches to object transport, signs a file stream with SHA-1 through the digest-based
	 * doSign, then verifies it through the private hash-aware overload.
	 */
	public static void inputTest() {
		OutputStream out = null;
		Config config = Config.getInstance();
		String hexKey = "1e1519cfb41dbddb";
		String filename = "c:\\a.txt";
		try {
			config.setServerURLStr("http://localhost:8000/csshandler");
			config.setSendMsgFormat(1);
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}

		DSignClient dsignclient = new DSignClient();
		InputStream in = null;
		byte[] dsdata = null;
		byte[] srcdata = null;
		try {
			in = new FileInputStream(filename);
			dsdata = dsignclient.doSign(in, false, false, "SHA-1", "");
			System.out.println(dsdata.length);
		} catch (FileNotFoundException ex1) {
		} catch (CSSException ex) {
		} catch (Throwable ex2) {
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException e) {
				}
			}
		}
		try {
			in = new FileInputStream(filename);
			// A fresh stream is opened because the signing pass read the first one through.
			boolean result = dsignclient.verifySign(in, dsdata, "SHA-1");
			System.out.println("result:" + result);
		} catch (FileNotFoundException ex1) {
		} catch (CSSException ex) {
		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 签名及验证签名测试：读取文本文件原文，签名后再验证签名结果
	 */
	public static void dsignModeTest() {
		// Switches to XML transport, signs a text file's content with the certificate embedded but
		// not the source, then verifies it while requesting the subject certificate field.
		Config config = Config.getInstance();

		/**
		 * 配置服务器地址
		 */
		String textKey = "dksfksdfkjkjafkjdsff";
		try {
			// 服务器地址
			config.setServerURLStr("http://203.0.113.10:8000/cssxmlhandler");
			// 设置发送请求为XML报文方式
			config.setSendMsgFormat(0);
		} catch (Exception ex) {

		}

		DSignClient dsignclient = new DSignClient();
		InputStream in = null;
		byte[] srcdata = null;
		try {
			{
				// getTextFileContext drops line breaks, so the signed bytes are the file's lines
				// joined without separators.
				srcdata = getTextFileContext("C:\\test2\\test2\\srctext1k.txt")
						.getBytes();

				// 签名
				byte[] dsdata1 = dsignclient.doSign(srcdata, false, true,
						false, "SHA-1", "");
				System.out.println(dsdata1.length);
				System.out.println("签名结果::"
						+ new String(Base64.encode(dsdata1)));
				// The returned ResultSet is not inspected.
				dsignclient.verifySign(srcdata, dsdata1, "", "subject", "", "");
			}
		} catch (CSSException e) {

		}
	}

	/**
	 * Opens a PrintWriter over a file stream, flushes it and closes both. Closing the PrintWriter
	 * also closes the underlying stream.
	 */
	public static void printlog() {
		OutputStream os = null;
		PrintWriter pw = null;
		try {
			os = new FileOutputStream("c:\\test.txt");
			pw = new PrintWriter(os);

			pw.flush();

		} catch (FileNotFoundException fe) {
		} finally {
			if (pw != null) {
				pw.close();
			}
			if (os != null) {
				// 关闭打印输出流，防止资源泄漏
				try {
					os.close();
				} catch (IOException ex1) {
				}
			}
		}
	}

	/**
	 * Reads a source file and a Base64 signature file, each into a buffer sized by available(),
	 * then decodes the signature. It checks the pair with the overload that wraps the file in XML.
	 */
	public static void testDSignVerify() {
		Config config = Config.getInstance();
		try {
			config.setServerURLStr("http://203.0.113.11:8000/csshandler");
		} catch (Exception e) {
		}
		byte[] srcbyte = null;
		byte[] signedbyte = null;
		InputStream in = null;
		try {
			in = new FileInputStream("c:\\srcdata.txt");
			srcbyte = new byte[in.available()];
			in.read(srcbyte);
		} catch (FileNotFoundException ex1) {
		} catch (Exception e) {

		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException ex) {
				}
			}
		}
		byte[] realSignedByte = null;
		try {
			in = new FileInputStream("c:\\tstrdata.txt");
			signedbyte = new byte[in.available()];
			in.read(signedbyte);
			// convertBase64 runs before decoding, the same treatment requestSign gives signed
			// data.
			realSignedByte = Base64.decode(UtilTool.convertBase64(signedbyte));
		} catch (FileNotFoundException ex1) {
		} catch (Exception e) {

		} finally {
			if (in != null) {
				try {
					in.close();
					in = null;
				} catch (IOException ex) {
				}
			}
		}
		DSignClient dc = new DSignClient();
		try {
			boolean result = dc.verifySign(srcbyte,"srcData.txt_50",realSignedByte);
			System.out.println(result);
		} catch (CSSException ex) {

		}
	}

	private static String getTextFileContext(String filename) {
		String message = "";
		// A blank name returns an empty string, but a missing or unreadable file returns null, so
		// callers must handle both.
		if (filename == null || filename.trim().length() == 0) {
			return "";
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(filename));
		} catch (FileNotFoundException ex1) {
			System.out.println("未找到文件：" + filename);
			return null;
		}
		StringBuffer sb = new StringBuffer();
		try {
			// readLine strips line terminators and nothing is added back. For example, a file
			// holding "a", newline, "b" yields "ab".
			while (br.ready()) {
				sb.append(br.readLine());
			}

		} catch (IOException ex) {
			System.out.println("读取文件" + filename + "异常");
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ex) {
				}
			}
		}
		message = sb.toString();
		return message;
	}

	/**
	 * 获取颁发者证书信息
	 * 
	 * @return String
	 */
	public String getIssuerAndSn() {
		return issuerAndSn;
	}

	/**
	 * 设置颁发者证书信息
	 * 
	 * @param issuerAndSn
	 */
	public void setIssuerAndSn(String issuerAndSn) {
		// Read only by the six-argument byte verifySign, and only while isP1 is true.
		this.issuerAndSn = issuerAndSn;
	}

	/**
	 * 获取摘要方式
	 * 
	 * @return String
	 */
	public String getDigestAlg() {
		return digestAlg;
	}

	/**
	 * 设置摘要算法
	 * 
	 * @param digestAlg
	 */
	public void setDigestAlg(String digestAlg) {
		// Sent as the request digest algorithm only in P1 verification. The signing methods take
		// their own algorithm argument.
		this.digestAlg = digestAlg;
	}

	/**
	 * 获取加密算法
	 * 
	 * @return String
	 */
	public String getEncryptAlg() {
		return encryptAlg;
	}

	/**
	 * 设置加密算法
	 * 
	 * @param encryptAlg
	 */
	public void setEncryptAlg(String encryptAlg) {
		this.encryptAlg = encryptAlg;
	}

	/**
	 * 获取p1格式
	 * 
	 * @return boolean
	 */
	public boolean isP1() {
		return isP1;
	}

	/**
	 * 设置p1格式
	 * 
	 * @param isP1
	 */
	public void setP1(boolean isP1) {
		// Affects both the byte-array doSign and the six-argument byte verifySign.
		this.isP1 = isP1;
	}

	/**
	 * Takes precedence over P1 in both methods that read it.
	 */
	public void setXML(boolean isXML) {
		this.isXML = isXML;
	}

	/**
	 * Method：genRandom<br>
	 * 功能：获取随机数<br>
	 * 输入：随机数长度<br>
	 * 返回：随机数<br>
	 * @param length
	 * @return 
	 * @throws CSSException
	 */
	public String genRandom(int length) throws CSSException {
		RequestSet vReqset = null;
		String vDsData = null;
		vReqset = new RequestSet();
		// Uses a RequestSet with sid 3. The digest method also uses sid 3, but on an
		// EnvelopRequestSet.
		vReqset.setSid(3);
		// The length is not checked here; any int, including zero or a negative value, is sent
		// unchanged.
		vReqset.setRandomLength(length);
		vDsData = requestGenRandom(vReqset);
		vReqset = null;
		return vDsData;
	}

	/**
	 * Method：requestGenRandom<br>
	 * 功能：获取随机数同步请求<br>
	 * 输入：请求集<br>
	 * 返回：随机数<br>
	 * @param reqSet
	 * @return 
	 * @throws CSSException
	 */
	private String requestGenRandom(RequestSet reqSet) throws CSSException {
		final String METHOD_NAME = "requestGenRandom(RequestSet reqSet)";
		URL vUrl = null;
		String reqXmlStr = null;
		String vResponseXml = null;
		ResponseParser vRespParser = null;
		ResponseSet vRespSet = null;
		String vDsData = null;
		String errcode;
		String errdic;
		boolean result = false;

		vUrl = config.getServerUrl();
		// Same two transports and error handling as requestSign, but on success the response's
		// random data string is returned without decoding.
		switch (config.getSendMsgFormat()) {
		//以XML报文方式发送
		case 0:
			reqXmlStr = reqSet.toXMLString();
			if (config.isPrintLog()) {
				System.out.println("客户端发送签名请求");
				System.out.println("签名请求报文：");
				System.out.println(reqXmlStr);
			}
			try {
				vResponseXml = RequestClient.sendMessage(vUrl, reqXmlStr, "");
				if (config.isPrintLog()) {
					System.out.println("客户端接收到服务器端返回的应答");
					System.out.println("签名应答报文：");
					System.out.println(vResponseXml);
				}
			} catch (CSSException e) {
				throw e;
			}
			if (vResponseXml == null || vResponseXml.length() == 0) {
				throw new CSSException("-10701006", CLASS_NAME
						+ "." + METHOD_NAME, "返回报文为空");
			}
			vRespParser = new ResponseParser();
			try {
				vRespSet = vRespParser.parserXML(vResponseXml);
				vResponseXml = null;
			} catch (CSSException e) {
				throw e;
			}
			break;
		//以对象方式发送
		case 1:
			if (config.isPrintLog()) {
				System.out.print("签名请求报文：");
				System.out.println(reqSet.toXMLString());
			}
			try {
				vRespSet = (ResponseSet) RequestClient.sendByObj(vUrl, reqSet);
				if (config.isPrintLog()) {
					System.out.print("签名应答报文：");
					System.out.println(vRespSet.toXMLString());
				}
			} catch (CSSException csse) {
				throw csse;
			} catch (Exception e) {
				// Unlike requestSign, the wrapped exception is not logged first.
				throw new CSSException("-10700000", CLASS_NAME
						+ "." + METHOD_NAME, e.getMessage());
			}
			break;
		default:
			break;
		}

		errcode = vRespSet.getErrCode();
		result = vRespSet.isSucceed();
		if (result) {
			vDsData = vRespSet.getRandomData();
		} else {
			errdic = errprocess.getErrDesc(errcode,
					ErrorProcess.vDefServerInfo);
			vRespSet = null;
			// An empty error description again yields a null return rather than an exception.
			if (!errdic.equals("")) {
				throw new CSSException(errcode, CLASS_NAME + "." + METHOD_NAME,
						errdic);
			}
		}
		return vDsData;
	}
}
