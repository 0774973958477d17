/*
 * Sets up SSL for the process in static state. initialize reads the default config and gets an
 * SslContextProvider from a static no-argument factory method named in "provider". It initializes
 * that provider with the key and trust stores and decrypted passwords, then registers it as
 * commons HttpClient's "https" protocol. Finally it builds the "signer" SecurityProvider over the
 * provider's key store. initializeForPush repeats the SSL steps from configureforpush.properties
 * with its own provider and flag but no signer. Both register under "https", so the later call
 * replaces the earlier registration.
 */
package app.ssl;

import app.config.ConfigLoader;
import app.report.PasswordHasher;
import app.ssl.provider.ReflectiveSslSocketFactory;
import app.ssl.provider.SslContextProvider;
import app.signature.SecurityProvider;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SslBootStrap.
 * 
 * 
 * 
 */
public final class SslBootstrap {
  /** SSL已初始化. */
  private static boolean initialized = false;

  /** 日志记录器. */
  protected static final Log log = LogFactory.getLog(SslBootstrap.class);

  private static SslContextProvider provider;

  private static SecurityProvider sign;

  private static String cipherKey = null;

  /**
   * SSL初始化.
   */
  public static synchronized void initialize() {
    if (initialized) {
      return;
    }

    ConfigLoader config = ConfigLoader.getDefault();
    if (config.getBoolean("ssl.debug", false)) {
      System.setProperty("javax.net.ssl.debug", "all");
      System.setProperty("javax.net.debug", "all");
    }
    if (config.getBoolean("security.debug", false)) {
      System.setProperty("java.security.debug", "all");
    }

    // Initialize the factory used for SSL sockets
    String provider_name = config.getString2("provider");
    String provider_factory = "getInstance";
    // The value is split at its last dot into class and factory method, e.g.
    // "a.b.Factory.getInstance" gives class "a.b.Factory" and method "getInstance". A bare
    // "a.b.Factory" would be read as class "a.b" and method "Factory". With no dot, the whole
    // value is the class and getInstance is used.
    int dot = provider_name.lastIndexOf(".");
    if (dot > 0) {
      provider_factory = provider_name.substring(dot + 1);
      provider_name = provider_name.substring(0, dot);
    }
    try {
      provider = (SslContextProvider) Class.forName(provider_name)
          .getMethod(provider_factory, new Class[] {}).invoke(null,
              new Object[] {});
    } catch (Exception ex) {
      // Reflection's checked exceptions leave here unchanged and unwrapped.
      throw sneakyThrow(ex);
    }

    String keyStorePath = config.getResourcePath("keyStorePath");
    String keyStorePass = config.getString2("keyStorePassword");
    keyStorePass = decrypt(keyStorePass);
    // A missing key store password becomes an empty array rather than null.
    if (keyStorePass == null) {
      keyStorePass = "";
    }
    String keyPass = config.getString2("keyPassword");
    keyPass = decrypt(keyPass);
    // With no separate key password, the key store password also unlocks the private keys.
    if (keyPass == null) {
      keyPass = keyStorePass;
    }

    String trustStorePath = config.getResourcePath("trustStorePath");
    String trustPass = config.getString2("trustStorePassword");
    trustPass = decrypt(trustPass);
    if (trustPass == null) {
      trustPass = "";
    }
    String protocol = config.getString3("protocol", "TLS");

    int port = config.getInt("port", 443);

    try {
      provider.initialize(keyStorePath, keyStorePass.toCharArray(),
          keyPass.toCharArray(), trustStorePath, trustPass.toCharArray(),
          protocol);
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }
    // Enable protocol in http client
    SSLSocketFactory secure = provider.getSslContext().getSocketFactory();
    // The registration is global to HttpClient, so every later https connection without its own
    // Protocol uses this socket factory and port.
    Protocol
        .registerProtocol(
            "https",
            new Protocol("https", new ReflectiveSslSocketFactory(secure), port));

    String signer = config.getString2("signer");
    // The alias may be null; it is passed to the signer as is.
    String alias = config.getString3("keyAlias", null);
    try {
      sign = (SecurityProvider) Class.forName(signer).getConstructor(
          new Class[] {}).newInstance(new Object[] {});
      sign
          .initialize(provider.getKeyStore(), keyPass.toCharArray(), alias);
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }

    // Set only after every step succeeds, so an exception leaves initialized false and the next
    // call starts again.
    initialized = true;
  }

  private static boolean pushInitialized = false;

  private static SslContextProvider pushProvider;

  /**
   * SSL初始化.
   */
  public static synchronized void initializeForPush() {
    if (pushInitialized) {
      return;
    }

    // Reads its own file, not the default config, so the push connection can use different stores
    // and passwords.
    ConfigLoader config = ConfigLoader.forFile("configureforpush.properties");
    if (config.getBoolean("ssl.debug", false)) {
      System.setProperty("javax.net.ssl.debug", "all");
      System.setProperty("javax.net.debug", "all");
    }
    if (config.getBoolean("security.debug", false)) {
      System.setProperty("java.security.debug", "all");
    }

    // Initialize the factory used for SSL sockets
    String provider_name = config.getString2("provider");
    String provider_factory = "getInstance";
    int dot = provider_name.lastIndexOf(".");
    if (dot > 0) {
      provider_factory = provider_name.substring(dot + 1);
      provider_name = provider_name.substring(0, dot);
    }
    try {
      pushProvider = (SslContextProvider) Class.forName(provider_name)
          .getMethod(provider_factory, new Class[] {}).invoke(null,
              new Object[] {});
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }

    String keyStorePath = config.getResourcePath("keyStorePath");
    String keyStorePass = config.getString2("keyStorePassword");
    keyStorePass = decrypt(keyStorePass);
    if (keyStorePass == null) {
      keyStorePass = "";
    }
    String keyPass = config.getString2("keyPassword");
    keyPass = decrypt(keyPass);
    if (keyPass == null) {
      keyPass = keyStorePass;
    }

    String trustStorePath = config.getResourcePath("trustStorePath");
    String trustPass = config.getString2("trustStorePassword");
    trustPass = decrypt(trustPass);
    if (trustPass == null) {
      trustPass = "";
    }
    String protocol = config.getString3("protocol", "TLS");

    int port = config.getInt("port", 443);

    try {
      pushProvider.initialize(keyStorePath, keyStorePass.toCharArray(),
          keyPass.toCharArray(), trustStorePath, trustPass.toCharArray(),
          protocol);
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }
    // Enable protocol in http client
    SSLSocketFactory secure = pushProvider.getSslContext().getSocketFactory();
    Protocol
        .registerProtocol(
            "https",
            new Protocol("https", new ReflectiveSslSocketFactory(secure), port));

    // This flag and pushProvider are separate from the main ones, and reset clears neither.
    pushInitialized = true;
  }

  /**
   * Values of 16 characters or fewer pass through as plain text, e.g. "abc123" (6 chars). Longer
   * values go to PasswordHasher.verify with cipherKey. If that throws, the input is logged at
   * debug and returned unchanged, and null stays null.
   */
  public static String decrypt(String keyStorePass) {
    if (keyStorePass == null || keyStorePass.length() <= 16) {
      return keyStorePass;
    }
    try {
      keyStorePass = PasswordHasher.verify(keyStorePass, cipherKey);
    } catch (Exception e) {
      log.debug(e);
    }
    return keyStorePass;
  }

  /**
   * Initializes on first use, so callers need not call initialize first.
   */
  public static synchronized SecurityProvider getSigner() {
    if (!initialized) {
      initialize();
    }
    return sign;
  }

  /**
   * Calls the main provider's reset before clearing the fields, so the next initialize reloads
   * stores instead of meeting the provider's own already-initialized guard.
   */
  public static synchronized void reset() {
    if (!initialized) {
      return;
    }
    provider.reset();
    provider = null;
    sign = null;
    initialized = false;
  }

  /**
   * Rethrows the given exception unchanged without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(
      Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call, so the compiler asks for no throws clause;
    // the cast is erased, so the original throwable propagates. Callers write "throw
    // sneakyThrow(ex)" so the compiler sees the branch end.
    throw (T) thrown;
  }
}
