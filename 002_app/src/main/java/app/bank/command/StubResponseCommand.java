/*
 * Short-circuits the b2e0001 transaction by building a fixed success reply locally instead of
 * passing the request on. The head echoes termid, trnid, custid and cusopr from the request, and
 * the body carries status B001, the server time and a fixed token. Other transaction codes return
 * false so later commands handle them; a null or empty reqXml raises code 1021.
 */
package app.bank.command;

import app.errors.ConfigException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StubResponseCommand implements Command {

	private static final Log log = LogFactory.getLog(BankRequestCommand.class);

	/**
	 * Returns true only for b2e0001, which marks the chain as complete once rspXml is set.
	 */
	public boolean execute(Context context) throws Exception {
		String reqXml = (String) context.get("reqXml");
		if (reqXml != null && !"".equals(reqXml)) {
			String trncod = "";
			// 8 is the length of "<trncod>"; a missing tag leaves trncod empty, which falls
			// through to the pass-on case.
			if (reqXml.indexOf("<trncod>") > 0) {
				trncod = reqXml.substring(reqXml.indexOf("<trncod>") + 8,
						reqXml.indexOf("</trncod>"));
			}
			// 非 b2e0001 交易交由后续命令处理
			if (!"b2e0001".equals(trncod)) {
				return false;
			}
			buildResponse(context, reqXml);
			return true;
		}
		throw new ConfigException("1021");
	}

	private void buildResponse(Context context, String reqXml) {
		String termid = "";
		String cusopr = "";// 客户操作员
		String trnid = "";// 流水号
		String custid = "";// 客户号

		// Each field is taken only when both of its tags occur after index 0; 7 is the length of
		// "<trnid>", and 8 is the length of each other opening tag.
		if (reqXml.indexOf("<termid>") > 0 && reqXml.indexOf("</termid>") > 0) {
			termid = reqXml
					.substring(reqXml.indexOf("<termid>") + 8, reqXml.indexOf("</termid>"));
		}
		if (reqXml.indexOf("<cusopr>") > 0 && reqXml.indexOf("</cusopr>") > 0) {
			cusopr = reqXml
					.substring(reqXml.indexOf("<cusopr>") + 8, reqXml.indexOf("</cusopr>"));
		}
		if (reqXml.indexOf("<trnid>") > 0 && reqXml.indexOf("</trnid>") > 0) {
			trnid = reqXml
					.substring(reqXml.indexOf("<trnid>") + 7, reqXml.indexOf("</trnid>"));
		}
		if(reqXml.indexOf("<custid>") > 0 && reqXml.indexOf("</custid>") > 0){
			custid = reqXml.substring(reqXml.indexOf("<custid>") + 8, reqXml.indexOf("</custid>"));
		}
		
		// The locale attribute joins language and country, such as zh_CN; the system default is
		// used when the context holds none.
		Locale locale = (Locale) context.get("locale");
		if (locale == null) {
			locale = Locale.getDefault();
		}
		// serverdt is a 14-digit local timestamp, year first.
		String serverDt = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date());

		String str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bocb2e version=\"120\" locale=\""
				+ locale.getLanguage()
				+ "_"
				+ locale.getCountry()
				+ "\">"
				+ "<head>"
				+ "<termid>"
				+ termid
				+ "</termid>"
				+ "<trnid>"
				+ trnid
				+ "</trnid>"
				+ "<custid>"
				+ custid
				+ "</custid>"
				+ "<cusopr>"
				+ cusopr
				+ "</cusopr>"
				+ "<trncod>b2e0001</trncod>"
				+ "<token>ACD49EA1202895F0B87899EFC1613B85</token>"
				+ "</head>"
				+

				// 响应业务部分
				"<trans>"
				+ "<trn-b2e0001-rs>"
				+ "<status>"
				+ "<rspcod>B001</rspcod>"
				+ "<rspmsg>OK</rspmsg>"
				+ "</status>"
				+ "<serverdt>"
				+ serverDt
				+ "</serverdt>"
				+ "<token>ACD49EA1202895F0B87899EFC1613B85</token>"
				+ "</trn-b2e0001-rs>" + "</trans>" + "</bocb2e>";
		context.put("rspXml", str);
	}

}
