/*
 * A JSR 105 key selector that returns the public key of the first KeyValue entry in a signature's
 * KeyInfo whose key algorithm fits the signature method. Other KeyInfo entries are skipped, and
 * purpose and context are not consulted.
 */
package xml.security.tool;

import java.security.KeyException;
import java.security.PublicKey;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

class KeyValueSelector extends KeySelector {
	
	public KeySelectorResult select(KeyInfo keyInfo,
            Purpose purpose,
            AlgorithmMethod method,
            XMLCryptoContext context)
     throws KeySelectorException {
		
		if (keyInfo == null) {
			throw new KeySelectorException("Null KeyInfo object!");
		}

		// method must be a SignatureMethod; for any other kind the cast throws ClassCastException.
		SignatureMethod keySignature = (SignatureMethod)method;
		List keyInfoContent = keyInfo.getContent();

		for (int i = 0; i < keyInfoContent.size(); i++) {
			XMLStructure kiType = (XMLStructure)keyInfoContent.get(i);
			if (kiType instanceof KeyValue){
				PublicKey pk = null;
				try {
					pk = ((KeyValue)kiType).getPublicKey();
				} catch (KeyException ke) {
					throw new KeySelectorException(ke);
				}
				// make sure algorithm is compatible with method
				if (algorithmMatches(keySignature.getAlgorithm(), pk.getAlgorithm())) {
					return new PublicKeyResult(pk);
				}
			}
		}
		// This is also reached when KeyValue entries exist but none match, for example an RSA key
		// under the dsa-sha1 method.
		throw new KeySelectorException("No KeyValue element found!");
	}

	// only DSA-SHA1 and RSA-SHA1 signature methods are matched
	static boolean algorithmMatches(String method, String algorithm) {
		// Example: key algorithm "rsa" with the rsa-sha1 URI matches, because both comparisons
		// ignore case.
		if(algorithm.equalsIgnoreCase("DSA") && 
				method.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#dsa-sha1")) {
			return true;
		}
		if(algorithm.equalsIgnoreCase("RSA") &&
				method.equalsIgnoreCase("http://www.w3.org/2000/09/xmldsig#rsa-sha1")) {
			return true;
		}
		return false;
	}

}
