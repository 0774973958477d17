/*
 * Base client that carries out each cryptographic service call: signing, signature verification,
 * envelope encryption and decryption, digests, symmetric encryption, timestamps and the server
 * version query. Every public method gets a Connection from the subclass through getConnection(),
 * then calls a private helper with a fixed mode number. The helper fills a request set, sends it
 * through a new HttpProcessor and casts the reply to its typed response, throwing CSSException
 * when the reply is an ExceptionRespSet or reports failure. Most verify and decrypt methods catch
 * that exception and return a failed response object instead. The Properties (ServerURL, TSAType,
 * HashActionPosition, AppID, p1VerifyCertId) are read on each call, and the file-based sign and
 * envelope methods leave their results in two shared fields.
 */
package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.client.processor.Connection;
import cn.com.talvevo.assp.client.processor.HttpProcessor;
import cn.com.talvevo.assp.client.processor.Processor;
import cn.com.talvevo.assp.client.request.DSignRequestSet;
import cn.com.talvevo.assp.client.request.DecryptEnvelopRequestSet;
import cn.com.talvevo.assp.client.request.DigestRequestSet;
import cn.com.talvevo.assp.client.request.EncryptEnvelopRequestSet;
import cn.com.talvevo.assp.client.request.P1VSignRequestSet;
import cn.com.talvevo.assp.client.request.ServerVersionRequestSet;
import cn.com.talvevo.assp.client.request.SymmDecryptRequestSet;
import cn.com.talvevo.assp.client.request.SymmEncryptRequestSet;
import cn.com.talvevo.assp.client.request.TSAFindRequestSet;
import cn.com.talvevo.assp.client.request.TSASignRequestSet;
import cn.com.talvevo.assp.client.request.TSAVerifyRequestSet;
import cn.com.talvevo.assp.client.request.VSignRequestSet;
import cn.com.talvevo.assp.client.response.DSignResponseSet;
import cn.com.talvevo.assp.client.response.DecryptEnvelopResponseSet;
import cn.com.talvevo.assp.client.response.DigestResponseSet;
import cn.com.talvevo.assp.client.response.EncryptEnvelopResponseSet;
import cn.com.talvevo.assp.client.response.ExceptionRespSet;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.client.response.ServerVersionResponseSet;
import cn.com.talvevo.assp.client.response.SymmDecryptResponseSet;
import cn.com.talvevo.assp.client.response.SymmEncryptResponseSet;
import cn.com.talvevo.assp.client.response.TSAFindResponseSet;
import cn.com.talvevo.assp.client.response.TSASignResponseSet;
import cn.com.talvevo.assp.client.response.TSAVerifyResponseSet;
import cn.com.talvevo.assp.client.response.VSignResponseItems;
import cn.com.talvevo.assp.client.response.VSignResponseSet;
import cn.com.talvevo.assp.client.util.FileUtils;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.client.util.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * DSS客户端的基类
 */
public abstract class BaseDSSClient implements DSSClient {

	/**
	 * Used by signTimeStamp and both detached-verification methods to record exceptions before
	 * they are wrapped or turned into failed responses.
	 */
	private static final Log LOGGER = LogFactory.getLog(BaseDSSClient.class);

	/**
	 * Configuration read afresh on every call that needs a key, never cached. It stays null after
	 * the no-argument constructor until setProperties is called, so any method that reads a key
	 * throws NullPointerException before then.
	 */
	private Properties properties;

	/**
	 * Binary result of the last file-based sign or envelope call that was given no output file. A
	 * later such call replaces it, or sets it to null when it writes to a file. The
	 * stream-returning methods never touch it.
	 */
	private InputStream responseDataStream;

	/**
	 * Character form of the same last result, set and cleared together with responseDataStream.
	 */
	private Reader responseDataReader;

	/**
	 * Leaves properties null; setProperties must supply them before any call that reads a
	 * configuration key.
	 */
	public BaseDSSClient() {

	}

	public BaseDSSClient(Properties properties) {
		this.properties = properties;
	}

	/**
	 * 设置属性
	 * 
	 * @param arrtrs
	 *            属性
	 */
	public void setProperties(Properties arrtrs) {
		// Replaces the whole configuration object. Because no key is cached, every later call sees
		// the new values.
		this.properties = arrtrs;
	}

	public abstract void connect() throws CSSException;

	public abstract void close() throws CSSException;

	/**
	 * 返回服务器端URL
	 */
	public String getServerURL() {
		// Yields null when the ServerURL key is absent.
		return properties.getProperty("ServerURL");
	}

	/**
	 * 返回到服务器端的链接。
	 * 
	 * @return Connection
	 */
	protected abstract Connection getConnection();

	/**
	 * 以流的形式返回响应内容
	 * 
	 * @return
	 */
	public InputStream getResponseDataAsStream() {
		// Only meaningful right after a file-based sign or envelope call made with a null output
		// file; otherwise it is null or holds an older result.
		return this.responseDataStream;
	}

	/**
	 * 得到响应数据流
	 * 
	 * @return
	 */
	public Reader getResponseDataAsReader() {
		// Set under the same conditions as getResponseDataAsStream, and from the same response.
		return this.responseDataReader;
	}

	/**
	 * 签名
	 * 
	 * @param connection
	 *            连接
	 * @param appId
	 *            签名证书ID
	 * @param inputStream
	 *            待签名的数据
	 * @param digestAlg
	 *            摘要算法标识
	 * @param dsignMode
	 *            签名方式
	 * @param stripPlainData
	 *            原文是否需要摘要
	 * @return 签名结果
	 * @throws CSSException
	 */
	private static InputStream sign(Connection connection, String appId,
			InputStream inputStream, String digestAlg, int dsignMode,
			int stripPlainData) throws CSSException {
		// Sends the data inline in the request. The public callers choose the mode: 0 for
		// simpleSign and p1Sign, 1 for detachSign, 3 for attachSign, 4 for sign4SubsequentVSign.
		// stripPlainData goes to setPlainDateType: 1 when the client already hashed the data, 3
		// for p1Sign, otherwise 0.
		DSignRequestSet digSignReqSet = new DSignRequestSet(inputStream);
		digSignReqSet.setAppId(appId);
		digSignReqSet.setDigestAlg(digestAlg);
		digSignReqSet.setDsignMode(dsignMode);
		digSignReqSet.setPlainDateType(stripPlainData);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(digSignReqSet);
		// Every helper uses this test. A reply is rejected when it is an ExceptionRespSet or its
		// isSucceed flag is false, and the server's error code and message are carried into the
		// CSSException.
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			// The cast relies on the processor returning a DSignResponseSet for a DSignRequestSet
			// whenever the reply succeeded.
			DSignResponseSet dsignResponseSet = (DSignResponseSet) responseSet;
			return dsignResponseSet.getSignedDataStream();
		}
	}

	/***
	 * 签名
	 * 
	 * @param connection
	 *            连接
	 * @param appId
	 *            签名证书ID
	 * @param digestAlg
	 *            摘要算法标识
	 * @param srcFilePath
	 *            待签名文件全文
	 * @param signedDataOutFilePath
	 *            签名结果输出文件
	 * @param dsignMode
	 *            签名方式
	 * @param stripPlainData
	 *            原文是否需要摘要
	 * @throws CSSException
	 */
	private void sign(Connection connection, String appId, String digestAlg,
			File srcFilePath, File signedDataOutFilePath, int dsignMode,
			int stripPlainData) throws CSSException {
		// The source file must exist before any request is built; a null or missing path fails at
		// once with code -10703110.
		if (srcFilePath == null || !srcFilePath.exists()) {
			throw new CSSException(Integer.toString(-10703110),
					"参数不合法，原文文件的全路径不能为空！");
		}
		try {
			// No inline stream is given; the data comes from the file attached by setFile below.
			DSignRequestSet digSignReqSet = new DSignRequestSet(null);
			digSignReqSet.setAppId(appId);
			digSignReqSet.setDigestAlg(digestAlg);
			digSignReqSet.setDsignMode(dsignMode);
			digSignReqSet.setPlainDateType(stripPlainData);
			digSignReqSet.setFile(srcFilePath);
			Processor processor = new HttpProcessor(connection);
			ResponseSet responseSet = processor.process(digSignReqSet);
			if (responseSet instanceof ExceptionRespSet
					|| !responseSet.isSucceed()) {
				throw new CSSException(responseSet.getErrorCode(), null, responseSet
						.getErrorMessage());
			} else {
				// With no output file, both the reader and the stream of the reply are kept in the
				// fields for getResponseDataAsReader and getResponseDataAsStream.
				if (signedDataOutFilePath == null) { // 直接返回字符流和流
					this.responseDataReader = ((DSignResponseSet) responseSet)
							.getSignedDataReader();
					this.responseDataStream = ((DSignResponseSet) responseSet)
							.getSignedDataStream();
				} else {
					Reader signedDataReader = ((DSignResponseSet) responseSet)
							.getSignedDataReader();
					// The finally block closes the reader even when writing to the output file
					// fails.
					try {
						FileUtils.wirteReader2File(signedDataOutFilePath,
								signedDataReader);
					} finally {
						signedDataReader.close();
					}
					// Clearing both fields stops the getters from returning an earlier call's
					// result after this one wrote to a file.
					this.responseDataStream = null;
					this.responseDataReader = null;
				}
			}
		} catch (IOException e) {
			// Any IOException in this block is reported with code -10701103, whether it came from
			// attaching the file, processing, writing the output or closing the reader.
			throw new CSSException("-10701103",
					"参数不合法，签名时输入原文文件未找到！", e);
		}
	}

	/**
	 * 验证签名
	 * 
	 * @param connection
	 *            连接
	 * @param sourceData
	 *            原文
	 * @param signedData
	 *            签名结果
	 * @param verifyResponseItems
	 *            验证选项
	 * @param verifySignMode
	 *            签名验证模式
	 * @return VSignResponseSet 验证签名结果
	 * @throws CSSException
	 */
	private static VSignResponseSet verifySign(Connection connection,
			InputStream sourceData, InputStream signedData,
			VSignResponseItems verifyResponseItems, int verifySignMode)
			throws CSSException {
		// A null sourceData sends signed data only, as in attached and subsequent verification.
		// verifySignMode is 0 for those calls and 2 when the client will compare the digest
		// itself.
		VSignRequestSet verifySignRequest = new VSignRequestSet(sourceData,
				signedData);
		verifySignRequest.setResponseItems(verifyResponseItems);
		verifySignRequest.setVerifyMode(verifySignMode);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(verifySignRequest);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return (VSignResponseSet) responseSet;
		}
	}

	/**
	 * File-based form. The signed data is always a stream, and the source file is attached only
	 * when it is non-null, so a null file gives a request with signed data alone.
	 */
	private static VSignResponseSet verifySign(Connection connection,
			File sourceData, InputStream signedData,
			VSignResponseItems verifyResponseItems, int verifySignMode)
			throws CSSException {
		// Declared outside the try so the success test below can read it. Any IOException from
		// attaching the file or processing becomes code -10703101.
		ResponseSet responseSet = null;
		try {
			VSignRequestSet verifySignRequest = new VSignRequestSet(null,
					signedData);
			verifySignRequest.setResponseItems(verifyResponseItems);
			verifySignRequest.setVerifyMode(verifySignMode);
			if (sourceData != null) {
				verifySignRequest.setSourceFile(sourceData);
			}
			Processor processor = new HttpProcessor(connection);
			responseSet = processor.process(verifySignRequest);
		} catch (IOException e) {
			throw new CSSException("-10703101", "参数不合法，原文输入为空！", e);
		}

		// Runs after the try block, so the CSSException raised here is not routed through the
		// IOException handler.
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return (VSignResponseSet) responseSet;
		}
	}

	/**
	 * 加密信封
	 * 
	 * @param connection
	 *            连接
	 * @param appId
	 *            签名证ID
	 * @param encryptCertAlias
	 *            接受方证书ID或DN
	 * @param srcData
	 *            原文流
	 * @param encAlgID
	 *            加密算法标识
	 * @param hashAlgID
	 *            摘要算法标识
	 * @param envelopMode
	 *            信封签名类型
	 * @return
	 * @throws CSSException
	 */
	private static InputStream encryptEnvelop(Connection connection,
			String appId, String[] encryptCertAlias, InputStream srcData,
			String encAlgID, String hashAlgID, int envelopMode)
			throws CSSException {

		// appId is null for a plain envelope (mode 1) and names the signing certificate for a
		// signed envelope (mode 2). encryptCertAlias lists the recipient certificates by ID or DN.
		EncryptEnvelopRequestSet encryptEnvelopReqSet = new EncryptEnvelopRequestSet(
				srcData);
		encryptEnvelopReqSet.setCertAlias(encryptCertAlias);
		encryptEnvelopReqSet.setEncryptAlg(encAlgID);
		encryptEnvelopReqSet.setDigestAlg(hashAlgID);
		encryptEnvelopReqSet.setEnvelopMode(envelopMode);
		encryptEnvelopReqSet.setAppId(appId);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(encryptEnvelopReqSet);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			EncryptEnvelopResponseSet envelopResp = (EncryptEnvelopResponseSet) responseSet;
			return envelopResp.getEnvelopDataStream();
		}
	}

	/**
	 * 加密信封
	 * 
	 * @param appId
	 *            签名证书ID
	 * @param encryptCertAlias
	 *            接受方证书ID或DN
	 * @param srcFilePath
	 *            原文全路径
	 * @param outEnvelopFile
	 *            信封输出文件
	 * @param encAlgID
	 *            加密算法标识
	 * @param hashAlgID
	 *            摘要算法
	 * @param envelopMode
	 *            加密信封类型
	 * @throws CSSException
	 */
	private void encryptEnvelop(Connection connection, String appId,
			String[] encryptCertAlias, File srcFilePath,
			File outEnvelopFile, String encAlgID, String hashAlgID,
			int envelopMode) throws CSSException {
		// The existence check happens before the request is built; a null or missing path yields
		// code -10703109.
		if (srcFilePath == null || !srcFilePath.exists()) {
			throw new CSSException(Integer.toString(-10703109),
					"参数不合法，接收方签名证书的ID或DN，原文文件的全路径不能为空！");
		}
		try {
			// No inline stream; the source is attached as a file by setSrcFile.
			EncryptEnvelopRequestSet encryptEnvelopReqSet = new EncryptEnvelopRequestSet(
					null);
			encryptEnvelopReqSet.setCertAlias(encryptCertAlias);
			encryptEnvelopReqSet.setEncryptAlg(encAlgID);
			encryptEnvelopReqSet.setDigestAlg(hashAlgID);
			encryptEnvelopReqSet.setEnvelopMode(envelopMode);
			encryptEnvelopReqSet.setSrcFile(srcFilePath);
			encryptEnvelopReqSet.setAppId(appId);
			Processor processor = new HttpProcessor(connection);
			ResponseSet responseSet = processor.process(encryptEnvelopReqSet);
			if (responseSet instanceof ExceptionRespSet
					|| !responseSet.isSucceed()) {
				throw new CSSException(responseSet.getErrorCode(), null, responseSet
						.getErrorMessage());
			} else {
				// Follows the same pattern as the file-based sign: keep the reply in the fields,
				// or write it and clear them.
				if (outEnvelopFile == null) { // 直接返回信封流和字符流
					this.responseDataReader = ((EncryptEnvelopResponseSet) responseSet)
							.getEnvelopDataReader();
					this.responseDataStream = ((EncryptEnvelopResponseSet) responseSet)
							.getEnvelopDataStream();
				} else {
					Reader envelopedDataReader = ((EncryptEnvelopResponseSet) responseSet)
							.getEnvelopDataReader();
					try {
						FileUtils.wirteReader2File(outEnvelopFile,
								envelopedDataReader);
					} finally {
						envelopedDataReader.close();
					}
					this.responseDataReader = null;
					this.responseDataStream = null;
				}
			}
		} catch (IOException e) {
			// Every IOException in the block, including a failed output write, is reported with
			// the same code and message as the missing-file check.
			throw new CSSException(Integer.toString(-10703109),
					"参数不合法，接收方签名证书的ID或DN，原文文件的全路径不能为空！", e);
		}

	}

	/**
	 * 解密信封
	 * 
	 * @param connection
	 *            连接
	 * @param envelopData
	 *            信封流
	 * @param envelopMode
	 *            信封加密类型
	 * @return DecryptEnvelopResponseSet 信封解密结果
	 * @throws CSSException
	 */

	private static DecryptEnvelopResponseSet decryptEnvelop(Connection connection, InputStream envelopData, int envelopMode) throws CSSException {
		// envelopMode is 1 from decryptEnvelop and 2 from decryptSignEnvelop. On success the whole
		// response is returned so callers can read the decrypted data and any other fields it
		// carries.
		DecryptEnvelopRequestSet decryptEnvelopReqSet = new DecryptEnvelopRequestSet(envelopData);
		decryptEnvelopReqSet.setEnvelopMode(envelopMode);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(decryptEnvelopReqSet);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet.getErrorMessage());
		} else {
			return (DecryptEnvelopResponseSet) responseSet;
		}
	}

	/**
	 * 本地计算原文摘要并与服务器返回的摘要比对，不一致时将结果置为验证失败
	 */
	private static void verifyLocalDigest(VSignResponseSet serverResponse, InputStream sourceData) throws NoSuchAlgorithmException, IOException {
		// Uses the algorithm named by the server to hash the local source, and compares the result
		// byte for byte with the server's Base64-decoded digest. If the algorithm or the digest is
		// missing, the result stays false, so missing data counts as a failed verification. On a
		// match the response is left unchanged.
		String vHashAlg = serverResponse.getDigestAlg();
		boolean vCompHashResult = false;
		if (vHashAlg != null && vHashAlg.length() > 0 && serverResponse.getDigestData() != null && serverResponse.getDigestData().length > 0) {
			// Reads sourceData to its end, so the stream cannot be used again after this.
			byte[] localDigestData = SecurityUtil.doDigest(sourceData, vHashAlg);
			byte[] vDigestData = Base64.decodeBase64(serverResponse.getDigestData());
			// For example, if the local digest differs from the decoded one in a single byte,
			// Arrays.equals returns false and the response is turned into a failure below.
			vCompHashResult = Arrays.equals(localDigestData, vDigestData);
		}
		if (!vCompHashResult) {
			// Only the success flag and the error code change; any error message already in the
			// response is kept.
			serverResponse.setSucceed(false);
			serverResponse.setErrorCode(ErrorProcess.vVerifyFailErrNo);
		}
	}

	/**
	 * 在服务器端进行摘要运算
	 * 
	 * @param connection
	 *            连接
	 * @param source
	 *            原文流
	 * @param hashAlgID
	 *            摘要算法标识
	 * @return 摘要结果
	 * @throws CSSException
	 */
	private static DigestResponseSet digest(Connection connection,
			InputStream source, String hashAlgID) throws CSSException {

		// The digest is computed by the server; neither source nor hashAlgID is checked here, so
		// empty values go to the server as they are.
		DigestRequestSet digestReqSet = new DigestRequestSet(source);
		digestReqSet.setDigestAlg(hashAlgID);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(digestReqSet);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return (DigestResponseSet) responseSet;
		}

	}

	/**
	 * 对称加密
	 * 
	 * @param keyId
	 *            对称密钥
	 * @param source
	 *            原文流
	 * @return 加密数据流
	 * @throws CSSException
	 */
	private static InputStream symmEncrypt(Connection connection, String keyId,
			InputStream source) throws CSSException {
		// A key ID that is null or only whitespace, such as "  ", is rejected with -10703200
		// before any request is made. A null source is rejected with -10703201.
		if (keyId == null || keyId.trim().length() == 0) {
			throw new CSSException(Integer.toString(-10703200),
					"加密操作：对称密钥号不能为空");
		}
		if (source == null) {
			throw new CSSException(Integer.toString(-10703201),
					"加密操作：加密原文数据不能为空");
		}
		SymmEncryptRequestSet symmEncryptReqSet = new SymmEncryptRequestSet();
		symmEncryptReqSet.setSymmKeyNo(keyId);
		symmEncryptReqSet.setPlainData(source);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(symmEncryptReqSet);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return ((SymmEncryptResponseSet) responseSet).getEncryptDataStream();
		}
	}

	/**
	 * 对称加密解密
	 * 
	 * @param keyId
	 *            对称密钥
	 * @param encryptDataIn
	 *            加密后的数据流
	 * @return SymmDecryptResponseSet 解密原文后的数据流
	 * @throws CSSException
	 */
	private static SymmDecryptResponseSet symmDecrypt(Connection connection,
			String keyId, InputStream encryptDataIn) throws CSSException {
		// Mirrors the checks in symmEncrypt, using codes -10703202 for the key ID and -10703203
		// for the data.
		if (keyId == null || keyId.trim().length() == 0) {
			throw new CSSException(Integer.toString(-10703202),
					"解密操作：对称密钥号不能为空");
		}
		if (encryptDataIn == null) {
			throw new CSSException(Integer.toString(-10703203),
					"解密操作：加密数据不能为空");
		}
		SymmDecryptRequestSet symmDecryptReqSet = new SymmDecryptRequestSet();
		symmDecryptReqSet.setSymmKeyNo(keyId);
		symmDecryptReqSet.setEncryptData(encryptDataIn);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(symmDecryptReqSet);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return (SymmDecryptResponseSet) responseSet;
		}
	}

	/**
	 * 向时间戳服务器请求时间戳签名
	 * 
	 * @param connection
	 *            连接
	 * @param digestAlg
	 *            摘要算法标识
	 * @param source
	 *            原文流
	 * @return 时间戳签名
	 * @throws CSSException
	 */
	private TSASignResponseSet signTimeStamp(Connection connection, String digestAlg, InputStream source) throws CSSException {

		TSASignRequestSet tsaSignRequestSet = new TSASignRequestSet();
		tsaSignRequestSet.setDigestAlg(digestAlg);
		// TSAType is read on every call. Only the exact, case-sensitive value "rfc3161" makes the
		// client hash the source locally and send just the digest bytes; any other value,
		// including null, sends the raw data.
		String tsaType = this.properties.getProperty("TSAType");
		// 如果是RFC3161，则做hash算法运算
		if ("rfc3161".equals(tsaType)) {
			try {
				byte[] sourceDigest = SecurityUtil.doDigest(source, digestAlg);
				source = new ByteArrayInputStream(sourceDigest);
			} catch (Exception e) {
				// Any failure of the local digest, such as an unknown algorithm or a read error,
				// is logged and then rethrown as CSSException with the TSA type in the message.
				LOGGER.error(new StringBuffer(
						"TSA signature occuer error: do local digest TSAType [")
						.append(tsaType).append("]").toString(), e);
				throw new CSSException(new StringBuffer(
						"TSA signature occuer error: do local digest TSAType [")
						.append(tsaType).append("]").toString(), e);
			}
		}
		tsaSignRequestSet.setSource(source);
		// The type is passed on even when it is null, so the request and the server decide what
		// that means.
		tsaSignRequestSet.setTsaType(tsaType);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(tsaSignRequestSet);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return (TSASignResponseSet) responseSet;
		}
	}

	/**
	 * 验证时间戳签名
	 * 
	 * @param connection
	 *            连接
	 * @param tsaData
	 *            待验证的时间戳签名
	 * @return TSAVerifyResponseSet 验证响应对象
	 * @throws CSSException
	 */
	private TSAVerifyResponseSet verifyTimeStamp(Connection connection,
			InputStream tsaData) throws CSSException {

		TSAVerifyRequestSet tsaVerifyRequestSet = new TSAVerifyRequestSet();
		tsaVerifyRequestSet.setTsaData(tsaData);
		// Only the type is passed here; unlike signing, no local hashing is done on verification.
		tsaVerifyRequestSet.setTsaType(this.properties.getProperty("TSAType"));
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(tsaVerifyRequestSet);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return (TSAVerifyResponseSet) responseSet;
		}
	}

	/**
	 * 根据ID查找时间戳
	 * 
	 * @param connection
	 *            连接
	 * @param tsaID
	 *            时间戳的ID
	 * @return TSA签名结果
	 * @throws CSSException
	 */
	private static InputStream findTimeStampByID(Connection connection,
			String tsaID) throws CSSException {

		// The timestamp is looked up by its ID on the server; the stored timestamp data is
		// returned as a stream.
		TSAFindRequestSet tsaFindRequestSet = new TSAFindRequestSet();
		tsaFindRequestSet.setTsaId(tsaID);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(tsaFindRequestSet);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return ((TSAFindResponseSet) responseSet).getTsaData();
		}
	}

	/**
	 * certDN is sent as the issuer and serial number, and verifyH1Alg as the encryption algorithm.
	 * The verifying certificate ID is read with Properties.get rather than getProperty, so default
	 * properties are not consulted for it.
	 */
	private VSignResponseSet verifyP1Sign(Connection connection, String certDN,
			String digestAlg, String verifyH1Alg, InputStream srcData,
			InputStream sourceSignData, VSignResponseItems verifyResponseItems,
			int verifyMode) throws CSSException {
		P1VSignRequestSet p1VRequestSet = new P1VSignRequestSet(srcData,
				sourceSignData);
		p1VRequestSet.setIssuerAndSN(certDN);
		p1VRequestSet.setDigestAlg(digestAlg);
		p1VRequestSet.setEncryptAlg(verifyH1Alg);
		p1VRequestSet.setResponseItems(verifyResponseItems);
		p1VRequestSet.setVerifyMode(verifyMode);
		// 设置验证证书ID
		p1VRequestSet.setP1VerifyCertId((String) properties.get("p1VerifyCertId"));

		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(p1VRequestSet);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return (VSignResponseSet) responseSet;
		}
	}

	/**
	 * 取得服务器端版本
	 * 
	 * @param connection
	 *            连接
	 * @return 服务器版本
	 * @throws CSSException
	 */
	private String getServerVersion(Connection connection) throws CSSException {
		// The request is built from this client object rather than from separate parameters.
		ServerVersionRequestSet request = new ServerVersionRequestSet(this);
		Processor processor = new HttpProcessor(connection);
		ResponseSet responseSet = processor.process(request);
		if (responseSet instanceof ExceptionRespSet || !responseSet.isSucceed()) {
			throw new CSSException(responseSet.getErrorCode(), null, responseSet
					.getErrorMessage());
		} else {
			return ((ServerVersionResponseSet) responseSet).getServerVersion();
		}
	}

	public InputStream attachSign(String certID, String digestAlg,
			InputStream src) throws CSSException {

		Connection connection = getConnection();
		// Attached signature: mode 3, with the raw data sent as plain data type 0.
		return sign(connection, certID, src, digestAlg, 3, 0);

	}

	public void attachSign(String certID, String digestAlg, File src,
			File targ) throws CSSException {

		Connection connection = getConnection();
		// The result goes to targ, or into the response fields when targ is null.
		sign(connection, certID, digestAlg, src, targ, 3, 0);
	}

	public InputStream detachSign(String certID, String digestAlg,
			InputStream src) throws CSSException {

		Connection connection = getConnection();
		// When HashActionPosition is present and not "0" (for example "1"), the client hashes the
		// data with digestAlg and sends only the digest, marking plain data type 1. When the key
		// is absent or "0", the raw data goes to the server with type 0. The key is read with get,
		// so default properties do not apply.
		int stripPlainData = 0;
		String hp=(String) properties.get("HashActionPosition");
		if(hp!=null&&!hp.equals("0")){
			try {
				src = new ByteArrayInputStream(SecurityUtil.doDigest(src,digestAlg));
				stripPlainData=1;
			} catch (NoSuchAlgorithmException e) {
				throw new CSSException(e.getMessage(),e);
			} catch (IOException e) {
				throw new CSSException(e.getMessage(),e);
			}
		}
		return sign(connection, certID, src, digestAlg, 1,
			stripPlainData);


	}

	public void detachSign(String certID, String digestAlg, File src,
			File targ) throws CSSException {

		Connection connection = getConnection();
		// The file form always sends the full file with type 0; HashActionPosition is not
		// consulted here.
		int stripPlainData=0;
		sign(connection, certID, digestAlg, src, targ,
				1, stripPlainData);


	}

	public InputStream simpleSign(String applyID, String digestAlg,
			InputStream source) throws CSSException {

		Connection connection = getConnection();
		// Uses the same client-side hashing rule as detachSign, but with signing mode 0.
		int stripPlainData = 0;
		String hp=(String) properties.get("HashActionPosition");
		if(hp!=null&&!hp.equals("0")){
			try {
				source = new ByteArrayInputStream(SecurityUtil.doDigest(source,digestAlg));
				stripPlainData=1;
			} catch (NoSuchAlgorithmException e) {
				throw new CSSException(e.getMessage(),e);
			} catch (IOException e) {
				throw new CSSException(e.getMessage(),e);
			}
		}
		return sign(connection, applyID, source, digestAlg, 0,
			stripPlainData);
	}

	public InputStream sign4SubsequentVSign(String certID, String digestAlg,
			InputStream source) throws CSSException {

		Connection connection = getConnection();
		// Mode 4 is the form that verifySubsequent checks later.
		return sign(connection, certID, source, digestAlg,
				4, 0);
	}

	public void sign4SubsequentVSign(String certID, String digestAlg,
			File sourceFilePath, File signDataOutFile) throws CSSException {

		Connection connection = getConnection();
		// The file form of mode 4; the output goes to the file or the fields, as in the other
		// file-based signs.
		sign(connection, certID, digestAlg, sourceFilePath, signDataOutFile,
				4, 0);
	}

	public VSignResponseSet verifyAttachSign(InputStream signedData,
			VSignResponseItems verifyItem) {
		VSignResponseSet responseSet = null;
		Connection connection = getConnection();
		try {
			// No source data is sent; the source has to come from the attached signature itself.
			InputStream sourceData = null;
			responseSet = verifySign(connection, sourceData, signedData,
					verifyItem, 0);
		} catch (CSSException e) {
			// A failure returns a VSignResponseSet marked version "1.0", not succeeded, with the
			// exception's code and description, so callers must check isSucceed instead of
			// catching.
			responseSet = new VSignResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode(e.getCode());
			responseSet.setErrorMessage(e.getDescription());
		}
		return responseSet;

	}

	public VSignResponseSet verifyDetachSign(InputStream original,
			InputStream signedData, VSignResponseItems verifyItem) {
		Connection connection = getConnection();
		VSignResponseSet responseSet = null;

		// Example with HashActionPosition "1": the mode becomes 2 and no source is sent. After the
		// server succeeds, the local digest of original is compared with the digest the server
		// returned. With the key absent or "0", mode 0 sends original and no local check runs.
		int verifySignMode = 0;
		InputStream sourceData = original;
		String hp=(String) properties.get("HashActionPosition");
		try {
			if(hp!=null&&!hp.equals("0")){
				verifySignMode=2;
				sourceData = null;
			}
			responseSet = verifySign(connection, sourceData, signedData, verifyItem, verifySignMode);
			// A server-side failure is returned as it is, before any local comparison.
			if (!responseSet.isSucceed()) {
				return responseSet;
			}
			if(hp!=null&&!hp.equals("0")){
				verifyLocalDigest(responseSet, original);
			}
		} catch (CSSException e) {
			responseSet = new VSignResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode(e.getCode());
			responseSet.setErrorMessage(e.getDescription());
		} catch (Exception e) {
			responseSet = new VSignResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode("-10700000");
			responseSet.setErrorMessage(e.getMessage());
			LOGGER.error(new StringBuffer("errorcode: ").append(10700000)
					.append(", errorMessage: ").append(e.getMessage())
					.toString(), e);

		}
		return responseSet;
	}

	public VSignResponseSet verifyDetachSign(File original,
			InputStream signedData, VSignResponseItems verifyItem) {
		Connection connection = getConnection();
		VSignResponseSet responseSet = null;
		// The file form always uses mode 0 and sends the file as the source. HashActionPosition is
		// ignored, so no local digest comparison takes place.
		int verifySignMode = 0;
		try {
			responseSet = verifySign(connection, original, signedData, verifyItem,
					verifySignMode);
		} catch (CSSException e) {
			responseSet = new VSignResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode(e.getCode());
			responseSet.setErrorMessage(e.getDescription());
		} catch (Exception e) {
			responseSet = new VSignResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode("-10700000");
			responseSet.setErrorMessage(e.getMessage());
			LOGGER.error(new StringBuffer("errorcode: ").append(10700000)
					.append(", errorMessage: ").append(e.getMessage())
					.toString(), e);

		}
		return responseSet;
	}

	public VSignResponseSet verifySubsequent(InputStream signedData,
			VSignResponseItems verifyItem) {
		Connection connection = getConnection();
		// Checks a mode-4 signature from sign4SubsequentVSign with no separate source, using the
		// same error conversion as verifyAttachSign.
		InputStream sourceData = null;
		VSignResponseSet responseSet = null;

		try {
			responseSet = verifySign(connection, sourceData, signedData, verifyItem,
					0);
		} catch (CSSException e) {
			responseSet = new VSignResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode(e.getCode());
			responseSet.setErrorMessage(e.getDescription());
		}
		return responseSet;
	}

	/**
	 * 加密信封
	 */
	public InputStream encryptEnvelop(String[] encryptCertAlias,
			InputStream srcData, String encAlgID, String hashAlgID)
			throws CSSException {

		// Plain envelope: mode 1 and no signing certificate.
		Connection connection = getConnection();
		return encryptEnvelop(connection, null, encryptCertAlias, srcData,
				encAlgID, hashAlgID, 1);
	}

	/**
	 * 签名加密信封（签名证书为配置的AppID），信封数据写入输出文件
	 */
	public void encryptSignEnvelop(String[] encryptCertAlias, File srcData,
			File targetFilePath, String encAlgID, String hashAlgID)
			throws CSSException {

		Connection connection = getConnection();
		// The source file is opened with try-with-resources, so it is closed after the envelope is
		// written. The signing certificate comes from the AppID property, and the mode is 2.
		try (InputStream srcIn = new FileInputStream(srcData)) {
			InputStream envelopData = encryptEnvelop(connection, properties.getProperty("AppID"),
					encryptCertAlias, srcIn, encAlgID,
					hashAlgID, 2);
			// A null envelop stream is reported as an error instead of writing an empty target
			// file.
			if (envelopData == null) {
				throw new CSSException(
						"Encrypt signEnvelop occuer error: the envelop data is null!");
			} else {
				FileUtils.writeStream2File(targetFilePath, envelopData);
			}
		} catch (IOException e) {
			// IOExceptions from opening the source or writing the target are wrapped here.
			throw new CSSException("Encrypt signEnvelop occuer error", e);
		}
	}

	/**
	 * 解密信封
	 */
	public DecryptEnvelopResponseSet decryptEnvelop(InputStream envelopDataIn) {
		Connection connection = getConnection();
		DecryptEnvelopResponseSet responseSet = null;
		try {
			// Mode 1 matches the plain envelopes. A CSSException becomes a failed response of
			// version "1.0".
			responseSet = decryptEnvelop(connection, envelopDataIn,
					1);
		} catch (CSSException e) {
			responseSet = new DecryptEnvelopResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode(e.getCode());
			responseSet.setErrorMessage(e.getDescription());
		}
		return responseSet;

	}

	/**
	 * 解密信封
	 */
	public DecryptEnvelopResponseSet decryptSignEnvelop(InputStream envelopDataIn) {
		Connection connection = getConnection();
		DecryptEnvelopResponseSet responseSet = null;
		try {
			// Mode 2 matches the signed envelopes made by encryptSignEnvelop.
			responseSet = decryptEnvelop(connection, envelopDataIn,
					2);
		} catch (CSSException e) {
			responseSet = new DecryptEnvelopResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode(e.getCode());
			responseSet.setErrorMessage(e.getDescription());
		}
		return responseSet;
	}

	/**
	 * 加密信封
	 */
	public void encryptEnvelop(String[] encryptCertAlias, File srcFilePath,
			File outEnvelopFile, String encAlgID, String hashAlgID)
			throws CSSException {

		Connection connection = getConnection();
		// File form of the plain envelope: appId is null and the mode is 1. The output goes to
		// outEnvelopFile, or into the fields when it is null.
		encryptEnvelop(connection, null, encryptCertAlias, srcFilePath, outEnvelopFile,
				encAlgID, hashAlgID, 1);
	}

	/**
	 * 签名加密信封
	 */
	public InputStream encryptSignEnvelop(String appId,
			String[] encryptCertAlias, InputStream srcData, String encAlgID,
			String hashAlgID) throws CSSException {

		Connection connection = getConnection();
		// The caller supplies the signing certificate ID here, not the AppID property.
		return encryptEnvelop(connection, appId, encryptCertAlias, srcData,
				encAlgID, hashAlgID, 2);
	}

	/**
	 * 签名加密信封，信封数据写入输出文件
	 */
	public void encryptSignEnvelop(String appId, String[] encryptCertAlias,
			File srcFilePath, File outEnvelopFile, String encAlgID,
			String hashAlgID) throws CSSException {

		Connection connection = getConnection();
		// File form of the signed envelope with the caller's appId; output handling is the same as
		// the other file-based envelope.
		encryptEnvelop(connection, appId, encryptCertAlias, srcFilePath, outEnvelopFile,
				encAlgID, hashAlgID, 2);
	}

	public DigestResponseSet digest(InputStream source, String digestAlg)
			throws CSSException {

		Connection connection = getConnection();
		// Unlike the verify methods, failures here are thrown as CSSException rather than
		// returned.
		return digest(connection, source, digestAlg);

	}

	public InputStream symmEncrypt(String keyId, InputStream source)
			throws CSSException {

		Connection connection = getConnection();
		return symmEncrypt(connection, keyId, source);
	}

	public SymmDecryptResponseSet symmDecrypt(String keyId,
			InputStream encryptDataIn) {
		Connection connection = getConnection();
		SymmDecryptResponseSet responseSet = null;
		try {
			// The null checks on key and data happen inside the helper, so they too come back as a
			// failed response, not as an exception.
			responseSet = symmDecrypt(connection, keyId, encryptDataIn);
		} catch (CSSException e) {
			responseSet = new SymmDecryptResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode(e.getCode());
			responseSet.setErrorMessage(e.getDescription());
		}
		return responseSet;
	}

	public TSASignResponseSet signTimeStamp(String digestAlg, InputStream source)
			throws CSSException {

		Connection connection = getConnection();
		// Whether the data is hashed locally first depends on the TSAType property, as shown in
		// the helper.
		return signTimeStamp(connection, digestAlg, source);
	}

	public TSAVerifyResponseSet verifyTimeStamp(InputStream tsaData) {
		Connection connection = getConnection();
		TSAVerifyResponseSet responseSet = null;
		try {
			// Any CSSException is converted into a failed TSAVerifyResponseSet of version "1.0".
			responseSet = verifyTimeStamp(connection, tsaData);
		} catch (CSSException e) {
			responseSet = new TSAVerifyResponseSet("1.0");
			responseSet.setSucceed(false);
			responseSet.setErrorCode(e.getCode());
			responseSet.setErrorMessage(e.getDescription());
		}
		return responseSet;
	}

	public InputStream findTimeStampByID(String tsaID) throws CSSException {

		Connection connection = getConnection();
		// A failed lookup throws CSSException instead of returning null.
		return findTimeStampByID(connection, tsaID);
	}

	/**
	 * P1签名
	 */

	public InputStream p1Sign(String certDN, String digestAlg, InputStream src)
			throws CSSException {

		Connection connection = getConnection();
		// P1 signing reuses the general signing helper: certDN is passed as the app ID, with mode
		// 0 and plain data type 3.
		return sign(connection, certDN, src, digestAlg, 0,
			3);

	}

	/**
	 * P1签名验证
	 */

	public VSignResponseSet p1Verify(String certDN, String digestAlg,
			String verifyH1Alg, InputStream signedData,
			InputStream source, VSignResponseItems verifyItem) {
		Connection connection = getConnection();
		VSignResponseSet responseSet = null;
		try {
			// The arguments are reordered: source becomes the original data and signedData the
			// signature. Mode is fixed at 3.
			responseSet = verifyP1Sign(connection, certDN, digestAlg, verifyH1Alg,
					source, signedData, verifyItem,
					3);
		} catch (CSSException e) {
			// The failed response here is marked "3", unlike the "1.0" used by the other failure
			// conversions.
			responseSet = new VSignResponseSet("3");
			responseSet.setSucceed(false);
			responseSet.setErrorCode(e.getCode());
			responseSet.setErrorMessage(e.getDescription());
		}
		return responseSet;
	}

	public String getServerVersion() throws CSSException {
		// Failures propagate as CSSException.
		Connection connection = getConnection();
		return getServerVersion(connection);
	}

}
