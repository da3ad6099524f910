package com.syrinex.crypto.transport.data;

public class MailConfiguration extends Configuration {
	
	/**
	 * All string fields start empty so callers can compare with "" without a null check.
	 * MailTransportHandler skips POP3 when receiveHost is empty and skips the From header when
	 * from is empty.
	 */
	private String sendhost = "";
	
	private String user = "";

	private String pasword = "";

	private String receiveHost = ""; 
	
	private String from = ""; 
	
	/**
	 * MailTransportHandler.connect overwrites this with the inbox message count, and receive scans
	 * only that many messages.
	 */
	private int count;

	public MailConfiguration() {
		super();
		setProtocol("mail");
	}

	/**
	 * @return Returns the sendhost.
	 */
	public String getSendhost() {
		return sendhost;
	}
	/**
	 * @param sendhost The sendhost to set.
	 */
	public void setSendhost(String sendhost) {
		logger.finest("sendHost " + sendhost);
		this.sendhost = sendhost;
	}
	/**
	 * @return Returns the user.
	 */
	public String getUser() {
		return user;
	}
	/**
	 * @param user The user to set.
	 */
	public void setUser(String user) {
		this.user = user;
	}
	/**
	 * @return Returns the pasword.
	 */
	public String getPasword() {
		return pasword;
	}
	/**
	 * @param pasword The pasword to set.
	 */
	public void setPasword(String pasword) {
		this.pasword = pasword;
	}
	/**
	 * @return Returns the receiveHost.
	 */
	public String getReceiveHost() {
		return receiveHost;
	}
	/**
	 * @param receiveHost The receiveHost to set.
	 */
	public void setReceiveHost(String receiveHost) {
		this.receiveHost = receiveHost;
	}
	
	
	/**
	 * @return Returns the from.
	 */
	public String getFrom() {
		return from;
	}
	/**
	 * @param from The from to set.
	 */
	public void setFrom(String from) {
		this.from = from;
	}
	
	/**
	 * @return Returns the count.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count The count to set.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	
	
}
