/*
 * Singleton SslContextProvider that builds an SSLContext from file-based stores. The key store is
 * read as PKCS12 for ".pfx" paths and as JKS otherwise, then feeds a SunX509 key manager. The
 * trust store is built from a ".cer" certificate file or loaded in the default store type. When
 * the default config's "b2e0000.switch" is "true", a successful initialize also writes the first
 * key-store certificate's expiry date into the monitor info properties file as "caendtime". The
 * initialized guard makes repeat calls no-ops until reset.
 */
package app.ssl.provider;

import app.config.ConfigLoader;
import app.heartbeat.MonitorInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * SslContextProvider for default JCE (SunJCE).
 * 
 * 
 */
public class JksSslContextProvider implements SslContextProvider {

  /**
   * getInstance always returns this one object, so callers that fetch it separately share its key
   * store, context and initialized flag.
   */
  private static JksSslContextProvider INSTANCE = new JksSslContextProvider(
      "SUN");

  /** SSL已初始化. */
  private boolean initialized = false;

  /** JCE提供者名称. */
  private String configuredName = null;

  private SSLContext sslContext;

  private KeyStore keyStore;

  /**
   * Private constructor capturing the name of the JCE provider.
   */
  private JksSslContextProvider(String name) {
    this.configuredName = name;
  }

  public static JksSslContextProvider getInstance() {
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
   * @throws IOException
   * @throws KeyManagementException
   * @throws NoSuchAlgorithmException
   * @throws CertificateException
   * @throws UnrecoverableKeyException
   * @throws KeyStoreException
   * 
   */
  public synchronized void initialize(String keyStorePath,
      char[] keyStorePass, char[] keyPass, String trustStorePath,
      char[] trustPass, String protocol) throws IOException,
      KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
      UnrecoverableKeyException, CertificateException {
    if (initialized) {
      return;
    }

    KeyManagerFactory keys = null;
    FileInputStream keyStream = null;
    // With no key store path, no key managers are built and the context offers no client
    // certificate; the key store field keeps its previous value.
    if (keyStorePath != null) {
      // The extension test ignores case, e.g. "client.PFX" is read as PKCS12.
      if (keyStorePath.toLowerCase().endsWith(".pfx")) {
        keyStore = KeyStore.getInstance("PKCS12");
      } else {
        keyStore = KeyStore.getInstance("JKS");
      }

      try {
        keyStream = new FileInputStream(keyStorePath);
        keyStore.load(keyStream, keyStorePass);
      } finally {
        if (keyStream != null) {
          keyStream.close();
          keyStream = null;
        }
      }

      keys = KeyManagerFactory.getInstance("SunX509");
      keys.init(keyStore, keyPass);
    }
    TrustManagerFactory factory = null;
    if (trustStorePath != null) {
      KeyStore dbStore = KeyStore.getInstance(KeyStore.getDefaultType());

      try {
        keyStream = new FileInputStream(trustStorePath);
        // All certificates in a ".cer" file go into an empty store, each under its serial number
        // in base 36 (serial 35 becomes alias "z"). A certificate with the same serial replaces
        // the earlier entry.
        if (trustStorePath.toLowerCase().endsWith(".cer")) {
          CertificateFactory cFactory = CertificateFactory.getInstance("X509");
          Collection certs = cFactory.generateCertificates(keyStream);
          dbStore.load(null, null);
          for (X509Certificate c : (Collection<X509Certificate>) certs) {
            dbStore.setCertificateEntry(
                c.getSerialNumber().toString(Character.MAX_RADIX), c);
          }
        } else {
          dbStore.load(keyStream, trustPass);
        }
      } finally {
        if (keyStream != null) {
          keyStream.close();
          keyStream = null;
        }
      }

      // With no trust store path, factory stays null and SSLContext.init falls back to the JSSE
      // default trust managers.
      factory = TrustManagerFactory.getInstance("SunX509");
      factory.init(dbStore);
    }

    sslContext = SSLContext.getInstance(protocol);
    sslContext.init((keys == null ? null : keys.getKeyManagers()),
        (factory == null ? null : factory.getTrustManagers()), null);

    // Set before the expiry step, so a failure there does not undo the SSL setup.
    initialized = true;

    if ("true".equals(ConfigLoader.getDefault().getString2("b2e0000.switch"))) {
      FileInputStream ins = null;
      FileOutputStream osw = null;
      try {
        // A new stream is opened because the first one is already closed. Any failure in this
        // block, including a null key store path, is swallowed and leaves the monitor file
        // unchanged.
        keyStream = new FileInputStream(keyStorePath);
        String endTime = readExpiryDate(keyStore, keyStream, keyStorePass);
        String fileName = MonitorInfo.getInstance().getMonitorInfoFile();
        File file = new File(fileName);
        ins = new FileInputStream(file);

        Properties properties = new Properties();
        properties.load(ins);
        // Existing properties are read first so that rewriting the file keeps every other key and
        // only sets caendtime.
        properties.setProperty("caendtime", endTime);

        osw = new FileOutputStream(file);
        properties.store(osw, "");
      } catch (Exception e) {
      } finally {
        if (keyStream != null) {
          keyStream.close();
          keyStream = null;
        }
        if (ins != null) {
          ins.close();
          ins = null;
        }
        if (osw != null) {
          osw.close();
          osw = null;
        }
      }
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
   * Reloads the given store from the stream, closes the stream itself, and formats the notAfter
   * date of the certificate under the first alias as yyyy-MM-dd. Any failure, such as an empty
   * store or a non-X509 entry, yields "".
   */
  public String readExpiryDate(KeyStore keyStore, FileInputStream fileIs,
      char[] pwd) {
    String aliase = null;
    String ret = "";
    try {
      keyStore.load(fileIs, pwd);
      fileIs.close();

      Enumeration key = keyStore.aliases();
      if (key.hasMoreElements()) {
        aliase = (String) key.nextElement();
      }
      Certificate cert = keyStore.getCertificate(aliase);
      Date enddate = ((X509Certificate) cert).getNotAfter();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      String expiryDate = sdf.format(enddate);
      if (expiryDate == null) {
        expiryDate = "";
      }
      ret = expiryDate;
    } catch (Exception e) {
      ret = "";
    }
    return ret;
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
    // Clearing the flag lets the next initialize rebuild everything from the files.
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
    // Always returns the fixed name, independent of configuredName.
    return "SUNJCE";
  }
}
