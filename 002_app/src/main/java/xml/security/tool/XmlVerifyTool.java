/*
 * Command-line signature check. It picks an XmlSigner by mode, parses XML from a file or standard
 * input with external entity loading off, and calls verify on the DOM. "[VERIFY OK]" is printed
 * only when verify returns normally, after the input has been closed.
 */
package xml.security.tool;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlVerifyTool {
	
	public static void runVerify(String[] args) throws IOException, ParserConfigurationException, SAXException {
		if(args.length < 2 || args.length > 3){
			usage();
		}
		InputStream in = System.in;

		
		try{
			XmlSigner tool = null;
			int fileIndex = 0;
			// k mode takes the input name from args[1]. n mode takes a certificate file in
			// args[1], with its format chosen by extension, and the input name from args[2].
			if(args[0].equalsIgnoreCase("k")){
				tool = XmlSigner.forVerification();
			}else if(args[0].equalsIgnoreCase("n")){
				fileIndex = 1;
				String type = XmlSigner.certificateFormatOf(args[1]);
				FileInputStream key = null;
				try{
					// The certificate stream is closed as soon as the signer is built.
					key = new FileInputStream(args[1]);
					tool = XmlSigner.forCertificateStream(key, type);
				}finally{
					if(key != null){
						key.close();
					}
				}
			}else{
				usage();
			}
			
			if(args.length > fileIndex + 1 && args[fileIndex + 1] != null){
				in = new FileInputStream(args[fileIndex + 1]);
			}

			byte[] xml = XmlSigner.readStream(in);
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance(); 
			domFactory.setNamespaceAware(true);
			// do not resolve external entities or DTDs of the input document
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml));
			
			tool.verify(doc);
		}finally{
			// Standard input is left open.
			if(in != null && System.in != in){
				in.close();
			}
		}

		System.out.println("[VERIFY OK]");
	}
	
	private static void usage(){
		throw new RuntimeException("Usage: \nXmlDVerify (k|n certificate) [inputfile]\n" +
				"\tcertificate file support .cer or .p7b file.");
	}
}
