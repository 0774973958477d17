/*
 * Implements the client side of a signing service: signing, verification, envelope encryption and
 * envelope decryption. Each operation opens a DSSClient built from the static Config, makes its
 * request and closes the client. The protected entry points take an int serviceType and hand the
 * work to the inner DSignDispatchProcessor. It maps 1–5 to signature and verification variants and
 * 6–7 to plain or sign-then-encrypt envelopes, calling back into the private helpers here. Results
 * reach the caller through output streams or a directory path. Most failures are recorded in
 * errorCode and errorMessage rather than thrown, so callers read getErrorCode after each call.
 */
package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.client.response.DecryptEnvelopResponseSet;
import cn.com.talvevo.assp.client.response.ResponseSet;
import cn.com.talvevo.assp.client.response.VSignResponseItems;
import cn.com.talvevo.assp.client.response.VSignResponseSet;
import cn.com.talvevo.assp.client.util.FileUtils;
import cn.com.talvevo.assp.client.util.StringUtils;
import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.Config;
import cn.com.talvevo.assp.css.client.util.UtilTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDSign implements DSign {
	private static final Log LOGGER = LogFactory.getLog(AbstractDSign.class);

	/**
	 * Static, so both constructors overwrite one Config that every instance and getConfig share;
	 * the most recently constructed instance decides which configuration all of them use.
	 */
	private static Config config;

	/**
	 * Error state of the last operation on this instance. The protected operations reset it to 0
	 * and empty at their start and set it on failure, so it only describes the most recent call.
	 */
	private long errorCode;

	private String errorMessage;

	/**
	 * 构造器
	 * 
	 * @param configFilePath
	 *            配置文件路径
	 */
	public AbstractDSign(String configFilePath) {
		// A load failure doesn't escape the constructor; it leaves errorCode and errorMessage set
		// for the caller to check.
		init(configFilePath);
	}

	/**
	 * 构造器
	 * 
	 * @param config
	 *            配置对象
	 * @see cn.com.talvevo.assp.css.client.Config
	 */
	public AbstractDSign(Config config) {
		this.config = config;
	}

	/**
	 * 初始化
	 * 
	 * @param filePath
	 *            配置文件路径
	 */
	private void init(String filePath) {
		try {
			// The instance is assigned before loadConfig runs, so even when loading fails, config
			// still refers to the object getInstance returned.
			this.config = Config.getInstance();
			this.config.loadConfig(filePath, false);
		} catch (CSSException e) {
			// The exception's code string is converted to a long by UtilTool.convertStr2Long, with
			// -10700000L passed as its second argument.
			errorCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
			errorMessage = e.getDescription();
			LOGGER.error(new StringBuffer("errorCode: ").append(errorCode).append(
					", errorMessage: ").append(errorMessage).toString(), e);
		}
	}

	/**
	 * 写返回的源文数据到源文结果输出对象中
	 * 
	 * @param returnSource
	 *            响应中返回的源文数据流
	 * 
	 * @param sourceStore
	 *            源文结果输出对象，可以是文件夹路径或输出流
	 * @param response
	 *            签名服务提供方返回响应对象
	 * @throws IOException
	 */
	private void writeInputStream2SourceStore(InputStream returnSource, Object sourceStore,
			ResponseSet response) throws IOException {
		// A null store or null stream writes nothing; a store that is neither an OutputStream nor
		// a String is ignored as well.
		if (sourceStore != null && returnSource != null) {
			if (sourceStore instanceof OutputStream) {// 如果对象是输出流
				// Base64InputStream with false decodes, so the response stream carries Base64 text
				// and the caller's stream receives the decoded bytes.
				returnSource = new Base64InputStream(returnSource, false);
				OutputStream source = (OutputStream)sourceStore;
				IOUtils.copy(returnSource, source);
				source.flush();

			} else if (sourceStore instanceof String) {
				String sourceStorePath = "";
				// An empty path writes nothing. Otherwise the path names a directory, and the file
				// name inside it comes from the verification or decryption response.
				if (!StringUtils.isEmpty((String)sourceStore)) {

					if (response instanceof VSignResponseSet) {// 若是验签结果
						sourceStorePath = ((VSignResponseSet)response).getFileName();

					} else if (response instanceof DecryptEnvelopResponseSet) {// 若是解密结果
						sourceStorePath = ((DecryptEnvelopResponseSet)response).getFileName();

					}

					File sourceParent = new File((String)sourceStore);
					// mkdir creates only the last path element. If it fails, for example because
					// the parent is missing or a plain file already sits at that path, the method
					// returns without writing and without raising an error.
					if (!sourceParent.isDirectory()) {// 如果给定的路径不是文件夹
						if (!sourceParent.mkdir()) {// 如果创建文件夹不成功
							return;
						}
					}
					sourceStorePath = new StringBuffer((String)sourceStore).append(File.separator)
							.append(sourceStorePath).toString();

					// Canonicalising resolves ".." and links, so the prefix check compares real
					// locations. Example: store /out with file name a.txt gives /out/a.txt, which
					// starts with /out/ and is written. File name ../etc/x resolves to /etc/x and
					// raises IOException. An empty file name resolves to /out itself, which lacks
					// the trailing separator, so it is rejected too.
					File targetFile = new File(sourceStorePath).getCanonicalFile();
					String basePath = sourceParent.getCanonicalPath();
					// The trailing separator stops a sibling such as /out2 from passing the prefix
					// check for /out.
					if (!basePath.endsWith(File.separator)) {
						basePath = basePath + File.separator;
					}
					if (!targetFile.getPath().startsWith(basePath)) {// 文件须位于给定的文件夹内
						throw new IOException("invalid file name: " + sourceStorePath);
					}

					returnSource = new Base64InputStream(returnSource, false);
					FileUtils.writeStream2File(targetFile, returnSource);// 写文件
				}
			}
		}
	}

	/**
	 * Builds a plain envelope for the given certificate aliases on its own client connection and
	 * copies it into envelopedDataStore. Failures propagate to the caller, and the client and
	 * envelope stream are closed in every case.
	 */
	private void encryptEnvelop(String[] encryptCertAlias, Object source, String encryptAlg,
			String digestAlg, OutputStream envelopedDataStore) throws CSSException, IOException {
		DSSClient client4Envelop = null;
		InputStream envelopedData = null;
		try {

			client4Envelop = getClient();
			client4Envelop.connect();

			if (source instanceof InputStream) {// 如果原文为输入流
				envelopedData = client4Envelop.encryptEnvelop(encryptCertAlias,
						(InputStream)source, encryptAlg, digestAlg);
			} else if (source instanceof File) {// 如果原文为文件路径
				// The File form of the client call returns nothing that is used here, so the
				// envelope is read afterwards from the client's response stream.
				client4Envelop.encryptEnvelop(encryptCertAlias, (File)source, null, encryptAlg,
						digestAlg);
				envelopedData = client4Envelop.getResponseDataAsStream();
			} else {// 如果原文不是输入流和文件路径，则空数据，返回即可
				// Returning inside try still runs finally, which closes the client that was
				// already connected.
				return;
			}
			IOUtils.copy(envelopedData, envelopedDataStore);
			envelopedDataStore.flush();
		} catch (CSSException e) {
			throw e;
		} finally {
			if (envelopedData != null) {
				envelopedData.close();
			}
			if (client4Envelop != null) {
				client4Envelop.close();
			}
		}
	}

	/**
	 * 先对原文做附加签名，再对签名结果做信封加密
	 */
	private void encryptSignEnvelop(String signCertId, String[] encryptCertAlias, Object source,
			String encryptAlg, String digestAlg, OutputStream envelopedDataStore)
			throws CSSException, IOException {
		ByteArrayOutputStream signedDataStore = null;
		InputStream encryptSource = null;
		try {
			signedDataStore = new ByteArrayOutputStream();

			long res = 0;
			// 先签名
			if (source instanceof InputStream) {// 如果原文为输入流
				// Service type 1 selects an attached signature, so the envelope wraps the signed
				// data together with the original content. The whole signature is buffered in
				// memory before encryption starts.
				res = signature(signCertId, (InputStream)source, signedDataStore, 1);
			} else if (source instanceof File) {// 如果原文为文件路径
				res = signature(signCertId, (File)source, signedDataStore, 1);
			} else {// 如果原文不是输入流和文件路径，则空数据，返回即可
				return;
			}

			// signature reports failure through its return value and the error fields instead of
			// throwing. The code is turned back into a CSSException here so that no envelope is
			// written.
			if (res != 0) {
				throw new CSSException(new StringBuffer().append(getErrorCode()).toString(),
						".encryptSignEnvelop", getErrorMessage());
			}

			// The buffered signature becomes the input stream for encryptEnvelop, which reads it
			// as an InputStream source.
			encryptSource = new ByteArrayInputStream(signedDataStore.toByteArray());

			encryptEnvelop(encryptCertAlias, encryptSource, encryptAlg, digestAlg,
					envelopedDataStore);

		} catch (CSSException e) {
			throw e;
		} finally {
			if (signedDataStore != null) {
				signedDataStore.close();
			}

			if (encryptSource != null) {
				encryptSource.close();
			}
		}

	}

	/**
	 * 解密，如果sourceStore是OutputStream对象且decode为true，将解密出来的源文进行Base64解码后输出
	 * 
	 * @param envelopedData
	 *            待解密的信封BASE64编码
	 * @param sourceStore
	 *            源文结果输出对象，可以是文件夹路径或输出流
	 * @param decode
	 *            源文结果是否需要进行Base64解码
	 * @return 解密后的解密结果对象，出错时返回null
	 */
	private ResponseSet decryptEnvelopPriv(InputStream envelopedData, Object sourceStore,
			boolean decode) {
		DSSClient client = null;
		DecryptEnvelopResponseSet response = null;
		InputStream source = null;
		try {
			client = getClient();
			client.connect();
			response = client.decryptEnvelop(envelopedData);

			source = response.getSourceDataStream();
			if (response != null && response.isSucceed() && source != null) {
				if (sourceStore instanceof OutputStream) {// 如果对象是输出流
					
					OutputStream o = (OutputStream)sourceStore;

					// With decode true, the caller's stream is wrapped in a Base64OutputStream
					// that decodes, so it receives the decoded source. With false it receives the
					// service's data unchanged, which decryptSignEnvelop relies on.
					if (decode) {
						o = new Base64OutputStream(o, false);
					}

					IOUtils.copy(source, o);
					o.flush();
				} else {
					// For a directory path, writeInputStream2SourceStore does the Base64 decoding
					// itself and names the file from the response.
					writeInputStream2SourceStore(source, sourceStore, response);
				}
			}
		} catch (CSSException e) {
			// An error gives a null result with the error fields set. This method does not reset
			// those fields itself; decryptEnvelop does so before dispatching.
			errorCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
			errorMessage = e.getDescription();
			return null;
		} catch (Exception e) {
			errorCode = UtilTool.convertStr2Long(e.getMessage(), -10700000L);
			errorMessage = e.getMessage();
			LOGGER.error(new StringBuffer("errorCode: ").append(errorCode).append(
					", errorMessage: ").append(errorMessage).toString(), e);
			return null;
		} finally {
			try {
				if (source != null) {
					try {
						source.close();
					} catch (IOException e) {
						LOGGER.error("", e);
					}
				}

				if (client != null) {
					client.close();
				}
			} catch (CSSException e) {
				// A failure while closing the client is recorded in the error fields, but the
				// response is still returned.
				errorCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
				errorMessage = e.getDescription();
			}
		}
		return response;
	}

	/**
	 * Reverses encryptSignEnvelop. It decrypts the envelope into memory without decoding,
	 * Base64-decodes that buffer as the signed data and verifies it as an attached signature. The
	 * verification outcome is then folded into the decryption response.
	 */
	private ResponseSet decryptSignEnvelop(InputStream envelopedData, Object sourceStore) {
		ByteArrayOutputStream sourceOut = new ByteArrayOutputStream();

		DecryptEnvelopResponseSet response = (DecryptEnvelopResponseSet)decryptEnvelopPriv(
				envelopedData, sourceOut, false);

		// A failed or missing decryption result is passed back as it is, with its error fields
		// already set by decryptEnvelopPriv.
		if(response == null || !response.isSucceed()){
			return response;
		}
		
		InputStream signedData = null;
		try {
			signedData = new Base64InputStream(new ByteArrayInputStream(sourceOut.toByteArray()),
					false);

			VSignResponseSet res = null;
			if (sourceStore instanceof OutputStream) {// 如果对象是输出流
				// The source is null because an attached signature carries its own content. The
				// verified content goes to sourceStore, handled as a stream or a directory by
				// writeInputStream2SourceStore.
				res = (VSignResponseSet)verify(null, signedData, (OutputStream)sourceStore, 1);
			} else {
				res = (VSignResponseSet)verify(null, signedData, sourceStore, 1);
			}
			if (res == null) {
				return null;
			}
			// Certificate, file name, content stream and digest are copied only on success.
			// Status, errors, service type and version always come from verification, so the
			// returned object reports verification rather than decryption.
			if (res.isSucceed()) {
				response.setDsCertInfo(res.getDsCertInfo());
				response.setFileName(res.getFileName());
				response.setSourceDataStream(res.getSourceDataStream());
				response.setDsCertBase64(res.getDsCertBase64());
				response.setDigestAlg(res.getDigestAlg());
			}

			response.setErrorCode(res.getErrorCode());
			response.setErrorMessage(res.getErrorMessage());
			response.setSucceed(res.isSucceed());
			response.setSvcType(res.getSvcType());
			response.setVersion(res.getVersion());

		} catch (CSSException e) {
			errorCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
			errorMessage = e.getDescription();

		} finally {
			try {
				if (sourceOut != null) {
					sourceOut.close();
				}

				if (signedData != null) {
					signedData.close();
				}
			} catch (IOException e) {
				// A close failure is recorded in the error fields, but the response assembled
				// above is still returned.
				errorCode = UtilTool.convertStr2Long(e.getMessage(), -10700000L);
				errorMessage = e.getMessage();
			}
		}

		return response;
	}

	/**
	 * 获取DSS客户端实例
	 * 
	 * @return DSS客户端api
	 */
	protected DSSClient getClient() throws CSSException {
		DSSClient client = null;
		try {
			// A new factory and client are made on each call from the static config, so a config
			// replaced by another instance affects later calls. Any failure is logged and rethrown
			// as a CSSException carrying the original message.
			DSSClientFactory factory = DSSClientFactory.newInstance(config);
			client = factory.newClient();
		} catch (Exception e) {
			LOGGER.error(new StringBuffer(" errorMessage: ").append(e.getMessage()).toString(), e);
			throw new CSSException(e.getMessage(), e);
		}
		return client;
	}

	/**
	 * 获取验签结果项
	 * 
	 * @return VSignResponseItems 返回验签结果项对象
	 */
	protected VSignResponseItems getVSignResponseItems() {
		// Each config value is a ";"-separated list; for example "a;b" yields the items a and b.
		// The three lists select which details the verification response fills in.
		String[] returnBaseItems = UtilTool.splitStr(config.getBaseInfo(), ";");
		String[] returnCertBaseItems = UtilTool.splitStr(config.getCertBaseInfo(), ";");
		String[] returnCertExtendItems = UtilTool.splitStr(config.getCertExtendInfo(), ";");

		VSignResponseItems responseItems = new VSignResponseItems();
		responseItems.setDsBaseRtnItems(returnBaseItems);
		responseItems.setCertBaseItems(returnCertBaseItems);
		responseItems.setCertExtItems(returnCertExtendItems);

		return responseItems;
	}

	/**
	 * 签名接口
	 * 
	 * @param source
	 *            原文输入对象，可以是文件或者输入流
	 * @param signedDataStore
	 *            签名结果数据输出流
	 * @param serviceType
	 *            签名服务类型，附加签名、分离签名、单步签名、补充签名、P1签名
	 * @return long 返回签名代码，0表示成功，其它失败
	 */
	protected long signature(String signCertId, Object source, OutputStream signedDataStore,
			int serviceType) {
		// The error fields are reset first, so the returned code, 0 on success, belongs only to
		// this call.
		errorCode = 0;
		errorMessage = "";
		// Both null checks run before any connection is made, and each returns its own code
		// without contacting the service.
		if (source == null) {
			errorCode = UtilTool.convertStr2Long("-10701001", -10700000L);
			errorMessage = "\u53c2\u6570\u4e0d\u5408\u6cd5\uff0c\u539f\u6587\u8f93\u5165\u4e3a\u7a7a\uff01";
			return errorCode;
		}

		if (signedDataStore == null) {
			errorCode = UtilTool.convertStr2Long("-10703207", -10700000L);
			errorMessage = "\u53c2\u6570\u4e0d\u5408\u6cd5\uff1a\u7b7e\u540d\u7ed3\u679c\u5b58\u50a8\u7528\u6237\u8f93\u51fa\u6d41\u4e3a\u7a7a\uff01";
			return errorCode;
		}
		String certId = signCertId;
		// An empty certificate id falls back to the configured application id. The digest
		// algorithm is always taken from config.
		if (StringUtils.isEmpty(certId)) {
			certId = config.getAppID();
		}
		String digestAlg = config.getDigestAlg();

		InputStream signedData = null;
		DSSClient client = null;
		try {
			client = getClient();
			client.connect();

			DSignDispatchProcessor dispatchProcessor = new DSignDispatchProcessor(client,
					serviceType);
			signedData = dispatchProcessor.dispatchProcessSignature(certId, digestAlg, source);

			// The signature is streamed into the caller's stream, which is flushed but left open
			// for the caller to close.
			IOUtils.copy(signedData, signedDataStore);
			signedDataStore.flush();
		} catch (CSSException e) {
			// Failures are caught here rather than thrown, and the code returned at the end
			// carries them.
			errorCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
			errorMessage = e.getDescription();

		} catch (Exception e) {
			errorCode = UtilTool.convertStr2Long(e.getMessage(), -10700000L);
			errorMessage = e.getMessage();
			LOGGER.error(new StringBuffer("errorCode: ").append(errorCode).append(
					" errorMessage: ").append(e.getMessage()).toString(), e);
		} finally {
			try {
				if (signedData != null) {
					signedData.close();
				}

				if (client != null) {
					client.close();
				}
			} catch (CSSException e) {
				errorCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
				errorMessage = e.getDescription();
			} catch (Exception e) {
				errorCode = UtilTool.convertStr2Long(e.getMessage(), -10700000L);
				errorMessage = e.getMessage();
				LOGGER.error(new StringBuffer("errorCode: ").append(errorCode).append(
						" errorMessage: ").append(e.getMessage()).toString(), e);
			}
		}
		return errorCode;
	}

	/**
	 * 验签接口
	 * 
	 * @param source
	 *            原文输入对象，可以是文件或者输入流
	 * @param signedData
	 *            签名结果
	 * @param sourceStore
	 *            验签返回源文结果数据输出对象
	 * @param serviceType
	 *            签名服务类型，附加签名、分离签名、单步签名、补充签名、P1签名
	 * @return VSignResponseSet 返回验签结果对象
	 */
	protected ResponseSet verify(Object source, InputStream signedData, Object sourceStore,
			int serviceType) {
		errorCode = 0;
		errorMessage = "";

		// Only the signed data is required. source may be null, as it is for attached signatures,
		// and sourceStore may be null to skip writing the content out.
		if (signedData == null) {
			errorCode = UtilTool.convertStr2Long("-10704201", -10700000L);
			errorMessage = "\u53c2\u6570\u4e0d\u5408\u6cd5\uff0c\u7b7e\u540d\u7ed3\u679c\u7684Base64\u7f16\u7801\u4e3a\u7a7a\uff01";
			return null;
		}

		DSSClient client = null;
		VSignResponseSet response = null;
		InputStream returnSource = null;
		try {
			// The items are read from config before connecting and decide which details the
			// response fills in.
			VSignResponseItems responseItems = getVSignResponseItems();

			client = getClient();
			client.connect();

			DSignDispatchProcessor dispatchProcessor = new DSignDispatchProcessor(client,
					serviceType);
			response = (VSignResponseSet)dispatchProcessor.dispatchProcessVerify(source, signedData,
					responseItems);
			// Content is written out only when verification succeeded and a store was given. The
			// content stream is then closed in finally.
			if (response.isSucceed() && sourceStore != null) {
				returnSource = response.getSourceDataStream();
				writeInputStream2SourceStore(returnSource, sourceStore, response);
			}
		} catch (CSSException e) {
			errorCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
			errorMessage = e.getDescription();

		} catch (Exception e) {
			errorCode = UtilTool.convertStr2Long(e.getMessage(), -10700000L);
			errorMessage = e.getMessage();
			LOGGER.error(new StringBuffer("errorCode: ").append(errorCode).append(
					" errorMessage: ").append(e.getMessage()).toString(), e);
		} finally {
			try {
				if (returnSource != null) {
					returnSource.close();
				}

				if (client != null) {
					client.close();
				}
			} catch (CSSException e) {
				errorCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
				errorMessage = e.getDescription();
			} catch (Exception e) {
				errorCode = UtilTool.convertStr2Long(e.getMessage(), -10700000L);
				errorMessage = e.getMessage();
				LOGGER.error(new StringBuffer("errorCode: ").append(errorCode).append(
						" errorMessage: ").append(e.getMessage()).toString(), e);
			}
		}
		// After an error, the returned response may be null or partly filled; callers read
		// getErrorCode for the reason.
		return response;
	}

	/**
	 * 信封加密接口
	 * 
	 * @param encryptCertAlias
	 *            加密证书别名列表
	 * @param source
	 *            待加密的源文数据对象，可以是文件或者输入流
	 * @param envelopedDataStore
	 *            加密信封结果输出流
	 * @return 返回错误码，0表示成功
	 */
	protected long encryptEnvelop(String signCertId, String[] encryptCertAlias, Object source,
			OutputStream envelopedDataStore, int serviceType) {
		errorCode = 0;
		errorMessage = "";
		if (source == null) {
			errorCode = UtilTool.convertStr2Long("-10701001", -10700000L);
			errorMessage = "\u53c2\u6570\u4e0d\u5408\u6cd5\uff0c\u539f\u6587\u8f93\u5165\u4e3a\u7a7a\uff01";
			return errorCode;
		}

		if (envelopedDataStore == null) {
			errorCode = UtilTool.convertStr2Long("-10703208", -10700000L);
			errorMessage = "\u53c2\u6570\u4e0d\u5408\u6cd5\uff1a\u4fe1\u5c01\u7ed3\u679c\u5b58\u50a8\u7528\u6237\u8f93\u51fa\u6d41\u4e3a\u7a7a\uff01";
			return errorCode;
		}
		String digestAlg = config.getDigestAlg();
		String encryptAlg = config.getEncAlg();

		String[] alias = encryptCertAlias;

		// A null or empty alias array falls back to the configured ";"-separated alias list; for
		// example "enc1;enc2" gives two recipients. If that list is empty too, the call fails
		// before any work is done.
		if (alias == null || alias.length <= 0) {
			String aliasStr = config.getCertAlias();
			if (StringUtils.isEmpty(aliasStr)) {
				errorCode = UtilTool.convertStr2Long("-10703209", -10700000L);
				errorMessage = "\u53c2\u6570\u4e0d\u5408\u6cd5\uff1a\u52a0\u5bc6\u4fe1\u5c01\u6240\u7528\u52a0\u5bc6\u8bc1\u4e66\u6807\u8bc6\u4e3a\u7a7a\uff01";
				return errorCode;
			}
			alias = aliasStr.split(";");
		}
		try {
			// No client is passed in because the private envelope helpers open and close their
			// own. Service type 6 makes a plain envelope and 7 signs first; any other type does
			// nothing and returns 0.
			DSignDispatchProcessor dispatchProcessor = new DSignDispatchProcessor(null, serviceType);
			dispatchProcessor.dispatchProcessEncryptEnvelop(signCertId, alias, source, encryptAlg,
					digestAlg, envelopedDataStore);
		} catch (CSSException e) {
			errorCode = UtilTool.convertStr2Long(e.getCode(), -10700000L);
			errorMessage = e.getDescription();
		} catch (Exception e) {
			errorCode = UtilTool.convertStr2Long(e.getMessage(), -10700000L);
			errorMessage = e.getMessage();
			LOGGER.error(new StringBuffer("errorCode: ").append(errorCode).append(
					" errorMessage: ").append(e.getMessage()).toString(), e);
		}
		return errorCode;
	}

	/**
	 * 信封解密接口
	 * 
	 * @param envelopedData
	 *            信封数据
	 * @param sourceStore
	 *            解密后的源文数据输出对象，可以是文件夹路径或者输出流
	 * @return 返回解密结果
	 */
	protected ResponseSet decryptEnvelop(InputStream envelopedData, Object sourceStore,
			int serviceType) {
		errorCode = 0;
		errorMessage = "";
		if (envelopedData == null) {
			errorCode = UtilTool.convertStr2Long("-10704202", -10700000L);
			errorMessage = "\u53c2\u6570\u4e0d\u5408\u6cd5\uff0c\u4fe1\u5c01\u7ed3\u679c\u7684Base64\u7f16\u7801\u4e3a\u7a7a\uff01";
			return null;
		}
		DecryptEnvelopResponseSet response = null;

		// Service type 6 decrypts and Base64-decodes for stream stores, and 7 also verifies the
		// decrypted attached signature. Any other type returns null, with the error fields left at
		// their reset values.
		DSignDispatchProcessor dispatchProcessor = new DSignDispatchProcessor(null, serviceType);
		response = (DecryptEnvelopResponseSet)dispatchProcessor.dispatchProcessDecryptEnvelop(
				envelopedData, sourceStore);

		return response;
	}

	/**
	 * Maps a service type number to one client call. The client may be null for envelope work,
	 * because those helpers obtain their own client.
	 */
	class DSignDispatchProcessor {
		private int serviceType;

		private DSSClient client;

		public DSignDispatchProcessor(DSSClient client, int serviceType) {
			this.client = client;
			this.serviceType = serviceType;
		}

		public InputStream dispatchProcessSignature(String signCertId, String digestAlg,
				Object source) throws CSSException {
			// For a stream source, the client call returns the signature directly. Types outside
			// 1–5 give null.
			if (source instanceof InputStream) {// 如果原文为输入流
				if (serviceType == 1) {
					// 附加签名
					return client.attachSign(signCertId, digestAlg, (InputStream)source);

				} else if (serviceType == 2) {
					// 分离签名
					return client.detachSign(signCertId, digestAlg, (InputStream)source);

				} else if (serviceType == 3) {
					// 单步签名
					return client.simpleSign(signCertId, digestAlg, (InputStream)source);

				} else if (serviceType == 4) {
					// 补充签名
					return client.sign4SubsequentVSign(signCertId, digestAlg, (InputStream)source);
				} else if (serviceType == 5) {
					// P1签名
					return client.p1Sign(signCertId, digestAlg, (InputStream)source);
				}
				return null;
			} else if (source instanceof File) {// 如果原文为文件路径

				// For a file source, the signature is read from the client's response stream after
				// the call. Types 3 and 5 and unknown types have no file form and give null.
				if (serviceType == 1) {
					// 附加签名
					client.attachSign(signCertId, digestAlg, (File)source, null);

				} else if (serviceType == 2) {
					// 分离签名
					client.detachSign(signCertId, digestAlg, (File)source, null);

				} else if (serviceType == 3) {
					// 单步签名
					return null;

				} else if (serviceType == 4) {
					// 补充签名
					client.sign4SubsequentVSign(signCertId, digestAlg, (File)source, null);
				} else if (serviceType == 5) {
					// P1签名
					return null;
				} else {
					return null;
				}

				return client.getResponseDataAsStream();
			} else {// 如果原文不是输入流和文件路径，则空数据，返回即可
				return null;
			}
		}

		public ResponseSet dispatchProcessVerify(Object source, InputStream signedData,
				VSignResponseItems responseItems) {
			// A File source is accepted only for detached verification (type 2). A null source is
			// accepted along with streams, and types 2 and 3 pass it on as the detached content.
			if (source instanceof File) {
				if (serviceType == 2) {
					// 分离签名验证
					return client.verifyDetachSign((File)source, signedData, responseItems);
				}
			} else if (source instanceof InputStream || source == null) {
				if (serviceType == 1) {
					// 附加签名验证
					return client.verifyAttachSign(signedData, responseItems);

				} else if (serviceType == 2) {
					// 分离签名验证
					return client.verifyDetachSign((InputStream)source, signedData, responseItems);

				} else if (serviceType == 3) {
					// 单步签名验证
					return client.verifyDetachSign((InputStream)source, signedData, responseItems);

				} else if (serviceType == 4) {
					// 补充签名验证
					return client.verifySubsequent(signedData, responseItems);
				} else if (serviceType == 5) {
					// P1签名验证

				}
			}

			// Every combination not handled above, including type 5, falls through to null.
			return null;
		}

		public void dispatchProcessEncryptEnvelop(String signCertId, String[] encryptCertAlias,
				Object source, String encryptAlg, String digestAlg,
				OutputStream envelopedDataStore) throws CSSException, IOException {

			// Only types 6 and 7 act; any other type returns without writing anything.
			if (serviceType == 6) {
				encryptEnvelop(encryptCertAlias, source, encryptAlg, digestAlg, envelopedDataStore);
			} else if (serviceType == 7) {
				encryptSignEnvelop(signCertId, encryptCertAlias, source, encryptAlg, digestAlg,
						envelopedDataStore);
			}
		}

		public ResponseSet dispatchProcessDecryptEnvelop(InputStream envelopedData,
				Object sourceStore) {

			// Type 6 passes decode true, so an OutputStream store receives Base64-decoded content.
			if (serviceType == 6) {
				return decryptEnvelopPriv(envelopedData, sourceStore, true);
			} else if (serviceType == 7) {
				return decryptSignEnvelop(envelopedData, sourceStore);
			}

			return null;
		}
	}

	/**
	 * Returns the shared static Config, which was set by whichever instance was constructed last.
	 */
	public static Config getConfig() {
		return config;
	}

	/**
	 * 获取错误码
	 * 
	 * @return 返回错误码
	 */
	public long getErrorCode() {
		// Reflects only the most recent operation, because each protected operation resets the
		// value at its start.
		return errorCode;
	}

	/**
	 * 获取错误信息
	 * 
	 * @return 返回错误信息
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
