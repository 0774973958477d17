/*
 * Checks transaction 1004 of IdentifyServer against an RA server: the test applies for a customer
 * through TPCServer, issues a certificate for a fresh RSA key pair, signs a message locally and
 * asks IdentifyServer to verify it with the user's certificate. TPCServer is initialised too
 * because RaFixture.apply and issue go through it.
 */
package cfca.ra.boc;

import static cfca.ra.boc.RaFixture.node;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cfca.ra.boc.packet.request.UserInfoRequest;
import stubs.ra.RaStandIn;

class IdentifyServerTest {

	private static RaStandIn ra;

	@BeforeAll
	static void start() throws Exception {
		ra = RaFixture.startRa();
		TPCServer.init(RaFixture.HOST, ra.getTpcPort(), 5);
		IdentifyServer.init(RaFixture.HOST, ra.getIdentifyPort(), 5);
	}

	@AfterAll
	static void stop() throws Exception {
		ra.stop();
	}

	@Test
	void tx1004VerifiesSignedDataWithTheUsersCertificate() throws Exception {
		UserInfoRequest c = RaFixture.customer("C-1004");
		String uID = node(RaFixture.apply(c, "K-1004", "APP1"), "UID");
		KeyPair keyPair = RaFixture.keyPair();
		RaFixture.issue(c, "K-1004", keyPair);

		// SHA256withRSA here matches the SHA256 digest name passed to tx1004.
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign(keyPair.getPrivate());
		signer.update("pay 100".getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());

		IdentifyServer identify = IdentifyServer.getInstance();
		assertEquals("2000", node(identify.tx1004(uID, "APP1", "1", "SHA256", "pay 100", signature), "Code"));
		// The same signature over different text is expected to give 3002.
		assertEquals("3002", node(identify.tx1004(uID, "APP1", "1", "SHA256", "pay 900", signature), "Code"));
	}
}
