/*
 * Rejects requests whose remote address is not on the configured limitIp list, unless islimitIp is
 * false.
 */
package app.bank.command;

import app.config.ConfigLoader;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.NDC;

public class IpLimitCommand implements Command {

	private static final Log log = LogFactory.getLog(IpLimitCommand.class);
	/**
	 * Both settings are read once, when the command is built; enabled defaults to true.
	 */
	private final List whitelist = ConfigLoader.getDefault().getList("limitIp");
	private boolean enabled = ConfigLoader.getDefault().getBoolean("islimitIp", true);

	public IpLimitCommand() {}

	public boolean execute(Context context) {
		if (!enabled)	return false;
		HttpServletRequest request = (HttpServletRequest) context.get("request");
		String ip = request.getRemoteAddr();
		// A whitelisted IP is pushed onto the log4j NDC for later log lines; returning true for
		// any other address ends the chain.
		if (whitelist != null && whitelist.contains(ip)) {
			NDC.push(ip);
			return false;
		}
		log.error("未设置的IP接入:" + ip);
		return true;
	}

}
