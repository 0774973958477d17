/*
 * Shared setup for the boc tests, reached through static methods only. A customer is built from
 * one ID, apply registers that customer's key for an application, and issue gets a certificate for
 * a key pair; tests call apply before issue for the same key. Both go through
 * TPCServer.getInstance, so TPCServer.init must run first.
 */
package cfca.ra.boc;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import cfca.ra.boc.packet.request.UserInfoRequest;
import cfca.ra.boc.util.XmlUtil;
import stubs.ra.RaStandIn;

/** Test helpers: the RA stand-in on free ports of 127.0.0.1, customers, keys and PKCS#10 requests. */
final class RaFixture {

	static final String HOST = "127.0.0.1";

	private RaFixture() {
	}

	static RaStandIn startRa() throws Exception {
		// Both port arguments are 0; the tests then read the actual ports from getTpcPort and
		// getIdentifyPort.
		return RaStandIn.start(HOST, 0, 0);
	}

	static UserInfoRequest customer(String customerID) {
		UserInfoRequest customer = new UserInfoRequest();
		customer.setCustomerType("1");
		// Name, credential number and customer ID all derive from the one ID, for example C-B1
		// gives Name C-B1 and ID-C-B1.
		customer.setUserName("Name " + customerID);
		customer.setCredentialType("0");
		customer.setCredentialNo("ID-" + customerID);
		customer.setCustomerID(customerID);
		customer.setSystemType("1");
		return customer;
	}

	/** 1601 through TPCServer; answers the response XML. */
	static String apply(UserInfoRequest c, String keyID, String applicationID) throws Exception {
		return TPCServer.getInstance().tx1601(c.getCustomerType(), c.getUserName(), c.getCredentialType(),
				c.getCredentialNo(), "0001", c.getCustomerID(), c.getSystemType(), keyID, applicationID,
				"App " + applicationID, "0001", "13800000000", "123456");
	}

	/** 2204 for RefNo and AuthCode, then 2208 with a PKCS#10 of the key pair; answers the 2208 XML. */
	static String issue(UserInfoRequest c, String keyID, KeyPair keyPair) throws Exception {
		TPCServer tpc = TPCServer.getInstance();
		String codes = tpc.tx2204(c.getCustomerType(), c.getUserName(), c.getCredentialType(), c.getCredentialNo(),
				keyID, c.getCustomerID());
		// The RefNo and AuthCode are read from the 2204 reply XML and passed unchanged to 2208.
		return tpc.tx2208(keyID, node(codes, "RefNo"), node(codes, "AuthCode"), p10(keyPair));
	}

	static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static String p10(KeyPair keyPair) throws Exception {
		// The subject CN=request is only carried in the PKCS#10; the tests expect the issued DN to
		// be CN= plus the key ID.
		return Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(
				new X500Principal("CN=request"), keyPair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded());
	}

	static String node(String xml, String tag) throws Exception {
		return XmlUtil.getNodeText(XmlUtil.createDocument(xml), tag);
	}
}
