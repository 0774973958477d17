package cfca.ra.boc;

import cfca.ra.boc.packet.request.Tx1001Request;
import cfca.ra.boc.packet.request.Tx1002Request;
import cfca.ra.boc.packet.request.Tx1003Request;
import cfca.ra.boc.packet.request.Tx1004Request;
import cfca.ra.boc.packet.request.Tx1005Request;
import cfca.ra.boc.packet.request.Tx1006Request;
import cfca.ra.boc.packet.request.Tx1007Request;
import cfca.ra.boc.packet.request.Tx1008Request;
import cfca.ra.boc.packet.request.Tx1009Request;
import cfca.ra.boc.packet.request.Tx1010Request;

/**
 * 客户的所有服务交易和验证交易的连接
 *交易码1001,交易码1002,交易码1003,交易码1004,交易码1005,交易码1006,交易码1007,交易码1008,交易码1009,交易码1010
 */
public class IdentifyServer {

	private static IdentifyServer id;
	private String ip;
	private  int port;
	private int conTimeOut;

	private IdentifyServer(String ip, int port, int conTimeOut){
		this.ip = ip;
		this.port = port;
		this.conTimeOut = conTimeOut;
	}


	public synchronized static IdentifyServer getInstance() throws Exception{
		if(id == null){
			throw new Exception("The enviroment is not Initialized,Please call init fisrt!");
		}
		return id;
	}
	/**
	 * 初始化请求服务器ip地址,端口和超时时间
	 * @param ip
	 * @param port
	 * @param timeout
	 */
	public synchronized static void init(String ip, int port, int timeout){
		if(id == null){
			id = new IdentifyServer(ip, port, timeout);
		}
	}
	/**
	 * 获取keyID
	 * 交易码:1001
	 * @param uID    用户标识
	 * @param systemType 系统类型
	 * @param applicationID   应用ID
	 * @return 保存返回信息值的字符串
	 * @throws Exception
	 */
	public String tx1001(String uID, String systemType ,String applicationID) throws Exception{
		Tx1001Request request = new Tx1001Request();
		request.setUID(uID);
		request.setApplicationID(applicationID);
		request.setSystemType(systemType);
		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}

	/**
	 * tx1002根据key Id获取UID
	 * @param applicationID   应用ID
	 * @param keyID   keyID
	 * @param systemType   系统类型
	 * @return 保存返回信息值的字符串
	 * @throws Exception
	 */
	public String tx1002(String applicationID, String keyID ,String systemType) throws Exception{
		Tx1002Request request = new  Tx1002Request();
		request.setApplicationID(applicationID);
		request.setKeyID(keyID);
		request.setSystemType(systemType);
		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}
	/**
	 * 根据keyID获取用户基本信息
	 * @param keyID（参数1/2必须输入其中一个）
	 * @param uID 用户标识(参数1/2必须输入其中一个）
	 * @param customerID 客户号
	 * @param applicationID 应用ID
	 * @param systemType 系统类型
	 * @return
	 * @throws Exception
	 */
	public String tx1003(String keyID,String uID,String customerID ,String applicationID, String systemType ) throws Exception{
		Tx1003Request request = new  Tx1003Request();
		request.setKeyID(keyID);
		request.setUID(uID);
		request.setCustomerID(customerID);
		request.setApplicationID(applicationID);
		request.setSystemType(systemType);
		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}

	/**
	 * 验证签名数据基本信息
	 * @param uID       用户标识
	 * @param applicationID    应用ID
	 * @param verifyOtion      验签标识
	 * @param hashAlg          Hash算法
	 * @param plainText        原文数据
	 * @param signature        签名值
	 * @return          保存返回信息值的字符串
	 * @throws Exception
	 */
	public String tx1004(String uID,String applicationID,String verifyOtion,String hashAlg,String plainText,String signature) throws Exception{
		Tx1004Request request = new Tx1004Request();
		request.setUID(uID);
		request.setApplicationID(applicationID);
		request.setVerifyOtion(verifyOtion);
		request.setHashAlg(hashAlg);
		request.setPlainText(plainText);
		request.setSignature(signature);
		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}
	/**
	 * 验证签名并对比证书数据是否正确
	 * @param uID   用户标识
	 * @param applicationID   应用ID
	 * @param keyID   用户的keyID
	 * @return           保存返回信息值的字符串
	 * @throws Exception
	 */
	public String tx1006(String uID,String applicationID,String keyID) throws Exception{
		Tx1006Request request = new  Tx1006Request();
		request.setUID(uID);
		request.setApplicationID(applicationID);
		request.setKeyID(keyID);

		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}
	/**
	 * 返回CN等信息
	 * @param uID  用户标识
	 * @return       保存返回信息值的字符串
	 * @throws Exception
	 */
	public String tx1005(String uID) throws Exception{
		Tx1005Request request = new Tx1005Request();
		request.setUID(uID);
		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}
	/**
	 * 返回CN等信息
	 * @param uID  用户标识
	 * @param applicationId 应用ID
	 * @return        保存返回信息值的字符串
	 * @throws Exception
	 */
	public String tx1007(String uID ,String applicationId) throws Exception{
		Tx1007Request request = new Tx1007Request();
		request.setUID(uID);
		request.setApplicationID(applicationId);
		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}
	/**
	 * 返回CN等信息
	 * @param uID         用户标识
	 * @return String
	 * @throws Exception
	 */
	public String tx1008(String uID) throws Exception{
		Tx1008Request request = new Tx1008Request();
		request.setUID(uID);
		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}
	/**
	 * 返回CN等信息
	 * @param uID 用户标识
	 * @param applicationId    应用ID
	 * @return          保存返回信息值的字符串
	 * @throws Exception
	 */
	public String tx1009(String uID ,String applicationId) throws Exception{
		Tx1009Request request = new Tx1009Request();
		request.setUID(uID);
		request.setApplicationID(applicationId);
		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}
	/**
	 * 根据申请流水号查询证书和客户信息
	 * @param refNo 申请流水号
	 * @return         保存返回信息值的字符串
	 * @throws Exception
	 */
	public String tx1010(String refNo) throws Exception{
		Tx1010Request request = new Tx1010Request();
		request.setRefNo(refNo);
		String requestXml = "";
		String responseXml = "";

		request.process();
		requestXml = request.getRequestPlainText();
		responseXml = SocketClient.getResponseFromClient(ip, port,conTimeOut, requestXml);

		return responseXml;
	}
}
