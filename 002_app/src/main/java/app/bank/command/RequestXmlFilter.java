/*
 * Turns an incoming HTTP request into the request XML that later commands read from the context,
 * and writes the response XML to the client on the way back. execute settles encoding, locale and
 * timezone in the context and reads either the body of a non-GET request, capped at xmlMaxSize
 * bytes, or the URL-decoded query string of a GET. It may trim text outside the document, then
 * parses it without external entities or an external DTD. It stamps a terminal id, locale and
 * version attributes and a generated message id, then stores the result as reqXml. postprocess
 * runs after the chain and sends rspXml, or an error document when the chain threw a
 * ConfigException or left no response, in the encoding that execute stored.
 */
package app.bank.command;

import app.report.MessageFilter;
import app.report.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.chain.Context;
import org.apache.commons.chain.Filter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.NDC;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import app.config.ConfigLoader;
import app.errors.ConfigException;

/**
 * 请求处理初始命令：需要读取和状态数据和构建XML
 */
public class RequestXmlFilter implements Filter {
    /**
     * Byte limit on a request body; the default is 2 MiB, that is 2097152 bytes.
     */
    private final int maxXmlSize = ConfigLoader.getDefault().getInt(
            "xmlMaxSize", 2 * 1024 * 1024);

    private static final Log log = LogFactory.getLog(RequestXmlFilter.class);

    private static final Log datagramLog = LogFactory.getLog("datagram");

    /**
     * Only the exact strings "true" and "false" have an effect; any other value, including an
     * absent key, leaves the XML as read.
     */
    private static final String trimSetting = ConfigLoader.getDefault()
            .getString("trimBocb2e"); // 从Config 中读取：是否移除xml 文档以外的字符串 例如换行与空格

    /**
     * Always returns false so the chain goes on; any parse or enrichment failure becomes
     * ConfigException 1024.
     */
    public boolean execute(Context context) throws Exception {
        // 获取request
        HttpServletRequest request = (HttpServletRequest) context
                .get("request");
        String xml = "";

        String encoding = request.getCharacterEncoding(); // 1、获取encoding
        // The servlet returns null when the client sends no charset; the platform default is used
        // instead, and the XML declaration may still replace it below.
        if (encoding == null) {
            encoding = Charset.defaultCharset().name(); // 若encoding为null，设置为系统默认的encoding
        }
        context.put("encoding", encoding); // 保存到context中

        Locale locale = (Locale) context.get("locale"); // 2、获取locale
        // An existing locale is kept; otherwise the default is stored so applyRequestHeaders and
        // postprocess always find one.
        if (locale == null) {
            context.put("locale", Locale.getDefault()); // 设置为系统默认的locale
        }

        // 3、设置timezone
        TimeZone tz = TimeZone.getDefault();
        context.put("timezone", tz);

        // 4、获取request数据
        // Returns the name of the HTTP method with which this request was
        // made, for example, GET, POST, or PUT. Same as the value of the CGI 
        //variable REQUEST_METHOD.

        if (!(request.getMethod().toUpperCase().equals("GET"))) { // 非get 方法

            // return a byte stream
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The body is read in chunks of up to 4096 bytes until read returns zero or less.
            byte[] data = new byte[4096];
            int bytesRead;

            // 获取request请求的流 return a stream
            InputStream requestStream;
            requestStream = request.getInputStream();
            int total = 0;
            while ((bytesRead = requestStream.read(data)) > 0) {
                total += bytesRead;
                bos.write(data, 0, bytesRead);
                // 检查 xmlMaxSize
                if (total > maxXmlSize) {
                    requestStream.close();
                    throw new ConfigException("1090");
                }
            }

            data = bos.toByteArray(); //获取字节流
            // Decoded with the platform charset only to find the encoding attribute of the XML
            // declaration; the bytes are decoded again below with the encoding found.
            String str = new String(data);
            //获取编码的字符串
            encoding = StringUtil.getAttributeValue("encoding", str);
            // A declared encoding overrides the request's and is saved, so postprocess answers in
            // the same encoding.
            if (encoding == null) {
                encoding = (String) context.get("encoding");
            } else {
                context.put("encoding", encoding);// 更新context中的encoding
            }
            try {
                if (encoding != null) {
                    xml = new String(data, encoding);
                } else {
                    xml = new String(data);
                }
            } catch (UnsupportedEncodingException ex) {
                // An encoding name the JVM does not support falls back to the platform charset
                // instead of failing.
                xml = new String(data); //获得xml字符串
            }
            requestStream.close(); //关闭流
        } else {  // get 方法
            // For GET the XML travels URL-encoded in the query string; a missing query string
            // becomes empty, which then fails to parse with 1024.
            xml = request.getQueryString(); //xml等于queryString
            if (xml == null) {
                xml = "";
            }
            
            //xml 解码
            if (encoding != null) {
                // encoding is never null here because it was defaulted above; if decoding with it
                // throws, the one-argument decode with the platform default is tried.
                try {
                    xml = URLDecoder.decode(xml, encoding);
                } catch (Throwable e) {
                    xml = URLDecoder.decode(xml);
                }
            } else {
                xml = URLDecoder.decode(xml);
            }
        }

        // Logged after masking but before trimming, so the log shows the request as received.
        datagramLog.info("REQ XML:" + MessageFilter.maskFiltered(xml));
        //是否去除xml无用字符
        if ("true".equals(trimSetting)) {
            // Uses the declaration start and the closing root tag as the trim bounds, so the
            // request must use bocb2e as its root for this setting.
            xml = StringUtil.trimOutside(xml, "<?xml", "</bocb2e>");
        } else if ("false".equals(trimSetting)) {
            xml = xml.trim();
        }
        Document doc;
        try {
            // 解析时不加载外部实体与外部DTD
            SAXReader reader = new SAXReader();
            // These three features stop the parser from resolving external general or parameter
            // entities and from fetching an external DTD, so only the request text shapes the
            // parse.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            doc = reader.read(new StringReader(xml));
            Element root = doc.getRootElement();
            //添加终端Id
            addTerminalId(root);
            applyRequestHeaders(root, context);
            //添加服务端消息Id
            Element b2emessageid = root.addElement("b2emessageid");
            SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            String transtime = s.format(new Date());

            // nextInt gives 0..999999998; the modulo maps it to 0..899999999, and adding 100000000
            // yields nine digits from 100000000 to 999999999. Example: 950000000 % 900000000 =
            // 50000000, plus 100000000 = 150000000.
            int ran = random.nextInt(999999999);
            ran = ran % (900000000) + 100000000;

            // The 17-digit timestamp followed by the nine random digits makes a 26-character id.
            b2emessageid.setText(transtime + ran);
            // Sets the encoding that asXML writes into the declaration of the stored string.
            doc.setXMLEncoding("utf-8");
            //把处理后的xml返回到reqXml(xml字符串)
            context.put("reqXml", doc.asXML());
        } catch (Exception ex) {
        	ex.printStackTrace();
            // The parse or enrichment error is kept as the cause of code 1024.
            throw new ConfigException("1024", ex);
        }
        return false;

    }

    /**
     * 打印有效数据 ，并且设置http 返回消息体，xml 头部
     */
    public boolean postprocess(Context context, Exception exception) {
        String encoding = (String) context.get("encoding");
        String rspcod = "";
        String rspmsg = "";
        String reqXml = (String) context.get("rspXml"); //获得返回的xml
        // Builds an error document when the chain threw a ConfigException or left no rspXml; any
        // other exception with rspXml present still sends rspXml.
        if (exception instanceof ConfigException || reqXml == null) { //异常
            // 获取默认的错误消息
            String errcod = "1024";
            String errmsg = "";
           
            // 获取默认的地区
            Locale locale = (Locale) context.get("locale");
            if (locale == null) {
                locale = Locale.getDefault();
            }
            //异常代码与message
            String errKey = exception instanceof ConfigException ? exception
                    .getMessage() : errcod;
            // A ConfigException's message serves as the bundle key, so a code such as 1090 maps to
            // localized text; other failures use key 1024.
            String msg = ConfigLoader.getDefault().getBundleString(errKey,
                    locale);

            // 设置returnXML中的错误消息
            reqXml = "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>"
                    + "<bocb2e " + "locale=\"" + locale.getLanguage() + "_"
                    + locale.getCountry() + "\" " + "version=\"120\">"
                    + "<trans>" + "<trn-b2eerror-rs>" + "<status>"
                    + "<rspcod>" + errKey + "</rspcod>" + "<rspmsg>" //返回国际化的错误消息
                    + msg + "</rspmsg>" + "</status>" + "</trn-b2eerror-rs>"
                    + "</trans>" + "</bocb2e>";
        }//封装最后的返回消息 xml
        // Every "UTF-8" or "utf-8" in the text, element content included, becomes the request
        // encoding, so the declaration agrees with the charset set on the response.
        String xmlStr = reqXml.replace("UTF-8", encoding).replace("utf-8",
                encoding);

        try {

            HttpServletResponse response = (HttpServletResponse) context
                    .get("response");
            //返回消息类型
            response.setContentType("text/xml; charset=" + encoding);
            //获取返回流
            PrintWriter oOut = response.getWriter();
            //返回xml数据
            oOut.print(xmlStr);
            // Closing the writer flushes and commits the response; failures here are only logged.
            oOut.close();
        } catch (Exception ex) {
            log.error(ex, ex);
        } finally {
            // 打印返回报文
            datagramLog.info(this.getClass().getName() + "RSP XML: "
                    + (xmlStr == null ? xmlStr : MessageFilter.maskFiltered(xmlStr)));
        }
        // 清溜线程 NDC
        NDC.clear();//log4j
        // Returning false reports any exception as not handled, so the chain still sees it after
        // the response is written.
        return false;

    }

    /**
     * 设置版本号（默认120），并且去掉根元素中的lang（语言）与 security 属性
     */
    private void applyRequestHeaders(Element root, Context context) {
        String toVersion = ConfigLoader.getDefault().getString("bocb2eVersion",
                "120");

        Attribute langAttr = root.attribute("lang");
        if (langAttr != null) {
            root.remove(langAttr);
        }

        Attribute securityAttr = root.attribute("security");
        if (securityAttr != null) {
            root.remove(securityAttr);

        }

        if (root.attribute("locale") == null) {
            root.addAttribute("locale", ((Locale) context.get("locale"))
                    .toString());
        }

        Attribute verAttr = root.attribute("version");
        if (verAttr != null) {
            verAttr.setText(toVersion);
        } else {
            root.addAttribute("version", toVersion);
        }

    }

    /**
     * Shared by all instances for the message id suffix.
     */
    private static Random random = new Random();

    /**
     * 添加终端Id
     */
    public void addTerminalId(Element root) {
        DecimalFormat df = new DecimalFormat("000");
        try {
            byte[] addrs = InetAddress.getLocalHost().getAddress();
            StringBuilder sb = new StringBuilder("E");
            for (int i = 0; i < addrs.length; i++) {
                int b = addrs[i];
                // Java bytes are signed, so adding 256 turns -56 back into 200.
                if (b < 0) {
                    b = b + 256;
                    sb.append(String.valueOf(b));
                } else {
                    sb.append(df.format(addrs[i]));
                }

            }
            String termId = sb.toString();

            Element headElement = null;

            if (!(StringUtil.isEmptyValue(root.selectSingleNode("head")))) {
                headElement = (Element) root.selectSingleNode("head");
            }
            if (headElement != null) {
                if (StringUtil.isEmptyValue(headElement.elementText("termid"))) {
                    Element elem = headElement.element("termid");
                    if (elem == null) {
                        elem = headElement.addElement("termid");
                        elem.setText(termId);
                    } else {
                        elem.setText(termId);
                    }
                }

            }

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
