package cn.com.talvevo.assp.client;

/**
 * 信封模式.
 */
public class EnvelopMode {
    /** 简单模式 */
    public static final int SIMPLE = 0;

    /** 普通信封 */
    public static final int COMMON_ENVELOP = 1;

    /** 签名信封模式 */
    public static final int SIGN_ENVELOP = 2;
}
