package app.protocol;

/**
 * 配置参数保存的key.
 */
public class ProtocolKeys
{

    /** 编码格式. */
    public static final String ENCODING_UTF8 = "UTF-8";
    
    /** 报文数据日志名称. */
    public static final String DATAGRAM_LOGGER_NAME = "datagram";

    /** timeout超时设置. */
    public static final String TIMEOUT_VALUE = "120";

    /** 缓冲区大小. */
    public static final int BUFFER_SIZE = 4096;

    /** HTTP GET方法名称. */
    public static final String HTTP_GET = "GET";

    /** HTTP POST方法名称. */
    public static final String HTTP_POST = "POST";

    /** 报文内容类型前缀. */
    public static final String XML_CONTENT_TYPE_PREFIX = "text/xml; charset=";

    /** 是. */
    public static final String FLAG_TRUE = "1";

    /** 否. */
    public static final String FLAG_FALSE = "0";

    /** 请求类型key值. */
    public static final String REQUEST_TYPE_KEY = "reqtp";

    /** 响应类型key值. */
    public static final String RESPONSE_TYPE_KEY = "rsptp";
    
    /** 系统名称. */
    public static final String BOCB2E_SYSTEM = "bocb2e";
    
    /** version key值. */
    public static final String VERSION_KEY = "version";

    /** encoding key值. */
    public static final String ENCODING_KEY = "encoding";

    /** locale key值. */
    public static final String LOCALE_KEY = "locale";

    /** timezone key值. */
    public static final String TIMEZONE_KEY = "timezone";
    
    /** 响应交易请求字段B001. */
    public static final String FIELD_B001 = "B001";
    
    /** 响应交易请求字段B002. */
    public static final String FIELD_B002 = "B002";
    
    /** 响应交易请求字段B003. */
    public static final String FIELD_B003 = "B003";
    
    /** 响应交易请求字段B207. */
    public static final String FIELD_B207 = "B207";
    
    /** 响应交易请求字段B052. */
    public static final String FIELD_B052 = "B052";
    
    /** 响应交易请求字段B301. */
    public static final String FIELD_B301 = "B301";

    /** 响应交易请求字段B074. */
    public static final String FIELD_B074 = "B074";

    /** 响应交易请求字段B209. */
    public static final String FIELD_B209 = "B209";
    
    /** 响应交易请求字段B145. */
    public static final String FIELD_B145 = "B145";
    
    /** 响应交易请求字段B251. */
    public static final String FIELD_B251 = "B251";
    
    /** 响应交易请求字段B255. */
    public static final String FIELD_B255 = "B255";
    
    /** 响应交易请求字段B498. */
    public static final String FIELD_B498 = "B498";

    /** 响应交易请求字段B053. */
    public static final String FIELD_B053 = "B053";
    
    /** head. */
    public static final String HEAD_ELEMENT = "head";

    /** trncod. */
    public static final String TRNCOD_ELEMENT = "trncod";

    /** trnid. */
    public static final String TRNID_ELEMENT = "trnid";

    /** termid. */
    public static final String TERMID_ELEMENT = "termid";
    
    /** ceitinfo. */
    public static final String CEITINFO_ELEMENT = "ceitinfo";
    
    /** usbkey. */
    public static final String USBKEY_ELEMENT = "usbkey";
    
    /** custid. */
    public static final String CUSTID_ELEMENT = "custid";
   
    /** cusopr. */
    public static final String CUSOPR_ELEMENT = "cusopr";

    /** token. */
    public static final String TOKEN_ELEMENT = "token";
    
    /** trans. */
    public static final String TRANS_ELEMENT = "trans";
    
    /** trn. */
    public static final String TRN_ELEMENT = "trn";

    /** rq. */
    public static final String RQ_ELEMENT = "rq";

    /** rs. */
    public static final String RS_ELEMENT = "rs";

    /** '-'. */
    public static final String DASH = "-";
    
    /** status. */
    public static final String STATUS_ELEMENT = "status";
    
    /** rspcod. */
    public static final String RSPCOD_ELEMENT = "rspcod";
    
    /** rspmsg. */
    public static final String RSPMSG_ELEMENT = "rspmsg";
    
    /** insid. */
    public static final String INSID_ELEMENT = "insid";

    /** fractn. */
    public static final String FRACTN_ELEMENT = "fractn";

    /** actacn. */
    public static final String ACTACN_ELEMENT = "actacn";
    
    /** toactn. */
    public static final String TOACTN_ELEMENT = "toactn";
    
    /** trnamt. */
    public static final String TRNAMT_ELEMENT = "trnamt";

    /** trfdate. */
    public static final String TRFDATE_ELEMENT = "trfdate";
    
    /** payeeid. */
    public static final String PAYEE_ID_ELEMENT = "payeeid";

    /** trntyp. */
    public static final String TRNTYP_ELEMENT = "trntyp";
    
    /** pybamt. */
    public static final String PYBAMT_ELEMENT = "pybamt";

    /** pybnum. */
    public static final String PYBNUM_ELEMENT = "pybnum";
   
    /** mdactn. */
    public static final String MDACTN_ELEMENT = "mdactn";

    /** random. */
    public static final String RANDOM_ELEMENT = "random";
    
    /** custdt. */
    public static final String CUSTDT_ELEMENT = "custdt";

    /** oprpwd. */
    public static final String OPRPWD_ELEMENT = "oprpwd";

    /** oldpwd. */
    public static final String OLDPWD_ELEMENT = "oldpwd";

    /** newpwd. */
    public static final String NEWPWD_ELEMENT = "newpwd";
    
    /** b2e0001. */
    public static final String TRN_CODE_B2E0001 = "b2e0001";
    
    /** b2e0002. */
    public static final String TRN_CODE_B2E0002 = "b2e0002";
    
    /** b2e0021. */
    public static final String TRN_CODE_B2E0021 = "b2e0021";
    
    /** b2e0043. */
    public static final String TRN_CODE_B2E0043 = "b2e0043";
       
    /** data. */
    public static final String DATA_ELEMENT = "data";

    /** b2eerror. */
    public static final String B2E_ERROR_ELEMENT = "b2eerror";

    /** serial. */
    public static final String SERIAL_ELEMENT = "serial";

    /** config. */
    public static final String CONFIG_ELEMENT = "config";

    /** command. */
    public static final String COMMAND_ELEMENT = "command";

    /** trntype. */
    public static final String TRNTYPE_ELEMENT = "trntype";

    /** obssmsgid. */
    public static final String OBSS_MSG_ID_ELEMENT = "obssmsgid";

    /** pushnum. */
    public static final String PUSH_NUM_ELEMENT = "pushnum";

    /** ibknum. */
    public static final String IBK_NUM_ELEMENT = "ibknum";

    /** begnum. */
    public static final String BEG_NUM_ELEMENT = "begnum";

    /** date. */
    public static final String DATE_ELEMENT = "date";

    /** datescope. */
    public static final String DATE_SCOPE_ELEMENT = "datescope";

    /** from. */
    public static final String FROM_ELEMENT = "from";

    /** to. */
    public static final String TO_ELEMENT = "to";
    
    /** b2e0035. */
    public static final String TRN_CODE_B2E0035 = "b2e0035";
    
    /** b2e0060. */
    public static final String TRN_CODE_B2E0060 = "b2e0060";
   
     /** 参数: mgraccno. */
    public static final String MGR_ACC_NO_ELEMENT = "mgraccno";

    /** 错误码B107. */
    public static final String RSPCOD_B107 = "<rspcod>B107</rspcod>";
    
    /** 错误码1033. */
    public static final String RSPCOD_1033 = "<rspcod>1033</rspcod>";

    /** 包名. */
    public static final String B2E_PACKAGE_NAME = "com.bocsoft.b2e.auto";
    
    /** totalnum. */
    public static final String TOTAL_NUM_OPEN_TAG = "<totalnum>";
    
    /** /totalnum. */
    public static final String TOTAL_NUM_CLOSE_TAG = "</totalnum>";
    
    /** request xml. */
    public static final String REQ_XML_KEY = "reqXml";

    /** response xml. */
    public static final String RSP_XML_KEY = "rspXml";
    
    /** xslt目录. */
    public static final String XSLT_DIR = "/xslt/";
    
    /** xslt for request. */
    public static final String XSLT_RQ_SUFFIX = "_rq.xslt";
    
    /** xslt for response. */
    public static final String XSLT_RS_SUFFIX = "_rs.xslt";
    
    /** b2e0005. */
    public static final String TRN_CODE_B2E0005 = "b2e0005";
    
    /** STRING_SUFFIX. */
    public static final String STRING_SUFFIX = ".string";
    
    /** b2emodelInstance. */
    public static final String MODEL_INSTANCE_NAME = "b2emodelInstance";
    
    /** b2emodel.xml. */
    public static final String MODEL_FILE_NAME = "b2emodel.xml";
    
    /** 版本号. */
    public static final String VERSION_NUMBER = "0.0.0.1";
    
    /** 系统ID. */
    public static final String ACI_SYSTEM_ID = "ACI1";
	
	/** flag for 4. */
    public static final String FLAG_FOUR = "4";
    
	/** 空字符串. */
    public static final String EMPTY_STRING = "";
    
	/** acinformationop. */
    public static final String AC_INFORMATION_OP = "acinformationop";
    
    /** transdate. **/
    public static final String TRANS_DATE_ELEMENT = "transdate";
    
    /** transtype. **/
    public static final String TRANS_TYPE_ELEMENT = "transtype";
    
    /** filelist. **/
    public static final String FILE_LIST_ELEMENT = "filelist";
    
    /** filename. **/
    public static final String FILE_NAME_ELEMENT = "filename";
    
    /** useinfo. **/
    public static final String USE_INFO_ELEMENT = "useinfo";
    
    /** furinfo. **/
    public static final String FUR_INFO_ELEMENT = "furinfo";
    
    /** furinfo1. **/
    public static final String FUR_INFO1_ELEMENT = "furinfo1";
}
