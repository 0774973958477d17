// Stand-in for the sign server (this machine has none): see the class comment of SignServer.
package stubs.sign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sign server that 005_talvevo's DSign, SymmEncrypt / SymmDecrypt and TSA client talk to (config
 * key ServerURL). HTTP on 127.0.0.1, any path: a POST of the UTF-8 request XML
 * {@code <DSignContext><Request svcid="...">} is answered with {@code <DSignContext><Response svcid="...">} in the
 * form the client's ResponseParser / EnvelopSimpResponseParser read. The work is real (BouncyCastle, JDK XML
 * signatures): PKCS#1 and CMS signatures (doDSign / verifyDSign), enveloped XML signatures, CMS envelopes
 * (doEnvelop / verifyEnvelop, doSignEnvelop / verifyDSignEnvelop), doDigest (with header SS-Server-Version),
 * genRandom, AES by key number (doSymEncrypt / doSymDecrypt) and RFC 3161 time stamps kept by id (doTsa, getTsa,
 * verifyTsa); the WS* services of WSSign (SOF_*) are in {@link WsServices}. Keys and certificates are made at start
 * ({@link SignKeys}). What only the stream API (DSignImpl, DSSClient) reads is answered by {@link StreamApi}.
 *
 * Start: mvn -q -f stubs/pom.xml compile exec:java -Dexec.mainClass=stubs.sign.SignServer
 * Settings (system properties, or a properties file given as the first argument): sign.port (8000),
 * sign.names (cert01;cert02: signing / encryption certificate names, subject CN = name), sign.keys (1;2;3:
 * symmetric key numbers).
 * Errors are answered as status="false" with errcode: -10700101 bad request, -10701002 unknown certificate name,
 * -10701003 unknown key number, -10701104 verification failed, -10704204 envelope or cipher text not opened,
 * -10705001 unknown time-stamp id, -10700000 anything else; an unknown svcid gets svcid="errBussiness".
 */
public class SignServer {

	static final String VERSION = "1.0";

	private static final String ERR_GENERAL = "-10700000";
	private static final String ERR_REQUEST = "-10700101";
	private static final String ERR_CERT = "-10701002";
	private static final String ERR_KEY = "-10701003";
	private static final String ERR_VERIFY = "-10701104";
	private static final String ERR_DECRYPT = "-10704204";
	private static final String ERR_TSA_ID = "-10705001";

	/** Digest names as callers write them (DSDigestALG), with their JCA names and XML signature URIs. */
	private static final String[][] DIGESTS = {
			{ "MD5", "MD5", null, null },
			{ "SHA1", "SHA-1", DigestMethod.SHA1, SignatureMethod.RSA_SHA1 },
			{ "SHA224", "SHA-224", DigestMethod.SHA224, SignatureMethod.RSA_SHA224 },
			{ "SHA256", "SHA-256", DigestMethod.SHA256, SignatureMethod.RSA_SHA256 },
			{ "SHA384", "SHA-384", DigestMethod.SHA384, SignatureMethod.RSA_SHA384 },
			{ "SHA512", "SHA-512", DigestMethod.SHA512, SignatureMethod.RSA_SHA512 },
			{ "SM3", "SM3", null, null } };
	private static final String DEFAULT_DIGEST = "SHA256";

	/** Service -> its status element in the answer. */
	private static final Map<String, String> STATUS = Map.ofEntries(
			Map.entry("doDSign", "doDSignResult"), Map.entry("verifyDSign", "verifyDSignResult"),
			Map.entry("genRandom", "genRandomResult"), Map.entry("doDigest", "doDigestResult"),
			Map.entry("doEnvelop", "doEnvelopResult"), Map.entry("verifyEnvelop", "verifyEnvelopResult"),
			Map.entry("doSignEnvelop", "doDSignEnvelopResult"),
			Map.entry("verifyDSignEnvelop", "verifyDSignEnvelopResult"),
			Map.entry("doSymEncrypt", "doSymEncryptResult"), Map.entry("doSymDecrypt", "dosymDecryptResult"),
			Map.entry("doTsa", "doDSignResult"), Map.entry("getTsa", "doDSignResult"),
			Map.entry("verifyTsa", "verifyDSignResult"));

	/** A refused request: answered with status="false" and this code. */
	static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final String code;

		Failure(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** What a verification found. */
	static final class Verified {
		byte[] content;
		String digestAlg;
		byte[] digest;
		X509Certificate cert;
		TimeStampToken stamp;
	}

	final SignKeys keys;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, byte[]> stamps = new ConcurrentHashMap<>();
	private final AtomicLong stampSerial = new AtomicLong(System.currentTimeMillis());
	private final SecureRandom random = new SecureRandom();
	private final WsServices ws = new WsServices(this);

	private SignServer(Properties settings) throws Exception {
		keys = new SignKeys(list(settings.getProperty("sign.names", "cert01;cert02")),
				list(settings.getProperty("sign.keys", "1;2;3")));
		int port = Integer.parseInt(settings.getProperty("sign.port", "8000"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the server with these settings; sign.port 0 picks a free port. */
	public static SignServer start(Properties settings) throws Exception {
		return new SignServer(settings);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties(System.getProperties());
		if (args.length > 0) {
			try (InputStream in = new FileInputStream(args[0])) {
				settings.load(in);
			}
		}
		SignServer s = start(settings);
		System.out.println("Sign server stand-in on http://127.0.0.1:" + s.getPort() + "/ (names "
				+ s.keys.certs.keySet() + ", key numbers " + s.keys.symmKeys.keySet() + ")");
	}

	// ---------------------------------------------------------------- HTTP and the envelope of every answer

	private void handle(HttpExchange exchange) throws IOException {
		String svcid = "";
		String body;
		try {
			Element request = null;
			try (InputStream in = exchange.getRequestBody()) {
				Element root = parseXml(in.readAllBytes()).getDocumentElement();
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && "Request".equals(((Element) n).getTagName())) {
						request = (Element) n;
						break;
					}
				}
			}
			svcid = request == null ? "" : request.getAttribute("svcid");
			String status = STATUS.getOrDefault(svcid, WsServices.STATUS.get(svcid));
			if (status == null) {
				body = "<Response svcid=\"errBussiness\"><Exception errcode=\"" + ERR_GENERAL + "\"/></Response>";
			} else {
				try {
					String result = serve(svcid, request);
					body = "<" + status + " status=\"true\"/>" + result;
				} catch (Failure f) {
					body = failure(status, f.code, f.getMessage());
				} catch (Exception e) {
					body = failure(status, ERR_GENERAL, e.toString());
				}
				body = "<Response svcid=\"" + svcid + "\">" + StreamApi.withStreamStatus(svcid, body) + "</Response>";
			}
		} catch (Exception e) {
			body = "<Response svcid=\"errBussiness\"><Exception errcode=\"" + ERR_REQUEST + "\"/></Response>";
		}
		byte[] answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><DSignContext Version=\"1.0\">"
				+ body + "</DSignContext>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		if ("doDigest".equals(svcid)) {
			exchange.getResponseHeaders().set("SS-Server-Version", VERSION);
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static String failure(String status, String code, String message) {
		return "<" + status + " status=\"false\" errcode=\"" + code + "\" errdesc=\"" + esc(message) + "\"/>";
	}

	private String serve(String svcid, Element req) throws Exception {
		switch (svcid) {
		case "doDSign":
			return tag("DSignData", b64(sign(req)));
		case "verifyDSign":
			return verifyDSign(req);
		case "genRandom": {
			byte[] bytes = new byte[Integer.parseInt(required(req, "Length"))];
			random.nextBytes(bytes);
			return tag("RandomData", b64(bytes));
		}
		case "doDigest":
			return tag("DigestData", b64(MessageDigest.getInstance(jca(digest(required(req, "DigestALG"))),
					SignKeys.PROVIDER).digest(bytes(required(req, "PlainText")))));
		case "doEnvelop":
			return tag("EnvelopData", b64(envelop(req, bytes(required(req, "PlainData")))));
		case "verifyEnvelop": {
			Verified v = new Verified();
			v.cert = open(bytes(required(req, "EnvelopData")), v);
			return returnContent(req, v);
		}
		case "doSignEnvelop": {
			SignKeys.Entry signer = named(required(req, "ApplyID"));
			byte[] signed = cmsSign(signer, bytes(required(req, "PlainData")), false,
					digest(text(req, "DSDigestALG")), true, true);
			return tag("DSignData", b64(envelop(req, signed)));
		}
		case "verifyDSignEnvelop": {
			Verified opened = new Verified();
			open(bytes(required(req, "SignedEnvelopData")), opened);
			return returnContent(req, cmsVerify(opened.content, null, 0));
		}
		case "doSymEncrypt": {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, symmKey(req), random);
			byte[] iv = c.getIV();
			byte[] body = c.doFinal(bytes(required(req, "PlainData")));
			byte[] out = Arrays.copyOf(iv, iv.length + body.length);
			System.arraycopy(body, 0, out, iv.length, body.length);
			return tag("EncryptedData", b64(out));
		}
		case "doSymDecrypt": {
			byte[] in = bytes(required(req, "EncryptedData"));
			try {
				Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, symmKey(req), new IvParameterSpec(in, 0, 16));
				return tag("PlainData", b64(c.doFinal(in, 16, in.length - 16)));
			} catch (Failure f) {
				throw f;
			} catch (Exception e) {
				throw new Failure(ERR_DECRYPT, "cipher text not opened: " + e);
			}
		}
		case "doTsa":
			return doTsa(req);
		case "getTsa": {
			String sid = required(req, "Data");
			byte[] token = stamps.get(sid);
			if (token == null) {
				throw new Failure(ERR_TSA_ID, "unknown time-stamp id " + sid);
			}
			return tag("DTsaData", b64(token)) + tag("DTsaSid", sid);
		}
		case "verifyTsa":
			return verifyTsa(req);
		default:
			return ws.serve(svcid, req);
		}
	}

	// ---------------------------------------------------------------- signatures

	/** doDSign. PlainData@type: 0 data, 1 digest, 3 PKCS#1 data, 4 XML. DSignMode: 0 detached without
	 * certificate, 1 detached, 2 attached without certificate, 3 attached, 4 subsequent (attached). */
	private byte[] sign(Element req) throws Exception {
		// no ApplyID (WSSign's PKCS#7 and XML signs): the server's own signing certificate, the first name
		String applyId = text(req, "ApplyID");
		SignKeys.Entry signer = applyId == null || applyId.isEmpty() ? keys.certs.values().iterator().next() : named(applyId);
		String type = attr(req, "PlainData", "type");
		byte[] plain = bytes(required(req, "PlainData"));
		int mode = Integer.parseInt(required(req, "DSignMode"));
		String alg = digest(text(req, "DSDigestALG"));
		if ("4".equals(type)) {
			return xmlSign(signer, plain, alg);
		}
		if (mode == 0 && "3".equals(type)) {
			Signature s = Signature.getInstance(alg + "withRSA", SignKeys.PROVIDER);
			s.initSign(signer.key);
			s.update(plain);
			return s.sign();
		}
		return cmsSign(signer, plain, "1".equals(type), alg, mode >= 2, mode == 1 || mode >= 3);
	}

	private byte[] cmsSign(SignKeys.Entry signer, byte[] data, boolean isDigest, String alg, boolean attached,
			boolean withCert) throws Exception {
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(SignKeys.PROVIDER)
				.build();
		if (isDigest) {
			// the caller digested the data itself: the given digest stands for the content
			digests = algId -> new DigestCalculator() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return algId;
				}

				public OutputStream getOutputStream() {
					return OutputStream.nullOutputStream();
				}

				public byte[] getDigest() {
					return data;
				}
			};
		}
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(
				new JcaContentSignerBuilder(alg + "withRSA").setProvider(SignKeys.PROVIDER).build(signer.key),
				signer.cert));
		if (withCert) {
			gen.addCertificate(new JcaX509CertificateHolder(signer.cert));
		}
		CMSSignedData sd = gen.generate(new CMSProcessableByteArray(data), attached && !isDigest);
		// a time stamp over the signature value, as an unsigned attribute
		SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
		TimeStampToken stamp = stamp(DEFAULT_DIGEST,
				MessageDigest.getInstance(jca(DEFAULT_DIGEST)).digest(si.getSignature()));
		AttributeTable unsigned = new AttributeTable(new Attribute(
				PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
				new DERSet(ASN1Primitive.fromByteArray(stamp.getEncoded()))));
		sd = CMSSignedData.replaceSigners(sd,
				new SignerInformationStore(SignerInformation.replaceUnsignedAttributes(si, unsigned)));
		return sd.getEncoded("DER");
	}

	/** verifyDSign. DSignData@verifyMode: 0 CMS (PlainData for detached), 1 PlainData is the digest, 2 no PlainData
	 * (the digest is returned), 3 PKCS#1, 4 XML, 10 subsequent. */
	private String verifyDSign(Element req) throws Exception {
		String plainText = text(req, "PlainData");
		byte[] plain = plainText == null || plainText.isEmpty() ? null : bytes(plainText);
		String modeText = attr(req, "DSignData", "verifyMode");
		int mode = modeText == null || modeText.isEmpty() ? 0 : Integer.parseInt(modeText);
		byte[] signature = bytes(required(req, "DSignData"));
		Verified v;
		if (mode == 3) {
			v = p1Verify(req, plain, signature);
		} else if (mode == 4) {
			v = xmlVerify(signature);
		} else {
			v = cmsVerify(signature, plain, mode);
		}
		return returnContent(req, v);
	}

	private Verified cmsVerify(byte[] signature, byte[] plain, int mode) throws Exception {
		Verified v = new Verified();
		try {
			CMSSignedData sd = new CMSSignedData(signature);
			SignerInformation si = sd.getSignerInfos().getSigners().iterator().next();
			if (mode == 1 || mode == 2) {
				byte[] digest = mode == 1 ? plain : ASN1OctetString.getInstance(
						si.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0))
						.getOctets();
				if (digest == null) {
					throw new Failure(ERR_REQUEST, "PlainData missing");
				}
				sd = new CMSSignedData(Map.of(si.getDigestAlgOID(), digest), signature);
			} else if (sd.getSignedContent() == null) {
				if (plain == null) {
					throw new Failure(ERR_REQUEST, "detached signature without PlainData");
				}
				sd = new CMSSignedData(new CMSProcessableByteArray(plain), signature);
				v.content = plain;
			} else {
				v.content = (byte[]) sd.getSignedContent().getContent();
				if (plain != null && !Arrays.equals(plain, v.content)) {
					throw new Failure(ERR_VERIFY, "PlainData differs from the signed content");
				}
			}
			si = sd.getSignerInfos().getSigners().iterator().next();
			v.cert = signerCert(sd, si);
			if (v.cert == null || !keys.issuedByCa(v.cert)
					|| !si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SignKeys.PROVIDER)
							.build(v.cert))) {
				throw new Failure(ERR_VERIFY, "signature not verified");
			}
			v.digestAlg = nameOf(si.getDigestAlgorithmID().getAlgorithm());
			v.digest = si.getContentDigest();
			Attribute stamp = si.getUnsignedAttributes() == null ? null
					: si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if (stamp != null) {
				v.stamp = new TimeStampToken(new CMSSignedData(stamp.getAttrValues().getObjectAt(0)
						.toASN1Primitive().getEncoded()));
			}
			return v;
		} catch (CMSException | IllegalArgumentException e) {
			throw new Failure(ERR_VERIFY, "signature not verified: " + e.getMessage());
		}
	}

	X509Certificate signerCert(CMSSignedData sd, SignerInformation si) throws Exception {
		@SuppressWarnings("unchecked")
		Collection<X509CertificateHolder> found = sd.getCertificates().getMatches(si.getSID());
		if (!found.isEmpty()) {
			return new JcaX509CertificateConverter().setProvider(SignKeys.PROVIDER)
					.getCertificate(found.iterator().next());
		}
		SignKeys.Entry e = keys.bySerial(si.getSID().getIssuer(), si.getSID().getSerialNumber());
		return e == null ? null : e.cert;
	}

	/** PKCS#1: VerifySignCertIssuerAndSN holds a certificate name or a Base64 certificate. */
	private Verified p1Verify(Element req, byte[] plain, byte[] signature) throws Exception {
		if (plain == null) {
			throw new Failure(ERR_REQUEST, "PlainData missing");
		}
		String id = required(req, "VerifySignCertIssuerAndSN");
		Verified v = new Verified();
		if (keys.certs.containsKey(id)) {
			v.cert = keys.certs.get(id).cert;
		} else {
			try {
				v.cert = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(bytes(id)));
			} catch (Exception e) {
				throw new Failure(ERR_CERT, "unknown certificate " + id);
			}
		}
		v.digestAlg = digest(text(req, "DSDigestALG"));
		Signature s = Signature.getInstance(v.digestAlg + "withRSA", SignKeys.PROVIDER);
		s.initVerify(v.cert.getPublicKey());
		s.update(plain);
		if (!keys.issuedByCa(v.cert) || !s.verify(signature)) {
			throw new Failure(ERR_VERIFY, "signature not verified");
		}
		v.content = plain;
		v.digest = MessageDigest.getInstance(jca(v.digestAlg), SignKeys.PROVIDER).digest(plain);
		return v;
	}

	/** Enveloped XML signature over the whole document, certificate in KeyInfo. */
	private byte[] xmlSign(SignKeys.Entry signer, byte[] xml, String alg) throws Exception {
		String[] uris = row(alg);
		if (uris[2] == null) {
			throw new Failure(ERR_REQUEST, "no XML signature with " + alg);
		}
		Document doc = parseXml(xml);
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		Reference ref = f.newReference("", f.newDigestMethod(uris[2], null),
				List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
				(C14NMethodParameterSpec) null), f.newSignatureMethod(uris[3], null), List.of(ref));
		KeyInfoFactory kif = f.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(List.of(kif.newX509Data(List.of(signer.cert))));
		f.newXMLSignature(si, ki).sign(new DOMSignContext(signer.key, doc.getDocumentElement()));
		return serialize(doc);
	}

	private Verified xmlVerify(byte[] xml) throws Exception {
		Verified v = new Verified();
		try {
			Document doc = parseXml(xml);
			NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (nl.getLength() == 0) {
				throw new Failure(ERR_VERIFY, "no XML signature");
			}
			KeySelector selector = new KeySelector() {
				public javax.xml.crypto.KeySelectorResult select(KeyInfo ki, Purpose purpose,
						javax.xml.crypto.AlgorithmMethod method, javax.xml.crypto.XMLCryptoContext context)
						throws KeySelectorException {
					for (Object o : ki == null ? List.of() : ki.getContent()) {
						if (o instanceof X509Data) {
							for (Object c : ((X509Data) o).getContent()) {
								if (c instanceof X509Certificate && keys.issuedByCa((X509Certificate) c)) {
									v.cert = (X509Certificate) c;
									return () -> v.cert.getPublicKey();
								}
							}
						}
					}
					throw new KeySelectorException("no known certificate in KeyInfo");
				}
			};
			DOMValidateContext ctx = new DOMValidateContext(selector, nl.item(0));
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // the SHA1 row signs rsa-sha1
			XMLSignature sig = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
			if (!sig.validate(ctx)) {
				throw new Failure(ERR_VERIFY, "XML signature not verified");
			}
			String method = sig.getSignedInfo().getSignatureMethod().getAlgorithm();
			for (String[] r : DIGESTS) {
				if (method.equals(r[3])) {
					v.digestAlg = r[0];
				}
			}
			nl.item(0).getParentNode().removeChild(nl.item(0));
			v.content = serialize(doc);
			return v;
		} catch (Failure f) {
			throw f;
		} catch (Exception e) {
			throw new Failure(ERR_VERIFY, "XML signature not verified: " + e);
		}
	}

	// ---------------------------------------------------------------- envelopes

	private byte[] envelop(Element req, byte[] data) throws Exception {
		NodeList aliases = req.getElementsByTagName("alias");
		if (aliases.getLength() == 0) {
			throw new Failure(ERR_REQUEST, "CertAlias missing");
		}
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		for (int i = 0; i < aliases.getLength(); i++) {
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(
					named(aliases.item(i).getTextContent().trim()).cert).setProvider(SignKeys.PROVIDER));
		}
		return gen.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(
				CMSAlgorithm.AES128_CBC).setProvider(SignKeys.PROVIDER).build()).getEncoded();
	}

	/** Opens an envelope addressed to one of the names; sets v.content and returns that name's certificate. */
	X509Certificate open(byte[] envelope, Verified v) throws Failure {
		try {
			for (RecipientInformation ri : new CMSEnvelopedData(envelope).getRecipientInfos().getRecipients()) {
				KeyTransRecipientId rid = (KeyTransRecipientId) ri.getRID();
				SignKeys.Entry e = keys.bySerial(rid.getIssuer(), rid.getSerialNumber());
				if (e != null) {
					v.content = ri.getContent(new JceKeyTransEnvelopedRecipient(e.key)
							.setProvider(SignKeys.PROVIDER));
					return e.cert;
				}
			}
		} catch (Exception e) {
			throw new Failure(ERR_DECRYPT, "envelope not opened: " + e);
		}
		throw new Failure(ERR_DECRYPT, "envelope not addressed to a known certificate");
	}

	// ---------------------------------------------------------------- time stamps

	TimeStampToken stamp(String alg, byte[] imprint) throws Exception {
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
				.setProvider(SignKeys.PROVIDER).build("SHA256withRSA", keys.tsa.key, keys.tsa.cert),
				new JcaDigestCalculatorProviderBuilder().build().get(
						new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.2.3.4.1"));
		gen.addCertificates(new JcaCertStore(List.of(keys.tsa.cert)));
		ASN1ObjectIdentifier oid = new DefaultDigestAlgorithmIdentifierFinder().find(jca(alg)).getAlgorithm();
		return gen.generate(new TimeStampRequestGenerator().generate(oid, imprint),
				BigInteger.valueOf(stampSerial.incrementAndGet()), new java.util.Date());
	}

	/** doTsa: PlainData@type rfc3161 carries the digest, any other type the data itself. */
	private String doTsa(Element req) throws Exception {
		String alg = digest(text(req, "DSDigestALG"));
		byte[] plain = bytes(required(req, "PlainData"));
		if (!"rfc3161".equals(attr(req, "PlainData", "type"))) {
			plain = MessageDigest.getInstance(jca(alg), SignKeys.PROVIDER).digest(plain);
		}
		TimeStampToken token = stamp(alg, plain);
		String sid = token.getTimeStampInfo().getSerialNumber().toString();
		stamps.put(sid, token.getEncoded());
		return tag("DTsaData", b64(token.getEncoded())) + tag("DTsaSid", sid);
	}

	private String verifyTsa(Element req) throws Exception {
		Verified v = new Verified();
		try {
			v.stamp = new TimeStampToken(new CMSSignedData(bytes(required(req, "TsaData"))));
			v.stamp.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider(SignKeys.PROVIDER)
					.build(keys.tsa.cert));
		} catch (Failure f) {
			throw f;
		} catch (Exception e) {
			throw new Failure(ERR_VERIFY, "time stamp not verified: " + e);
		}
		v.content = v.stamp.getTimeStampInfo().getMessageImprintDigest();
		v.digestAlg = nameOf(v.stamp.getTimeStampInfo().getMessageImprintAlgOID());
		v.cert = keys.tsa.cert;
		String answer = returnContent(req, v);
		// the signing time always goes with the DSInfo items
		return answer.replace("</DSInfo>", stampTimes(v.stamp, List.of("signedtime", "signedtimebyms")) + "</DSInfo>");
	}

	/** signedtime (yyyyMMddHHmmssz, GMT) and signedtimebyms (yyyyMMddHHmmssSSSS) of the time stamp, if named. */
	private static String stampTimes(TimeStampToken stamp, List<String> names) {
		SimpleDateFormat zoned = new SimpleDateFormat("yyyyMMddHHmmssz", Locale.ENGLISH);
		zoned.setTimeZone(TimeZone.getTimeZone("GMT"));
		java.util.Date t = stamp.getTimeStampInfo().getGenTime();
		return (names.contains("signedtime") ? item("signedtime", zoned.format(t)) : "")
				+ (names.contains("signedtimebyms")
						? item("signedtimebyms", new SimpleDateFormat("yyyyMMddHHmmssSSSS").format(t)) : "");
	}

	// ---------------------------------------------------------------- answers with the items asked for

	private String returnContent(Element req, Verified v) throws Exception {
		StringBuilder sb = new StringBuilder("<ReturnContent><DSInfo>");
		for (String name : items(req, "DSBaseInfo")) {
			if ("plaindata".equals(name) && v.content != null) {
				sb.append(plainItem(v.content));
			} else if ("digestalg".equals(name) && v.digestAlg != null) {
				sb.append(item(name, v.digestAlg));
			} else if ("digestdata".equals(name) && v.digest != null) {
				sb.append(item(name, b64(v.digest)));
			} else if ("dscert".equals(name) && v.cert != null) {
				sb.append(item(name, b64(v.cert.getEncoded())));
			} else if ("dsalg".equals(name) && v.digestAlg != null && v.cert != null) {
				sb.append(StreamApi.dsAlg(v.digestAlg, v.cert));
			}
		}
		sb.append("</DSInfo>");
		sb.append("<DSCertInfo>").append(certItems(items(req, "DSCertBaseInfo"), v.cert)).append("</DSCertInfo>");
		List<String> tsaItems = items(req, "TSACertBaseInfo");
		if (v.stamp != null && !tsaItems.isEmpty()) {
			sb.append("<TSACertInfo>").append(certItems(tsaItems, keys.tsa.cert))
					.append(stampTimes(v.stamp, tsaItems)).append("</TSACertInfo>");
		}
		return sb.append("</ReturnContent>").toString();
	}

	private static String certItems(List<String> names, X509Certificate cert) {
		if (cert == null) {
			return "";
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
		StringBuilder sb = new StringBuilder();
		for (String name : names) {
			switch (name) {
			case "subjectdn":
				sb.append(item(name, X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).toString()));
				break;
			case "issuerdn":
				sb.append(item(name, X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()).toString()));
				break;
			case "serialnumber":
			case "sn":
				sb.append(item(name, cert.getSerialNumber().toString(16).toUpperCase()));
				break;
			case "version":
				sb.append(item(name, String.valueOf(cert.getVersion())));
				break;
			case "notbefore":
				sb.append(item(name, f.format(cert.getNotBefore())));
				break;
			case "notafter":
				sb.append(item(name, f.format(cert.getNotAfter())));
				break;
			default:
				sb.append(StreamApi.certItem(name, cert));
				break;
			}
		}
		return sb.toString();
	}

	/** plaindata; content in the client's file form <DSign><File><name/><content/> is returned as the file. */
	private static String plainItem(byte[] content) {
		String head = new String(content, 0, Math.min(content.length, 200), StandardCharsets.ISO_8859_1);
		if (head.startsWith("<?xml") && head.contains("<DSign>") && head.contains("<File>")) {
			try {
				Element root = parseXml(content).getDocumentElement();
				String name = text(root, "name");
				String file = text(root, "content");
				if (name != null && file != null) {
					return "<Item name=\"plaindata\" fileName=\"" + esc(name) + "\">" + file.replaceAll("\\s", "")
							+ "</Item>";
				}
			} catch (Exception e) {
				// not the file form: plain data
			}
		}
		return item("plaindata", b64(content));
	}

	private static List<String> items(Element req, String group) {
		List<String> names = new ArrayList<>();
		NodeList groups = req.getElementsByTagName(group);
		if (groups.getLength() > 0) {
			NodeList l = ((Element) groups.item(0)).getElementsByTagName("Item");
			for (int i = 0; i < l.getLength(); i++) {
				names.add(((Element) l.item(i)).getAttribute("name").trim().toLowerCase());
			}
		}
		return names;
	}

	// ---------------------------------------------------------------- small helpers

	private SignKeys.Entry named(String name) throws Failure {
		SignKeys.Entry e = keys.certs.get(name);
		if (e == null) {
			throw new Failure(ERR_CERT, "unknown certificate name " + name);
		}
		return e;
	}

	private javax.crypto.SecretKey symmKey(Element req) throws Failure {
		String number = required(req, "KeyID");
		javax.crypto.SecretKey key = keys.symmKeys.get(number);
		if (key == null) {
			throw new Failure(ERR_KEY, "unknown key number " + number);
		}
		return key;
	}

	/** The caller's digest name (MD5, SHA1 or SHA-1, ..., SM3), upper case without '-'; default when absent. */
	private static String digest(String alg) throws Failure {
		if (alg == null || alg.trim().isEmpty() || "null".equals(alg)) {
			return DEFAULT_DIGEST;
		}
		return row(alg.trim().toUpperCase().replace("-", ""))[0];
	}

	private static String[] row(String name) throws Failure {
		for (String[] r : DIGESTS) {
			if (r[0].equals(name)) {
				return r;
			}
		}
		throw new Failure(ERR_REQUEST, "unknown digest algorithm " + name);
	}

	private static String jca(String name) throws Failure {
		return row(name)[1];
	}

	static String nameOf(ASN1ObjectIdentifier oid) throws Failure {
		for (String[] r : DIGESTS) {
			if (new DefaultDigestAlgorithmIdentifierFinder().find(r[1]).getAlgorithm().equals(oid)) {
				return r[0];
			}
		}
		return oid.getId();
	}

	private static String[] list(String s) {
		return Arrays.stream(s.split("[;,]")).map(String::trim).filter(x -> !x.isEmpty()).toArray(String[]::new);
	}

	static Document parseXml(byte[] xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	static byte[] serialize(Document doc) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
	}

	static String required(Element e, String tag) throws Failure {
		String s = text(e, tag);
		if (s == null || s.isEmpty()) {
			throw new Failure(ERR_REQUEST, tag + " missing");
		}
		return s;
	}

	private static String attr(Element e, String tag, String name) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? null : ((Element) l.item(0)).getAttribute(name);
	}

	static byte[] bytes(String b64) throws Failure {
		try {
			return Base64.getMimeDecoder().decode(b64);
		} catch (IllegalArgumentException e) {
			throw new Failure(ERR_REQUEST, "bad Base64");
		}
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static String tag(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	static String item(String name, String value) {
		return "<Item name=\"" + name + "\">" + esc(value) + "</Item>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
