/*
 * Builds the request that looks up a time-stamp service by its id under the getTsa service.
 * getResponseParser returns a new parser for the reply.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.TSAFindXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TSAFindRequestSet extends AbstractRequestSet {

	private static final Log LOGGER = LogFactory.getLog(TSAFindRequestSet.class);

	private String									tsaID;


	public XMLResponseParser getResponseParser() {
		return new TSAFindXMLResponseParser();
	}

	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		Writer writer = null;
		try {
			writer = getWriterFromOutputStream(out);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			writer.write("<DSignContext Version =\"1.0\">");
			writer.write("<Request svcid=\"getTsa\">");
			// The id, set through either setter, is the only caller-supplied value and is placed
			// in a Data element typed sid.
			writer.write("<Data type=\"sid\">"+tsaID+"</Data>");
			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			// Failures while writing or closing are logged and rethrown as CSSException code
			// -10701105 with the I/O message and cause.
			LOGGER.error("errorCode: -10701105, errorMessage: "+e.getMessage(), e);
			throw new CSSException("-10701105", e.getMessage(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					LOGGER.error("errorCode: -10701105, errorMessage: "+e.getMessage(), e);
					throw new CSSException("-10701105", e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * setTsaId and setTsaID assign the same field, so either may be used.
	 */
	public void setTsaId(String tsaID) {
		this.tsaID = tsaID;
		
	}

	public String getTsaID() {
		return tsaID;
	}

	public void setTsaID(String tsaID) {
		this.tsaID = tsaID;
	}


}
