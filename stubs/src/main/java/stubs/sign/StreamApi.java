// Stand-in for the sign server (this machine has none): see the class comments of SignServer and StreamApi.
package stubs.sign;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The part of the sign-server stand-in ({@link SignServer}) for the stream API of the sign server (005_talvevo's
 * cn.com.talvevo.assp.client: DSignImpl, DSSClient). That API sends the requests DSign sends, which SignServer
 * serves; its parsers read in addition the certificate items signature, sigalgname, sigalgparams and keyusage
 * (DSCertInfo) and the signature algorithm dsalg (DSInfo), answered here when asked for, and they read the status
 * of doSymDecrypt as doSymDecryptResult where DSign reads dosymDecryptResult: both are sent, each client skips the
 * other's element.
 */
final class StreamApi {

	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private StreamApi() {
	}

	/** The item of this name about the certificate, or "" for a name not served here. */
	static String certItem(String name, X509Certificate cert) {
		switch (name) {
		case "signature":
			return SignServer.item(name, b64(cert.getSignature()));
		case "sigalgname":
			return SignServer.item(name, cert.getSigAlgName());
		case "sigalgparams":
			return SignServer.item(name, cert.getSigAlgParams() == null ? "" : b64(cert.getSigAlgParams()));
		case "keyusage": {
			List<String> usages = new ArrayList<>();
			boolean[] bits = cert.getKeyUsage();
			for (int i = 0; bits != null && i < bits.length && i < KEY_USAGES.length; i++) {
				if (bits[i]) {
					usages.add(KEY_USAGES[i]);
				}
			}
			return SignServer.item(name, String.join(",", usages));
		}
		default:
			return "";
		}
	}

	/** dsalg: the algorithm of a verified signature, e.g. SHA256withRSA. */
	static String dsAlg(String digestAlg, X509Certificate cert) {
		return SignServer.item("dsalg", digestAlg + "with" + cert.getPublicKey().getAlgorithm());
	}

	/** The body of an answer (status element first) with the stream API's status element added for doSymDecrypt. */
	static String withStreamStatus(String svcid, String body) {
		if (!"doSymDecrypt".equals(svcid)) {
			return body;
		}
		String status = body.substring(0, body.indexOf("/>") + 2);
		return status + status.replace("<dosymDecryptResult ", "<doSymDecryptResult ") + body.substring(status.length());
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}
}
