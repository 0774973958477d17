/*
 * Parses an XML reply, fills the common Code and Message fields, and then lets each subclass read
 * its own elements in initOtherPar. Callers either pass raw text to encapsulate(String), which
 * builds a document first, or pass an already-parsed Document.
 */
package cfca.ra.boc.packet.response;

import cfca.ra.boc.util.XmlUtil;

import org.w3c.dom.Document;

public abstract class TxResponseBase {
	private String code;
	private String message;

	public void encapsulate(String resp) {
		// Null or whitespace-only input returns quietly, leaving code, message and subclass fields
		// null.
		if (resp == null || "".equals(resp.trim())) {
			return;
		}

		try {
			Document document = XmlUtil.createDocument(resp);
			encapsulate(document);
		} catch (Exception e) {
			// Only parse failures reach this wrap, because errors while reading elements are
			// caught inside encapsulate(Document) and appear as a printed trace instead.
			throw new IllegalArgumentException(e);
		}
	}

	public void encapsulate(Document document) {
		if (document == null) {
			return;
		}

		try {
			this.setCode(XmlUtil.getNodeText(document, "Code"));
			this.setMessage(XmlUtil.getNodeText(document, "Message"));

			// Subclass fields are read after code and message; a failure reading Code skips both
			// Message and initOtherPar.
			initOtherPar(document);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化其他参数
	 * 
	 * @param document
	 */
	protected abstract void initOtherPar(Document document);

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
