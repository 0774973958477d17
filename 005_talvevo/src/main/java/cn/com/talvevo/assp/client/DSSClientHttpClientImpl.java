/*
 * Sends each request as a Commons HttpClient POST whose body is streamed through a pipe. The
 * Connection from getConnection is used in order. open creates the PostMethod on the outer
 * instance and starts a sending thread. The caller then writes the request to getOutputStream.
 * getInputStream closes the write end, waits for that thread, and returns the response body or
 * rethrows its failure. Finally, close ends the pipe and releases the method. The two threads wait
 * and notify on the outer instance's monitor, and connect and close on the client itself do
 * nothing.
 */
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

    /**
     * The current request is replaced on each open and cleared by the Connection's close. Both the
     * sending thread and getInputStream read it.
     */
    private PostMethod method;

    static Class loggerClass;

    static {
        // loggerClass is still null when this runs, so the class is looked up by name and cached.
        // A lookup failure surfaces as NoClassDefFoundError.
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

            private PipedInputStream in;

            // 发送线程结束时置为true；failure为其失败原因
            private boolean answered;

            private IOException failure;

            // 等待发送线程收到响应后再读取响应体
            public InputStream getInputStream() throws IOException {
                // Without this close, the sending thread would keep waiting for more body bytes
                // and never set answered, so the wait below would not return.
                out.close();// 请求报文结束（日志包装的输出流不关闭管道）
                synchronized (DSSClientHttpClientImpl.this) {
                    try {
                        // The loop rechecks the flag, so it works whether the thread finished
                        // before wait was entered or a wakeup comes early. It waits on the same
                        // monitor the thread notifies.
                        while (!answered) {
                            DSSClientHttpClientImpl.this.wait();
                        }
                    } catch (InterruptedException ie) {
                        DSSClientHttpClientImpl.LOGGER.error(ie.getMessage(), ie);
                        throw new IOException(ie.getMessage());
                    }
                    if (failure != null) {
                        throw failure;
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
                in = new PipedInputStream(out);
                // The body is read from the pipe, so the caller's writes to out become the POST
                // body as executeMethod consumes them.
                DSSClientHttpClientImpl.this.method
                        .setRequestEntity(new InputStreamRequestEntity(in));
                DSSClientHttpClientImpl.this.method.setRequestHeader("Connection", "close");
                DSSClientHttpClientImpl.this.method.setRequestHeader("Content-type",
                        "text/xml; charset=UTF-8");

                // Sending runs on its own thread because executeMethod blocks reading the pipe
                // until the caller has written and closed it. Doing both on one thread would
                // deadlock.
                Thread sendMessage = new Thread(new Runnable() {
                    public void run() {
                        HttpClient client = null;
                        int responseCode = 0;
                        try {
                            client = new HttpClient();
                            responseCode = client
                                    .executeMethod(DSSClientHttpClientImpl.this.method);
                            // Any status other than 200, for example 500, is recorded as an
                            // IOException carrying that code, which getInputStream rethrows.
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                failure = new IOException("Server returned HTTP response code: " + responseCode);
                            }
                        } catch (HttpException he) {
                            DSSClientHttpClientImpl.LOGGER.error(he.getMessage(), he);
                            failure = he;
                        } catch (IOException e) {
                            DSSClientHttpClientImpl.LOGGER.error(e.getMessage(), e);
                            failure = e;
                        } finally {
                            try {
                                in.close();// 未读取的请求报文不再等待写入
                            } catch (IOException e) {
                                DSSClientHttpClientImpl.LOGGER.error(e.getMessage(), e);
                            }
                            // This is set in finally so the waiting caller wakes on success and on
                            // every failure path.
                            synchronized (DSSClientHttpClientImpl.this) {
                                answered = true;
                                DSSClientHttpClientImpl.this.notifyAll();
                            }
                        }
                    }
                });
                sendMessage.start();
            }

            // This also ends the request if getInputStream was never called. It releases the
            // method without waiting for the sending thread.
            public void close() throws IOException {
                if (out != null) {
                    out.close();// 请求报文结束，发送线程不再等待写入
                }
                if (DSSClientHttpClientImpl.this.method != null) {
                    DSSClientHttpClientImpl.this.method.releaseConnection();
                    DSSClientHttpClientImpl.this.method = null;
                }
            }
        };
        return connection;
    }

    public PostMethod getMethod() {
        return method;
    }
}
