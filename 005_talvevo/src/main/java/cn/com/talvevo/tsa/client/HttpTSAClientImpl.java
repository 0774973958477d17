/*
 * Client for a timestamp service that talks to a single server URL using XML requests sent by HTTP
 * POST. The signing, verification and lookup methods each build a DSignContext request by string
 * concatenation and send it through RequestClient. They parse the reply with ResponseParser and
 * turn a failed reply into a CSSException, which is rethrown as TSAException with the same code
 * and description. getServerVersion instead opens its own HttpURLConnection and reads the version
 * from a response header. The type set through setTsaType should be in place before any request,
 * because it is written into the XML and decides whether the client hashes data locally.
 */
package cn.com.talvevo.tsa.client;

import cn.com.talvevo.assp.css.client.CSSException;
import cn.com.talvevo.assp.css.client.communication.RequestClient;
import cn.com.talvevo.assp.css.client.log.ErrorProcess;
import cn.com.talvevo.assp.css.client.util.Base64;
import cn.com.talvevo.assp.css.client.util.SecurityUtil;
import cn.com.talvevo.assp.css.client.util.UtilTool;
import cn.com.talvevo.assp.css.util.ResponseSet;
import cn.com.talvevo.assp.css.util.parser.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpTSAClientImpl extends TSAClient {
	private static Log LOGGER = LogFactory.getLog(HttpTSAClientImpl.class);

	/**
	 * Stored once by the constructor and parsed into a URL on every call, so a malformed value
	 * only shows up at request time: as code -10702201 in the request methods, or -10702003 in
	 * getServerVersion, whose generic catch absorbs it.
	 */
	private String serverURL = null;

	/**
	 * Written verbatim into the type attribute of PlainData and TsaData. If it was never set,
	 * StringBuffer.append writes the text "null". The value "rfc3161" also switches on local
	 * hashing in the private requestTimeStamp.
	 */
	private String tsaType;

	/**
	 * Reassigned from ErrorProcess.getInstance() at the start of each request method, before any
	 * error lookup uses it.
	 */
	private ErrorProcess errprocess = null;

	/**
	 * Fixed doDigest probe request used only by getServerVersion. The server's answer body is
	 * ignored; only a response header matters.
	 */
	private static final String VERSION_REQ_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"
			+ "<DSignContext Version =\"2.0\">"
			+ "<Request svcid=\"doDigest\">"
			+ "<ParaInfo>"
			+ "<PlainText>cGxhaW5UZXh0VGVzdA==</PlainText>"
			+ "<DigestALG>MD5</DigestALG>" + "</ParaInfo>" + "</Request>"
			+ "</DSignContext>";

	public HttpTSAClientImpl(String serverURL) {
		this.serverURL = serverURL;
	}

	/**
	 * Does nothing, like openSession. Every request opens and closes its own connection, so no
	 * session state is kept between calls.
	 */
	public void closeSession() throws TSAException {
	}

	public void openSession() throws TSAException {
	}

	public String getTsaType() {
		return tsaType;
	}

	public void setTsaType(String tsaType) {
		this.tsaType = tsaType;
	}

	/**
	 * Runs in two phases. If sending fails, the stream and connection are released before code
	 * -10702003 is thrown. Reading failures get the same code. The finally block then closes the
	 * stream and disconnects on every path.
	 */
	public String getServerVersion() throws TSAException {

		HttpURLConnection httpurlconnection = null;
		OutputStream outputstream = null;
		try {
			// 创建网络连接对象
			URL url = new URL(this.serverURL);
			httpurlconnection = (HttpURLConnection) url.openConnection();
			// 设置请求参数
			httpurlconnection.setDoOutput(true);
			httpurlconnection.setUseCaches(false);
			httpurlconnection.setRequestMethod("POST");
			httpurlconnection.setRequestProperty("Content-Type",
					"text/xml;charset=UTF-8");
			// The length is the count of UTF-8 bytes, which is what the header counts, rather than
			// the string's character count.
			int contentLength = VERSION_REQ_XML.getBytes("UTF-8").length;
			httpurlconnection.setRequestProperty("Content-Length", Integer
					.toString(contentLength));
			// 发送请求
			outputstream = httpurlconnection.getOutputStream();
			outputstream.write(VERSION_REQ_XML.getBytes("UTF-8"));
			outputstream.flush();
		} catch (Exception e) {
			try {
				if (outputstream != null) {
					outputstream.close();
				}
			} catch (Exception ee) {
			}
			try {
				if (httpurlconnection != null) {
					httpurlconnection.disconnect();
				}
			} catch (Exception ee) {
			}
			LOGGER.error("errorCode: -10702003, errorMessage: 发送请求超时！", e);
			throw new TSAException("-10702003", "发送请求超时！", e);
		}
		try {
			// Asking for the input stream is what makes the request complete. With
			// HttpURLConnection, an HTTP error status makes this call throw, and that lands in the
			// catch below as -10702003.
			InputStream in = httpurlconnection.getInputStream();
			ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
			byte[] content = new byte[1024];
			int length = -1;
			// 读取并丢弃响应体，版本号只取自响应头
			while ((length = in.read(content)) > 0) {
			}
			// Returns null if the server sent no such header.
			String serverVersion = httpurlconnection
					.getHeaderField("SS-Server-Version");
			return serverVersion;
		} catch (Exception e) {
			LOGGER.error("errorCode: -10702003, errorMessage: 发送请求超时！", e);
			throw new TSAException("-10702003", "发送请求超时！", e);
		} finally {
			if (outputstream != null) {
				// An exception thrown from this finally block replaces the pending return value of
				// serverVersion.
				try {
					outputstream.close();
				} catch (IOException e1) {
					LOGGER.error("errorCode: -10702003, errorMessage: 发送请求超时！",
							e1);
					throw new TSAException("-10702003", "发送请求超时！", e1);
				}
			}
			if (httpurlconnection != null) {
				httpurlconnection.disconnect();
			}
		}

	}

	/**
	 * Delegates to signTimeStamp and keeps only the token bytes, discarding the server's timestamp
	 * id.
	 */
	public byte[] requestTimeStamp(String digestAlgorithm, byte[] source)
			throws TSAException {

		TSASignedResult result = signTimeStamp(digestAlgorithm, source);
		return result.getSignedData();
	}

	public TSASignedResult signTimeStamp(String digestAlgorithm, byte[] source)
			throws TSAException {
		return requestTimeStamp(digestAlgorithm, source, false);

	}

	public TSASignedResult signTimeStampByDigest(String digestAlgorithm,
			byte[] source) throws TSAException {
		return requestTimeStamp(digestAlgorithm, source, true);
	}

	/**
	 * isDigest tells whether source is already a hash (true) or raw data (false). The result pairs
	 * response.getTsaSid() with the decoded token.
	 */
	private TSASignedResult requestTimeStamp(String digestAlgorithm,
			byte[] source, boolean isDigest) throws TSAException {
		errprocess = ErrorProcess.getInstance();
		byte[] sourceDigest;
		// Local hashing happens only for type rfc3161 with raw input. For example, rfc3161 with
		// signTimeStamp sends SecurityUtil.doDigest(source, digestAlgorithm), while any other type
		// sends the raw source bytes as given.
		if ("rfc3161".equals(this.tsaType)) {
			if (!isDigest) {
				try {
					sourceDigest = SecurityUtil.doDigest(source,
							digestAlgorithm);
				} catch (Exception e) {
					// The log line and the exception message both carry the current tsaType.
					LOGGER
							.error(new StringBuffer(
									"TSA signature occuer error: do local digest TSAType [")
									.append(this.tsaType).append("]")
									.toString(), e);
					throw new TSAException(
							new StringBuffer(
									"TSA signature occuer error: do local digest TSAType [")
									.append(this.tsaType).append("]")
									.toString());
				}
			} else {
				sourceDigest = source;
			}
		} else {
			sourceDigest = source;
		}

		// 拼接字符串
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		buf.append("<DSignContext Version =\"1.0\">");
		buf.append("<Request svcid=\"doTsa\">");
		// The bytes are Base64-encoded so they can sit as text inside the PlainData element.
		buf
				.append(new StringBuffer("<PlainData type=\"")
						.append(this.tsaType).append("\">").append(
								Base64.encodeBytes(sourceDigest)).append(
								"</PlainData>").toString());
		// The algorithm name is sent in every case, including when no local hash was made.
		buf
				.append(new StringBuffer("<DSDigestALG>").append(
						digestAlgorithm).append("</DSDigestALG>").toString());
		buf.append("</Request>");
		buf.append("</DSignContext>");
		try {
			// 发送请求
			String responseXML = RequestClient.sendMessage(
					new URL(this.serverURL), buf.toString(), "");
			// 解析响应数据
			ResponseParser respParser = new ResponseParser();
			ResponseSet response = respParser.parserXML(responseXML);
			String errcode = response.getErrCode();
			boolean result = response.isSucceed();
			// A failed reply's code is turned into a description through ErrorProcess with
			// vDefServerInfo. The resulting CSSException is caught below and rethrown as
			// TSAException with that code and description.
			if (!result) {
				String errdic = this.errprocess.getErrDesc(errcode,
						ErrorProcess.vDefServerInfo);
				throw new CSSException(errcode, getClass().getName() + "."
						+ "requestTimeStamp", errdic);
			}

			String dsdata = response.getSignedData();

			try { // base64解码并返回数字签名
				// A missing signed-data element is replaced with an empty string, so getBytes is
				// never called on null.
				if (dsdata == null) {
					dsdata = "";
				}
				byte[] signedData = Base64.decode(UtilTool.convertBase64(dsdata.getBytes()));
				return new TSASignedResult(response.getTsaSid(), signedData);
			} catch (Exception ex1) {
				LOGGER.error("errorCode: -10701007, errorMessage: "
						+ "Base64解码时出现错误", ex1);
				throw new CSSException("-10701007", getClass().getName() + "."
						+ "requestTimeStamp", "Base64解码时出现错误", ex1.toString());
			}

		} catch (CSSException e) {
			throw new TSAException(e.getCode(), e.getDescription(), e);
		} catch (MalformedURLException e) {
			throw new TSAException("-10702201", "参数不合法，url输入为空，请输入url", e);
		}
	}

	/**
	 * Sends the whole token, Base64-encoded, in TsaData. RequestRtnContent asks the server to
	 * return digestalg and plaindata, plus the certificate fields version, issuerdn, subjectdn and
	 * serialnumber; TSAVerifyResult reads these back from the response maps.
	 */
	public TSAVerifyResult verifyTimeStamp(byte[] tsaData) throws TSAException {
		errprocess = ErrorProcess.getInstance();

		// 拼接字符串
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		buf.append("<DSignContext Version =\"1.0\">");
		buf.append("<Request svcid=\"verifyTsa\">");
		buf.append(new StringBuffer("<TsaData type=\"").append(this.tsaType)
				.append("\">").append(Base64.encodeBytes(tsaData)).append(
						"</TsaData>").toString());
		buf.append("<RequestRtnContent>");
		buf.append("<DSBaseInfo>");
		buf.append("<Item name=\"digestalg\"/>");
		buf.append("<Item name=\"plaindata\"/>");
		buf.append("</DSBaseInfo>");
		buf.append("<DSCertBaseInfo>");
		buf.append("<Item name=\"version\"/>");
		buf.append("<Item name=\"issuerdn\"/>");
		buf.append("<Item name=\"subjectdn\"/>");
		buf.append("<Item name=\"serialnumber\"/>");
		buf.append("</DSCertBaseInfo>");
		buf.append("</RequestRtnContent>");
		buf.append("</Request>");
		buf.append("</DSignContext>");
		try {
			// 发送请求
			String responseXML = RequestClient.sendMessage(
					new URL(this.serverURL), buf.toString(), "");
			// 解析响应数据
			ResponseParser respParser = new ResponseParser();
			ResponseSet response = respParser.parserXML(responseXML);
			String errcode = response.getErrCode();
			boolean result = response.isSucceed();
			if (!result) {
				String errdic = this.errprocess.getErrDesc(errcode,
						ErrorProcess.vDefServerInfo);
				throw new CSSException(errcode, getClass().getName() + "."
						+ "requestTimeStamp", errdic);
			}
			// Wraps the entire parsed response, so each field is extracted only when its getter is
			// called.
			return new TSAVerifyResult(response);
		} catch (CSSException e) {
			throw new TSAException(e.getCode(), e.getDescription(), e);
		} catch (MalformedURLException e) {
			throw new TSAException("-10702201", "参数不合法，url输入为空，请输入url", e);
		}
	}

	/**
	 * The id is inserted verbatim as element text of a Data element with type sid.
	 */
	public byte[] findTimeStampByID(String tsaID) throws TSAException {
		errprocess = ErrorProcess.getInstance();

		// 拼接字符串
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
		buf.append("<DSignContext Version =\"1.0\">");
		buf.append("<Request svcid=\"getTsa\">");
		buf.append(new StringBuffer("<Data type=\"sid\">").append(tsaID)
				.append("</Data>").toString());
		buf.append("</Request>");
		buf.append("</DSignContext>");
		try {
			// 发送请求
			String responseXML = RequestClient.sendMessage(
					new URL(this.serverURL), buf.toString(), "");
			// 解析响应数据
			ResponseParser respParser = new ResponseParser();
			ResponseSet response = respParser.parserXML(responseXML);
			String errcode = response.getErrCode();
			boolean result = response.isSucceed();
			if (!result) {
				String errdic = this.errprocess.getErrDesc(errcode,
						ErrorProcess.vDefServerInfo);
				throw new CSSException(errcode, getClass().getName() + "."
						+ "requestTimeStamp", errdic);
			}

			String dsdata = response.getSignedData();

			try { // base64解码并返回数字签名
				if (dsdata == null) {
					dsdata = "";
				}
				byte[] signedData = Base64.decode(UtilTool.convertBase64(dsdata.getBytes()));
				// Unlike signTimeStamp, only the decoded token bytes are returned, with no id.
				return signedData;
			} catch (Exception ex1) {
				LOGGER.error("errorCode: -10701007, errorMessage: "
						+ "Base64解码时出现错误", ex1);
				throw new CSSException("-10701007", getClass().getName() + "."
						+ "findTimeStampByID", "Base64解码时出现错误", ex1.toString());
			}

		} catch (CSSException e) {
			throw new TSAException(e.getCode(), e.getDescription(), e);
		} catch (MalformedURLException e) {
			throw new TSAException("-10702201", "参数不合法，url输入为空，请输入url", e);
		}

	}
}
