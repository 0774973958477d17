/*
 * Encrypts an XML document from the command line. encryptFile reads the algorithm and key
 * arguments and builds an encryptor through XmlCipherTool. It then parses the input XML from a
 * file or standard input, lets the encryptor rewrite the DOM, and writes the result indented to a
 * file or standard output. Argument errors go through printUsage, which throws a RuntimeException
 * carrying the usage text, so each call to it ends the command. Streams opened from paths are
 * closed in the finally block.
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

/**
 * Command-line entry for encrypting an XML file.
 * 
 */
public class XmlEncryptTool {

    /**
     * Expected layout: args[0] is the algorithm and args[1] is "k" or "n". In k mode args[2] is
     * the wrap algorithm and args[3] the certificate or wrap key; in n mode args[2] is the key.
     * Optional input and output paths follow, shifted by argsOffset.
     */
    public static void encryptFile(String[] args) throws IOException, ParserConfigurationException, TransformerException, SAXException {
        if (args.length < 3 || args.length > 6) {
            printUsage();
        }
        InputStream inputStream = System.in;
        OutputStream outputStream = System.out;
        try {
            XmlCipherTool key = null;
            boolean withWrap = false;
            int argsOffset = 0;
            // In k mode args[3] is either a certificate file, recognised by certificateFormatOf,
            // or inline key text, and the key material goes to the encryptor factory.
            if (args[1].equalsIgnoreCase("k")) {
                withWrap = true;
                argsOffset = 1;
                String certificateFormat = XmlCipherTool.certificateFormatOf(args[3]);
                // Not a certificate: hex is tried only when the text validates as hex, then
                // base64, and the bytes are handed over under the "HEX" format name.
                if (certificateFormat == null) {
                    byte[] pkBytes = null;
                    HexCodec hex = new HexCodec();
                    if (hex.validate(args[3])) {
                        pkBytes = hex.decode(args[3]);
                    }
                    if (pkBytes == null) {
                        pkBytes = (new Base64Codec()).decode(args[3]);
                    }
                    if (pkBytes == null) {
                        printUsage();
                    }
                    key = XmlCipherTool.newEncryptorFromStream(args[0], args[2], new ByteArrayInputStream(pkBytes),
                            "HEX");
                } else {
                    // The certificate stream is closed as soon as the encryptor is built, even if
                    // building it fails.
                    FileInputStream ksis = null;
                    try {
                        ksis = new FileInputStream(args[3]);
                        key = XmlCipherTool.newEncryptorFromStream(args[0], args[2], ksis,
                                certificateFormat);
                    } finally {
                        if (ksis != null) {
                            ksis.close();
                        }
                    }
                }
            } else if (args[1].equalsIgnoreCase("n")) {
                key = XmlCipherTool.newEncryptor(args[0]);
            } else {
                printUsage();
            }
            // Absent or null path arguments keep System.in and System.out; in k mode the paths sit
            // one position later, as in: algorithm k wrapalg cert in.xml out.xml.
            if (args.length > 3 + argsOffset && args[3 + argsOffset] != null) {
                inputStream = new FileInputStream(args[3 + argsOffset]);
            }
            if (args.length > 4 + argsOffset && args[4 + argsOffset] != null) {
                outputStream = new FileOutputStream(args[4 + argsOffset]);
            }

            // read input
            byte[] content = XmlCipherTool.readStream(inputStream);

            // process

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Turning off external general and parameter entities stops the parser from fetching
            // outside content named in the input's DTD.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(content));
            byte[] wrapPK = null;
            // In n mode args[2] names a key file when certificateFormatOf reports "HEX", and that
            // file's whole content is read as the key text. Any other recognised format is a usage
            // error; otherwise args[2] itself is the key text.
            if (!withWrap) {
                String wrapKey = null;
                String certificateFormat = XmlCipherTool.certificateFormatOf(args[2]);
                if ("HEX".equals(certificateFormat)) {
                    FileInputStream ksis = null;
                    try {
                        ksis = new FileInputStream(args[2]);
                        wrapKey = new String(XmlCipherTool.readStream(ksis));
                    } finally {
                        if (ksis != null) {
                            ksis.close();
                        }
                    }
                } else if (certificateFormat != null) {
                    printUsage();
                } else {
                    wrapKey = args[2];
                }
                HexCodec hex = new HexCodec();
                if (hex.validate(wrapKey)) {
                    wrapPK = hex.decode(wrapKey);
                }
                if (wrapPK == null) {
                    wrapPK = (new Base64Codec()).decode(wrapKey);
                }
                if (wrapPK == null) {
                    printUsage();
                }
            }
            // wrapPK stays null in k mode, because the key material was already given to the
            // encryptor factory.
            key.encrypt(doc, withWrap, wrapPK);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult result = new StreamResult(outputStream);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), result);

            // The marker goes to System.out even when the XML was written there, in which case it
            // follows the document in the same stream.
            System.out.println("[ENCRYPT OK]");
        } finally {
            // The standard streams are left open, and close failures are printed rather than
            // thrown, so they cannot replace an exception raised in the try block.
            try {
                if (inputStream != null && System.in != inputStream) {
                    inputStream.close();
                }
            } catch (Throwable te) {
                te.printStackTrace();
            }
            try {
                if (outputStream != null && System.out != outputStream) {
                    outputStream.close();
                }
            } catch (Throwable te) {
                te.printStackTrace();
            }
        }
    }

    private static void printUsage() {
                throw new RuntimeException("Usage: \n"
                               + "XmlEncrypt algorithm (k wrapalgorithm certificate|wrapkey)|(n key) [inputfile [outputfile]]\n"
                               + "\t"
                               + "k: with wrap key info, n: without wrap key info.\n"
                               + "\t"
                               + "key, wrapkey should be hex or base64 code or .txt file.\n"
                               + "\t" + "certificate file support .cer or .p7b file.\n");
    }

}
