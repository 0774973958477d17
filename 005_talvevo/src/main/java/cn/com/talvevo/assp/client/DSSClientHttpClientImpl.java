package cn.com.talvevo.assp.client;

import cn.com.talvevo.assp.client.processor.Connection;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DSSClientHttpClientImpl extends BaseDSSClient implements DSSClient {

    private static final Log LOGGER;

    private PostMethod method;

    static Class loggerClass;

    static {
        Class implClass = loggerClass;
        if (implClass == null) {
            try {
                implClass = Class.forName("cn.com.talvevo.assp.client.DSSClientHttpClientImpl");
            } catch (ClassNotFoundException classnotfoundexception) {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
            loggerClass = implClass;
        }
        LOGGER = LogFactory.getLog(implClass);
    }
    

    public DSSClientHttpClientImpl() {
        super();
    }

    /**
     * @param props
     */
    public DSSClientHttpClientImpl(Properties props) {
        super(props);
    }
    
    
    /**
     * 初始化
     */
    public void connect() throws CSSException {
    }

    /**
     * 关闭
     */
    public void close() throws CSSException {
    }

    protected Connection getConnection() {
    	
        Connection connection = new Connection() {

            private PipedOutputStream out;

            // 等待发送线程收到响应后再读取响应体
            public InputStream getInputStream() throws IOException {
                synchronized (DSSClientHttpClientImpl.this) {
                    try {
                        DSSClientHttpClientImpl.this.wait();
                    } catch (InterruptedException ie) {
                        DSSClientHttpClientImpl.LOGGER.error(ie.getMessage(), ie);
                        throw new IOException(ie.getMessage());
                    }
                    return DSSClientHttpClientImpl.this.method.getResponseBodyAsStream();
                }
            }

            public OutputStream getOutputStream() throws IOException {
                return out;
            }

            public void open() throws IOException {
                
                DSSClientHttpClientImpl.this.method = new PostMethod(DSSClientHttpClientImpl.this.getServerURL());

                out = new PipedOutputStream();
                DSSClientHttpClientImpl.this.method
                        .setRequestEntity(new InputStreamRequestEntity(new PipedInputStream(out)));
                DSSClientHttpClientImpl.this.method.setRequestHeader("Connection", "close");
                DSSClientHttpClientImpl.this.method.setRequestHeader("Content-type",
                        "text/xml; charset=UTF-8");

                Thread sendMessage = new Thread(new Runnable() {
                    public void run() {
                        HttpClient client = null;
                        int responseCode = 0;
                        try {
                            client = new HttpClient();
                            responseCode = client
                                    .executeMethod(DSSClientHttpClientImpl.this.method);
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                return;
                            }
                            synchronized (DSSClientHttpClientImpl.this) {
                                DSSClientHttpClientImpl.this.notifyAll();
                            }
                        } catch (HttpException he) {
                            DSSClientHttpClientImpl.LOGGER.error(he.getMessage(), he);
                            throw new RuntimeException(he.getMessage(), he);
                        } catch (IOException e) {
                            DSSClientHttpClientImpl.LOGGER.error(e.getMessage(), e);
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    }
                });
                sendMessage.start();
            }

            public void close() throws IOException {
                if (DSSClientHttpClientImpl.this.method != null) {
                    DSSClientHttpClientImpl.this.method.releaseConnection();
                    DSSClientHttpClientImpl.this.method = null;
                }
            }
        };
        return connection;
    }
}
