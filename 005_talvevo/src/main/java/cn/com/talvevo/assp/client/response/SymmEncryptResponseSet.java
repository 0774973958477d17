package cn.com.talvevo.assp.client.response;

import cn.com.talvevo.assp.client.parser.ReaderInputStream;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * SymmEncryptResponseSet.
 * 
 * 
 */
public class SymmEncryptResponseSet extends AbstractRespSet
{

	/** The encrypted data. */
	private InputStream encryptDataStream;

	/** The encrypted data. */
	private Reader encryptDataReader;

	private static final long serialVersionUID = 5830914165798199991L;

	/**
	 * Instantiates a new symm encrypt response set.
	 * 
	 * @param version
	 *            the version
	 */
	public SymmEncryptResponseSet(String version)
	{
		super(5, version);
	}

	/**
	 * Get encrypted data.
	 * 
	 * @return encryptedData
	 */
	public InputStream getEncryptDataStream() throws CSSException
	{
		if (encryptDataReader != null)
		{
			if (encryptDataStream == null)
			{
				try
				{
					encryptDataStream = new ReaderInputStream(
							encryptDataReader, "UTF-8");
				}
				catch (IOException e)
				{
					throw new CSSException(
							"-10703206",
							"\u7c7b\u578b\u8f6c\u6362\uff1a\u7531Reader\u8f6c\u6362\u4e3aInputStream\u51fa\u73b0\u5f02\u5e38\uff01", e);
				}
			}
		}
		return encryptDataStream;
	}

	/**
	 * Set encrypted data.
	 * 
	 * @param encryptedDataStream
	 *            encryptedDataStream
	 */
	public void setEncryptDataStream(InputStream encryptedDataStream)
	{
		this.encryptDataStream = encryptedDataStream;
	}

	/**
	 * Get encrypted data.
	 * 
	 * @return encryptedDataReader
	 */
	public Reader getEncryptDataReader()
	{
		return encryptDataReader;
	}

	/**
	 * Set encrypted data.
	 * 
	 * @param encryptedDataReader
	 *            encryptedDataReader
	 */
	public void setEncryptDataReader(Reader encryptedDataReader)
	{
		this.encryptDataReader = encryptedDataReader;
	}

}
