/*
 * Walks one key through certificate issuance on TPCServer alone: apply through RaFixture, request
 * reference and authorization codes with 2204, download the certificate with 2208 for a new RSA
 * key pair, then query its status and details by key ID.
 */
package cfca.ra.boc;

import static cfca.ra.boc.RaFixture.node;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cfca.ra.boc.packet.request.UserInfoRequest;
import stubs.ra.RaStandIn;

class TPCServerTest {

	private static RaStandIn ra;

	@BeforeAll
	static void start() throws Exception {
		ra = RaFixture.startRa();
		TPCServer.init(RaFixture.HOST, ra.getTpcPort(), 5);
	}

	@AfterAll
	static void stop() throws Exception {
		ra.stop();
	}

	@Test
	void issuesTheCertificateAndAnswersForTheKey() throws Exception {
		UserInfoRequest c = RaFixture.customer("C-B4");
		RaFixture.apply(c, "K-B4", "APP1");
		TPCServer tpc = TPCServer.getInstance();

		String codes = tpc.tx2204(c.getCustomerType(), c.getUserName(), c.getCredentialType(), c.getCredentialNo(),
				"K-B4", c.getCustomerID());
		assertEquals("2000", node(codes, "Code"));
		String refNo = node(codes, "RefNo");
		KeyPair keyPair = RaFixture.keyPair();

		String issued = tpc.tx2208("K-B4", refNo, node(codes, "AuthCode"), RaFixture.p10(keyPair));
		assertEquals("2000", node(issued, "Code"));
		// The Cert element holds the Base64 of the certificate bytes, decoded here into an
		// X509Certificate.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new ByteArrayInputStream(Base64.getDecoder().decode(node(issued, "Cert"))));
		assertEquals("CN=K-B4", cert.getSubjectX500Principal().getName());
		// The issued certificate's public key must equal the key pair's, showing the PKCS#10 key
		// was used.
		assertEquals(keyPair.getPublic(), cert.getPublicKey());
		// the auth code is spent: a second download through tx1208 is refused
		assertEquals("3003", node(tpc.tx1208("K-B4", refNo, node(codes, "AuthCode"), RaFixture.p10(keyPair)), "Code"));

		// The issued key is expected to report status 4 from 2402 and, from 1107, the same DN and
		// RefNo as above.
		assertEquals("4", node(tpc.tx2402("K-B4"), "CertStatus"));
		String info = tpc.tx1107("K-B4");
		assertEquals("CN=K-B4", node(info, "CertDN"));
		assertEquals(refNo, node(info, "RefNo"));
	}
}
