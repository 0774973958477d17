/*
 * Sends one request string over a new TCP connection and returns the whole reply as a string. The
 * request is four zero bytes followed by the UTF-8 body, after which the output side is shut down
 * to mark its end. From the reply, four header bytes are discarded and the rest is read until the
 * server closes the stream, then decoded as UTF-8.
 */
package cfca.ra.boc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketClient {

    public static final String ENCODE = "UTF-8";

    /**
     * 实现socket的通信功能
     * @param ip     拨入ip地址
     * @param port   拨入端口
     * @param req    请求信息
     * @return
     * @throws Exception
     */
    public static String getResponseFromClient(String ip,int port,String req) throws Exception{
        // Uses getTimeOut's default connect timeout of 1 second.
        return getResponseFromClient(ip, port, getTimeOut(), req);
    }

    /**
     * 实现socket的通信功能
     * @param ip   拨入ip地址
     * @param port 拨入端口
     * @param conTimeout 连接超时时间（秒）
     * @param req  请求信息
     * @return
     * @throws Exception
     */
    public static String getResponseFromClient(String ip,int port,int conTimeout,String req) throws Exception{
        StringBuffer res = new StringBuffer();
        Socket socket = new Socket();
        try {
        // The timeout is given in seconds and multiplied into milliseconds; it limits only the
        // connect, so reading can block until the server closes.
        socket.connect(new InetSocketAddress(ip, port), conTimeout * 1000);
        OutputStream socketOut = socket.getOutputStream();

        // 4字节报文头
        byte[] bytes = {0, 0, 0, 0};
        // The header is always four zero bytes, not a length of the body.
        socketOut.write(bytes);

        socketOut.write(req.getBytes(ENCODE));
        socketOut.flush();
        // Half-closes the socket so the server sees end of stream while the reply can still be
        // read.
        socket.shutdownOutput();
        DataInputStream inter = new DataInputStream(socket.getInputStream());

        res.append(new String(recv_bytes(inter), ENCODE));
        socketOut.close();
        inter.close();
        socket.close();

        return res.toString();
        } finally {
            // Closes the socket even when connect, write or read throws.
            socket.close();
        }
    }


    /**
     * 获取默认超时时间，1秒
     */
    private static int getTimeOut() {
        int d = 1;

        return d;
    }

    public static byte[] recv_bytes(InputStream in) throws IOException {

        ByteArrayOutputStream bStream = new ByteArrayOutputStream();

        byte buffer[] = new byte[8192];
        byte res[] = null;

        int r = 0;
        // 跳过4字节报文头
        byte tempFour[] = new byte[4];
        // Discards up to four bytes as the reply header before collecting the body.
        in.read(tempFour);
        try {
            while ((r = in.read(buffer)) != -1) {
                bStream.write(buffer, 0, r);
            }
            bStream.flush();
            res = bStream.toByteArray();

            buffer = null;
        } catch (Exception e) {
            // Prints the stack trace, then rethrows, so the caller still receives the failure.
            e.printStackTrace();
            buffer = null;
            throw e;
        } finally {
            buffer = null;
        }
        return res;
    }
}
