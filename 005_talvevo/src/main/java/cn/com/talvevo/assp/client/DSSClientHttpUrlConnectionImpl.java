/*
 * Sends requests over java.net.HttpURLConnection. connect opens a POST connection to getServerURL
 * with output on, caching off and an XML UTF-8 content type. getConnection wraps that single
 * connection, so the caller writes the request to its output stream and reads the reply from its
 * input stream. close then closes the reply stream and disconnects. The streams work only between
 * connect and close, while httpUrlConnection is non-null.
 */
package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.client.processor.Connection;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Servlet 签名调用类
 */
public class DSSClientHttpUrlConnectionImpl extends BaseDSSClient implements DSSClient {

    private static final Log LOGGER;

    private HttpURLConnection httpUrlConnection;

    static Class loggerClass;

    static {
        // loggerClass is still null when the class initializes, so its own class is looked up by
        // name and cached for the logger.
        Class implClass = loggerClass;
        if (implClass == null) {
            try {
                implClass = Class.forName("cn.com.talvevo.assp.client.DSSClientHttpUrlConnectionImpl");
            } catch (ClassNotFoundException classnotfoundexception) {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
            loggerClass = implClass;
        }
        LOGGER = LogFactory.getLog(implClass);
    }

    /**
     * 实例化一个连接器对象
     */
    public DSSClientHttpUrlConnectionImpl() {
        super();
    }

    /**
     * 实例化一个连接器对象
     * 
     * @param props
     */
    public DSSClientHttpUrlConnectionImpl(Properties props) {
        super(props);
    }

    public void connect() throws CSSException {
        try {
            // openConnection only prepares the connection; network I/O begins when its streams are
            // first used.
            URL url = new URL(getServerURL());
            this.httpUrlConnection = (HttpURLConnection) url.openConnection();
            this.httpUrlConnection.setDoOutput(true);// 允许输出
            this.httpUrlConnection.setUseCaches(false);// 不用缓存
            this.httpUrlConnection.setRequestMethod("POST");// 设置请求方式
            this.httpUrlConnection.setRequestProperty("Content-Type",
                    "text/xml;charset=UTF-8");// 请求的内容类型
        } catch (ProtocolException e) {
            // ProtocolException and MalformedURLException are IOException subclasses, so they are
            // caught first. All three log the error and rethrow it as a CSSException with code
            // -10700000 and the cause.
            LOGGER.error(new StringBuffer("errorCode: ").append("-10700000").append(
                    ", errorMessage: ").append(e.getMessage()).toString(), e);
            throw new CSSException("-10700000", e.getMessage(), e);
        } catch (MalformedURLException e1) {
            LOGGER.error(new StringBuffer("errorCode: ").append("-10700000").append(
                    ", errorMessage: ").append(e1.getMessage()).toString(), e1);
            throw new CSSException("-10700000", e1.getMessage(), e1);
        } catch (IOException e2) {
            LOGGER.error(new StringBuffer("errorCode: ").append("-10700000").append(
                    ", errorMessage: ").append(e2.getMessage()).toString(), e2);
            throw new CSSException("-10700000", e2.getMessage(), e2);
        }
    }

    public void close() throws CSSException {
        if (this.httpUrlConnection != null) {
            try {
                // A fresh wrapper returns the connection's own input stream. If the reply has not
                // been read yet, this call can itself complete the request, and an error status
                // then surfaces as an IOException.
                InputStream in = getConnection().getInputStream();
                if (in != null) {
                    in.close();
                }
            } catch (IOException ioeRequestClose) {
                LOGGER.error("Close input stream occure error", ioeRequestClose);
                throw new CSSException("Close input stream occure error", ioeRequestClose);
            } finally {
                // This runs even when closing the stream fails. Nulling the field makes a second
                // close a no-op.
                this.httpUrlConnection.disconnect();
                this.httpUrlConnection = null;
            }
        }
    }

    /**
     * 获取连接
     * 
     * @return
     */
    protected Connection getConnection() {
        Connection connection = new Connection() {
            private InputStream in;
            public InputStream getInputStream() throws IOException {
                return (this.in == null ? DSSClientHttpUrlConnectionImpl.this.httpUrlConnection
                        .getInputStream()
                        : this.in);
            }

            public OutputStream getOutputStream() throws IOException {
                return DSSClientHttpUrlConnectionImpl.this.httpUrlConnection
                        .getOutputStream();
            }

            // Nothing happens here because connect and close on the client manage the underlying
            // connection.
            public void open() throws IOException {
            }

            public void close() throws IOException {
            }
        };
        return connection;
    }

    public HttpURLConnection getHttpUrlConnection() {
        return httpUrlConnection;
    }

}
