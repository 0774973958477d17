package cn.com.talvevo.assp.client.response;

import cn.com.talvevo.assp.css.client.log.ErrorProcess;

import java.io.Serializable;

/**
 * This class is super of AP response.
 * 
 */

public abstract class AbstractRespSet implements ResponseSet, Serializable
{
	private static final long serialVersionUID = -7000980412929229278L;
	/**
	 * The type of service action.
	 */
	private int svcType;

	/**
	 * The version of sdk.
	 */
	private String version;

	/**
	 * True if the business operation is success, otherwise false.
	 */
	private boolean succeed = false;

	/**
	 * The error code when failed to implement the service action.
	 */
	private String errorCode = null;

	/**
	 * The error message when failed to implement the service action.
	 */
	private String errorMessage = null;

	/**
	 * Defualt constructor
	 */
	protected AbstractRespSet(int svcType, String version)
	{
		this.svcType = svcType;
		this.version = version;
	}

	/**
	 * 
	 * @see ResponseSet#getSvcType()
	 */
	public int getSvcType()
	{
		return svcType;
	}

	/**
	 * 
	 * @see ResponseSet#setSvcType(int)
	 */
	public void setSvcType(int svcType)
	{
		this.svcType = svcType;
	}

	/**
	 * 
	 * @see ResponseSet#getVersion()
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * 
	 * @see ResponseSet#setVersion(java.lang.String)
	 */
	public void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * 
	 * @see ResponseSet#isSucceed()
	 */
	public boolean isSucceed()
	{
		return succeed;
	}

	/**
	 * 
	 * @see ResponseSet#setSucceed(boolean)
	 */
	public void setSucceed(boolean success)
	{
		this.succeed = success;
	}

	/**
	 * 
	 * @see ResponseSet#getErrorCode()
	 */
	public String getErrorCode()
	{
		return errorCode;
	}

	/**
	 * 
	 * @see ResponseSet#setErrorCode(java.lang.String)
	 */
	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	/**
	 * 
	 * @see ResponseSet#getErrorMessage()
	 */
	public String getErrorMessage()
	{
		if (this.errorMessage == null || this.errorMessage.trim().length() <= 0)
		{
			ErrorProcess ep = ErrorProcess.getInstance();
			this.errorMessage = ep.getErrDesc(this.errorCode,
					ErrorProcess.vDefServerInfo);
		}

		return errorMessage;
	}

	/**
	 * 
	 * @see ResponseSet#setErrorMessage(java.lang.String)
	 */
	public void setErrorMessage(String errorDescription)
	{
		this.errorMessage = errorDescription;
	}
}
