package com.syrinex.crypto.transport.data;

import com.pelravex.utils.ResourceUtils;

import java.util.logging.Logger;

public class Configuration {
	
	/**
	 * Starts empty rather than null; each subclass sets its own protocol name in its constructor.
	 */
	private String protocol = "";
	
	protected Logger logger;
	
	public Configuration(){
		logger = ResourceUtils.getLogger();
	}

	/**
	 * @return Returns the protocol.
	 */
	public String getProtocol() {
		return protocol;
	}
	
	/**
	 * @param protocol The protocol to set.
	 */
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
}
