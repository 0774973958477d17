package cn.com.talvevo.assp.css.client.log;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns an error code into its description.
 * <p>
 * The description is never null or empty: several callers (e.g. {@code DSignClient.requestSign})
 * throw only when the description is non-empty, so an empty text would turn a failed call into
 * a silent success. Lookup order: the built-in table, then the description supplied by the
 * caller (a server's {@code errdesc}), then a generic text naming the code.
 */
public final class ErrorProcess {

    /** Context key passed as the second argument when the caller has no description of its own. */
    public static final String vDefServerInfo = "DefServerInfo";

    /**
     * Code of "the digest computed locally differs from the digest returned by the server"
     * (verify with local hashing). The original value is unknown; this one is in the
     * client's verify-error range.
     */
    public static final String vVerifyFailErrNo = "-10701104";

    /** Description given for a missing (null or blank) code. */
    static final String UNKNOWN_ERROR = "未知错误";

    private static final ErrorProcess INSTANCE = new ErrorProcess();

    private final Map<String, String> descriptions = new HashMap<String, String>();

    private ErrorProcess() {
        // Texts of the places in this client that raise these codes (no code table ships with it).
        descriptions.put("-10700002", "IO流错误");
        descriptions.put("-10700005", "构建XML数据，未输入原始数据");
        descriptions.put("-10700006", "未找到指定配置文件！");
        descriptions.put("-10700101", "参数为空或不合法");
        descriptions.put("-10700104", "报文中未取到服务请求ID！");
        descriptions.put("-10701001", "参数不合法，原文输入为空！");
        descriptions.put("-10701006", "返回报文为空");
        descriptions.put("-10701007", "Base64解码时出现错误");
        descriptions.put("-10701101", "参数不合法，验证签名时签名原文输入为空！");
        descriptions.put("-10701102", "参数不合法，验证签名时签名结果输入为空！");
        descriptions.put("-10701103", "参数不合法，签名时输入原文文件未找到！");
        descriptions.put(vVerifyFailErrNo, "验证签名失败：本地计算的原文摘要与服务器返回的摘要不一致！");
        descriptions.put("-10701105", "签名时向服务器发送请求报文时产生异常！");
        descriptions.put("-10701107", "验证签名时向服务器发送请求报文时产生异常！");
        descriptions.put("-10702003", "发送请求超时！");
        descriptions.put("-10702004", "获取返回报文失败！");
        descriptions.put("-10702020", "获取返回报文超时");
        descriptions.put("-10702201", "参数不合法，url输入为空，请输入url");
        descriptions.put("-10706009", "您的服务器软件已过期，无法执行相关业务，请更换license文件！");
        descriptions.put("-10706101", "解析应答报文具体内容时出错");
    }

    public static ErrorProcess getInstance() {
        return INSTANCE;
    }

    /**
     * @param code       the error code (may be null)
     * @param serverInfo {@link #vDefServerInfo}, or a description supplied by the caller that is
     *                   used when the code is not in the table
     * @return a non-empty description
     */
    public String getErrDesc(String code, String serverInfo) {
        String key = code == null ? "" : code.trim();
        String desc = descriptions.get(key);
        if (desc != null) {
            return desc;
        }
        if (serverInfo != null && serverInfo.trim().length() > 0 && !vDefServerInfo.equals(serverInfo)) {
            return serverInfo;
        }
        if (key.length() == 0) {
            return UNKNOWN_ERROR;
        }
        return "错误码：" + key;
    }
}
