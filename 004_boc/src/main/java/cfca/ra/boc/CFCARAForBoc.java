package cfca.ra.boc;

import cfca.ra.boc.packet.request.UserInfoRequest;
import cfca.ra.boc.packet.response.CertApplyAndBindResponse;
import cfca.ra.boc.packet.response.CertBindResponse;
import cfca.ra.boc.packet.response.CertReleaseBindResponse;
import cfca.ra.boc.packet.response.FetchCertInfoResponse;
import cfca.ra.boc.packet.response.FetchCertInfoResponseForSM2;
import cfca.ra.boc.packet.response.QueryCertStatusByRefNoResponse;
import cfca.ra.boc.packet.response.QueryKIDByUIDResponse;
import cfca.ra.boc.packet.response.QueryMatchPatternResponse;
import cfca.ra.boc.packet.response.QueryUIDByKIDResponse;
import cfca.ra.boc.packet.response.SignResponse;
import cfca.ra.boc.packet.response.VerifySignResponse;
import cfca.ra.boc.util.CFCADsign;

public  class CFCARAForBoc {
	/**
	 * 初始化 TPCServer
	 * @param ip
	 * @param port
	 * @param conTimeOut
	 */
	public static void initTPCServer(String ip, int port, int conTimeOut){

		TPCServer.init(ip, port, conTimeOut);

	}
	/**
	 * 初始化IdentifyServer
	 * @param ip
	 * @param port
	 * @param conTimeOut
	 */
	public static void initIdentifyServer(String ip, int port, int conTimeOut){

		IdentifyServer.init(ip, port, conTimeOut);

	}
	/**
	 * 初始化SVSServer
	 * @param svsUrl
	 * @param conTimeOut
	 */
	public static void initSVS(String svsUrl, int conTimeOut){

		SVSServer.init(svsUrl, conTimeOut);

	}
	public CFCARAForBoc(){
	}
	/**
	 * 根据应用系统ID和系统类型查询用户证书相关信息<br/>
	 * 交易码1001应用实现类
	 * @param uID  用户标识
	 * @param systemType 系统类型
	 * @param applicationID  应用ID
	 * @return  QueryKIDByUIDResponse对象
	 * @throws Exception
	 */
	public QueryKIDByUIDResponse queryKIDByUID(String uID,String systemType,String applicationID) throws Exception{
		QueryKIDByUIDResponse qk=new QueryKIDByUIDResponse();
		qk.encapsulate(IdentifyServer.getInstance().tx1001(uID, systemType, applicationID));
		return qk;
	}

	/**
	 * 根据应用ID,keyID,系统类型来查询用户标识
	 * 交易码1002应用实现类
	 * @param applicationID  应用ID
	 * @param keyID 用户的keyID
	 * @param systemType 系统类型
	 * @return QueryUIDByKIDResponse对象
	 * @throws Exception
	 */
	public QueryUIDByKIDResponse queryUIDByKID(String applicationID,String keyID, String systemType) throws Exception{

		QueryUIDByKIDResponse quk=new QueryUIDByKIDResponse();
		quk.encapsulate(IdentifyServer.getInstance().tx1002(applicationID, keyID, systemType));
		return quk;
	}
	/**
	 * 根据keyID,uid,系统类型,客户号,应用ID来查询客户基本信息
	 *交易码1003应用实现类
	 * @param keyID 用户的keyID(参数1/2必须输入其中一个)
	 * @param uID 用户标识(参数1/2必须输入其中一个)
	 * @param customerID 客户号
	 * @param applicationID 应用ID
	 * @param systemType 系统类型
	 * @return QueryMatchPatternResponse对象的实例
	 * @throws Exception
	 */
	public QueryMatchPatternResponse queryMatchPatternUsingKIDAndUID(String keyID,String uID,String customerID,String applicationID,String systemType) throws Exception{
		QueryMatchPatternResponse qmp=new QueryMatchPatternResponse();
		qmp.encapsulate(IdentifyServer.getInstance().tx1003(keyID, uID, customerID, applicationID, systemType));
		return qmp;
	}
	/**
	 * 对明文信息进行签名,得到分离签名后的数据
	 * @param src 要签名信息
	 * @param certID 证书应用ID
	 * @param hashAlg 签名算法 ,支持的算法为:MD5； SHA1； SHA224； SHA256； SHA384； SHA512；SM3(区分大小写.)
	 * @return SignResponse
	 * @throws Exception
	 */
	public SignResponse p7DetacheSignMsg(byte[] src,String hashAlg,String certID) throws Exception{
		CFCADsign cfcaDsign=SVSServer.getInstance().p7DetacheSignMsg(src, hashAlg, certID);
		SignResponse sr=new SignResponse();
		if(cfcaDsign.getSignData()!=null&&!cfcaDsign.getSignData().equals("")){
			sr.setCode("2000");
			sr.setMessage("OK");
			sr.setSignData(cfcaDsign.getSignData());
		}else{
			sr.setCode(cfcaDsign.getErrorCode());
			sr.setMessage(cfcaDsign.getErrorMessage());
		}
		return sr;
	}
	/**
	 * 验证签名并对比证书数据是否正确
	 * @param uID 用户标识
	 * @param applicationID 应用ID
	 * @param hashAlg 验证签名算法 (支持的HASH算法:MD5； SHA1； SHA224； SHA256； SHA384； SHA512；SM3 (区分大小写)；验证签名时使用的算法必须与之一致,否则会有0002错误)
	 * @param plainText 原文数据
	 * @param signature 签名值
	 * @return VerifySignResponse
	 * @throws Exception
	 */
	public VerifySignResponse p7DetacheVerifySignMsg(String uID, String applicationID, String hashAlg, byte[] plainText, String signature) throws Exception{
		VerifySignResponse vs=new VerifySignResponse();
		CFCADsign cfcaDsign=SVSServer.getInstance().p7DetacheVerifySignMsg(hashAlg, plainText, signature);
		String keyID=cfcaDsign.getKeyID();
		if(keyID==null||keyID.equals("")){
			vs.setCode(cfcaDsign.getErrorCode());
			vs.setMessage(cfcaDsign.getErrorMessage());
		}else{

			vs.encapsulate(IdentifyServer.getInstance().tx1006(uID, applicationID, keyID));
		}
		return vs;
	}
	/**
	 * 验证签名并对比证书数据是否正确
	 * @param uID 用户标识
	 * @param applicationID 应用ID
	 * @param hashAlg 验证签名算法数组 (支持的HASH算法:MD5； SHA1； SHA224； SHA256； SHA384； SHA512；SM3 (区分大小写)；验证签名时使用的算法必须是这些算法中的一个 ,否则会有0002错误)
	 * @param plainText 原文数据
	 * @param signature 签名值
	 * @return VerifySignResponse 对象
	 * @throws Exception
	 */
	public VerifySignResponse p7DetacheVerifySignMsg(String uID, String applicationID, String[] hashAlg, byte[] plainText, String signature) throws Exception{
		VerifySignResponse vs=new VerifySignResponse();
		CFCADsign cfcaDsign=SVSServer.getInstance().p7DetacheVerifySignMsg(hashAlg, plainText, signature);
		String keyID=cfcaDsign.getKeyID();
		if(keyID==null||keyID.equals("")){
			vs.setCode(cfcaDsign.getErrorCode());
			vs.setMessage(cfcaDsign.getErrorMessage());
		}else{

			vs.encapsulate(IdentifyServer.getInstance().tx1006(uID, applicationID, keyID));
		}
		return vs;
	}
	/**
	 * 根据用户标识来查询用户证书CN等基本信息
	 *交易码1005应用实现类
	 * @param uID 证件信息
	 * @return FetchCertInfoResponse实例
	 * @throws Exception
	 */
	public FetchCertInfoResponse  fetchCertInfoByUID(String uID) throws Exception{
		FetchCertInfoResponse fi=new FetchCertInfoResponse();
		fi.encapsulate(IdentifyServer.getInstance().tx1005(uID));
		return fi;
	}

	/**
	 * 根据用户标识来查询用户证书CN等基本信息
	 * 交易码1007应用实现类
	 * @param uID 证件号信息
	 * @param applicationId 应用ID
	 * @return 返回FetchCertInfoResponse 对象的实例
	 * @throws Exception
	 */
	public FetchCertInfoResponse  fetchCertInfoByUID(String uID ,String applicationId) throws Exception{
		FetchCertInfoResponse fi=new FetchCertInfoResponse();
		fi.encapsulate(IdentifyServer.getInstance().tx1007(uID, applicationId));
		return fi;
	}


	/**
	 * 根据用户标识来查询用户证书CN等基本信息
	 *交易码1008应用实现类
	 * @param uID 证件号信息
	 * @return 返回FetchCertInfoResponseForSM2 对象的实例
	 * @throws Exception
	 */
	public FetchCertInfoResponseForSM2  fetchCertInfoByUIDForSM2(String uID) throws Exception{
		FetchCertInfoResponseForSM2 fi=new FetchCertInfoResponseForSM2();
		fi.encapsulate(IdentifyServer.getInstance().tx1008(uID));
		return fi;
	}
	/**
	 * 根据用户标识来查询用户证书CN等基本信息
	 * @param uID 证件号信息
	 * @param applicationId 应用ID
	 * @return  返回FetchCertInfoResponseForSM2 对象的实例
	 * @throws Exception
	 */
	public FetchCertInfoResponseForSM2  fetchCertInfoByUIDForSM2(String uID ,String applicationId) throws Exception{
		FetchCertInfoResponseForSM2 fi=new FetchCertInfoResponseForSM2();
		fi.encapsulate(IdentifyServer.getInstance().tx1009(uID, applicationId));
		return fi;
	}
	/**
	 * 根据申请流水号来查询证书状态及其他信息
	 * @param refNo 申请流水号
	 * @return  返回QueryCertStatusByRefNoResponse对象的实例
	 * @throws Exception
	 */
	public QueryCertStatusByRefNoResponse queryCertStatusByRefno(String refNo) throws Exception{
		QueryCertStatusByRefNoResponse qcsbrnr=new QueryCertStatusByRefNoResponse();
		qcsbrnr.encapsulate(IdentifyServer.getInstance().tx1010(refNo));
		return qcsbrnr;
	}

	/**
	 * 申请数字证书并绑定客户
	 *交易码1601应用实现类
	 * @param  userinfoRequest
	 * @param branchNo 分行机构号
	 * @param keyID 证书keyID
	 * @param applicationName 应用包含的系统名
	 * @param applicationID 应用ID
	 * @param proorg 生效机构
	 * @param telno 手机号
	 * @param spvno1 客户自定义密码
	 * @return 返回CertApplyAndBindResponse对象的实例
	 * @throws Exception
	 */
	public CertApplyAndBindResponse certApplyAndBind(UserInfoRequest userinfoRequest,String branchNo,String keyID,String applicationName,String applicationID,String proorg,String telno,String spvno1) throws Exception{
		CertApplyAndBindResponse ca=new CertApplyAndBindResponse();
		ca.encapsulate(TPCServer.getInstance().tx1601(userinfoRequest.getCustomerType(), userinfoRequest.getUserName(), userinfoRequest.getCredentialType(), userinfoRequest.getCredentialNo(), branchNo, userinfoRequest.getCustomerID(), userinfoRequest.getSystemType(), keyID, applicationID, applicationName, proorg, telno, spvno1));
		return ca;
	}

	/**
	 * 绑定证书和客户信息<br/>
	 * 交易码1603应用实现类
	 * @param keyID 证书keyID
	 * @param customerID 客户号
	 * @param applicationName 应用包含的系统名
	 * @param applicationID 应用ID
	 * @return 返回CertBindResponse 对象的实例
	 * @throws Exception
	 */
	public CertBindResponse certBind(String keyID,String customerID,String applicationName,String applicationID) throws Exception{
		CertBindResponse cr=new CertBindResponse();
		cr.encapsulate(TPCServer.getInstance().tx1603(keyID, customerID, applicationName, applicationID));
		return cr;
	}

	/**
	 * 释放客户证书绑定
	 *交易码1602应用实现类
	 * @param userinfo
	 * @param keyID 证书keyID
	 * @param applicationID  应用ID
	 * @return 创建CertReleaseBindResponse对象的实例
	 * @throws Exception
	 */
	public CertReleaseBindResponse certReleaseBind(UserInfoRequest userinfo,String keyID,String applicationID) throws Exception{
		CertReleaseBindResponse crb=new CertReleaseBindResponse();
		crb.encapsulate(TPCServer.getInstance().tx1602(userinfo.getCustomerType(), userinfo.getUserName(), userinfo.getCredentialType(), userinfo.getCredentialNo(), userinfo.getCustomerID(), userinfo.getSystemType(), keyID, applicationID));
		return crb;
	}
}
