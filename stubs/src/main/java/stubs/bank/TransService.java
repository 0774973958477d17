// Part of the bank stand-in (this machine has no bank): see the class comment of TransService.
package stubs.bank;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

import stubs.Bocb2e;
import stubs.HttpStandIn;

/**
 * The bank's transaction service for the front end's BankRequestCommand (POST to /b2e/trans): the body is 32 digits
 * (the front end's memory figures) and a bocb2e request. A request carrying an enveloped XML signature must verify
 * with the certificate of its KeyInfo, else the answer is an error (HTTP 500). The answer is the bocb2e response built
 * from the request ({@link Bocb2e#answer}), UTF-8. Any other body is not this service's (null).
 */
public class TransService implements HttpStandIn.Service {

	private static final int PREFIX = 32;

	public byte[] answer(HttpExchange exchange, byte[] body) throws Exception {
		if (body.length <= PREFIX) {
			return null;
		}
		for (int i = 0; i < PREFIX; i++) {
			if (body[i] < '0' || body[i] > '9') {
				return null;
			}
		}
		Document request = Bocb2e.parse(Arrays.copyOfRange(body, PREFIX, body.length));
		if (request == null) {
			return null;
		}
		NodeList signatures = request.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		String rspmsg = "OK";
		if (signatures.getLength() > 0) {
			DOMValidateContext context = new DOMValidateContext(new CertificateSelector(), signatures.item(0));
			// the front end signs with RSA-SHA1, which the JDK's secure validation refuses
			context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
			if (!signature.validate(context)) {
				throw new SecurityException("XML signature does not verify");
			}
			rspmsg = "OK, signature verified";
		}
		if (exchange != null) {
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		}
		return Bocb2e.answer(request, "B001", rspmsg);
	}

	/** The public key of the first X.509 certificate in the signature's KeyInfo. */
	private static class CertificateSelector extends KeySelector {
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
				XMLCryptoContext context) throws KeySelectorException {
			for (Object o : keyInfo == null ? List.of() : keyInfo.getContent()) {
				if (o instanceof X509Data) {
					for (Object c : ((X509Data) o).getContent()) {
						if (c instanceof X509Certificate) {
							return ((X509Certificate) c)::getPublicKey;
						}
					}
				}
			}
			throw new KeySelectorException("no certificate in KeyInfo");
		}
	}
}
