/*
 * Holds the result of a service type 3 response, whose data is kept as a Reader or an InputStream.
 * getEnvelopDataStream wraps the reader in a UTF-8 ReaderInputStream on first use and caches it. A
 * stream set directly is returned as is, and once a wrapper is cached, later calls to
 * setEnvelopDataReader have no effect on the getter.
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
 * Envelop Respondset.
 * 
 */

public class EncryptEnvelopResponseSet extends AbstractRespSet
{
	private static final Log LOGGER = LogFactory.getLog(EncryptEnvelopResponseSet.class);
	private static final long serialVersionUID = 3077346296331327564L;
	/**
	 * envelop data.
	 */
	private InputStream envelopDataStream;

	/**
	 * envelop data.
	 */
	private Reader envelopDataReader;

	/**
	 * default constructor.
	 * 
	 * @param version
	 */
	public EncryptEnvelopResponseSet(String version)
	{
		// Fixes the service type at 3.
		super(3, version);
	}

	/**
	 * @return envelopedDataReader.
	 */
	public Reader getEnvelopDataReader()
	{
		return envelopDataReader;
	}

	/**
	 * @param envelopedDataReader
	 *            envelopedDataReader.
	 */
	public void setEnvelopDataReader(Reader envelopedDataReader)
	{
		this.envelopDataReader = envelopedDataReader;
	}

	/**
	 * @return InputStream.
	 */
	public InputStream getEnvelopDataStream() throws CSSException
	{
		// Converts only when a reader is present and no stream is stored; without a reader, the
		// getter returns whatever stream was set, or null.
		if (envelopDataReader != null)
		{
			if (envelopDataStream == null)
			{
				try
				{
					envelopDataStream = new ReaderInputStream(
							envelopDataReader, "UTF-8");
				}
				catch (IOException e)
				{
					// Logs, then throws a CSSException with the code -10703206, chaining the
					// IOException.
					LOGGER.error("errorcode: -10703206, errorMessage: \u7c7b\u578b\u8f6c\u6362\uff1a\u7531Reader\u8f6c\u6362\u4e3aInputStream\u51fa\u73b0\u5f02\u5e38\uff01", e);
					throw new CSSException("-10703206",
							"\u7c7b\u578b\u8f6c\u6362\uff1a\u7531Reader\u8f6c\u6362\u4e3aInputStream\u51fa\u73b0\u5f02\u5e38\uff01", e);
				}
			}
		}
		return envelopDataStream;
	}

	/**
	 * 
	 * @param envelopedDataStream
	 *            InputStream.
	 */
	public void setEnvelopDataStream(InputStream envelopedDataStream)
	{
		this.envelopDataStream = envelopedDataStream;
	}
}
