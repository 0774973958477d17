/*
 * Command-line decryption. It turns the arguments into an XmlCipherTool decryptor, reads XML from
 * a file or standard input with external entity loading off, decrypts the parsed DOM in place and
 * writes it indented to a file or standard output. The key comes from a keystore, a key file or
 * inline hex or Base64 text. fileIndex moves the optional input and output names to match the
 * number of key arguments used.
 */
package xml.security.tool;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import app.codec.Base64Codec;
import app.codec.HexCodec;

public class XmlDecryptTool{
	
	public static void runDecrypt(String[] args) throws IOException, ParserConfigurationException, 
		TransformerException, SAXException {
		// usage always throws, so each usage call ends the run.
		if(args.length < 3 || args.length > 8){
			usage();
		}
		
		XmlCipherTool tool = null;
		InputStream in = System.in;
		OutputStream out = System.out;
		
		try{
			byte content[] = null;
			int fileIndex = 0;
			
			// In k mode, args[2] is the wrap algorithm and args[3] is the key source. A name
			// without a .txt, .pfx or .jks extension is taken as inline key text, tried as hex
			// first and then as Base64.
			if(args[1].equalsIgnoreCase("k")){
				String ksType = XmlCipherTool.keyStoreTypeOf(args[3]);
				if(ksType == null){
					fileIndex = 1;
					if(args.length < 4 || args.length > 6){
						usage();
					}
					byte keyBits[] = null;
					HexCodec hc = new HexCodec();
					if(hc.validate(args[3])){
						keyBits = hc.decode(args[3]);
					}
					if(keyBits == null){
						keyBits = new Base64Codec().decode(args[3]);
					}
					if(keyBits == null){
						usage();
					}
					tool = XmlCipherTool.newDecryptorFromStream(args[0], 
							args[2], new ByteArrayInputStream(keyBits));
				}else{
					FileInputStream ks = null;
					try{
						// Example:
						// {"AES_128","k","RSA1_5","keys.pfx","kspw","keypw","in.xml","out.xml"}
						// takes the passwords from args[4] and args[5]. fileIndex 3 then puts the
						// input at args[6] and the output at args[7].
						if(XmlCipherTool.isAsymmetric(args[2])){
							if(args.length < 6){
								usage();
							}
							fileIndex = 3;
							ks = new FileInputStream(args[3]);
							tool = XmlCipherTool.newDecryptorFromKeyStore(
									args[0], args[2], ks, ksType, args[4], args[5]);
						}else{
							if(args.length < 4){
								usage();
							}
							fileIndex = 1;
							ks = new FileInputStream(args[3]);
							tool = XmlCipherTool.newDecryptorFromStream(args[0], args[2], ks);
						}
					}finally{
						if(ks != null){
							// The keystore or key file is closed as soon as the factory has read
							// it.
							ks.close();
						}
					}
				}
			}else if(args[1].equalsIgnoreCase("n")){
				// In n mode, args[2] is the data key itself, given inline or in a .txt file
				// holding its text; .cer and .p7b names are refused. The decoded bytes go to
				// decrypt, which uses them only when the document has no KeyInfo.
				if(args.length > 5){
					usage();
				}
				String keyFile = null;
				String type = XmlCipherTool.certificateFormatOf(args[2]);
				if("HEX".equals(type)){
					FileInputStream key = null;
					try{
						key = new FileInputStream(args[2]);
						keyFile = new String(XmlCipherTool.readStream(key));
					}finally{
						if(key != null){
							key.close();
						}
					}
				}else if(type != null){
					usage();
				}else{
					keyFile = args[2];
				}
				HexCodec hc = new HexCodec();
				if(hc.validate(keyFile)){
					content = hc.decode(keyFile);
				}
				if(content == null){
					content = new Base64Codec().decode(keyFile);
				}
				if(content == null){
					usage();
				}
				tool = XmlCipherTool.newDecryptor(args[0]);
			}else{
				usage();
			}

			
			// With fileIndex 0, the input name is args[3] and the output name is args[4].
			if(args.length > fileIndex + 3 && args[fileIndex + 3] != null){
				in = new FileInputStream(args[fileIndex + 3]);
			}
			if(args.length > fileIndex + 4 && args[fileIndex + 4] != null){
				out = new FileOutputStream(args[fileIndex + 4]);
			}

			byte[] xml = XmlCipherTool.readStream(in);
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance(); 
			domFactory.setNamespaceAware(true);
			// do not resolve external entities or DTDs of the input document
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(new ByteArrayInputStream(xml));
			// decrypt changes doc in place, so its return value is not needed.
			tool.decrypt(doc, content);

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StreamResult result = new StreamResult(out);
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), result);

			// When the output is standard output, this marker follows the XML on the same stream.
			System.out.println("[DECRYPT OK]");
		}catch(Exception ex){
			System.out.println("[DECRYPT ERROR]");
			// The error marker is printed, then the same exception propagates.
			throw ex;
		}finally{
			try{
				// Standard streams are left open. Close failures are only printed, so they do not
				// replace an earlier exception.
				if(in != null && System.in != in){
					in.close();
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
			try{
				if(out != null && System.out != out){
					out.close();
				}
			}catch(Throwable th){
				th.printStackTrace();
			}
		}
		
	}
	
	private static void usage(){
		throw new RuntimeException("Usage: \nXmlDecrypt algorithm (k wrapalgorithm " +
				"(keystorefile keystorepassword keypassword)|wrapkey)|(n key)" +
				" [inputfile [outputfile]]\n");
	}
}
