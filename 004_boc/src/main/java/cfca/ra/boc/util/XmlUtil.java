/*
 * Converts between DOM documents and XML text in StringUtil.DEFAULT_ENCODING and reads element
 * text by tag name. createDocument parses response strings, createPrettyFormat serializes a built
 * document with indentation, and getNodeText pulls single values such as Code or UID out of a
 * parsed document.
 */
package cfca.ra.boc.util;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * 报文XML工具
 */
public class XmlUtil {

	/**
	 * 把Document转换为带缩进的XML字符串
	 * @param document
	 * @return XML字符串
	 * @throws Exception
	 */
	public static String createPrettyFormat(Document document) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		// The encoding is declared in the XML header of the output; the returned String itself
		// holds characters, not bytes.
		transformer.setOutputProperty(OutputKeys.ENCODING, StringUtil.DEFAULT_ENCODING);
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * 把XML字符串解析为Document
	 * @param xml
	 * @return Document
	 * @throws Exception
	 */
	public static Document createDocument(String xml) throws Exception {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Any input with a DOCTYPE declaration makes parse throw, so entity declarations in a
		// response are never expanded.
		documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		return documentBuilder.parse(new ByteArrayInputStream(xml.getBytes(StringUtil.DEFAULT_ENCODING)));
	}

	/**
	 * 取第一个指定名称结点的文本
	 * @param document
	 * @param tagName 结点名称
	 * @return 结点文本,没有该结点时返回null
	 * @throws Exception
	 */
	public static String getNodeText(Document document, String tagName) throws Exception {
		NodeList nodeList = document.getElementsByTagName(tagName);
		if (nodeList.getLength() == 0) {
			return null;
		}
		// getElementsByTagName matches at any depth in document order, so with two UID elements
		// the first wins; getTextContent joins the text of all descendants, and an empty element
		// gives an empty string, not null.
		return nodeList.item(0).getTextContent();
	}
}
