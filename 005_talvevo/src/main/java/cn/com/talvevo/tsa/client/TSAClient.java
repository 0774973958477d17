/*
 * Abstract contract for timestamp clients, covering session calls, server version, signing raw
 * data or a digest, verifying a token and fetching a token by id. TSAClientFactory is shown
 * returning HttpTSAClientImpl.
 */
package cn.com.talvevo.tsa.client;

public abstract class TSAClient {
	/**
	 * Property key that TSAClientFactory reads to get the server URL.
	 */
	public static final String PROPERTY_SERVER_URL = "TSA.CLIENT.HTTP.URL";
	
	/**
	 * Key read from the factory's Properties, falling back to the JVM system property of the same
	 * name.
	 */
	public static final String PROPERTY_TSA_TYPE = "TSAType";
	
	protected TSAClient(){
		
	}
	
	public abstract void openSession() throws TSAException;
	
	public abstract void closeSession()throws TSAException;
	
	public abstract String getServerVersion() throws TSAException;
	
	public abstract byte[] requestTimeStamp(String digestAlgorithm, byte[] source) throws TSAException;
	
	public abstract TSASignedResult signTimeStamp(String digestAlgorithm, byte[] source) throws TSAException;
	
	
	public abstract TSASignedResult signTimeStampByDigest(String digestAlgorithm, byte[] source) throws TSAException;
	
	public abstract TSAVerifyResult verifyTimeStamp(byte[] tsaData) throws TSAException;
	
	public abstract byte[] findTimeStampByID(String tsaID) throws TSAException;

}
