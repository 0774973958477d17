/*
 * Builds the XML request for a verifyTsa call and supplies TSAVerifyXMLResponseParser for the
 * reply. writeIn2OutAsXml puts the tsaData stream inside a TsaData element tagged with tsaType. It
 * then adds a fixed RequestRtnContent asking for the digest algorithm, the signed time and four
 * certificate fields. Set tsaData and tsaType before writing.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.TSAVerifyXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TSAVerifyRequestSet extends  AbstractRequestSet {

	private static final Log LOGGER = LogFactory
			.getLog(TSAVerifyRequestSet.class);
	private InputStream tsaData;
	
	private String tsaType;


	public XMLResponseParser getResponseParser() {
		return new TSAVerifyXMLResponseParser();
	}

	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		Writer writer = null;
		try {
			
			writer = getWriterFromOutputStream(out);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			writer.write("<DSignContext Version=\"1.0\">");
			writer.write("<Request svcid=\"verifyTsa\">");
			// tsaType has no default, and StringBuffer.append(null) writes the text "null", so an
			// unset type produces type="null".
			writer.write(new StringBuffer("<TsaData type=\"").append(tsaType).append("\">").toString());
			// Flush is needed because tsaData is copied to out directly, bypassing writer; without
			// it the opening tags could land after the data.
			writer.flush();
			// This call passes false where the sign request passes true for its source;
			// writeInputStream in the parent class decides what the flag changes.
			this.writeInputStream(this.tsaData, out, false);
			writer.write("</TsaData>");
			writer.write("<RequestRtnContent>");
			writer.write("<DSBaseInfo>");
			// Unlike the verify-signature request, the returned items here are fixed and cannot be
			// chosen by the caller.
			writer.write("<Item name=\"digestalg\"/>");
			writer.write("<Item name=\"signedtime\"/>");
			writer.write("</DSBaseInfo>");
			writer.write("<DSCertBaseInfo>");
			writer.write("<Item name=\"version\"/>");
			writer.write("<Item name=\"issuerdn\"/>");
			writer.write("<Item name=\"subjectdn\"/>");
			writer.write("<Item name=\"serialnumber\"/>");
			writer.write("</DSCertBaseInfo>");
			writer.write("</RequestRtnContent>");
			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			LOGGER.error(new StringBuffer("errorCode: -10701105, errorMessage: "
					).append(e.getMessage()).toString(), e);
			throw new CSSException("-10701105", e.getMessage(), e);
		} finally {
			// Close failures get the same error code; an exception thrown here replaces any
			// exception already leaving the try block.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LOGGER.error(new StringBuffer("errorCode: -10701105, errorMessage: "
							).append(e.getMessage()).toString(), e);
					throw new CSSException("-10701105", e.getMessage(), e);
				}
			}
		}
		
	}

	public void setTsaData(InputStream tsaData) {
		this.tsaData = tsaData;
	}

	public InputStream getTsaData() {
		return tsaData;
	}

	public String getTsaType() {
		return tsaType;
	}

	public void setTsaType(String tsaType) {
		this.tsaType = tsaType;
	}

}
