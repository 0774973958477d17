package cn.com.talvevo.assp.client.response;

/**
 * This interface describes the properties of Response.<br>
 * This set of data contains some common attributes of response from the server,
 * and others.<br>
 * <br>
 * Extension:<br>
 * services have different additional features.
 * 
 */
public interface ResponseSet
{
	/**
	 * get the type of service.
	 * 
	 * @return type
	 */
	public int getSvcType();

	/**
	 * set the type of service.
	 * 
	 * @param svcType
	 *            type
	 */
	public void setSvcType(int svcType);

	/**
	 * Set that the business operation is success.
	 * 
	 * @param success
	 *            true if the business operation is success, otherwise false.
	 */
	public void setSucceed(boolean success);

	/**
	 * True if the business operation is success, otherwise false.
	 * 
	 * @return true if the business operation is success, otherwise false.
	 */
	public boolean isSucceed();

	/**
	 * get the error code when failed to implement the service action.
	 * 
	 * @return The error code.
	 */
	public String getErrorCode();

	/**
	 * set the error code when failed to implement the service action.
	 * 
	 * @param errorCode
	 *            The error code.
	 */
	public void setErrorCode(String errorCode);

	/**
	 * get the error message when failed to implement the service action.
	 * 
	 * @return The error message.
	 */
	public String getErrorMessage();

	/**
	 * set the error message when failed to implement the service action.
	 * 
	 * @param errorMessage
	 *            The error message.
	 */
	public void setErrorMessage(String errorMessage);

	/*
	 * Get version of sdk with which did the crypto operation.
	 */
	public String getVersion();

	/*
	 * Set version of sdk with which did the crypto operation.
	 */
	public void setVersion(String version);
}
