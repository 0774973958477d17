package app.ssl.provider;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SslContextProvider for SunPKCS11.
 * 
 * 
 */
public class Pkcs11SslContextProvider implements SslContextProvider {

  private static Pkcs11SslContextProvider INSTANCE = new Pkcs11SslContextProvider(
      "SUNPKCS11");

  /** JCE提供者 */
  private Provider provider = null;

  /** SSL已初始化. */
  private boolean initialized = false;

  /** JCE提供者名称. */
  private String configuredName = null;

  private SSLContext sslContext;

  private KeyStore keyStore;

  /** 日志记录器. */
  private Log log = LogFactory.getLog(Pkcs11SslContextProvider.class);

  private Pkcs11SslContextProvider(String name) {
    this.configuredName = name;
  }

  public static Pkcs11SslContextProvider getInstance() {
    return INSTANCE;
  }

  /**
   * initialize(). <br>
   * SSL初始化处理.
   * 
   * @param keyStorePath
   *          密钥库路径
   * @param keyStorePass
   *          密钥库密码
   * @param keyPass
   *          私钥密码
   * @param trustStorePath
   *          安全数据库路径
   * @param trustPass
   *          数据库口令
   * @param protocol
   *          加密手段
   * 
   */
  public synchronized void initialize(String keyStorePath,
      char[] keyStorePass, char[] keyPass, String trustStorePath,
      char[] trustPass, String protocol) {
    if (initialized) {
      return;
    }

    try {
      // SunPKCS11 is configured with its configuration file since Java 9
      provider = Security.getProvider("SunPKCS11").configure(keyStorePath);

      String name = provider.getName();
      log.info("SunPKCS11SSLContextProvider: " + name);

      // don't add the provider if it's already there, reuse the registered
      // one instead.
      if (Security.getProvider(name) == null) {
        // add the PKCS11 Provider to the Security Context
        Security.addProvider(provider);

        // Tell JSSE to use the PKCS#11 keystore.
        System.setProperty("javax.net.ssl.keyStoreType", "PKCS11");
        System.setProperty("javax.net.ssl.keyStore", "NONE");
        System.setProperty("javax.net.ssl.keyStoreProvider", name);
        System.setProperty("javax.net.ssl.keyStorePassword", new String(
            keyStorePass));
      } else {
        provider = Security.getProvider(name);
      }

      // init KeyStore with provider
      keyStore = KeyStore.getInstance("PKCS11", provider);
      keyStore.load(null, keyStorePass); // use 'keyPassword' here also?

      TrustManagerFactory factory = null;
      if (trustStorePath != null) {
        KeyStore trustKeyStore = KeyStore.getInstance("JKS");
        FileInputStream trustStream = null;
        try {
          trustStream = new FileInputStream(trustStorePath);
          trustKeyStore.load(trustStream, trustPass);
        } finally {
          if (trustStream != null) {
            trustStream.close();
            trustStream = null;
          }
        }

        factory = TrustManagerFactory.getInstance("SunX509");
        factory.init(trustKeyStore);
      }

      sslContext = SSLContext.getInstance(protocol);
      KeyManager[] keyManagers = new KeyManager[1];
      keyManagers[0] = new KeyStoreKeyManager(keyStore, keyPass);
      sslContext.init(keyManagers, (factory == null ? null : factory
          .getTrustManagers()), null);

      initialized = true;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * getConfiguredName()
   * <p>
   * 返回属性ConfiguredName
   * </p>
   * 
   * @return ConfiguredName
   */
  public String getConfiguredName() {
    return this.configuredName;
  }

  /**
   * getSslContext()
   * <p>
   * 返回属性SslContext
   * </p>
   * 
   * @return SslContext
   */
  public SSLContext getSslContext() {
    return sslContext;
  }

  /**
   * getKeyStore()
   * <p>
   * 返回属性KeyStore
   * </p>
   * 
   * @return keyStore
   */
  public KeyStore getKeyStore() {
    return keyStore;
  }

  /**
   * reset(). <br>
   * SSL销毁处理. <br>
   */
  public synchronized void reset() {
    if (provider != null) {
      Security.removeProvider(provider.getName());
    }
    sslContext = null;
    keyStore = null;
    initialized = false;
  }

  /**
   * 返回JCE提供者名称.
   * 
   * @return JCE提供者名称
   */
  public String getProviderName() {
    if (!initialized)
      return null;
    return provider.getName();
  }

  /**
   * Rethrows the given exception unchanged without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable thrown) throws T {
    throw (T) thrown;
  }
}
