// Stand-in for the sign server (this machine has none): its WS* services, see the class comment.
package stubs.sign;

import static stubs.sign.SignServer.b64;
import static stubs.sign.SignServer.bytes;
import static stubs.sign.SignServer.required;
import static stubs.sign.SignServer.tag;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.XMLSignature;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The WS* services of the sign-server stand-in ({@link SignServer}), asked by 005_talvevo's WSSign (the SOF_* calls);
 * the answers have the form ResponseParser reads. Work done:
 * <ul>
 * <li>WSdoSymEncrypt / WSdoSymDecrypt: CBC with PKCS#5 padding under the caller's Base64 key (Key), the algorithm of
 * the current encrypt method (301 DES, 302 AES, 303 DESede); the cipher text is Base64(IV | body).</li>
 * <li>WSpubKeyEncrypt: a CMS envelope to the given certificate; WSpriKeyDecrypt opens it with the key of a name.</li>
 * <li>WSvalidateCert: issued by the test CA and in its validity period gives type 0; else errcode 90900068 (not
 * issued by the CA or unreadable), 90900070 (expired), 90900069 (not yet valid).</li>
 * <li>WSgetCertInfo (Type 1 version, 2 serial number, 3 issuer, 4 not before, 5 not after, 6 subject, 7 signature
 * algorithm, 8 signature value, 10 public key, 11 key algorithm, 12 key usage, 13-17 authority / subject key
 * identifier, alternative name, policies, CRL distribution points as hex DER, 18 issuer) and WSgetCertInfoByOid (an
 * extension as hex DER, else the subject attribute of that OID); 90900004 unreadable certificate, 90900009 no such
 * field.</li>
 * <li>WSgetServerCertificate: CertUsage 1 the certificate of the first name, 2 that of the second (or the first).</li>
 * <li>WSset/getSignMethod (1001-1003, default 1002) and WSset/getEncryptMethod (301-303, default 302): kept by the
 * server; other codes -10700102.</li>
 * <li>WSsetCTL / WSqueryCTLAltNames (names joined by ';') / WSqueryCTL / WSdelCTL: trust lists kept by name;
 * -10705101 no such list (or none at all).</li>
 * <li>WSgetP7SignDataInfo: Type 1 the signed content, 2 the signer certificate, 3 the signing time yyyyMMddHHmmss;
 * 10440006 not PKCS#7, 90900010 field absent.</li>
 * <li>WScreateTimeStampRequest: an RFC 3161 request over the SHA-1 digest given; WScreateTimeStampResponse: the time-stamp
 * token for such a request (the form doTsa answers and verifyTsa takes); WSparseTimeStamp: Type 1 and 2 the TSA
 * certificate in Base64, 3 "time=..;serial=..;digestalg=..;digest=hex"; 90900028 not a time-stamp token.</li>
 * <li>WSparseXMLSign: Type 1 the document without its signature, 2 digest value, 3 signature value, 4 certificate, 5
 * digest method, 6 signature method; 90900030 not XML, 90900029 no signature or no such field.</li>
 * </ul>
 */
final class WsServices {

	/** Service -> its status element in the answer (the names ResponseParser reads). */
	static final Map<String, String> STATUS = Map.ofEntries(
			Map.entry("WSdoSymEncrypt", "doSymEncryptResult"), Map.entry("WSdoSymDecrypt", "dosymDecryptResult"),
			Map.entry("WSpubKeyEncrypt", "WSpubKeyEncryptResult"), Map.entry("WSpriKeyDecrypt", "WSpriKeyDecryptResult"),
			Map.entry("WSvalidateCert", "WSvalidateCert"), Map.entry("WSgetCertInfo", "WSgetCertInfoResult"),
			Map.entry("WSgetCertInfoByOid", "WSgetCertInfoByOidResult"),
			Map.entry("WSgetServerCertificate", "WSgetServerCertificateResult"),
			Map.entry("WSsetSignMethod", "WSsetSignMethodResult"), Map.entry("WSgetSignMethod", "WSgetSignMethodResult"),
			Map.entry("WSsetEncryptMethod", "WSsetEncryptMethodResult"),
			Map.entry("WSgetEncryptMethod", "WSgetEncryptMethodResult"), Map.entry("WSsetCTL", "WSsetCTL"),
			Map.entry("WSqueryCTLAltNames", "WSqueryCTLAltNames"), Map.entry("WSqueryCTL", "WSqueryCTL"),
			Map.entry("WSdelCTL", "WSdelCTL"), Map.entry("WSgetP7SignDataInfo", "WSgetP7SignDataInfoResult"),
			Map.entry("WScreateTimeStampRequest", "WScreateTimeStampRequestResult"),
			Map.entry("WScreateTimeStampResponse", "WScreateTimeStampResponseResult"),
			Map.entry("WSparseTimeStamp", "WSparseTimeStamp"), Map.entry("WSparseXMLSign", "WSparseXMLSignResult"));

	private static final String ERR_REQUEST = "-10700101";
	private static final String ERR_METHOD = "-10700102";
	private static final String ERR_KEY = "-10701003";
	private static final String ERR_DECRYPT = "-10704204";
	private static final String ERR_NO_CTL = "-10705101";
	private static final String ERR_CERT_ENCODE = "90900004";
	private static final String ERR_CERT_INFO = "90900009";
	private static final String ERR_CERT_INVALID = "90900068";
	private static final String ERR_CERT_NOT_YET = "90900069";
	private static final String ERR_CERT_EXPIRED = "90900070";
	private static final String ERR_P7_ENCODE = "10440006";
	private static final String ERR_P7_INFO = "90900010";
	private static final String ERR_TS_PARSE = "90900028";
	private static final String ERR_XML_ENCODE = "90900030";
	private static final String ERR_XML_INFO = "90900029";

	private static final Set<String> SIGN_METHODS = Set.of("1001", "1002", "1003");
	private static final Map<String, String> ENCRYPT_METHODS = Map.of("301", "DES", "302", "AES", "303", "DESede");
	/** Certificate field types 13-17: the extension OIDs. */
	private static final String[] EXTENSIONS = { "2.5.29.35", "2.5.29.14", "2.5.29.17", "2.5.29.32", "2.5.29.31" };
	private static final String[] KEY_USAGES = { "digitalSignature", "nonRepudiation", "keyEncipherment",
			"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	private final SignServer server;
	private final Map<String, String> trustLists = Collections.synchronizedMap(new LinkedHashMap<>());
	private volatile String signMethod = "1002";
	private volatile String encryptMethod = "302";

	WsServices(SignServer server) {
		this.server = server;
	}

	String serve(String svcid, Element req) throws Exception {
		switch (svcid) {
		case "WSdoSymEncrypt":
			return tag("EncryptedData", b64(symm(true, req, bytes(required(req, "PlainData")))));
		case "WSdoSymDecrypt":
			return tag("PlainData", b64(symm(false, req, bytes(required(req, "EncryptedData")))));
		case "WSpubKeyEncrypt": {
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert(req, "Cert", ERR_CERT_ENCODE))
					.setProvider(SignKeys.PROVIDER));
			return tag("CipherText", b64(gen.generate(new CMSProcessableByteArray(bytes(required(req, "PlainText"))),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(SignKeys.PROVIDER).build())
					.getEncoded()));
		}
		case "WSpriKeyDecrypt": {
			SignServer.Verified opened = new SignServer.Verified();
			server.open(bytes(required(req, "CipherText")), opened);
			return tag("PlainText", b64(opened.content));
		}
		case "WSvalidateCert": {
			X509Certificate cert = cert(req, "Cert", ERR_CERT_INVALID);
			if (!server.keys.issuedByCa(cert)) {
				throw new SignServer.Failure(ERR_CERT_INVALID, "not issued by the CA");
			}
			if (new Date().after(cert.getNotAfter())) {
				throw new SignServer.Failure(ERR_CERT_EXPIRED, "certificate expired");
			}
			if (new Date().before(cert.getNotBefore())) {
				throw new SignServer.Failure(ERR_CERT_NOT_YET, "certificate not yet valid");
			}
			return tag("WSvalidateCertType", b64("0".getBytes(StandardCharsets.US_ASCII)));
		}
		case "WSgetCertInfo":
			return tag("CertInfo", b64(found(certInfo(cert(req, "Base64EncodeCert", ERR_CERT_ENCODE),
					Integer.parseInt(required(req, "Type")))).getBytes(StandardCharsets.UTF_8)));
		case "WSgetCertInfoByOid":
			return tag("CertInfoByOid", b64(found(byOid(cert(req, "Base64EncodeCert", ERR_CERT_ENCODE),
					required(req, "Oid"))).getBytes(StandardCharsets.UTF_8)));
		case "WSgetServerCertificate": {
			String usage = required(req, "CertUsage");
			SignKeys.Entry[] named = server.keys.certs.values().toArray(new SignKeys.Entry[0]);
			if (!"1".equals(usage) && !"2".equals(usage)) {
				throw new SignServer.Failure(ERR_REQUEST, "CertUsage " + usage);
			}
			return tag("ServerCertificateData", b64(named["1".equals(usage) ? 0 : named.length - 1].cert.getEncoded()));
		}
		case "WSsetSignMethod":
			signMethod = method(required(req, "SignMethod"), SIGN_METHODS);
			return "";
		case "WSgetSignMethod":
			return tag("SignMethodData", signMethod);
		case "WSsetEncryptMethod":
			encryptMethod = method(required(req, "EncryptMethod"), ENCRYPT_METHODS.keySet());
			return "";
		case "WSgetEncryptMethod":
			return tag("GetEncryptMethodData", encryptMethod);
		case "WSsetCTL":
			trustLists.put(required(req, "ctlAltName"), required(req, "ctlContent"));
			return "<ctlResult status=\"true\"/>";
		case "WSqueryCTLAltNames":
			synchronized (trustLists) {
				if (trustLists.isEmpty()) {
					throw new SignServer.Failure(ERR_NO_CTL, "no certificate trust list");
				}
				return tag("ctlAltNames", b64(String.join(";", trustLists.keySet()).getBytes(StandardCharsets.UTF_8)));
			}
		case "WSqueryCTL": {
			String content = trustLists.get(required(req, "ctlAltName"));
			if (content == null) {
				throw new SignServer.Failure(ERR_NO_CTL, "no certificate trust list " + required(req, "ctlAltName"));
			}
			return tag("ctlContent", content);
		}
		case "WSdelCTL":
			return "<ctlResult status=\"" + (trustLists.remove(required(req, "ctlAltName")) != null) + "\"/>";
		case "WSgetP7SignDataInfo":
			return tag("ResultData", p7Info(required(req, "Pkcs7SignData"), required(req, "Type")));
		case "WScreateTimeStampRequest": {
			byte[] digest = bytes(required(req, "PlainData"));
			if (digest.length != 20) {
				throw new SignServer.Failure(ERR_REQUEST, "PlainData is not a SHA-1 digest");
			}
			TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
			gen.setCertReq(true);
			return tag("TimeStampRequest", b64(gen.generate(OIWObjectIdentifiers.idSHA1, digest).getEncoded()));
		}
		case "WScreateTimeStampResponse": {
			TimeStampRequest tsq;
			try {
				tsq = new TimeStampRequest(bytes(required(req, "TimeStampRequest")));
			} catch (java.io.IOException | IllegalArgumentException e) {
				throw new SignServer.Failure(ERR_REQUEST, "not a time-stamp request: " + e);
			}
			return tag("TimeStampResponse", b64(server.stamp(SignServer.nameOf(tsq.getMessageImprintAlgOID()),
					tsq.getMessageImprintDigest()).getEncoded()));
		}
		case "WSparseTimeStamp":
			return tag("ResultData", stampInfo(required(req, "TimeStampResult"), required(req, "Type")));
		case "WSparseXMLSign":
			return tag("XMLSignData", b64(xmlInfo(bytes(required(req, "XMLSignData")), required(req, "Type"))
					.getBytes(StandardCharsets.UTF_8)));
		default:
			throw new SignServer.Failure(ERR_REQUEST, "unknown service " + svcid);
		}
	}

	private byte[] symm(boolean encrypt, Element req, byte[] in) throws Exception {
		String alg = ENCRYPT_METHODS.get(encryptMethod);
		Cipher c = Cipher.getInstance(alg + "/CBC/PKCS5Padding");
		SecretKeySpec key = new SecretKeySpec(bytes(required(req, "Key")), alg);
		try {
			if (encrypt) {
				c.init(Cipher.ENCRYPT_MODE, key);
				byte[] iv = c.getIV();
				byte[] body = c.doFinal(in);
				byte[] out = java.util.Arrays.copyOf(iv, iv.length + body.length);
				System.arraycopy(body, 0, out, iv.length, body.length);
				return out;
			}
			int n = c.getBlockSize();
			c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, Math.min(n, in.length)));
			return c.doFinal(in, n, in.length - n);
		} catch (java.security.InvalidKeyException e) {
			throw new SignServer.Failure(ERR_KEY, "not a " + alg + " key: " + e.getMessage());
		} catch (java.security.GeneralSecurityException | RuntimeException e) {
			throw new SignServer.Failure(ERR_DECRYPT, "cipher text not opened: " + e);
		}
	}

	private static String method(String code, Set<String> known) throws SignServer.Failure {
		if (!known.contains(code)) {
			throw new SignServer.Failure(ERR_METHOD, "method " + code + " not supported");
		}
		return code;
	}

	private static X509Certificate cert(Element req, String tag, String errcode) throws SignServer.Failure {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(bytes(required(req, tag))));
		} catch (java.security.cert.CertificateException | SignServer.Failure e) {
			throw new SignServer.Failure(errcode, "not a certificate");
		}
	}

	private static String found(String value) throws SignServer.Failure {
		if (value == null) {
			throw new SignServer.Failure(ERR_CERT_INFO, "the certificate has no such field");
		}
		return value;
	}

	private static String certInfo(X509Certificate c, int type) throws Exception {
		switch (type) {
		case 1:
			return String.valueOf(c.getVersion());
		case 2:
			return c.getSerialNumber().toString(16).toUpperCase();
		case 3:
		case 18:
			return X500Name.getInstance(c.getIssuerX500Principal().getEncoded()).toString();
		case 4:
			return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getNotBefore());
		case 5:
			return new SimpleDateFormat("yyyyMMddHHmmss").format(c.getNotAfter());
		case 6:
			return X500Name.getInstance(c.getSubjectX500Principal().getEncoded()).toString();
		case 7:
			return c.getSigAlgName();
		case 8:
			return b64(c.getSignature());
		case 10:
			return b64(c.getPublicKey().getEncoded());
		case 11:
			return c.getPublicKey().getAlgorithm();
		case 12: {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; c.getKeyUsage() != null && i < c.getKeyUsage().length && i < KEY_USAGES.length; i++) {
				sb.append(c.getKeyUsage()[i] ? (sb.length() > 0 ? "," : "") + KEY_USAGES[i] : "");
			}
			return sb.length() == 0 ? null : sb.toString();
		}
		default:
			return type >= 13 && type <= 17 ? extension(c, EXTENSIONS[type - 13]) : null;
		}
	}

	private static String byOid(X509Certificate c, String oid) throws Exception {
		String ext = extension(c, oid);
		if (ext != null) {
			return ext;
		}
		try {
			RDN[] rdns = X500Name.getInstance(c.getSubjectX500Principal().getEncoded())
					.getRDNs(new ASN1ObjectIdentifier(oid));
			return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The DER value of an extension, in hex; null if absent. */
	private static String extension(X509Certificate c, String oid) {
		byte[] v = c.getExtensionValue(oid);
		return v == null ? null : org.bouncycastle.util.encoders.Hex.toHexString(ASN1OctetString.getInstance(v)
				.getOctets()).toUpperCase();
	}

	private String p7Info(String p7, String type) throws Exception {
		CMSSignedData sd;
		SignerInformation si;
		try {
			sd = new CMSSignedData(bytes(p7));
			si = sd.getSignerInfos().getSigners().iterator().next();
		} catch (Exception e) {
			throw new SignServer.Failure(ERR_P7_ENCODE, "not PKCS#7 signed data");
		}
		if ("1".equals(type) && sd.getSignedContent() != null) {
			return b64((byte[]) sd.getSignedContent().getContent());
		}
		X509Certificate cert = server.signerCert(sd, si);
		if ("2".equals(type) && cert != null) {
			return b64(cert.getEncoded());
		}
		Attribute t = si.getSignedAttributes() == null ? null : si.getSignedAttributes().get(CMSAttributes.signingTime);
		if ("3".equals(type) && t != null) {
			return new SimpleDateFormat("yyyyMMddHHmmss").format(Time.getInstance(t.getAttrValues().getObjectAt(0))
					.getDate());
		}
		throw new SignServer.Failure(ERR_P7_INFO, "the signature has no such field");
	}

	private String stampInfo(String stamp, String type) throws Exception {
		TimeStampToken token;
		try {
			token = new TimeStampToken(new CMSSignedData(bytes(stamp)));
		} catch (Exception e) {
			throw new SignServer.Failure(ERR_TS_PARSE, "not a time-stamp token");
		}
		@SuppressWarnings("unchecked")
		X509CertificateHolder[] certs = ((java.util.Collection<X509CertificateHolder>) token.getCertificates()
				.getMatches(token.getSID())).toArray(new X509CertificateHolder[0]);
		X509Certificate tsa = certs.length == 0 ? server.keys.tsa.cert
				: new JcaX509CertificateConverter().setProvider(SignKeys.PROVIDER).getCertificate(certs[0]);
		switch (type) {
		case "1":
			return b64(b64(tsa.getEncoded()).getBytes(StandardCharsets.US_ASCII));
		case "2":
			return b64(tsa.getEncoded());
		case "3":
			return "time=" + new SimpleDateFormat("yyyyMMddHHmmss").format(token.getTimeStampInfo().getGenTime())
					+ ";serial=" + token.getTimeStampInfo().getSerialNumber() + ";digestalg="
					+ SignServer.nameOf(token.getTimeStampInfo().getMessageImprintAlgOID()) + ";digest="
					+ org.bouncycastle.util.encoders.Hex.toHexString(token.getTimeStampInfo().getMessageImprintDigest());
		default:
			throw new SignServer.Failure(ERR_REQUEST, "Type " + type);
		}
	}

	private static String xmlInfo(byte[] xml, String type) throws Exception {
		Document doc;
		try {
			doc = SignServer.parseXml(xml);
		} catch (Exception e) {
			throw new SignServer.Failure(ERR_XML_ENCODE, "not XML");
		}
		Node sig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		String[][] fields = { null, { "DigestValue", null }, { "SignatureValue", null }, { "X509Certificate", null },
				{ "DigestMethod", "Algorithm" }, { "SignatureMethod", "Algorithm" } };
		int t = Integer.parseInt(type);
		if (sig != null && t == 1) {
			sig.getParentNode().removeChild(sig);
			return new String(SignServer.serialize(doc), StandardCharsets.UTF_8);
		}
		Node field = sig == null || t < 2 || t > 6 ? null
				: ((Element) sig).getElementsByTagNameNS(XMLSignature.XMLNS, fields[t - 1][0]).item(0);
		if (field == null) {
			throw new SignServer.Failure(ERR_XML_INFO, "no XML signature or no such field");
		}
		return fields[t - 1][1] == null ? field.getTextContent().replaceAll("\\s", "")
				: ((Element) field).getAttribute(fields[t - 1][1]);
	}
}
