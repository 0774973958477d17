package cn.com.talvevo.assp.client;

/**
 * 验证签名模式
 */
public class VerifySignMode {
    /** 标准验证模式 */
    public final static int STANDARD_VERIFY = 0;

    /** 摘要验证模式 */
    public final static int DIGEST_VERIFY = 1;

    /** 验证部分证书 */
    public final static int PART_VERIFY = 2;

    /** 国密验签模式 */
    public final static int P1_STANDARD_VERIFY = 3;
}
