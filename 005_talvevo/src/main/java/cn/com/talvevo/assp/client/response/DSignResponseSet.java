/*
 * Holds the result of a service type 1 response, whose data can arrive either as a Reader or as an
 * InputStream. The stream getter wraps the reader in a UTF-8 ReaderInputStream on its first call
 * and caches that wrapper in the stream field. A stream set directly is therefore returned even
 * when a reader exists, and once a wrapper is cached, a later setSignedDataReader no longer
 * changes what the getter returns.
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
 * DataSignResponse.
 * 
 */

public class DSignResponseSet extends AbstractRespSet
{
	private static final Log LOGGER = LogFactory.getLog(DSignResponseSet.class);
	private static final long serialVersionUID = -4325007590525511631L;
	/**
	 * signed data.
	 */
	private InputStream signedDataStream;

	/**
	 * signed data.
	 */
	private Reader signedDataReader;

	/**
	 * Default constructor.
	 */
	public DSignResponseSet(String version)
	{
		// Fixes the service type at 1; the version string is kept unchanged by the base class.
		super(1, version);
	}

	/**
	 * @return reader.
	 */
	public Reader getSignedDataReader()
	{
		return signedDataReader;
	}

	/**
	 * @param signedDataReader
	 *            signedDataReader.
	 */
	public void setSignedDataReader(Reader signedDataReader)
	{
		this.signedDataReader = signedDataReader;
	}

	/**
	 * @return InputStream.
	 */
	public InputStream getSignedDataStream() throws CSSException
	{
		// The conversion runs only when a reader exists and nothing is cached yet. With no reader,
		// the stored stream is returned, which may be null.
		if (signedDataReader != null)
		{
			if (signedDataStream == null)
			{
				try
				{
					signedDataStream = new ReaderInputStream(signedDataReader, "UTF-8");
				}
				catch (IOException e)
				{
					// Logs the failure, then throws a CSSException with the fixed code -10703206,
					// keeping the IOException as its cause.
					LOGGER.error("errorcode: -10703206, errorMessage: \u7c7b\u578b\u8f6c\u6362\uff1a\u7531Reader\u8f6c\u6362\u4e3aInputStream\u51fa\u73b0\u5f02\u5e38\uff01", e);
					throw new CSSException("-10703206",
							"\u7c7b\u578b\u8f6c\u6362\uff1a\u7531Reader\u8f6c\u6362\u4e3aInputStream\u51fa\u73b0\u5f02\u5e38\uff01", e);
				}
			}
		}
		return signedDataStream;
	}

	/**
	 * 
	 * @param signedDataStream
	 *            InputStream.
	 */
	public void setSignedDataStream(InputStream signedDataStream)
	{
		this.signedDataStream = signedDataStream;
	}

}
