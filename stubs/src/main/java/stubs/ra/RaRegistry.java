// Stand-in for the RA socket servers (this machine has none): see the class comment of RaStandIn.
package stubs.ra;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The RA stand-in's in-memory registry: customers (with their UID), keys (KeyID, RefNo, AuthCode, certificate)
 * and the applications each key is bound to. {@link #handle} takes one request XML and answers one XML with
 * Code, Message and the tags 004_boc's response classes read. Certificates are issued by a CA key made at start.
 */
class RaRegistry {

	static final String OK = "2000";
	static final String NOT_FOUND = "3001";
	static final String NOT_MATCHED = "3002";
	static final String REFUSED = "3003";
	static final String UNKNOWN_TX = "3009";

	/** Certificate status: applied, waiting for 2208. */
	static final String STATUS_APPLIED = "1";
	/** Certificate status: issued and valid. */
	static final String STATUS_VALID = "4";

	static {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private static class Customer {
		String customerID, customerType, userName, credentialType, credentialNo, branchNo, systemType, uID;
	}

	private static class Key {
		String keyID, customerID, refNo, authCode, status = STATUS_APPLIED;
		X509Certificate cert;
		final Map<String, String> applications = new LinkedHashMap<>();
	}

	/** A failed transaction: its Code and Message. */
	private static class Refusal extends Exception {
		final String code;

		Refusal(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<String, Customer> customers = new HashMap<>();
	private final Map<String, Customer> customersByUID = new HashMap<>();
	private final Map<String, Key> keys = new LinkedHashMap<>();
	private final Map<String, Key> keysByRefNo = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final KeyPair caKeys;
	private final X509Certificate caCert;

	RaRegistry() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		caKeys = generator.generateKeyPair();
		X500Name ca = new X500Name("CN=RA stand-in CA");
		Date now = new Date();
		caCert = sign(new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, now,
				new Date(now.getTime() + 3650L * 86400000L), ca, caKeys.getPublic()));
	}

	synchronized String handle(String requestXml, Set<String> codes) throws Exception {
		Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(requestXml.getBytes(StandardCharsets.UTF_8)));
		String code = text(request, "TxCode") != null ? text(request, "TxCode") : text(request, "transid");
		Map<String, String> body = new LinkedHashMap<>();
		try {
			if (code == null || !codes.contains(code)) {
				throw new Refusal(UNKNOWN_TX, "unknown transaction on this port: " + code);
			}
			transact(code, request, body);
			return answer(code, OK, "OK", body);
		} catch (Refusal r) {
			return answer(code, r.code, r.getMessage(), new LinkedHashMap<>());
		}
	}

	private void transact(String code, Document rq, Map<String, String> out) throws Exception {
		switch (code) {
		case "1601": applyAndBind(rq, out); break;
		case "1602": releaseBind(rq); break;
		case "1603": bind(rq, out); break;
		case "1001":
			out.put("KeyID", boundKey(customerByUID(text(rq, "UID")), text(rq, "ApplicationID")).keyID);
			break;
		case "1002": {
			Key key = key(text(rq, "KeyID"));
			requireBound(key, text(rq, "ApplicationID"));
			out.put("UID", customers.get(key.customerID).uID);
			break;
		}
		case "1003": matchPattern(rq); break;
		case "1004": verify(rq); break;
		case "1005": certInfo(firstKey(customerByUID(text(rq, "UID"))), false, out); break;
		case "1007": certInfo(boundKey(customerByUID(text(rq, "UID")), text(rq, "ApplicationID")), false, out); break;
		case "1008": certInfo(firstKey(customerByUID(text(rq, "UID"))), true, out); break;
		case "1009": certInfo(boundKey(customerByUID(text(rq, "UID")), text(rq, "ApplicationID")), true, out); break;
		case "1006": {
			Customer customer = customerByUID(text(rq, "UID"));
			Key key = key(text(rq, "KeyID"));
			if (!key.customerID.equals(customer.customerID) || !key.applications.containsKey(text(rq, "ApplicationID"))) {
				throw new Refusal(NOT_MATCHED, "key does not belong to this UID and application");
			}
			break;
		}
		case "1010": {
			Key key = keysByRefNo.get(text(rq, "RefNo"));
			if (key == null) {
				throw new Refusal(NOT_FOUND, "unknown RefNo");
			}
			out.put("CertStatus", key.status);
			break;
		}
		case "2204": authCode(rq, out); break;
		case "2208": issue(rq, out); break;
		case "2402": {
			Key key = key(text(rq, "keyid"));
			out.put("KeyID", key.keyID);
			out.put("CertStatus", key.status);
			if (key.cert != null) {
				out.put("CertDN", key.cert.getSubjectX500Principal().getName());
				out.put("Cert", Base64.getEncoder().encodeToString(key.cert.getEncoded()));
			}
			break;
		}
		case "1107": certInfo(key(text(rq, "KeyID")), false, out); break;
		default: throw new Refusal(UNKNOWN_TX, "unknown transaction: " + code);
		}
	}

	/** 1601: creates the customer (and its UID) if new, the key if new, and binds the key to the application. */
	private void applyAndBind(Document rq, Map<String, String> out) throws Refusal {
		String customerID = required(rq, "CustomerID");
		String keyID = required(rq, "KeyID");
		String applicationID = required(rq, "ApplicationID");
		Customer customer = customers.get(customerID);
		if (customer == null) {
			customer = new Customer();
			customer.customerID = customerID;
			customer.customerType = text(rq, "CustomerType");
			customer.userName = text(rq, "UserName");
			customer.credentialType = text(rq, "CredentialType");
			customer.credentialNo = text(rq, "CredentialNo");
			customer.branchNo = text(rq, "BranchNo");
			customer.systemType = text(rq, "SystemType");
			customer.uID = "U" + new BigInteger(48, random).toString(16);
			customers.put(customerID, customer);
			customersByUID.put(customer.uID, customer);
		} else if (!same(customer.credentialType, text(rq, "CredentialType"))
				|| !same(customer.credentialNo, text(rq, "CredentialNo"))) {
			throw new Refusal(NOT_MATCHED, "credential does not match the customer");
		}
		Key key = keys.get(keyID);
		if (key == null) {
			key = new Key();
			key.keyID = keyID;
			key.customerID = customerID;
			key.refNo = new BigInteger(63, random).setBit(62).toString(16);
			key.authCode = String.format("%08d", random.nextInt(100000000));
			keys.put(keyID, key);
			keysByRefNo.put(key.refNo, key);
		} else if (!key.customerID.equals(customerID)) {
			throw new Refusal(REFUSED, "key belongs to another customer");
		}
		key.applications.put(applicationID, text(rq, "ApplicationName"));
		out.put("KeyID", keyID);
		out.put("UID", customer.uID);
	}

	/** 1603: binds a known key of the customer to one more application. */
	private void bind(Document rq, Map<String, String> out) throws Refusal {
		Key key = key(text(rq, "KeyID"));
		Customer customer = customers.get(text(rq, "CustomerID"));
		if (customer == null) {
			throw new Refusal(NOT_FOUND, "unknown CustomerID");
		}
		if (!key.customerID.equals(customer.customerID)) {
			throw new Refusal(NOT_MATCHED, "key belongs to another customer");
		}
		key.applications.put(required(rq, "ApplicationID"), text(rq, "ApplicationName"));
		out.put("KeyID", key.keyID);
		out.put("UID", customer.uID);
	}

	/** 1602: removes the binding of the customer's key to the application. */
	private void releaseBind(Document rq) throws Refusal {
		Key key = key(text(rq, "KeyID"));
		if (!key.customerID.equals(text(rq, "CustomerID"))) {
			throw new Refusal(NOT_MATCHED, "key belongs to another customer");
		}
		requireBound(key, text(rq, "ApplicationID"));
		key.applications.remove(text(rq, "ApplicationID"));
	}

	/** 1003: KeyID or UID, with CustomerID and ApplicationID, must name one binding. */
	private void matchPattern(Document rq) throws Refusal {
		String keyID = text(rq, "KeyID");
		String uID = text(rq, "UID");
		String applicationID = text(rq, "ApplicationID");
		Customer customer;
		if (!empty(keyID)) {
			Key key = key(keyID);
			requireBound(key, applicationID);
			customer = customers.get(key.customerID);
			if (!empty(uID) && !uID.equals(customer.uID)) {
				throw new Refusal(NOT_MATCHED, "KeyID and UID do not match");
			}
		} else if (!empty(uID)) {
			customer = customerByUID(uID);
			boundKey(customer, applicationID);
		} else {
			throw new Refusal(REFUSED, "KeyID or UID is required");
		}
		if (!customer.customerID.equals(text(rq, "CustomerID"))) {
			throw new Refusal(NOT_MATCHED, "CustomerID does not match");
		}
	}

	/** 1004: verifies a signature (Base64, PKCS#1) of PlainText (UTF-8) with the certificate of the UID's key. */
	private void verify(Document rq) throws Exception {
		Key key = boundKey(customerByUID(text(rq, "UID")), text(rq, "ApplicationID"));
		if (key.cert == null) {
			throw new Refusal(NOT_FOUND, "no certificate issued for the key");
		}
		PublicKey publicKey = key.cert.getPublicKey();
		String keyAlg = keyAlg(publicKey);
		Signature signature;
		try {
			signature = Signature.getInstance(required(rq, "HashAlg") + "with"
					+ ("RSA".equals(keyAlg) || "SM2".equals(keyAlg) ? keyAlg : "ECDSA"), BouncyCastleProvider.PROVIDER_NAME);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new Refusal(REFUSED, "unsupported HashAlg");
		}
		signature.initVerify(publicKey);
		signature.update(String.valueOf(text(rq, "PlainText")).getBytes(StandardCharsets.UTF_8));
		boolean valid;
		try {
			valid = signature.verify(Base64.getDecoder().decode(required(rq, "Signature").trim()));
		} catch (Exception e) {
			valid = false;
		}
		if (!valid) {
			throw new Refusal(NOT_MATCHED, "signature does not verify");
		}
	}

	/** 2204: the customer's details and key give the key's RefNo and AuthCode. */
	private void authCode(Document rq, Map<String, String> out) throws Refusal {
		Key key = key(text(rq, "keyid"));
		Customer customer = customers.get(key.customerID);
		if (!customer.customerID.equals(text(rq, "customerid"))
				|| !same(customer.credentialType, text(rq, "credentialtype"))
				|| !same(customer.credentialNo, text(rq, "credentialno"))) {
			throw new Refusal(NOT_MATCHED, "customer does not match the key");
		}
		out.put("KeyID", key.keyID);
		out.put("RefNo", key.refNo);
		out.put("AuthCode", key.authCode);
		out.put("CertStatus", key.status);
	}

	/** 2208: RefNo and AuthCode open the key; the PKCS#10 is checked and a certificate with CN=KeyID issued. */
	private void issue(Document rq, Map<String, String> out) throws Exception {
		Key key = key(text(rq, "keyid"));
		if (!key.refNo.equals(text(rq, "refno")) || !key.authCode.equals(text(rq, "authcode"))) {
			throw new Refusal(NOT_MATCHED, "RefNo or AuthCode does not match the key");
		}
		if (!STATUS_APPLIED.equals(key.status)) {
			throw new Refusal(REFUSED, "certificate already issued");
		}
		JcaPKCS10CertificationRequest p10;
		try {
			String b64 = required(rq, "p10").replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
			p10 = new JcaPKCS10CertificationRequest(Base64.getDecoder().decode(b64))
					.setProvider(BouncyCastleProvider.PROVIDER_NAME);
			if (!p10.isSignatureValid(new JcaContentVerifierProviderBuilder()
					.setProvider(BouncyCastleProvider.PROVIDER_NAME).build(p10.getSubjectPublicKeyInfo()))) {
				throw new Refusal(REFUSED, "PKCS#10 signature does not verify");
			}
		} catch (Refusal r) {
			throw r;
		} catch (Exception e) {
			throw new Refusal(REFUSED, "bad PKCS#10: " + e.getMessage());
		}
		Date now = new Date();
		key.cert = sign(new JcaX509v3CertificateBuilder(caCert, new BigInteger(key.refNo, 16), now,
				new Date(now.getTime() + 365L * 86400000L), new X500Name("CN=" + key.keyID), p10.getPublicKey()));
		key.status = STATUS_VALID;
		out.put("KeyID", key.keyID);
		out.put("CertDN", key.cert.getSubjectX500Principal().getName());
		out.put("StartTime", time(key.cert.getNotBefore()));
		out.put("EndTime", time(key.cert.getNotAfter()));
		out.put("Cert", Base64.getEncoder().encodeToString(key.cert.getEncoded()));
	}

	private void certInfo(Key key, boolean withKeyAlg, Map<String, String> out) throws Exception {
		Customer customer = customers.get(key.customerID);
		out.put("UserName", customer.userName);
		out.put("CredentialType", customer.credentialType);
		out.put("CredentialNo", customer.credentialNo);
		out.put("BranchNo", customer.branchNo);
		out.put("KeyID", key.keyID);
		out.put("RefNo", key.refNo);
		out.put("CustomerID", customer.customerID);
		out.put("UID", customer.uID);
		out.put("SystemType", customer.systemType);
		out.put("CertStatus", key.status);
		if (key.cert != null) {
			out.put("StartTime", time(key.cert.getNotBefore()));
			out.put("EndTime", time(key.cert.getNotAfter()));
			out.put("CertDN", key.cert.getSubjectX500Principal().getName());
			if (withKeyAlg) {
				PublicKey publicKey = key.cert.getPublicKey();
				out.put("KeyAlg", keyAlg(publicKey));
				out.put("KeyLength", String.valueOf(publicKey instanceof RSAPublicKey
						? ((RSAPublicKey) publicKey).getModulus().bitLength()
						: ((ECPublicKey) publicKey).getParams().getCurve().getField().getFieldSize()));
			}
		}
	}

	private static String keyAlg(PublicKey publicKey) {
		if (publicKey instanceof ECPublicKey && ((ECPublicKey) publicKey).getParams() instanceof ECNamedCurveSpec
				&& "sm2p256v1".equals(((ECNamedCurveSpec) ((ECPublicKey) publicKey).getParams()).getName())) {
			return "SM2";
		}
		return publicKey.getAlgorithm();
	}

	private X509Certificate sign(JcaX509v3CertificateBuilder builder) throws Exception {
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
				.setProvider(BouncyCastleProvider.PROVIDER_NAME).build(caKeys.getPrivate());
		return new JcaX509CertificateConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME)
				.getCertificate(builder.build(signer));
	}

	private Customer customerByUID(String uID) throws Refusal {
		Customer customer = customersByUID.get(uID);
		if (customer == null) {
			throw new Refusal(NOT_FOUND, "unknown UID");
		}
		return customer;
	}

	private Key key(String keyID) throws Refusal {
		Key key = keys.get(keyID);
		if (key == null) {
			throw new Refusal(NOT_FOUND, "unknown KeyID");
		}
		return key;
	}

	private Key boundKey(Customer customer, String applicationID) throws Refusal {
		for (Key key : keys.values()) {
			if (key.customerID.equals(customer.customerID) && key.applications.containsKey(applicationID)) {
				return key;
			}
		}
		throw new Refusal(NOT_FOUND, "no key of the UID bound to the application");
	}

	private Key firstKey(Customer customer) throws Refusal {
		for (Key key : keys.values()) {
			if (key.customerID.equals(customer.customerID) && !key.applications.isEmpty()) {
				return key;
			}
		}
		throw new Refusal(NOT_FOUND, "no key bound for the UID");
	}

	private static void requireBound(Key key, String applicationID) throws Refusal {
		if (!key.applications.containsKey(applicationID)) {
			throw new Refusal(NOT_FOUND, "key is not bound to the application");
		}
	}

	private static String required(Document rq, String tag) throws Refusal {
		String value = text(rq, tag);
		if (empty(value)) {
			throw new Refusal(REFUSED, tag + " is required");
		}
		return value;
	}

	private static String text(Document document, String tag) {
		Node node = document.getElementsByTagName(tag).item(0);
		return node == null ? null : node.getTextContent();
	}

	private static boolean empty(String value) {
		return value == null || value.isEmpty();
	}

	private static boolean same(String a, String b) {
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	private static String time(Date date) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}

	private static String answer(String code, String result, String message, Map<String, String> body)
			throws Exception {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element response = document.createElement("Response");
		Element head = document.createElement("Head");
		document.appendChild(response);
		response.appendChild(head);
		add(document, head, "TxCode", code);
		add(document, head, "Code", result);
		add(document, head, "Message", message);
		Element bodyElement = document.createElement("Body");
		response.appendChild(bodyElement);
		for (Map.Entry<String, String> entry : body.entrySet()) {
			add(document, bodyElement, entry.getKey(), entry.getValue());
		}
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	private static void add(Document document, Element parent, String tag, String value) {
		Element element = document.createElement(tag);
		element.setTextContent(value == null ? "" : value);
		parent.appendChild(element);
	}
}
