/*
 * Response with nothing beyond the base Code and Message fields.
 */
package cfca.ra.boc.packet.response;

import org.w3c.dom.Document;

public class QueryMatchPatternResponse extends TxResponseBase {
	@Override
	protected void initOtherPar(Document document) {
	}
}
