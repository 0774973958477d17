// Shared by the bank and customer stand-ins of this folder: reads a bocb2e message and builds its answer.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * bocb2e messages (root bocb2e, head with termid / trnid / custid / cusopr / trncod, trans with trn-CODE-rq
 * holding CODE-rq): {@link #parse} reads one, {@link #answer} builds the answer to it: the request's head, and
 * trans/trn-CODE-rs with a status, the time of the answer (serverdt) and the fields of the request's CODE-rq.
 */
public final class Bocb2e {

	private Bocb2e() {
	}

	/** The message in xml (encoding from its declaration), or null when xml is no bocb2e message. */
	public static Document parse(byte[] xml) {
		String start = new String(xml, 0, Math.min(xml.length, 200), StandardCharsets.ISO_8859_1).trim();
		if (!start.startsWith("<")) {
			return null;
		}
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			return "bocb2e".equals(doc.getDocumentElement().getLocalName()) ? doc : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The text of head/name, or null. */
	public static String head(Document request, String name) {
		Element head = child(request.getDocumentElement(), "head");
		Element e = head == null ? null : child(head, name);
		return e == null ? null : e.getTextContent().trim();
	}

	/** The UTF-8 answer to request with status rspcod / rspmsg; throws when the request has no trncod. */
	public static byte[] answer(Document request, String rspcod, String rspmsg) throws Exception {
		String trncod = head(request, "trncod");
		if (trncod == null || trncod.isEmpty()) {
			throw new IllegalArgumentException("bocb2e message without head/trncod");
		}
		Element rqRoot = request.getDocumentElement();
		Document rs = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = (Element) rs.appendChild(rs.createElement("bocb2e"));
		root.setAttribute("version", rqRoot.getAttribute("version").isEmpty() ? "120" : rqRoot.getAttribute("version"));
		root.setAttribute("locale", rqRoot.getAttribute("locale").isEmpty() ? "zh_CN" : rqRoot.getAttribute("locale"));
		root.appendChild(rs.importNode(child(rqRoot, "head"), true));
		Element trn = (Element) root.appendChild(rs.createElement("trans"))
				.appendChild(rs.createElement("trn-" + trncod + "-rs"));
		Element status = (Element) trn.appendChild(rs.createElement("status"));
		status.appendChild(rs.createElement("rspcod")).setTextContent(rspcod);
		status.appendChild(rs.createElement("rspmsg")).setTextContent(rspmsg);
		trn.appendChild(rs.createElement("serverdt")).setTextContent(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		Element trans = child(rqRoot, "trans");
		Element trnRq = trans == null ? null : child(trans, "trn-" + trncod + "-rq");
		Element rq = trnRq == null ? null : child(trnRq, trncod + "-rq");
		if (rq != null) {
			for (Node n = rq.getFirstChild(); n != null; n = n.getNextSibling()) {
				trn.appendChild(rs.importNode(n, true));
			}
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		t.transform(new DOMSource(rs), new StreamResult(out));
		return out.toByteArray();
	}

	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}
}
