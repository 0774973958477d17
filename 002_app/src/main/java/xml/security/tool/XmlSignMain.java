/*
 * Command-line front end for the XML signature and encryption tools. main takes the tool name from
 * args[0], case-insensitively, and passes the remaining arguments to the matching entry point.
 * signFile loads a signing key from a key store file, parses the input XML, adds an enveloped
 * signature through XmlSigner and writes the signed document. Input and output default to standard
 * input and output. Any argument error ends the run through the RuntimeException that printUsage
 * throws.
 */
package xml.security.tool;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Command-line entry for signing an XML file with a key from a key store.
 * 
 */
public class XmlSignMain {

    /** Hands the command line to the tool its first argument names (the names of the usage texts). */
    public static void main(String[] args) throws Exception {
        String tool = args.length > 0 ? args[0] : "";
        // Drops the tool name, so each tool reads its own arguments from index 0; with no
        // arguments, tool is empty and the usage exception follows.
        String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
        if (tool.equalsIgnoreCase("XmlDSign")) {
            signFile(rest);
        } else if (tool.equalsIgnoreCase("XmlDVerify")) {
            XmlVerifyTool.runVerify(rest);
        } else if (tool.equalsIgnoreCase("XmlEncrypt")) {
            XmlEncryptTool.encryptFile(rest);
        } else if (tool.equalsIgnoreCase("XmlDecrypt")) {
            XmlDecryptTool.runDecrypt(rest);
        } else {
            throw new RuntimeException("Usage: XmlDSign|XmlDVerify|XmlEncrypt|XmlDecrypt arguments...");
        }
    }

    /**
     * Arguments: key store path, key store password, key password, "k" or "n", then optional input
     * and output paths, for 4 to 6 entries in all.
     */
    public static void signFile(String[] args) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvalidAlgorithmParameterException, KeyException, NoSuchAlgorithmException, MarshalException, XMLSignatureException, ParserConfigurationException, TransformerException, SAXException {
        // check arguments
        if (args.length < 4 || args.length > 6) {
            printUsage();
        }
        InputStream inputStream = System.in;
        OutputStream outputStream = System.out;
        try {
            String type = XmlSigner.keyStoreTypeOf(args[0]);
            // The key store is loaded and its stream closed before any XML input is opened or
            // read.
            FileInputStream ksis = null;
            XmlSigner ds = null;
            try {
                ksis = new FileInputStream(args[0]);
                ds = XmlSigner.loadFromKeyStore(ksis, type, args[1], args[2]);
            } finally {
                if (ksis != null) {
                    ksis.close();
                }
            }
            boolean withKeyInfo = false;
            // "k" asks sign2 to embed the first certificate's public key as a KeyValue; any value
            // other than k or n is a usage error.
            if (args[3].equalsIgnoreCase("k")) {
                withKeyInfo = true;
            } else if (!args[3].equalsIgnoreCase("n")) {
                printUsage();
            }
            if (args.length > 4 && args[4] != null) {
                inputStream = new FileInputStream(args[4]);
            }
            if (args.length > 5 && args[5] != null) {
                outputStream = new FileOutputStream(args[5]);
            }

            // read input
            byte[] content = XmlSigner.readStream(inputStream);

            // process
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // External entities are disabled, so parsing does not fetch content from outside the
            // input.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(content));
            ds.sign2(doc, withKeyInfo);

            // No indentation is requested, because added whitespace inside the root would change
            // the canonicalized content that the signature covers.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult result = new StreamResult(outputStream);
            transformer.transform(new DOMSource(doc), result);

            System.out.println("[SIGN OK]");
        } finally {
            // Closes only streams opened from paths, and prints close errors so they do not hide
            // an exception from signing.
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

    /**
     * Throws instead of printing, so callers stop at the first argument error.
     */
    private static void printUsage() {
        throw new RuntimeException("Usage: \n"
                       + "XmlDSign keystorefile keystorepassword keypassword k|n [inputfile [outputfile]]\n"
                       +
                       "\t keystorefile support .jks or .pfx file.\n"
                       + "k: with key info, n: without key info.");
    }

}
