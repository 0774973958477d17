/*
 * Signs the outgoing request XML held in the context under reqXml and puts the result back under
 * the same key. execute first computes a Base64 SHA-1 digest of the text and returns early if that
 * yields null. When the security setting is on, which is its default, the XML is parsed into a DOM
 * with external entities and DTDs off, signed by a signer fetched once and kept in a static field,
 * and serialized as UTF-8. With signing off, the XML is put back unchanged.
 */
package app.bank.command;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.ssl.SslBootstrap;
import app.signature.SecurityProvider;

/**
 * @see 签名、摘录
 *
 */
public class XmlSignCommand implements Command {

    /**
     * Fetched on the first execute with signing on, then reused by every later call.
     */
    private static SecurityProvider signer = null;

    private final boolean signEnabled = ConfigLoader.getDefault().getBoolean(
            "security", true);

    /**
     * Algorithm name used by digest; an unknown name makes digest return its input unchanged.
     */
    private final String hashAlgorithm = ConfigLoader.getDefault().getString(
            "hashAlgorithm");

    private static final Log log = LogFactory
            .getLog(BankRequestCommand.class);

    // 执行请求处理任务，返回false 继续执行下一个命令
    public boolean execute(Context context) throws ConfigException {
        // Returns false on every normal path; a failed signer lookup or signing step becomes
        // ConfigException 1011.
        String xml = (String) context.get("reqXml");
        //摘录
        String hashBuf = sha1Base64(xml);
        System.out.println("发送网银请求signBuf:" + hashBuf);
        // The digest only gates signing here; its value is printed, not stored.
        if (hashBuf == null) {
            return false;
        }
        String signedXml = xml;

        if (signEnabled) {        // 默认=true
            try {
                if (signer == null) {
                    signer = SslBootstrap.getSigner();
                }
            } catch (Exception e) { //如果发生异常
                log.error(e.toString(), e);
                throw new ConfigException("1011", e);
            }

            try {
                StringReader in = new StringReader(xml);
                InputSource is = new InputSource(in);
                // 解析为DOM文档，不加载外部实体与外部DTD
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // With these three features off, the parser resolves no external entities and
                // fetches no external DTD before signing.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                org.w3c.dom.Document doc = factory
                        .newDocumentBuilder().parse(is);
                //签名
                org.w3c.dom.Document signedDocument = signer.sign(doc, true);
                // The default transformer copies the signed DOM as is; the text is written and
                // decoded as UTF-8, so characters survive the round trip.
                Transformer former = TransformerFactory.newInstance()
                        .newTransformer();
                former.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                StreamResult result = new StreamResult(bos);
                former.transform(new DOMSource(signedDocument), result);
                signedXml = bos.toString("UTF-8");
            } catch (Exception e) {
                log.error(e.toString(), e);
                throw new ConfigException("1011", e);
            }
        }
        context.put("reqXml", signedXml);
        return false;
    }

    /**
     * Digests reqXml with the configured algorithm, then Base64-encodes that digest string after
     * turning it back into bytes with the platform charset.
     */
    private String buildRequestHash(Context context) {
        String xml = (String) context.get("reqXml");
        System.out.println("发送网银请求xml:" + xml);
        String hashBuf = digest(xml);
        System.out.println("发送网银请求hashBuf:" + hashBuf);
        String retBase64 = new String(Base64.encodeBase64(hashBuf.getBytes(),
                false));
        return retBase64;
    }

    /**
     * Returns the raw digest bytes as a String in the platform charset; an unknown algorithm
     * prints the trace and returns the input itself.
     */
    private String digest(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
            byte[] tmp = md.digest(data.getBytes());
            return new String(tmp);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Returns null when SHA-1 is unavailable; the text is turned into bytes with the platform
     * charset first, so for non-ASCII input the digest depends on that charset.
     */
    public static byte[] sha1Bytes(String message) {
        byte[] d = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            d = md.digest(message.getBytes());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return d;
    }

    /**
     * Non-chunked Base64 of the 20-byte SHA-1 digest, so the result is always 28 characters ending
     * in one '=' pad.
     */
    public static String sha1Base64(String message) { //SHA＋base64 位加密算法
        return new String(Base64.encodeBase64(sha1Bytes(message), false));
    }

}
