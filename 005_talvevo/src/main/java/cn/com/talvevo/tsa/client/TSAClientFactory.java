/*
 * Builds a configured HttpTSAClientImpl from a Properties object, reading the URL and type once
 * for each getTSAClient call.
 */
package cn.com.talvevo.tsa.client;

import java.util.Properties;

public class TSAClientFactory {
	
	private Properties props = new Properties();
	
	protected TSAClientFactory(Properties props){
		this.props = props;
	}
	
	public static TSAClientFactory newInstance(Properties props){
		return new TSAClientFactory(props);
	}
	
	public TSAClient getTSAClient(){
		// Uses TSA.CLIENT.HTTP.URL, falling back to ServerURL. If neither key is present the URL
		// is null, and the failure appears only when a request is made.
		String serverURL = this.props.getProperty(TSAClient.PROPERTY_SERVER_URL, this.props.getProperty("ServerURL"));
		HttpTSAClientImpl client = new HttpTSAClientImpl(serverURL);
		String tsaType = this.props.getProperty(TSAClient.PROPERTY_TSA_TYPE, System.getProperty(TSAClient.PROPERTY_TSA_TYPE));
		client.setTsaType(tsaType);
		return client;
	}

}
