package cn.com.talvevo.assp.client.response;

public class ServerVersionResponseSet extends AbstractRespSet
{
	private static final long serialVersionUID = -5628322285748318761L;
	/**
	 * the version of server.
	 */
	private String serverVersion;

	/**
	 * @param svcType
	 * @param version
	 */
	public ServerVersionResponseSet(int svcType, String version)
	{
		super(svcType, version);
	}

	/**
	 * @return the serverVersion.
	 */
	public String getServerVersion()
	{
		return serverVersion;
	}

	/**
	 * @param serverVersion
	 *            the serverVersion to set.
	 */
	public void setServerVersion(String serverVersion)
	{
		this.serverVersion = serverVersion;
	}

}
