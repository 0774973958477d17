/*
 * Sends numbered transactions to one remote host. Each txNNNN method fills a new request object
 * and calls its process() to build the XML. It reads the text with getRequestPlainText() and
 * passes it to SocketClient with the stored ip, port and timeout. The reply comes back as an
 * unparsed string. One shared instance holds these settings: init must run before getInstance, and
 * later init calls keep the first settings. Because each call builds its own request object, calls
 * on the shared instance share no request state.
 */
package cfca.ra.boc;

import cfca.ra.boc.packet.request.TX2204Request;
import cfca.ra.boc.packet.request.TX2208Request;
import cfca.ra.boc.packet.request.TX2402Request;
import cfca.ra.boc.packet.request.Tx1107Request;
import cfca.ra.boc.packet.request.Tx1601Request;
import cfca.ra.boc.packet.request.Tx1602Request;
import cfca.ra.boc.packet.request.Tx1603Request;
import cfca.ra.boc.packet.request.UserInfoRequest;

public class TPCServer {
    /**
     * Stays null until the first init call, and getInstance throws while it is null.
     */
    private static TPCServer instance = null;
    private String ip = null;
    private int port;
    /**
     * Passed unchanged to SocketClient on every call; its unit is whatever SocketClient takes.
     */
    private int conTimeOut;
    
    private TPCServer(String ip,int port,int conTimeOut){
    	this.ip = ip;
    	this.port = port;
    	this.conTimeOut = conTimeOut;
    }
    /**
     * This method and init are both synchronized on the class, so a caller cannot read the
     * instance while init is still assigning it. Before init it throws instead of returning null.
     */
    public synchronized static TPCServer getInstance() throws Exception{
    	if(instance == null){
    		throw new Exception("The enviroment is not Initialized,Please call init fisrt!");    		
    	}  	
        return instance;
    }

    /**
     * Only the first call creates the instance. For example, a call to init("h2", 9000, 5) after
     * init("h1", 8000, 3) is ignored, and h1:8000 stays in use.
     */
    public synchronized static void init(String ip,int port,int timeout){
    	if(instance == null){
    		instance = new TPCServer(ip,port,timeout);    		
    	}
    }  
    
    /**
     * Copies the customer fields into a UserInfoRequest and the key ID into a 2204 request. In the
     * XML, customerid follows keyid whatever its place in this parameter list.
     */
    public String tx2204(String customerType,
    					 String userName,
    					 String credentialType,
    					 String credentialNo,
    					 String keyID,
    					 String customerID) throws  Exception {
    	TX2204Request request = new TX2204Request();
    	UserInfoRequest userInfoRequest = new UserInfoRequest();
    	userInfoRequest.setCredentialNo(credentialNo);
    	userInfoRequest.setCredentialType(credentialType);
    	userInfoRequest.setCustomerID(customerID);
    	userInfoRequest.setCustomerType(customerType);
    	userInfoRequest.setUserName(userName);
    	request.setUserInfoRequest(userInfoRequest);
    	request.setKeyID(keyID);
    	
    	String requestXml = "";
    	String responseXml = "";
    	// process() runs first, and getRequestPlainText() is read only after it; every method here
    	// keeps that order.
    	request.process();
    	requestXml = request.getRequestPlainText();
    	
    	// Host, port, timeout and text go to SocketClient on each call, and any exception it
    	// throws leaves this method as its declared Exception.
    	responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut,requestXml);

		return responseXml;
    }
    
    /**
     * Fills a TX2208Request the same way tx2208 does, so the same four values give the same
     * transaction text as tx2208.
     */
    public String tx1208(String keyID,
			 String refNO,
			 String authCode,
			 String p10) throws  Exception {
		TX2208Request request = new TX2208Request();
	
		request.setKeyID(keyID);
		request.setAuthCode(authCode);
		request.setRefNO(refNO);
		request.setP10(p10);
	
		String requestXml = "";
		String responseXml = "";
		request.process();
		requestXml = request.getRequestPlainText();
	
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut,requestXml);
	
		return responseXml;
    }
    
    /**
     * The XML body carries keyid, refno, authcode and p10 in that order, whatever order the
     * setters run in.
     */
    public String tx2208(String keyID, 
    			  String refNO, 
    			  String authCode, 
    			  String p10) throws  Exception {
    	TX2208Request request = new TX2208Request();
    	
    	request.setKeyID(keyID);
    	request.setAuthCode(authCode);
    	request.setRefNO(refNO);
    	request.setP10(p10);
    	
    	String requestXml = "";
    	String responseXml = "";
    	request.process();
    	requestXml = request.getRequestPlainText();
    	
    	responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut,requestXml);

		return responseXml;
		
    }
    
    public String tx2402(String keyID) throws  Exception {
    	TX2402Request request=new TX2402Request();
    	request.setKeyID(keyID);
    	
    	String requestXml="";
    	String responseXml = "";
    	request.process();
    	requestXml = request.getRequestPlainText();
    	
    	responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut,requestXml);

		return responseXml;
    }
    
    /**
     * Only the identity fields and systemType go into the UserInfoRequest. Branch, application,
     * proorg, telno and spvno1 are set directly on the Tx1601Request.
     */
    public String tx1601(String customerType,
    			  String userName,
    			  String credentialType,
    			  String credentialNo,
    			  String branchNo,
    			  String customerID,
    			  String systemType,
    			  String keyID,
    			  String applicationID,
    			  String applicationName,
    			  String proorg,
    			  String telno,
    			  String spvno1) throws  Exception {
    	Tx1601Request request = new Tx1601Request();
    	UserInfoRequest userInfoRequest = new UserInfoRequest();
    	userInfoRequest.setCredentialNo(credentialNo);
    	userInfoRequest.setCredentialType(credentialType);
    	userInfoRequest.setCustomerID(customerID);
    	userInfoRequest.setCustomerType(customerType);
    	userInfoRequest.setSystemType(systemType);
    	userInfoRequest.setUserName(userName);
    	request.setUserInfoRequest(userInfoRequest);
    	request.setBranchNo(branchNo);
    	request.setKeyID(keyID);
    	request.setApplicationID(applicationID);
    	request.setApplicationName(applicationName);
    	request.setProorg(proorg);
    	request.setTelno(telno);
    	request.setSpvno1(spvno1);
    	
    	String requestXml = "";
    	String responseXml = "";
    	request.process();
    	requestXml = request.getRequestPlainText();
    	
    	responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut,requestXml);

    	// Unlike the other methods, this one writes the outgoing text and the reply to standard
    	// output once the exchange has finished.
    	System.out.println(requestXml);
    	
    	System.out.println(responseXml);
    	
		return responseXml;
    }
    
    /**
     * Same user-info setup as tx1601 but without branch and contact fields; keyID and
     * applicationID go on the request itself.
     */
    public String tx1602(String customerType,
    			  String userName,
    			  String credentialType,
    			  String credentialNo,
    			  String customerID,
    			  String systemType,
    			  String keyID,
    			  String applicationID) throws  Exception {
    	Tx1602Request request = new Tx1602Request();
    	UserInfoRequest userInfoRequest = new UserInfoRequest();
    	userInfoRequest.setCredentialNo(credentialNo);
    	userInfoRequest.setCredentialType(credentialType);
    	userInfoRequest.setCustomerID(customerID);
    	userInfoRequest.setCustomerType(customerType);
    	userInfoRequest.setSystemType(systemType);
    	userInfoRequest.setUserName(userName);
    	request.setUserInfoRequest(userInfoRequest);
    	request.setKeyID(keyID);
    	request.setApplicationID(applicationID);

    	String requestXml = "";
    	String responseXml = "";
    	request.process();
    	requestXml = request.getRequestPlainText();
    	
    	responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut,requestXml);

		return responseXml;
	}
    
    

    
    /**
     * This signature takes applicationName before applicationID, so positional callers must pass
     * them in that order.
     */
    public String tx1603(String keyID, 
			  String customerID,
			  String applicationName, 
			  String applicationID) throws  Exception {
    	Tx1603Request request = new Tx1603Request();
    	
    	request.setKeyID(keyID);
    	request.setCustomerID(customerID);
    	request.setApplicationID(applicationID);
    	request.setApplicationName(applicationName);
    	
    	String requestXml = "";
    	String responseXml = "";
    	request.process();
    	requestXml = request.getRequestPlainText();
    	
    	responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut,requestXml);

		return responseXml;
    }
    
    /**
     * Like tx2402, sends only the key ID, here as a Tx1107Request.
     */
    public String tx1107(String keyID) throws  Exception {
    	Tx1107Request request =new Tx1107Request();
    	request.setKeyID(keyID);
    	
    	String requestXml="";
    	String responseXml = "";
    	request.process();
    	requestXml = request.getRequestPlainText();
    	
    	responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut,requestXml);

		return responseXml;
    }
    
}
