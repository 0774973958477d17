/*
 * Holds the result of a service type 5 response, whose data is kept as a Reader or an InputStream.
 * getSourceDataStream wraps the reader in a UTF-8 ReaderInputStream the first time it is needed
 * and caches it in the stream field. A directly set stream is returned unchanged, and after
 * caching, replacing the reader does not change the stream that is returned.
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
 * SymmDecryptResponseSet.
 * 
 */

public class SymmDecryptResponseSet extends AbstractRespSet
{
	private static final Log LOGGER = LogFactory.getLog(SymmDecryptResponseSet.class);
	private static final long serialVersionUID = 1059534268275680465L;
	/**
	 * source data.
	 */
	private InputStream sourceDataStream;

	/**
	 * source data.
	 */
	private Reader sourceDataReader;

	/**
	 * default constructor.
	 * 
	 * @param version
	 */
	public SymmDecryptResponseSet(String version)
	{
		// Fixes the service type at 5 for this class.
		super(5, version);
	}

	/**
	 * @return InputStream.
	 */
	public InputStream getSourceDataStream() throws CSSException
	{
		// Wraps the reader only when it exists and no stream is held yet; otherwise returns the
		// stored stream, which may be null.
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
					// Logs, then throws a CSSException with the code -10703206 and the IOException
					// as its cause.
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
		// Protected, so outside code reaches the data only through getSourceDataStream.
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
}
