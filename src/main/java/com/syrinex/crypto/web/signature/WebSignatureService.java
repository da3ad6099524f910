package com.syrinex.crypto.web.signature;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.web.signature.data.Document;

import java.io.IOException;

/**
 * This interface defines the services the WebSignature Server has to be
 * implement, in order to negotiate with web pages
 * 
 */
public interface WebSignatureService {
    /**
     * Service internal name
     */
    String NAME= "WebSignatureService";

    /**
     * This method starts the server and listen for incoming requests to sign.
     * 
     * @param port Port where the server will listen
     * @throws IOException
     * @throws SevereException
     */
    void start(int port) throws IOException, SevereException;

    /**
     * This method starts the server and listen for incoming requests to sign.
     * 
     * @throws IOException
     * @throws SevereException
     */
    void start() throws IOException, SevereException;
    
    /**
     * This method indicates if the server is connected with the web page IN THIS MOMENT
     * 
     * @return true if it is connected, false otherwise
     * @throws IOException
     * @throws SevereException
     */
    boolean isConnected() throws IOException, SevereException;

    /**
     * This method finish the server
     * 
     * @throws IOException
     * @throws SevereException
     */
    void finish() throws IOException, SevereException;

    /**
     * This method waits a petition of a web page.
     * 
     * @return requested document
     * @throws IOException
     * @throws SevereException
     */
    Document waitForPetition() throws IOException, SevereException;

    /**
     * This method get a petition pendent not managed by the server
     * 
     * @return pendent document
     * @throws IOException
     * @throws SevereException
     */
    Document getPendentPetition() throws IOException, SevereException;
}
