/*
 * Builds the request XML for transaction 1010, which, unlike the UID-based requests, carries a
 * RefNo in its Body; Head holds the TxCode and the DOM document goes to the inherited postProcess.
 */
package cfca.ra.boc.packet.request;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Tx1010Request extends TxBaseRequest {
	private String refNo;

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	@Override
	public void process() throws Exception {
		// 设置交易请求号码
		txCode = "1010";

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.newDocument();

		// 创建XML结点
		Element Request = document.createElement("Request");
		Element Head = document.createElement("Head");
		Element Body = document.createElement("Body");
		Element TxCode = document.createElement("TxCode");
		Element RefNo = document.createElement("RefNo");

		// 建立Xml结构
		document.appendChild(Request);
		Request.appendChild(Head);
		Request.appendChild(Body);
		Head.appendChild(TxCode);
		TxCode.setTextContent(txCode);
		Body.appendChild(RefNo);
		// A RefNo never set gives an empty RefNo element, since null text content just removes any
		// children.
		RefNo.setTextContent(refNo);

		postProcess(document);
	}
}
