package com.syrinex.crypto.web.signature.server;

import com.pelravex.common.GenericBase;
import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.web.signature.WebSignatureService;
import com.syrinex.crypto.web.signature.data.Document;

import java.io.IOException;

/**
 * Base class for the WebSignatures server.
 * 
 */
public abstract class WebSignatureServer extends GenericBase implements WebSignatureService {
    /**
     * This method internally call an internal method with the purpose of to
     * get a petition pendent not managed by the server.
     * 
     * @return requested document
     * @throws IOException
     * @throws SevereException
     */
    public Document getPendentPetition() throws IOException, SevereException {
        // Every public method here follows the same pattern. It logs entry, delegates to the
        // matching abstract do method, and logs exit in finally, so exit is logged on success and
        // failure alike.
        String methodName= "getPendentPetition";
        getLogger().entering(getClass().getName(), methodName, "");
        Document document= null;
        try {
            document= doGetPendentPetition();
        } catch (IOException e) {
            // The IOException is rethrown unchanged so callers keep the I/O type. This catch has
            // to stay ahead of the Exception catch, which would otherwise take it.
            getLogger().throwing(getClass().getName(), methodName, e);
            throw e;
        } catch (Exception e) {
            // Any other exception, runtime ones included, is wrapped in a new SevereException.
            // Errors are not caught and pass through unwrapped.
            getLogger().throwing(getClass().getName(), methodName, e);
            throw new SevereException(e);
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        // A null from doGetPendentPetition reaches the caller unchanged.
        return document;
    }

    /**
     * Each WebSignatureServer must have an implementation of this method.
     * 
     * @return requested document
     * @throws IOException
     * @throws SevereException
     */
    public abstract Document doGetPendentPetition() throws IOException, SevereException;


    /**
     * This method internally call an internal method with the purpose of
     * starting the server
     * 
     * @param port Port where the server will listen
     * @throws IOException
     * @throws SevereException
     */
    public void start(int port) throws IOException, SevereException {
        String methodName= "start";
        // The port is logged as text and passed on as given. No range check is done here.
        getLogger().entering(getClass().getName(), methodName, String.valueOf(port));
        try {
            doStart(port);
        } catch (IOException e) {
            getLogger().throwing(getClass().getName(), methodName, e);
            throw e;
        } catch (Exception e) {
            getLogger().throwing(getClass().getName(), methodName, e);
            throw new SevereException(e);
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
    }

    /**
     * Each WebSignatureServer must have an implementation of this method.
     * 
     * @param port Port where the server will listen
     * @throws IOException
     * @throws SevereException
     */
    public abstract void doStart(int port) throws IOException, SevereException;

    /**
     * Starts the server on the default TCP port (8888).
     * 
     * @throws IOException
     * @throws SevereException
     */
    public void start() throws IOException, SevereException {
        // Delegating to start(int) gives the default port the same logging and exception wrapping.
        start(8888);
    }

    /**
     * This method internally call an internal method with the purpose of to
     * finish the server.
     * 
     * @throws IOException
     * @throws SevereException
     */
    public void finish() throws IOException, SevereException {
        String methodName= "finish";
        getLogger().entering(getClass().getName(), methodName, "");
        try {
            doFinish();
        } catch (IOException e) {
            getLogger().throwing(getClass().getName(), methodName, e);
            throw e;
        } catch (Exception e) {
            getLogger().throwing(getClass().getName(), methodName, e);
            throw new SevereException(e);
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
    }

    /**
     * Each WebSignatureServer must have an implementation of this method.
     * 
     * @throws IOException
     * @throws SevereException
     */
    public abstract void doFinish() throws IOException, SevereException;


    /**
     * This method internally call an internal method with the purpose of to
     * indicates if the server is connected with any web page
     * 
     * @return true if it is connected, false otherwise
     * @throws IOException
     * @throws SevereException
     */
    public boolean isConnected() throws IOException, SevereException {
        String methodName= "isConnected";
        getLogger().entering(getClass().getName(), methodName, "");
        // The false start value is never returned on its own. Either the result of doisConnected
        // is returned or an exception propagates.
        boolean isConnected= false;
        try {
            isConnected= doisConnected();
        } catch (IOException e) {
            getLogger().throwing(getClass().getName(), methodName, e);
            throw e;
        } catch (Exception e) {
            getLogger().throwing(getClass().getName(), methodName, e);
            throw new SevereException(e);
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        return isConnected;
    }

    /**
     * Each WebSignatureServer must have an implementation of this method.
     * 
     * @return true if it is connected, false otherwise
     * @throws IOException
     * @throws SevereException
     */
    public abstract boolean doisConnected() throws IOException, SevereException;


    /**
     * This method internally call an internal method with the purpose of to
     * waits a web page petition.
     * 
     * @return requested document
     * @throws IOException
     * @throws SevereException
     */
    public Document waitForPetition() throws IOException, SevereException {
        String methodName= "waitForPetition";
        getLogger().entering(getClass().getName(), methodName, "");
        Document document= null;
        try {
            document= doWaitForPetition();
        } catch (IOException e) {
            getLogger().throwing(getClass().getName(), methodName, e);
            throw e;
        } catch (Exception e) {
            getLogger().throwing(getClass().getName(), methodName, e);
            throw new SevereException(e);
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        // As in getPendentPetition, a null from doWaitForPetition is passed through unchanged.
        return document;
    }

    /**
     * Each WebSignatureServer must have an implementation of this method.
     * 
     * @return requested document
     * @throws IOException
     * @throws SevereException
     */
    public abstract Document doWaitForPetition() throws IOException, SevereException;
}
