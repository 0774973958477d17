/*
 * Wraps the first X509KeyManager that a SunX509 KeyManagerFactory builds from the given keystore
 * and key password. Every alias, certificate chain and private-key request goes straight to it.
 */
package app.ssl.provider;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;

/**
 * 以密钥库中的密钥和证书链提供SSL客户端证书。
 */
public class KeyStoreKeyManager implements X509KeyManager {
  private final X509KeyManager keyManager;

  public KeyStoreKeyManager(KeyStore keyStore, char[] keyPass)
      throws GeneralSecurityException {
    KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
    // keyPass must unlock the private keys in the store; otherwise init throws a
    // GeneralSecurityException subclass such as UnrecoverableKeyException.
    factory.init(keyStore, keyPass);
    // The cast relies on the SunX509 factory putting an X509KeyManager first in its array.
    this.keyManager = (X509KeyManager) factory.getKeyManagers()[0];
  }

  public String[] getClientAliases(String keyType, Principal[] issuers) {
    return keyManager.getClientAliases(keyType, issuers);
  }

  public String chooseClientAlias(String[] keyType, Principal[] issuers,
      Socket socket) {
    return keyManager.chooseClientAlias(keyType, issuers, socket);
  }

  public String[] getServerAliases(String keyType, Principal[] issuers) {
    return keyManager.getServerAliases(keyType, issuers);
  }

  public String chooseServerAlias(String keyType, Principal[] issuers,
      Socket socket) {
    return keyManager.chooseServerAlias(keyType, issuers, socket);
  }

  public X509Certificate[] getCertificateChain(String alias) {
    return keyManager.getCertificateChain(alias);
  }

  public PrivateKey getPrivateKey(String alias) {
    return keyManager.getPrivateKey(alias);
  }
}
