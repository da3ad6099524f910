package com.syrinex.crypto.web.authentication.data;

/**
 * Datos de una peticion por metodo GET.
 * 
 */
public class Petition {
	
	/** url de authenticasion. */
	private String authenticationURL;
	/** identificador de la session. */
	private String idSession;
	/** url de retorno. */
	private String returnURL;

	/**
	 * @return the authentication Url visible en el browser.
	 */
    public String getAuthenticationURL() {
        return authenticationURL;
    }

    /**
     * @param authenticationURL the authentication Url que se vera en la barra del browser.
     */
    public void setAuthenticationURL(String authenticationURL) {
        this.authenticationURL = authenticationURL;
    }

	/**
	 * @return the identificador de session.
	 */
	public String getIdSession() {
		return idSession;
	}

	/**
	 * @param idSession identificador de session.
	 */
	public void setIdSession(String idSession) {
		this.idSession = idSession;
	}

	/**
	 * @return the returnURL con el que devovlera el control del browser.
	 */
	public String getReturnURL() {
		return returnURL;
	}

	/**
	 * @param returnURL the returnURL a la que se devolvera el browser
	 */
	public void setReturnURL(String returnURL) {
		this.returnURL = returnURL;
	}
}
