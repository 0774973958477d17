package cn.com.talvevo.assp.client.response;

public class VSignResponseItems
{
	/**
	 * the signed data's base info.
	 */
	private String[] dsBaseRtnItems;

	/**
	 * the signed cert's base info.
	 */
	private String[] certBaseItems;

	/**
	 * the signed cert's ext info.
	 */
	private String[] certExtItems;

	/**
	 * @return the dsBaseRtnItems
	 */
	public String[] getDsBaseRtnItems()
	{
		return dsBaseRtnItems;
	}

	/**
	 * @param dsBaseItems
	 *            the dsBaseRtnItems to set
	 */
	public void setDsBaseRtnItems(String[] dsBaseItems)
	{
		this.dsBaseRtnItems = dsBaseItems;
	}

	/**
	 * @return the certBaseItems
	 */
	public String[] getCertBaseItems()
	{
		return certBaseItems;
	}

	/**
	 * @param certBaseItems
	 *            the certBaseItems to set
	 */
	public void setCertBaseItems(String[] certBaseItems)
	{
		this.certBaseItems = certBaseItems;
	}

	/**
	 * @return the certExtItems
	 */
	public String[] getCertExtItems()
	{
		return certExtItems;
	}

	/**
	 * @param certExtItems
	 *            the certExtItems to set
	 */
	public void setCertExtItems(String[] certExtItems)
	{
		this.certExtItems = certExtItems;
	}
}
