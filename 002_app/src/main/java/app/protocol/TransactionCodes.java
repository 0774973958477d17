package app.protocol;

/**
 * 交易码常量定义.
 * 
 */
public class TransactionCodes
{

    /**
     * 方法参数名称.
     */
    public static final String METHOD_PARAM_NAME = "_method";

    /**
     * 基本参数名称.
     */
    public static final String PARAM_NAME = "_param";

    /**
     * 交易码X000010001.
     */
    public static final String TRAN_CODE_X000010001 = "<trncod>X000010001</trncod>";

    /**
     * 交易码X000020001.
     */
    public static final String TRAN_CODE_X000020001 = "<trncod>X000020001</trncod>";
    
    /**
     * 交易码X000030001.
     */
    public static final String TRAN_CODE_X000030001 = "<trncod>X000030001</trncod>";
    /**
     * 交易码C000020001.
     */
    public static final String TRAN_CODE_C000020001 = "<trncod>C000020001</trncod>";

    /**
     * 交易码C000030001.
     */
    public static final String TRAN_CODE_C000030001 = "<trncod>C000030001</trncod>";

    /**
     * 交易码C000040001.
     */
    public static final String TRAN_CODE_C000040001 = "<trncod>C000040001</trncod>";

    /**
     * 交易码C000050001.
     */
    public static final String TRAN_CODE_C000050001 = "<trncod>C000050001</trncod>";

    /**
     * 交易码C000060001.
     */
    public static final String TRAN_CODE_C000060001 = "<trncod>C000060001</trncod>";
    
    /**
     * 交易码C000070001.
     */
    public static final String TRAN_CODE_C000070001 = "<trncod>C000070001</trncod>";

    /**
     * 交易码C000080001.
     */
    public static final String TRAN_CODE_C000080001 = "<trncod>C000080001</trncod>";
    
    /**
     * 应用标识参数名.
     */
    public static final String APP_KEY_PARAM = "_app_key";

    /**
     * 时间戳.
     */
    public static final String TIMESTAMP_PARAM = "_timestamp";
    
    /**
     * 签名.
     */
    public static final String SIGN_PARAM = "_sign";
    
    /**
     * 密钥.
     */
    public static final String SECRET_KEY = "secret";
    
}
