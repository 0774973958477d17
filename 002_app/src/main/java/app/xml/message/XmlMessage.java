/*
 * Wraps a dom4j document for a request or response message: a root, a head of fields such as
 * trncod, custid, cusopr, termid, token and trnid, and a trans element holding
 * "trn-<code>-<rq|rs>" blocks. One constructor builds a response from an optional earlier message
 * and a response code. Two others parse XML text, with optional schema validation, and turn
 * failures into ConfigException "1012". Encoding, locale and time zone come first from the message
 * and then from the chain Context. The remaining methods read and write head fields, find trans
 * blocks by the transaction code, and serialize with the current encoding.
 */
package app.xml.message;

import app.config.ConfigLoader;
import app.errors.ConfigException;
import app.report.DateUtil;
import app.report.MessageFilter;
import app.report.StringUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class XmlMessage {
	private final Log log = LogFactory.getLog(XmlMessage.class);
    /**
     * Resolved per instance; when it is null, schema validation is skipped even if requested.
     */
    String schemaPath = ConfigLoader.getDefault().getResourcePath("xsd"); 
	private Document message;
	private String trnCode;
    private String encoding;
	private Locale locale;
	private TimeZone timeZone;
	/**
	 * Written into the root's version attribute by the response constructor and by init, replacing
	 * any incoming value.
	 */
	private String version = "120";
	

	/**
	 * The transaction code comes from ctx "trncod", else from the source message head, else
	 * "b2eerror". A null source creates a new root. Otherwise the document is cloned, so the
	 * source is not changed, and its encoding, version, locale and time zone are inherited.
	 */
	public XmlMessage(XmlMessage xml, org.apache.commons.chain.Context ctx,String rspCode) {
		trnCode = (String)ctx.get("trncod");
		if(trnCode == null && xml != null){
			trnCode = xml.readTrnCode();
		}
		if(trnCode == null){
			trnCode = "b2eerror";
		}
		//create document
		Element root;
		
		if(xml == null){
			//创建xml
			root = DocumentHelper.createElement("bocb2e");
			message = DocumentHelper.createDocument(root);
		}else{
			//clone 
			message = (Document)xml.message.clone();
			root = message.getRootElement();
			this.encoding = xml.encoding;
			this.version = xml.version;
			this.locale = xml.locale;
			this.timeZone = xml.timeZone;
		}
		if(this.encoding == null)
			this.encoding = (String)ctx.get("encoding");
		if(this.locale == null)
			this.locale = (Locale)ctx.get("locale");
		if(this.timeZone == null)
			this.timeZone = (TimeZone)ctx.get("timezone");
		message.setXMLEncoding(encoding);
		// The locale must be non-null here, coming from the source message or from ctx.
		root.addAttribute("locale", locale.toString());
		root.addAttribute("version", version);
		
		//head element
		Element head = root.element("head");
		if(head == null){
			head = root.addElement("head");
		}
		Element trans = root.element("trans");
		if(trans != null){
			// Every child of trans is removed, dropping the copied request body before the
			// response block is added. custid is added inside the loop only when trans had
			// children.
			java.util.Iterator iter = trans.elementIterator();
			while (iter.hasNext()) {
				if(head.element("custid") == null){
					head.addElement("custid").setText("");
				}
				trans.remove((Element) iter.next());
			}
		}else{
			trans = root.addElement("trans");
		}
		if(head.element("cusopr") == null){
			head.addElement("cusopr").setText("");
		}
		// The "b2eerror" default applies only when the head has no trncod, whatever the trnCode
		// field holds.
		if(head.element("trncod") == null){
			head.addElement("trncod").setText("b2eerror");
		}
		if(head.element("custid") == null){
			head.addElement("custid").setText("");
		}
		// For trnCode "abc" and rspCode "0000" this builds trans/trn-abc-rs/status with rspcod
		// "0000" and an rspmsg looked up by "0000" in the locale's bundle.
		Element trn = trans.addElement("trn-"+trnCode+"-"+"rs");
		Element status = trn.addElement("status");
		Element rspcode = status.addElement("rspcod");
		rspcode.setText(rspCode);
		Element rspmsg = status.addElement("rspmsg");
		String msg = ConfigLoader.getDefault().getBundleString(rspCode, locale);
		rspmsg.setText(msg);
	}
	
	/***
	 * 增加XML Schema验证
	 * @param xml
	 * @param ctx
	 * @param isSchemaValidate
	 * @throws ConfigException
	 */
	@SneakyThrows
	public XmlMessage(String xml, org.apache.commons.chain.Context ctx,boolean isSchemaValidate) {
		// Encoding, locale and time zone are read from attributes in the raw text before parsing;
		// missing ones fall back to ctx.
		String enc = StringUtil.getAttributeValue("encoding", xml);
		Locale loc = StringUtil.parseLocale(StringUtil
				.getAttributeValue("locale", xml));
		TimeZone tz = DateUtil.getTimeZone(StringUtil
				.getAttributeValue("timezone", xml));

		if (enc == null)
			enc = (String) ctx.get("encoding");
		if (loc == null)
			loc = (Locale) ctx.get("locale");
		if (tz == null)
			tz = (TimeZone) ctx.get("timezone");
		this.encoding = enc;
		this.locale = loc;
		this.timeZone = tz;
		try {
			// External general and parameter entities are off. Schema validation against
			// schemaPath as a no-namespace schema runs only when the path exists and the flag is
			// set, and full schema checking stays off.
			SAXReader sr = new SAXReader(false);
			// 不解析外部实体
			sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			if (schemaPath != null ) {
				if(isSchemaValidate){
					sr.setValidation(true);
					sr.setFeature(
							"http://apache.org/xml/features/validation/schema", true);
					sr.setFeature(
							"http://apache.org/xml/features/validation/schema-full-checking",
							false);
					// 确定是否采用XSD验证.
					sr.setProperty(
							"http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
							schemaPath);
				}
			}
			message = sr.read(new StringReader(xml));
			// init must follow the parse: it rewrites root attributes and enforces the required
			// head fields.
			init(ctx);
		} catch (SAXException ex) {
			log.error(ex.toString(), ex);
			String sa = ex.toString();
			// Only the text from the first ": " up to the last one is kept, for example "X: a: b"
			// gives ": a".
			sa = sa.substring(sa.indexOf(": "), sa.lastIndexOf(": "));
			throw new ConfigException("1012", sa);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			log.error(errorMsg, e);
			try {
				// The message bytes are reread from ISO-8859-1 into the default charset and then
				// passed through MessageFilter before being thrown under "1012".
				errorMsg = new String(e.getMessage().getBytes("iso8859-1"), Charset.defaultCharset().name());
			} catch (Exception e2) {
				log.error(e2.toString(), e2);
			}
			errorMsg = MessageFilter.stripFiltered(errorMsg);
			throw new ConfigException("1012", errorMsg);
		}
	}
	
	@SneakyThrows
	public XmlMessage(String xml, boolean isSchemaValidate) {
		String enc = StringUtil.getAttributeValue("encoding", xml);
		Locale loc = StringUtil.parseLocale(StringUtil
				.getAttributeValue("locale", xml));
		if (enc != null) {
			this.encoding = enc;
		}
		this.locale = loc;
		try {
			SAXReader sr = new SAXReader(false);
			// 不解析外部实体
			sr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			if (schemaPath != null ) {
				if(isSchemaValidate){
					sr.setValidation(true);
					sr.setFeature(
							"http://apache.org/xml/features/validation/schema", true);
					sr.setFeature(
							"http://apache.org/xml/features/validation/schema-full-checking",
							false);
					// 確定是否採用XSD驗證.
					sr.setProperty(
							"http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
							schemaPath);
				}
			}
			message = sr.read(new StringReader(xml));
			this.trnCode = readTrnCode();
		} catch (SAXException ex) {
			log.error(ex.toString(), ex);
			String sa = ex.toString();
			sa = sa.substring(sa.indexOf(": "), sa.lastIndexOf(": "));
			throw new ConfigException("1012", sa);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			log.error(errorMsg, e);
			try {
				errorMsg = new String(e.getMessage().getBytes("iso8859-1"), Charset.defaultCharset().name());
			} catch (Exception e2) {
				log.error(e2.toString(), e2);
			}
			errorMsg = MessageFilter.stripFiltered(errorMsg);
			throw new ConfigException("1012", errorMsg);
		}
	}
	
	public Element getHeadElement() {
		// The head getters and setters below rely on this returning the head element.
		return (Element) message.getRootElement().selectSingleNode("head");
	}
	
	/**
	 * Returns null when no block for the current trnCode and suffix exists.
	 */
	public Element getTrans(String suffix) {
		return ((Element) message.getRootElement().selectSingleNode("trans"))
				.element("trn-" + trnCode + "-" + suffix);
	}

	public Element getTrans(String suffix, String trn) {
		return ((Element) message.getRootElement().selectSingleNode("trans"))
				.element("trn-" + trn + "-" + suffix);
	}
	
	/**
	 * Records are children named "<trnCode>-<suffix>" inside the block, for example
	 * trans/trn-abc-rs/abc-rs for code "abc" and suffix "rs".
	 */
	public List getRecords(String trns) {
		return getTrans(trns).elements(trnCode + "-" + trns);
	}

	public Element getRecord(String trns) {
		return getTrans(trns).element(trnCode + "-" + trns);
	}

	@SneakyThrows
	public String toXmlString(boolean format, String encoding) {
		OutputFormat of;
		if (format)
			of = OutputFormat.createPrettyPrint();
		else
			of = OutputFormat.createCompactFormat();
		of.setNewLineAfterDeclaration(false);
		if (encoding == null)
			encoding = this.encoding;
		of.setEncoding(encoding);
		StringWriter sw = new StringWriter();
		XMLWriter xw = new XMLWriter(sw, of);
		xw.write(message);
		String s = sw.toString();
		return s;
	}
	
	public String readTrnCode() {
	   return getHeadElement().elementText("trncod");
	}

	public String getTermId(){
		return getHeadElement().elementText("termid");
	}
	
	public String getCustId(){
		return getHeadElement().elementText("custid");
	}
	
	public String getTrnId(){
		return getHeadElement().elementText("trnid");
	}
	
	public String getCusOpr(){
		return getHeadElement().elementText("cusopr");
	}
	
	public String getToken(){
		return getHeadElement().elementText("token");
	}

    public final String getEncoding() {
        return encoding;
    }
    
    public String getRspCode(){
		// Evaluates the relative path status/rspcod inside the rs block.
		return getTrans("rs").valueOf("status/rspcod");
	}
	
	/**
	 * The head setters create the child when it is missing and otherwise overwrite its text.
	 */
	public final void setTrnId(String value){
		Element head = getHeadElement();
		Element trnid = head.element("trnid");
		if(trnid == null){
			head.addElement("trnid").setText(value);
		}else{
			trnid.setText(value);
		}
	}
	
	public final void setCustId(String value){
		Element head = getHeadElement();
		Element custid = head.element("custid");
		if(custid == null){
			head.addElement("custid").setText(value);
		}else{
			custid.setText(value);
		}
	}

	/**
	 * The XML declaration and the field are updated together; null or unchanged values are
	 * ignored.
	 */
	public final void setEncoding(String value) {
		if(value != null && !value.equals(encoding)){
			message.setXMLEncoding(value);
			this.encoding = value;
		}
	}
	
	public void setTermId(String value){
		Element head = getHeadElement();
		Element termid = head.element("termid");
		if(termid == null){
			head.addElement("termid").setText(value);
		}else{
			termid.setText(value);
		}
	}
	
	public void setToken(String value){
		Element head = getHeadElement();
		Element headToken = head.element("token");
		if(headToken == null){
			head.addElement("token").setText(value);
		}else{
			headToken.setText(value);
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
	    buffer.append(this.getClass().getName());
		buffer.append(":{");
		buffer.append("trncod=");
		buffer.append(trnCode);
		buffer.append(", encoding=");
		buffer.append(encoding);
		buffer.append(", version=");
		buffer.append(version);
		buffer.append(", locale=");
		buffer.append(locale);
		buffer.append(", timezone=");
		buffer.append(timeZone == null ? null : timeZone.getID());
		buffer.append("}");
		return buffer.toString();
	}
	
	public void setCusOpr(String value) {
		// Unlike the other setters this one does not create the element, so cusopr must already
		// exist, as the response constructor ensures.
		Element e = (Element) getHeadElement().selectSingleNode("cusopr");
	    e.setText(value);
	}

	/**
	 * Removes lang and security attributes, adds the locale from ctx only when the attribute is
	 * missing, and forces version to the field value, then validates the head.
	 */
	private void init(org.apache.commons.chain.Context ctx)
		throws ConfigException {
		Element root = message.getRootElement();
		Attribute a = root.attribute("lang");
		if (a != null)
			root.remove(a);
		Attribute a1 = root.attribute("security");
		if (a1 != null)
			root.remove(a1);
		a1 = root.attribute("locale");
		if (a1 == null)
			root.addAttribute("locale", ((Locale) ctx.get("locale")).toString());
		a1 = root.attribute("version");
		if (a1 != null)
			a1.setText(version);
		else
			root.addAttribute("version", version);

		Element head = root.element("head");
		if (head == null)
			throw new ConfigException("1020");
		Element trans = root.element("trans");
		if (head == null || trans == null) {
			throw new ConfigException("1020");
		}
	
		//取trnCode
	    trnCode = readTrnCode();
	    // The codes are: 1019 for a blank trncod, 1017 for a blank custid, 1013 when neither an rq
	    // nor an rs block exists, and 1018 for a blank cusopr. A "b2eerror" message skips every
	    // check after the first.
	    checkNotBlank(trnCode, "1019");
	    if("b2eerror".equals(trnCode)){
	    	return;
	    }
	    checkNotBlank(getCustId(), "1017");
	    
	    Element e = getTrans("rq");
	    if (null == e) {
	    	e = getTrans("rs");
	    }
	    
	    if (null == e){
	    	throw new ConfigException("1013");
	    }
	    
	    checkNotBlank(getCusOpr(), "1018");
	}
	
	private void checkNotBlank(String s,String codeKey) throws ConfigException{
	    // Blank means null or only whitespace.
	    if(  (null == s) || ( (s.trim()).length() == 0)  ){
		   throw new ConfigException(codeKey);
	    }
	}

	public final String getTrnCode() {
		return trnCode;
	}

	public final Locale getLocale() {
		return locale;
	}

	public final TimeZone getTimeZone() {
		return timeZone;
	}

	public final String getVersion() {
		return version;
	}

}
