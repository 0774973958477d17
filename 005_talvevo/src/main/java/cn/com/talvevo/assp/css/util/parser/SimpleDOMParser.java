package cn.com.talvevo.assp.css.util.parser;

import java.io.IOException;
import java.io.Reader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads a whole XML message into a tree of {@link SimpleElement}s (on the JDK's DOM parser).
 * <p>
 * The message is read from characters, so the encoding named in the XML declaration
 * (e.g. GB2312 in the {@code <DSign><File>} wrapper) is ignored. DOCTYPEs are refused.
 * Text is kept with entities and CDATA decoded and outer white space removed.
 */
public class SimpleDOMParser {

    /** Reports problems only through the thrown exception (the default handler also prints them). */
    private static final ErrorHandler QUIET = new ErrorHandler() {
        public void warning(SAXParseException e) {
        }

        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    };

    public SimpleDOMParser() {
    }

    /**
     * @return the root element
     * @throws IOException if the text cannot be read or is not well-formed XML
     */
    public SimpleElement parse(Reader reader) throws IOException {
        if (reader == null) {
            throw new IOException("no XML input");
        }
        Document doc;
        try {
            DocumentBuilder builder = newFactory().newDocumentBuilder();
            builder.setErrorHandler(QUIET);
            doc = builder.parse(new InputSource(reader));
        } catch (ParserConfigurationException e) {
            throw new IOException("XML parser not available: " + e.getMessage(), e);
        } catch (SAXException e) {
            throw new IOException("XML message is not well-formed: " + e.getMessage(), e);
        }
        return convert(doc.getDocumentElement());
    }

    /** Releases the parser; nothing is held between calls, so there is nothing to do. */
    public void destroy() {
    }

    private static DocumentBuilderFactory newFactory() throws ParserConfigurationException {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        f.setValidating(false);
        f.setExpandEntityReferences(false);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f;
    }

    private static SimpleElement convert(Element e) {
        SimpleElement se = new SimpleElement(e.getTagName());
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            se.setAttribute(a.getName(), a.getValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            switch (n.getNodeType()) {
                case Node.ELEMENT_NODE:
                    se.addChildElement(convert((Element) n));
                    break;
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    text.append(n.getNodeValue());
                    break;
                default:
                    break;
            }
        }
        se.setText(text.toString().trim());
        return se;
    }
}
