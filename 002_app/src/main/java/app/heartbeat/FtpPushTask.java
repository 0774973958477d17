/*
 * Uploads every entry in a local outbox directory to an FTP server on each timer run. It writes a
 * .bak copy of each file to a backup directory while streaming it, and deletes the source once the
 * server confirms the transfer. One connection and login serve the whole batch, and if connecting
 * or login fails nothing is sent. A failure on one file is logged and the loop moves on to the
 * next, so one bad file does not stop the batch.
 */
package app.heartbeat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import app.client.ClientConfig;

/**
 * 文件上传定时任务类
 */
public class FtpPushTask extends TimerTask {
    private static Log log = LogFactory.getLog(FtpPushTask.class);
    private ClientConfig config;
    /**
     * Read once in the constructor, so later changes to the config's switch do not affect this
     * task.
     */
    private boolean enabled = false;

    public FtpPushTask(ClientConfig config) {
    	log.info("ftp文件推送任务启动，构造 FTPTask 实例.....");
        this.config = config;
        this.enabled = config.isSwitchOn();
    }

    @Override
    public void run() {
        if (enabled) {
            // ftp配置
            String serverIp = config.getServerIp();
            int port = config.getServerPort();
            String userId = config.getUserId();
            String password = config.getPassword();
            String ftpFile = config.getFtpFile();
            String localFile = config.getLocalFile();
            String backFile = config.getLocalFileBackup();

            // 待发送文件列表
            File file = new File(localFile);
            // list() returns null when the path is not a readable directory; that case and an
            // empty directory both give size 0, so no connection is opened.
            String[] fileNames = file.list();
            int size = fileNames == null ? 0 : fileNames.length;

            FileInputStream fileInputStream = null;
            OutputStream telnetOutputStream = null;
            FileOutputStream backupStream = null;
            FTPClient ftpClient = null;

            if (size > 0) {
                ftpClient = new FTPClient();
                try {
                    ftpClient.connect(serverIp, port);
                    // login reports rejected credentials by returning false, so the reply text is
                    // raised as an IOException to share the failure path.
                    if (!ftpClient.login(userId, password)) {
                        throw new IOException(ftpClient.getReplyString());
                    }
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                } catch (Exception e) {
                    log.error("ftp连接失败....");
                    // Setting size to zero skips the upload loop; the disconnect at the end still
                    // runs because ftpClient is non-null.
                    size = 0;
                }
            }
            for (int i = 0; i < size; i++) {
                String sourceFileName = fileNames[i];
                String pushFileName = fileNames[i];
                log.info("推送文件：" + pushFileName);
                try {
                    // Paths are built by plain concatenation, so localFile, ftpFile and backFile
                    // must each end with a path separator, e.g. "/out/" + "a.txt".
                    File file1 = new File(localFile + sourceFileName);
                    // Opens the upload; a null stream means the server refused it, and its reply
                    // text becomes the exception message.
                    telnetOutputStream = ftpClient.storeFileStream(ftpFile + pushFileName);
                    if (telnetOutputStream == null) {
                        throw new IOException(ftpClient.getReplyString());
                    }
                    // 创建备份文件
                    String backFileName = backFile + sourceFileName + ".bak";
                    File backFileTemp = new File(backFileName);
                    if (!backFileTemp.exists()) {
                        backFileTemp.createNewFile();
                    }
                    // FileOutputStream truncates, so a backup from an earlier push of the same
                    // name is overwritten.
                    backupStream = new FileOutputStream(backFileTemp);
                    // 源文件资源流
                    fileInputStream = new FileInputStream(file1);

                    byte[] midBuf = new byte[1024];
                    int len;
                    // Each chunk goes to the server and the backup in the same pass, so the source
                    // is read only once.
                    while ((len = fileInputStream.read(midBuf)) != -1) {
                        telnetOutputStream.write(midBuf, 0, len);
                        backupStream.write(midBuf, 0, len);
                    }
                    log.info("文件 “" + pushFileName + "”备份成功");
                    //释放资源
                    fileInputStream.close();
                    backupStream.close();
                    telnetOutputStream.close();
                    if (!ftpClient.completePendingCommand()) {
                        throw new IOException(ftpClient.getReplyString());
                    }
                    // The source is deleted only after the server confirmed the upload; a failed
                    // delete is silent, and the file is pushed again next run.
                    if (file1.delete()) {
                        log.info("文件 “" + pushFileName + "”删除成功");
                    }
                } catch (IOException e) {
                    // Only IOException is caught per file; a failed file stays in the outbox and
                    // the loop continues.
                    log.error ("文件 “" + pushFileName +"”推送失败");
                } finally {
                    try {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                        if (backupStream != null) {
                            backupStream.close();
                        }
                        if (telnetOutputStream != null) {
                            telnetOutputStream.close();
                        }
                    } catch (IOException e) {
                        log.error("文件流关闭失败");
                    }
                }
            }
            try {
                if (ftpClient != null) {
                    // Closes the single connection once, after the whole batch.
                    ftpClient.disconnect();
                }
            } catch (IOException e) {
            	log.error("ftp关闭失败.....");
            }
        }
    }
}
