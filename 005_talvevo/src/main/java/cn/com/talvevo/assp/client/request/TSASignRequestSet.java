/*
 * Builds the XML request for a doTsa call and supplies TSASignXMLResponseParser to read the reply.
 * writeIn2OutAsXml wraps the source stream in a PlainData element tagged with tsaType, then puts
 * digestAlg in DSDigestALG, all inside a DSignContext envelope. Callers set source and digestAlg
 * through the setters before writing. tsaType starts as an empty string, so an unset type yields
 * type="". I/O failures are logged and rethrown as CSSException -10701105.
 */
package cn.com.talvevo.assp.client.request;

import cn.com.talvevo.assp.client.parser.TSASignXMLResponseParser;
import cn.com.talvevo.assp.client.parser.XMLResponseParser;
import cn.com.talvevo.assp.css.client.CSSException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TSASignRequestSet extends AbstractRequestSet {

	private static final Log LOGGER = LogFactory
			.getLog(TSASignRequestSet.class);

			private String digestAlg;

			private InputStream source;
			
			private String tsaType="";
		

	public XMLResponseParser getResponseParser() {
			return new TSASignXMLResponseParser();
		}

	public void writeIn2OutAsXml(OutputStream out) throws CSSException {
		Writer writer = null;
		try {
			writer = getWriterFromOutputStream(out);
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
			writer.write("<DSignContext Version =\"1.0\">");
			writer.write("<Request svcid=\"doTsa\">");
			writer.write(new StringBuffer("<PlainData type=\"").append(tsaType).append("\">").toString());
			// Flushes the text buffered in writer so the opening tags reach out before the source
			// bytes are written to out directly.
			writer.flush();
			this.writeInputStream(this.source, out, true);
			writer.write("</PlainData>");
			// 写入hash算法
			writer.write("<DSDigestALG>");
			// digestAlg must be set: a null here makes write throw NullPointerException, which the
			// IOException catch does not turn into a CSSException.
			writer.write(this.digestAlg);
			writer.write("</DSDigestALG>");
			writer.write("</Request>");
			writer.write("</DSignContext>");
			writer.flush();
		} catch (IOException e) {
			LOGGER.error(new StringBuffer("errorCode: -10701105, errorMessage: "
					).append(e.getMessage()).toString(), e);
			throw new CSSException("-10701105", e.getMessage(), e);
		} finally {
			// A failing close is also rethrown as CSSException; if the try block already threw,
			// this exception replaces that one.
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

	public String getDigestAlg() {
		return digestAlg;
	}

	public void setDigestAlg(String digestAlg) {
		this.digestAlg = digestAlg;
	}

	public InputStream getSource() {
		return source;
	}

	public void setSource(InputStream source) {
		this.source = source;
	}

	public String getTsaType() {
		return tsaType;
	}

	public void setTsaType(String tsaType) {
		this.tsaType = tsaType;
	}

}
