/*
 * When the "security" setting is true (its default), the command parses reqXml into a DOM and
 * passes it to the signer with process(doc, true). It then serializes the result back to UTF-8
 * text and stores it under "reqXml" again, in place of the original. The request is stored back
 * unchanged when security is off, and the command returns false so the chain continues.
 */
package app.bank.command;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.ssl.SslBootstrap;
import app.signature.SecurityProvider;

/**
 * 加解密签名命令类,入径和出径是同一个.认为报文已经存在ctx中,这个类对xml进行加签.
 */
public class XmlSecurityCommand implements Command {

	/**
	 * Created on the first execute call and then shared by all instances; a failure to obtain it
	 * is reported as "1011".
	 */
	private static SecurityProvider securityProvider = null;
	/**
	 * Read once per instance, when the instance is constructed.
	 */
	private final boolean securityEnabled = ConfigLoader.getDefault()
			.getBoolean("security", true);

	private static final Log log = LogFactory
			.getLog(BankRequestCommand.class);

	public boolean execute(Context ctx) throws Exception {

		String reqXml = (String) ctx.get("reqXml");
		if (securityEnabled) {

			try {
				if (securityProvider == null) {
					securityProvider = SslBootstrap.getSigner();
				}
			} catch (Exception e) {
				log.error(e.toString(),e);
				throw new ConfigException("1011",e);
			}

			try {

				StringReader sr = new StringReader(reqXml);
				InputSource is = new InputSource(sr);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 不解析外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Also stops the parser from fetching an external DTD named in a DOCTYPE.
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc = builder.parse(is);
				Document signedDoc = securityProvider.process(doc, true);	
				
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				ByteArrayOutputStream outStream=new ByteArrayOutputStream();
				transformer.transform(new DOMSource(signedDoc), new StreamResult(outStream));
				byte[] byteDoc = outStream.toByteArray();
				// The bytes are decoded with the same UTF-8 encoding set on the transformer, so
				// the text matches the XML declaration it writes.
				reqXml = new String(byteDoc,"UTF-8");
				
			} catch (Exception e) {
				e.printStackTrace();
				throw new ConfigException("1011",e);
			}
		}
		ctx.put("reqXml", reqXml);
		return false;
	}

}
