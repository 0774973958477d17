package cn.com.talvevo.tsa.client;

/**
 * Result of a time-stamp request: the time-stamp token and the id under which the server
 * keeps it (for {@link TSAClient#findTimeStampByID(String)}).
 */
public class TSASignedResult {

	private final String tsaSid;
	private final byte[] signedData;

	/**
	 * @param tsaSid     the server's id of the time stamp (DTsaSid; may be null)
	 * @param signedData the time-stamp token (DTsaData, Base64-decoded)
	 */
	public TSASignedResult(String tsaSid, byte[] signedData) {
		this.tsaSid = tsaSid;
		this.signedData = signedData;
	}

	public String getTsaSid() {
		return tsaSid;
	}

	public byte[] getSignedData() {
		return signedData;
	}
}
