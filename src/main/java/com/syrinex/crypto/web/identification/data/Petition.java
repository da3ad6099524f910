package com.syrinex.crypto.web.identification.data;

import java.net.Socket;

/**
 * Datos de una peticion por metodo GET.
 * 
 */
public class Petition {
	
	/** url de identification. */
	private String identificationURL;
	/** identificador. */
	private String id;
	/** socket de la session abierta. */
	private Socket clientSocket;
	/** url de error de identification. */
	private String identificationErrorURL;
	/** indica si esta en proceso. */
	private boolean isInProcess;

	private int levelSecure = 0;
	
	private String cookie = null;
	
	/**
	 * @return the identification Url visible en el browser.
	 */
    public String getIdentificationURL() {
        return identificationURL;
    }

    /**
     * @param identificationURL the identification Url que se vera en la barra del browser.
     */
    public void setIdentificationURL(String identificationURL) {
        this.identificationURL = identificationURL;
    }

	/**
	 * @return the identificador de session.
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id identificador de session.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the clientSocket.
	 */
	public Socket getClientSocket() {
		return clientSocket;
	}

	/**
	 * @param clientSocket the clientSocket to set.
	 */
	public void setClientSocket(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}

	/**
	 * @return the identificationErrorURL.
	 */
	public String getIdentificationErrorURL() {
		return identificationErrorURL;
	}

	/**
	 * @param identificationErrorURL the identificationErrorURL to set.
	 */
	public void setIdentificationErrorURL(String identificationErrorURL) {
		this.identificationErrorURL = identificationErrorURL;
	}

   /**
     * @return the isInProcess.
     */
    public boolean getIsInProcess() {
        return isInProcess;
    }

    /**
     * @param isInProcess the isInProcess to set.
     */
    public void setIsInProcess(boolean isInProcess) {
        this.isInProcess = isInProcess;
    }
    
	public int getLevelSecure() {
		return levelSecure;
	}

	public void setLevelSecure(int levelSecure) {
		this.levelSecure = levelSecure;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}
}
