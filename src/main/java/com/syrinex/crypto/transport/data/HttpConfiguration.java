package com.syrinex.crypto.transport.data;

public class HttpConfiguration extends Configuration{	
    
	private String url;
	
	/**
	 * Null means no Cookie header is sent; HttpTransportHandler checks for null, not for an empty
	 * string.
	 */
	private String cookie = null;
	
	public HttpConfiguration(){
		// Fixed protocol name for this transport.
		setProtocol("http");
	}
	
	/**
	 * @return Returns the url.
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param url The url to set.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * @return Returns the cookie.
	 */
	public String getCookie() {
		return cookie;
	}

	/**
	 * @param cookie The cookie to set.
	 */
	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

}
