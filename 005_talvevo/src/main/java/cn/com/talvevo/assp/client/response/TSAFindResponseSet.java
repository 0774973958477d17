package cn.com.talvevo.assp.client.response;

import java.io.InputStream;

public class TSAFindResponseSet extends AbstractRespSet
{
	private static final long serialVersionUID = 3041159402165396149L;

	/**
	 * the tsadata.
	 */
	private InputStream tsaData;

	/**
	 * the tsa charge's sid.
	 */
	private String tsaSid;

	/**
	 * Default constructor.
	 */
	public TSAFindResponseSet(String version)
	{
		super(9, version);
	}

	/**
	 * @return the tsaData
	 */
	public InputStream getTsaData()
	{
		return tsaData;
	}

	/**
	 * @param tsaData
	 *            the tsaData to set
	 */
	public void setTsaData(InputStream tsaData)
	{
		this.tsaData = tsaData;
	}

	/**
	 * @param tsaSid
	 *            the tsaSid to set
	 */
	public void setTsaSid(String tsaSid)
	{
		this.tsaSid = tsaSid;
	}

	/**
	 * @return the tsaSid
	 */
	public String getTsaSid()
	{
		return tsaSid;
	}
}
