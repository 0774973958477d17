/*
 * Holds the result of a service type 4 response: the recovered data, an optional file name, the
 * signer's certificate in Base64 and as a map, and a digest algorithm name. The data is kept as a
 * Reader or an InputStream. getSourceDataStream turns the reader into a UTF-8 ReaderInputStream
 * once and caches it, so a directly set stream takes precedence and later reader changes are
 * ignored. The certificate accessors near the end of the class read fixed lowercase keys from
 * dsCertInfo and do not touch the separate Base64 field.
 */
package cn.com.talvevo.assp.client.response;

import cn.com.talvevo.assp.client.parser.ReaderInputStream;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DecryptEnvelopes Reponseset.
 * 
 */

public class DecryptEnvelopResponseSet extends AbstractRespSet
{
	private static final Log LOGGER = LogFactory.getLog(DecryptEnvelopResponseSet.class);
	private static final long serialVersionUID = -8963181765785571559L;
	/**
	 * source data.
	 */
	private InputStream sourceDataStream;

	/**
	 * source data.
	 */
	private Reader sourceDataReader;

	/**
	 * fileName.
	 */
	private String fileName;

	/** cert info of signature. */
	private Map dsCertInfo;

	/**
	 * cert of signature.
	 */
	private String dsCertBase64;

	/**
	 * 摘要算法.
	 */
	private String digestAlg;

	/**
	 * Default Constructor.
	 * 
	 * @param version
	 */
	public DecryptEnvelopResponseSet(String version)
	{
		// Fixes the service type at 4 for every instance of this class.
		super(4, version);
	}

	/**
	 * @return InputStream.
	 */
	public InputStream getSourceDataStream() throws CSSException
	{
		// The reader is wrapped only if it is present and no stream has been set or cached;
		// otherwise the current stream field is returned, possibly null.
		if (sourceDataReader != null)
		{
			if (sourceDataStream == null)
			{
				try
				{

					sourceDataStream = new ReaderInputStream(sourceDataReader, "UTF-8");
				}
				catch (IOException e)
				{
					// Logs the error, then throws a CSSException with the code -10703206 and the
					// original IOException as its cause.
					LOGGER.error("errorcode: -10703206, errorMessage: \u7c7b\u578b\u8f6c\u6362\uff1a\u7531Reader\u8f6c\u6362\u4e3aInputStream\u51fa\u73b0\u5f02\u5e38\uff01", e);
					throw new CSSException("-10703206",
							"\u7c7b\u578b\u8f6c\u6362\uff1a\u7531Reader\u8f6c\u6362\u4e3aInputStream\u51fa\u73b0\u5f02\u5e38\uff01", e);
				}
			}
		}
		return sourceDataStream;
	}

	/**
	 * 
	 * @param sourceDataStream
	 *            InputStream.
	 */
	public void setSourceDataStream(InputStream sourceDataStream)
	{
		this.sourceDataStream = sourceDataStream;
	}

	/**
	 * @return reader.
	 */
	protected Reader getSourceDataReader()
	{
		// Protected, so code outside this package and its subclasses cannot read the raw reader
		// and must use getSourceDataStream instead.
		return sourceDataReader;
	}

	/**
	 * @param signedDataReader
	 *            signedDataReader.
	 */
	public void setSourceDataReader(Reader signedDataReader)
	{
		this.sourceDataReader = signedDataReader;
	}

	/**
	 * 
	 * @return fileName fileName.
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * 
	 * @param fileName
	 *            fileName.
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * @param dsCertInfo
	 *            dsCertInfo.
	 */
	public void setDsCertInfo(Map dsCertInfo)
	{
		this.dsCertInfo = dsCertInfo;
	}

	/**
	 * @return dsCertInfo.
	 */
	public Map getDsCertInfo()
	{
		return dsCertInfo;
	}

	/**
	 * @return dsCertBase64.
	 */
	public String getDsCertBase64()
	{
		return dsCertBase64;
	}

	/**
	 * @param dsCertBase64
	 *            dsCertBase64.
	 */
	public void setDsCertBase64(String dsCertBase64)
	{
		this.dsCertBase64 = dsCertBase64;
	}

	/**
	 * @return digestAlg.
	 */
	public String getDigestAlg()
	{
		return digestAlg;
	}

	/**
	 * @param digestAlg
	 *            digestAlg.
	 */
	public void setDigestAlg(String digestAlg)
	{
		this.digestAlg = digestAlg;
	}

	/**
	 * @return serialnumber.
	 */
	public String getSerialnumber()
	{
		String result = null;
		// Returns null when no map is set or the key is missing. A value that is not a String
		// under the key throws ClassCastException.
		if (dsCertInfo != null)
		{
			result = (String) dsCertInfo.get("serialnumber");
		}
		return result;
	}

	/**
	 * @return issuerdn.
	 */
	public String getIssuerDN()
	{
		String result = null;
		if (dsCertInfo != null)
		{
			// Uses the same lookup rules as getSerialnumber, with the key "issuerdn".
			result = (String) dsCertInfo.get("issuerdn");
		}
		return result;
	}

	/**
	 * @return subjectdn.
	 */
	public String getSubjectDN()
	{
		String result = null;
		if (dsCertInfo != null)
		{
			// Uses the same lookup rules, with the key "subjectdn".
			result = (String) dsCertInfo.get("subjectdn");
		}
		return result;
	}

	/**
	 * @return version.
	 */
	public String getCertVersion()
	{
		String result = null;
		if (dsCertInfo != null)
		{
			// Reads the certificate's own "version" entry, which is separate from the SDK version
			// that getVersion returns from the base class.
			result = (String) dsCertInfo.get("version");
		}
		return result;
	}
}
