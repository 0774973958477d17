package app.ssl.provider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.ReflectionSocketFactory;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

public class ReflectiveSslSocketFactory implements SecureProtocolSocketFactory {
  private SocketFactory delegate;

  /**
   * Constructs SocketFactory.
   * 
   * @param delegate
   *          SocketFactory
   */
  public ReflectiveSslSocketFactory(SocketFactory delegate) {
    this.delegate = delegate;
  }

  /**
   * createSocket
   * 
   * @param socket
   *          Socket
   * @param host
   *          String
   * @param port
   *          int
   * @param autoclose
   *          boolean
   * @return Socket
   * @throws IOException
   */
  public Socket createSocket(Socket socket, String host, int port,
      boolean autoclose) {
    try {
      return ((SSLSocketFactory) delegate).createSocket(socket, host, port,
          autoclose);
    } catch (Throwable x) {
      throw sneakyThrow(x);
    }
  }

  /**
   * createSocket
   * 
   * @param host
   *          String
   * @param port
   *          int
   * @return Socket
   * @throws IOException
   */
  public Socket createSocket(String host, int port) {
    try {
      return ((SSLSocketFactory) delegate).createSocket(host, port);
    } catch (Throwable x) {
      throw sneakyThrow(x);
    }
  }

  /**
   * createSocket
   * 
   * @param host
   *          String
   * @param port
   *          int
   * @param laddress
   *          InetAddress
   * @param lport
   *          int
   * @return Socket
   * @throws IOException
   */
  public Socket createSocket(String host, int port, InetAddress laddress,
      int lport) {
    try {
      return ((SSLSocketFactory) delegate).createSocket(host, port, laddress,
          lport);
    } catch (Throwable x) {
      throw sneakyThrow(x);
    }
  }

  /**
   * createSocket
   * 
   * @param host
   *          String
   * @param port
   *          int
   * @param localAddress
   *          InetAddress
   * @param localPort
   *          int
   * @param params
   *          HttpConnectionParams
   * @return Socket
   * @throws IOException
   * @throws UnknownHostException
   * @throws ConnectTimeoutException
   */
  public Socket createSocket(String host, int port, InetAddress localAddress,
      int localPort, HttpConnectionParams params) throws IOException {

    if (params == null) {
      throw new IllegalArgumentException("Parameters may not be null");
    }

    int timeout = params.getConnectionTimeout();

    if (timeout == 0) {
      return createSocket(host, port, localAddress, localPort);
    }

    Socket socket = null;

    SocketFactoryHolder.setSocketFactory(delegate);

    socket = ReflectionSocketFactory.createSocket(SocketFactoryHolder.class
        .getName(), host, port, localAddress, localPort, timeout);

    if (socket == null) {
      socket = ControllerThreadSocketFactory.createSocket(this, host, port,
          localAddress, localPort, timeout);
    }

    return socket;
  }

  /**
   * equals
   * 
   * @param obj
   *          Object
   * @return boolean
   */
  @Override
  public boolean equals(Object obj) {
    if ((obj != null) && obj.getClass().equals(this.getClass())) {
      return true;
    }
    return false;
  }

  /**
   * hashCode
   * 
   * @return int
   */
  @Override
  public int hashCode() {
    return this.getClass().hashCode();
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
