/*
 * Holds one named client's settings, read once from a ConfigLoader when constructed and exposed
 * through getters. Keys prefixed with the client name (such as "<name>.delay") configure that
 * client alone. Keys such as "bank.url", "timeout" and "accountfile" are shared by every client
 * read from the same loader.
 */
package app.client;

import app.config.ConfigLoader;

public class ClientConfig {
	private String name;
	private String accountFile;
	private String accountInfo;
	private String reqFile;
	private String servId;
	private int delay;
	private int interval;
	private String time;
	private String task;
	private int days;
	private String customerUrl;
	private String bankUrl;
	private int customerTimeout;
	private int customerSoTimeout;
	private int timeout;
	private int soTimeout;
	private String serverIp;
	private int serverPort;
	private String userId;
	private String password;
	private String ftpFile;
	private String localFile;
	private String localFileBackup;
	private String[] custIds;
	private boolean switchOn;
	
	/**
	 * Missing keys leave these values: null for strings, false for the switch, -1 for delay,
	 * interval, days and the timeouts, and 0 for the server port. For name "hb", the delay is read
	 * from "hb.delay" and the time from "hb.time".
	 */
	public ClientConfig(ConfigLoader config, String name) {
		this.switchOn = config.getBoolean(name + ".switch",
				false);
		this.name = name;
		this.accountFile = config.getString3("accountfile", null);
		this.accountInfo = config.getString3("accountinfo", null);
		this.reqFile = config.getString3(name + ".reqfile", null);
		// -1 marks an unset value; TaskScheduler treats an interval of -1 as a single run with no
		// repeat.
		this.delay = config.getInt(name + ".delay", -1);
		this.interval = config.getInt(name + ".interval", -1);
		this.time = config.getString3(name + ".time", null);
		this.days = config.getInt(name + ".days", -1);
		this.task = config.getString3(name + ".task", null);
		// Read through getStringArray, the only array-valued setting; it can be replaced later
		// with setCustIds.
		this.custIds = config.getStringArray(name + ".custid");
		this.customerUrl = config.getString3("customer.url", null);
		this.customerTimeout = config.getInt("customer.timeout", -1);
		this.customerSoTimeout = config.getInt("customer.sotimeout", -1);		
		this.bankUrl = config.getString3("bank.url", null);
		this.timeout = config.getInt("timeout", -1);
		this.soTimeout = config.getInt("soTimeout", -1);
		this.servId = config.getString3(name + ".servid", null);
		this.serverIp = config.getString3(name+".serverIP",null);
		this.serverPort = config.getInt(name+".serverPort", 0);
		this.userId = config.getString3(name+".userID", null);
		this.password = config.getString3(name+".password", null);
		this.ftpFile = config.getString3(name+".FTPfile", null);
		this.localFile = config.getString3(name+".localfile", null);
		this.localFileBackup = config.getString3(name+".localfilebackup", null);
	}
	
	public boolean isSwitchOn() {
		return switchOn;
	}
	
	/**
	 * Changes only the stored name; values already read under the old name's keys stay as they
	 * were.
	 */
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}

	public String getAccountFile() {
		return accountFile;
	}

	public String getAccountInfo() {
		return accountInfo;
	}

	public String getReqFile() {
		return reqFile;
	}

	public int getDelay() {
		return delay;
	}

	public int getInterval() {
		return interval;
	}

	public String getTask() {
		return task;
	}

	public String getCustomerUrl() {
		return customerUrl;
	}

	public String getBankUrl() {
		return bankUrl;
	}

	public String getServId(){
		return servId;
	}
	
	public String getServerIp(){
		return serverIp;
	}
	
	public int getServerPort(){
		return serverPort;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getFtpFile() {
		return ftpFile;
	}

	public String getLocalFile() {
		return localFile;
	}

	public String getLocalFileBackup() {
		return localFileBackup;
	}
	
	public String getTime() {
		return time;
	}

	public int getDays() {
		return days;
	}

	public int getCustomerTimeout() {
		return customerTimeout;
	}

	public int getCustomerSoTimeout() {
		return customerSoTimeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}
	
	public String[] getCustIds(){
		return custIds;
	}

	/**
	 * Stores the caller's array reference itself, so later changes to that array show through
	 * getCustIds.
	 */
	public void setCustIds(String[] custIds) {
		this.custIds = custIds;
	}

}
