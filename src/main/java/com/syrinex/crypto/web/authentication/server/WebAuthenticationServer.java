package com.syrinex.crypto.web.authentication.server;

import com.pelravex.common.GenericBase;
import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.web.authentication.WebAuthenticationService;
import com.syrinex.crypto.web.authentication.data.Petition;

import java.io.IOException;

/**
 * Base para servidores de autenticacion web.
 *
 */
public abstract class WebAuthenticationServer extends GenericBase implements WebAuthenticationService{

    /**
     * @param puerto puerto a abrir.
     * @throws IOException .
     * @throws SevereException .
     */
    public void start(int puerto) throws IOException, SevereException{
    	String methodName = "start";
    	getLogger().entering(this.getClass().getName(), methodName, String.valueOf(puerto));
    	try {
    		doStart(puerto);
    	} catch (IOException ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw ex;
     	} catch (Exception ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw new SevereException(ex);
    	} finally {
    		getLogger().exiting(this.getClass().getName(), methodName);
    	}
    }
	public abstract void doStart(int puerto) throws IOException, SevereException;
    /**
     * @throws IOException .
     * @throws SevereException .
     */
    public void start() throws IOException, SevereException{
    	this.start(8888);
    }

	/**
	 * @throws IOException .
     * @throws SevereException .
	 */
	public void finish() throws IOException, SevereException{
    	String methodName = "finish";
    	getLogger().entering(this.getClass().getName(), methodName, "");
    	try {
    		doFinish();
    	} catch (IOException ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw ex;
    	} catch (Exception ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw new SevereException(ex);
    	} finally {
    		getLogger().exiting(this.getClass().getName(), methodName);
    	}
	}
    public abstract void doFinish() throws IOException, SevereException;

	/**
	 * @throws IOException .
     * @throws SevereException .
	 * @return true si esta en linea.
	 */
	public boolean isConnected()  throws IOException, SevereException{
    	String methodName = "isConnected";
    	getLogger().entering(this.getClass().getName(), methodName, "");
    	boolean valueToReturn = false;
    	try {
    		valueToReturn = doisConnected();
    	} catch (IOException ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw ex;
    	} catch (Exception ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw new SevereException(ex);
    	} finally {
    		getLogger().exiting(this.getClass().getName(), methodName);
    	}

		return valueToReturn;
	}

	/**
	 * @throws IOException .
     * @throws SevereException .
	 * @return true si esta en linea.
	 */
	public abstract boolean doisConnected()  throws IOException, SevereException;
	
	/**
	 * @throws IOException .
     * @throws SevereException .
	 * @return Petition peticion.
	 */
	public Petition waitForPetition() throws IOException, SevereException{
    	String methodName = "waitForPetition";
    	getLogger().entering(this.getClass().getName(), methodName, "");
    	Petition valueToReturn = null;
    	try {
    		valueToReturn = doWaitForPetition();
    	} catch (IOException ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw ex;
    	} catch (Exception ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw new SevereException(ex);
    	} finally {
    		getLogger().exiting(this.getClass().getName(), methodName);
    	}

		return valueToReturn;
	}

	/**
	 * @throws IOException .
     * @throws SevereException .
	 * @return Peticion peticion.
	 */
	public abstract Petition doWaitForPetition() throws IOException, SevereException;
	
	/**
	 * @param petition es la peticion, nos devuelve los datos.
	 * @param privateKeyCertificateChain certificado con el que se genera la respuesta.
	 * @param password contrasena.
	 * @throws IOException .
     * @throws SevereException .
     */
    public void processPetition(Petition petition, PrivateKeyCertificateChain privateKeyCertificateChain, String password) throws IOException, SevereException{
    	String methodName = "processPetition";
    	// la contrasena no se escribe en el log
    	Object[] params = {petition, privateKeyCertificateChain, password == null ? null : "****"};
    	getLogger().entering(this.getClass().getName(), methodName, params);
    	try {
    		doProcessPetition(petition, privateKeyCertificateChain, password);
    	} catch (IOException ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw ex;
    	} catch (Exception ex) {
    		getLogger().throwing(this.getClass().getName(), methodName, ex);
    		throw new SevereException(ex);
    	} finally {
    		getLogger().exiting(this.getClass().getName(), methodName);
    	}
    }

    /**
     * @param petition es la peticion, nos devuelve los datos.
     * @param privateKeyCertificateChain certificado con el que se genera la respuesta.
     * @param password contrasena.
     * @throws IOException .
     * @throws SevereException .
     */
	public abstract void doProcessPetition(Petition petition, PrivateKeyCertificateChain privateKeyCertificateChain, String password) throws IOException, SevereException;
}
