/*
 * Wraps the public key chosen by KeyValueSelector and returns it unchanged from getKey.
 */
package xml.security.tool;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

class PublicKeyResult implements KeySelectorResult{
	private PublicKey key;

	PublicKeyResult(PublicKey key){
		this.key = key;
	}
	@Override
	public Key getKey() {
		return key;
	}

}
