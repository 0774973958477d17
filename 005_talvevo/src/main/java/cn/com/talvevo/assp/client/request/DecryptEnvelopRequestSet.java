/*
 * Builds a request to open an envelope. Mode 2 sends verifyDSignEnvelop with SignedEnvelopData,
 * and mode 1 sends verifyEnvelop with EnvelopData. Both ask, through RequestRtnContent, for the
 * items plaindata and dscert and for serialnumber, version, subjectdn and issuerdn. A new
 * DecryptEnvelopXMLResponseParser parses the reply.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.DecryptEnvelopXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public class DecryptEnvelopRequestSet extends AbstractRequestSet {

	/**
	 * Defaults to 0; only 1 and 2 write a Request start tag and the envelope data.
	 */
	private int envelopMode ;
	
	private InputStream envelopDataIn;
	
	public DecryptEnvelopRequestSet(InputStream envelopDataIn){
		this.envelopDataIn = envelopDataIn;
	}
	
	public void writeIn2OutAsXml(OutputStream out) throws CSSException {

		Writer writer = null;
		try {
			writer = getWriterFromOutputStream(out);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			
			writer.write("<DSignContext Version =\"1.0\">");
			
			if(envelopMode == 2){
				writer.write("<Request svcid=\"verifyDSignEnvelop\">");
				writer.write("<SignedEnvelopData>");
				// Flush first so the start tag reaches out before the copied bytes.
				writer.flush();
				// The envelope bytes are copied unchanged, without Base64, so they appear in the
				// XML exactly as given.
				writeInputStream(envelopDataIn, out, false);
				writer.write("</SignedEnvelopData>");
				
			}else if(envelopMode == 1){
				writer.write("<Request svcid=\"verifyEnvelop\">");
				writer.write("<EnvelopData>");
				writer.flush();
				writeInputStream(envelopDataIn, out, false);
				writer.write("</EnvelopData>");
			}
			writer.write("<RequestRtnContent>");
			writer.write("<DSBaseInfo>");
			writer.write("<Item name=\"plaindata\"/>");
			writer.write("<Item name=\"dscert\"/>");
			writer.write("</DSBaseInfo>");
			writer.write("<DSCertBaseInfo>");
			writer.write("<Item name=\"serialnumber\"/>");
			writer.write("<Item name=\"version\"/>");
			writer.write("<Item name=\"subjectdn\"/>");
			writer.write("<Item name=\"issuerdn\"/>");
			writer.write("</DSCertBaseInfo>");
			writer.write("</RequestRtnContent>");
			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			// Write failures and close failures share code -10704205; closing the writer also
			// closes out.
			throw new CSSException("-10704205","解信封：构造请求报文并向服务器发送请求时产生异常！",e);
		}finally{
			if(writer!=null){
				try {
					writer.close();
				} catch (IOException e) {
					throw new CSSException("-10704205","解信封：构造请求报文并向服务器发送请求时产生异常！",e);
				}
			}
		}
	}

	public XMLResponseParser getResponseParser() {
		return new DecryptEnvelopXMLResponseParser();
	}

	public int getEnvelopMode() {
		return envelopMode;
	}

	public void setEnvelopMode(int envelopMode) {
		this.envelopMode = envelopMode;
	}

	public InputStream getEnvelopDataIn() {
		return envelopDataIn;
	}

	public void setEnvelopDataIn(InputStream envelopDataIn) {
		this.envelopDataIn = envelopDataIn;
	}

}
