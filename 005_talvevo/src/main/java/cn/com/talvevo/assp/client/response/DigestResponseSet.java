package cn.com.talvevo.assp.client.response;

/**
 * This class is response of digest service.<br>
 * 
 */
public class DigestResponseSet extends AbstractRespSet
{
	private static final long serialVersionUID = 8576801668211848372L;
	/**
	 * Digest Data.
	 */
	private byte[] digestedData;

	/**
	 * Default Constructor.
	 * 
	 * @param version
	 */
	public DigestResponseSet(String version)
	{
		super(5, version);
	}

	/**
	 * @return Digest Data
	 */
	public byte[] getDigestedData()
	{
		return digestedData;
	}

	/**
	 * @param digestedData
	 *            Digest Data
	 */
	public void setDigestedData(byte[] digestedData)
	{
		this.digestedData = digestedData;
	}

}
