package cn.com.talvevo.assp.client;

/**
 * 附加签名模式
 */
public class DSignMode {
    /** 简单方式 */
    public static final int SIMPLE = 0;

    /** 包含证书 */
    public static final int INCLUDE_CERT = 1;

    /** 包含原文 */
    public static final int INCLUDE_SOURCE = 2;

    /** 包含证书和原文 */
    public static final int INCLUDE_CERT_AND_SOURCE = 3;

    /** 后续签名 */
    public static final int SUBSEQUENT_VERIFY = 4;
}
