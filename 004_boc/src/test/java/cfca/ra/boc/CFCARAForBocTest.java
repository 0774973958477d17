/*
 * Exercises the CFCARAForBoc facade end to end against an RA server from RaFixture and a
 * SignServer. start brings both up once for the class and points the static TPC, identify and SVS
 * settings at their ports before any test runs; stop shuts both down afterwards. Each test applies
 * and binds its own customer and key IDs, so the tests do not share registry entries.
 */
package cfca.ra.boc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cfca.ra.boc.packet.request.UserInfoRequest;
import cfca.ra.boc.packet.response.CertApplyAndBindResponse;
import cfca.ra.boc.packet.response.CertBindResponse;
import cfca.ra.boc.packet.response.FetchCertInfoResponse;
import cfca.ra.boc.packet.response.FetchCertInfoResponseForSM2;
import cfca.ra.boc.packet.response.SignResponse;
import stubs.ra.RaStandIn;
import stubs.sign.SignServer;

class CFCARAForBocTest {

	private static RaStandIn ra;
	private static SignServer svs;

	@BeforeAll
	static void start() throws Exception {
		ra = RaFixture.startRa();
		Properties settings = new Properties();
		settings.setProperty("sign.port", "0");
		// Only the name K-B2 is given to the sign server, and the signing test signs with that key
		// ID.
		settings.setProperty("sign.names", "K-B2");
		svs = SignServer.start(settings);
		// These init calls set static configuration used by every CFCARAForBoc created below, so
		// they must run before any test body.
		CFCARAForBoc.initTPCServer(RaFixture.HOST, ra.getTpcPort(), 5);
		CFCARAForBoc.initIdentifyServer(RaFixture.HOST, ra.getIdentifyPort(), 5);
		CFCARAForBoc.initSVS("http://" + RaFixture.HOST + ":" + svs.getPort() + "/svs", 5000);
	}

	@AfterAll
	static void stop() throws Exception {
		ra.stop();
		svs.stop();
	}

	@Test
	void detachedSignatureVerifiesForItsOwnerOnly() throws Exception {
		CFCARAForBoc boc = new CFCARAForBoc();
		String uID = boc.certApplyAndBind(RaFixture.customer("C-B2"), "0001", "K-B2", "Online", "APP1", "0001",
				"13800000000", "123456").getUid();
		// A second customer and key give a UID that does not own the K-B2 signature.
		String other = boc.certApplyAndBind(RaFixture.customer("C-B2x"), "0001", "K-B2x", "Online", "APP1", "0001",
				"13800000000", "123456").getUid();
		byte[] data = "transfer 100".getBytes("UTF-8");

		SignResponse signed = boc.p7DetacheSignMsg(data, "SHA384", "K-B2");
		assertEquals("2000", signed.getCode());
		String sig = signed.getSignData();
		assertEquals("2000", boc.p7DetacheVerifySignMsg(uID, "APP1", "SHA384", data, sig).getCode());
		String[] algorithms = {"SHA384", "SHA1"};
		assertEquals("2000", boc.p7DetacheVerifySignMsg(uID, "APP1", algorithms, data, sig).getCode());
		// The array overload must leave the caller's algorithm list unchanged, in content and
		// order.
		assertArrayEquals(new String[] {"SHA384", "SHA1"}, algorithms);
		// Another user's UID is expected to give 3002 even though the signature itself is intact.
		assertEquals("3002", boc.p7DetacheVerifySignMsg(other, "APP1", "SHA384", data, sig).getCode());
		// A digest that differs from the signing one, alone or in a list without SHA384, is
		// expected to give 0002.
		assertEquals("0002", boc.p7DetacheVerifySignMsg(uID, "APP1", "SHA256", data, sig).getCode());
		assertEquals("0002", boc.p7DetacheVerifySignMsg(uID, "APP1", new String[] {"SHA1", "MD5"}, data, sig).getCode());
		// Algorithm names are matched as written: lower case or a hyphenated spelling is expected
		// to give 0001, on verify and on sign.
		assertEquals("0001", boc.p7DetacheVerifySignMsg(uID, "APP1", "sha384", data, sig).getCode());
		assertEquals("0001", boc.p7DetacheSignMsg(data, "SHA-384", "K-B2").getCode());
		// Changing the signed data is expected to fail verification with the code -10701104.
		assertEquals("-10701104", boc.p7DetacheVerifySignMsg(uID, "APP1", "SHA384", "transfer 999".getBytes("UTF-8"), sig).getCode());
	}

	@Test
	void applyBindAndReleaseChangeTheBindings() throws Exception {
		CFCARAForBoc boc = new CFCARAForBoc();
		UserInfoRequest c = RaFixture.customer("C-B3");

		CertApplyAndBindResponse applied = boc.certApplyAndBind(c, "0001", "K-B3", "Online", "APP1", "0001",
				"13800000000", "123456");
		assertEquals("2000", applied.getCode());
		assertEquals("K-B3", applied.getKeyID());
		String uID = applied.getUid();
		assertNotNull(uID);

		// certBind on the same key for another application is expected to return the UID from the
		// earlier apply, not a new one.
		CertBindResponse bound = boc.certBind("K-B3", "C-B3", "Mobile", "APP2");
		assertEquals("2000", bound.getCode());
		assertEquals(uID, bound.getUid());
		assertEquals("K-B3", boc.queryKIDByUID(uID, "1", "APP2").getKeyID());

		assertEquals("2000", boc.certReleaseBind(c, "K-B3", "APP2").getCode());
		// After release, the lookup for APP2 is expected to give 3001 while the APP1 binding stays
		// in place.
		assertEquals("3001", boc.queryKIDByUID(uID, "1", "APP2").getCode());
		assertEquals("K-B3", boc.queryKIDByUID(uID, "1", "APP1").getKeyID());
	}

	@Test
	void queriesAnswerFromTheRegistry() throws Exception {
		CFCARAForBoc boc = new CFCARAForBoc();
		UserInfoRequest c = RaFixture.customer("C-B1");
		String uID = boc.certApplyAndBind(c, "0001", "K-B1", "Online", "APP1", "0001", "13800000000", "123456").getUid();
		// Issuing a certificate for K-B1 comes before the queries, whose expected DN, key
		// algorithm and length come from that certificate.
		RaFixture.issue(c, "K-B1", RaFixture.keyPair());

		assertEquals("K-B1", boc.queryKIDByUID(uID, "1", "APP1").getKeyID());
		assertEquals(uID, boc.queryUIDByKID("APP1", "K-B1", "1").getUid());
		assertEquals("2000", boc.queryMatchPatternUsingKIDAndUID("K-B1", uID, "C-B1", "APP1", "1").getCode());
		// The same key and UID with a different customer ID are expected to give 3002.
		assertEquals("3002", boc.queryMatchPatternUsingKIDAndUID("K-B1", uID, "C-other", "APP1", "1").getCode());

		FetchCertInfoResponse info = boc.fetchCertInfoByUID(uID);
		assertEquals("C-B1", info.getCustomerID());
		assertEquals("CN=K-B1", info.getDn());
		assertEquals("Name C-B1", boc.fetchCertInfoByUID(uID, "APP1").getUserName());
		FetchCertInfoResponseForSM2 sm2 = boc.fetchCertInfoByUIDForSM2(uID, "APP1");
		assertEquals("RSA", sm2.getKeyAlg());
		assertEquals("2048", sm2.getKeyLength());
		assertEquals("K-B1", boc.fetchCertInfoByUIDForSM2(uID).getKeyID());
		// The RefNo from the certificate info feeds the status query, which is expected to report
		// status 4.
		assertEquals("4", boc.queryCertStatusByRefno(info.getRefNo()).getCertStatus());

		assertEquals("3001", boc.queryKIDByUID("U-unknown", "1", "APP1").getCode());
	}
}
