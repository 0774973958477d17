package app.ssl.provider;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

/**
 * Abstraction for classes encapsulating an SSLContext and KeyStore.
 * 
 * 
 */
public interface SslContextProvider {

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
  void initialize(String keyStorePath, char[] keyStorePass, char[] keyPass,
      String trustStorePath, char[] trustPass, String protocol)
      throws IOException, KeyManagementException, KeyStoreException,
      NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException;

  SSLContext getSslContext();

  /**
   * 返回属性KeyStore.
   * 
   * @return keyStore
   */
  KeyStore getKeyStore();

  /**
   * reset(). <br>
   * SSL销毁处理. <br>
   */
  void reset();

  String getProviderName();
}
