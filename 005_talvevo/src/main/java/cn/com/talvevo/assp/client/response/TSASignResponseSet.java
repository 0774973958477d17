/*
 * Holds the result of a service type 7 response: data kept as a Reader or an InputStream, plus a
 * separate tsaSid string. getTsaDataStream wraps the reader in a UTF-8 ReaderInputStream on first
 * use and caches it in tsaDataStream. A stream set directly is returned as is, and after caching,
 * a new reader passed to setTsaDataReader does not change what the getter returns. tsaSid takes no
 * part in this conversion.
 */
package cn.com.talvevo.assp.client.response;

import cn.com.talvevo.assp.client.parser.ReaderInputStream;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TSASignResponse.
 * 
 */

public class TSASignResponseSet extends AbstractRespSet
{
	private static final Log LOGGER = LogFactory.getLog(TSASignResponseSet.class);
	private static final long serialVersionUID = -6779306785130882804L;
	/**
	 * tsa data.
	 */
	private InputStream tsaDataStream;

	/**
	 * tsa data.
	 */
	private Reader tsaDataReader;
	/**
	 * the tsa charge's sid.
	 */
	private String tsaSid;

	/**
	 * Default constructor.
	 */
	public TSASignResponseSet(String version)
	{
		// Fixes the service type at 7.
		super(7, version);
	}

	/**
	 * @param tsaSid
	 *            the tsaSid to set
	 */
	public void setTsaSid(String tsaSid)
	{
		// Stored as given; no check is made, so null or an empty value is accepted.
		this.tsaSid = tsaSid;
	}

	/**
	 * @return the tsaSid
	 */
	public String getTsaSid()
	{
		return tsaSid;
	}

	/**
	 * @return InputStream.
	 */
	public InputStream getTsaDataStream() throws CSSException
	{
		// Converts only when a reader exists and nothing is stored; with no reader, the current
		// stream field, possibly null, is returned.
		if (tsaDataReader != null)
		{
			if (tsaDataStream == null)
			{
				try
				{
					tsaDataStream = new ReaderInputStream(tsaDataReader, "UTF-8");
				}
				catch (IOException e)
				{
					// Logs, then throws a CSSException with the fixed code -10703206, keeping the
					// IOException as its cause.
					LOGGER.error("errorcode: -10703206, errorMessage: \u7c7b\u578b\u8f6c\u6362\uff1a\u7531Reader\u8f6c\u6362\u4e3aInputStream\u51fa\u73b0\u5f02\u5e38\uff01", e);
					throw new CSSException("-10703206",
							"\u7c7b\u578b\u8f6c\u6362\uff1a\u7531Reader\u8f6c\u6362\u4e3aInputStream\u51fa\u73b0\u5f02\u5e38\uff01", e);
				}
			}
		}
		return tsaDataStream;
	}

	/**
	 * @param tsaDataStream
	 *            tsaDataStream.
	 */
	public void setTsaDataStream(InputStream tsaDataStream)
	{
		this.tsaDataStream = tsaDataStream;
	}

	/**
	 * @return reader.
	 */
	public Reader getTsaDataReader()
	{
		return tsaDataReader;
	}

	/**
	 * @param tsaDataReader
	 *            tsaDataReader.
	 */
	public void setTsaDataReader(Reader tsaDataReader)
	{
		this.tsaDataReader = tsaDataReader;
	}

}
