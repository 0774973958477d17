package app.protocol;

/**
 * FTP配置项静态配置key.
 * 
 */
public final class FtpConfigKeys {
    
    /**
     * Ftp/Sftp 传输模式key.
     */
    public static final String FTP_TRANS_MODE_KEY = "ftp.trans.mode";
    
    /**
     * Ftp/Sftp 签字文件传输key.
     */
    public static final String FTP_SIGN_TRANS_KEY = "ftp.sign.trans";
    
    /**
     * ftp.isretrive key.
     */
    public static final String FTP_IS_RETRIEVE_KEY = "ftp.isretrive";
    
    /**
     * 通知文件传输key.
     */
    public static final String FTP_NOTIFY_TRANS_KEY = "ftp.notify.trans";
    
    /**
     * Ftp/Sftp 传输模式第一项.
     */
    public static final char MODE_CHAR_1 = '1';
    
    /**
     * Ftp/Sftp 传输模式第二项.
     */
    public static final char MODE_CHAR_2 = '2';
    
    /**
     * Ftp/Sftp 传输模式第三项.
     */
    public static final char MODE_CHAR_3 = '3';
    
    /**
     * value 1值.
     */
    public static final String VALUE_1 = "1";
    
    /**
     * value 2值.
     */
    public static final String VALUE_2 = "2";
    
}
