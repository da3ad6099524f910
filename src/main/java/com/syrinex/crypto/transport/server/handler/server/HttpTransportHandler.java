/*
 * Moves signed data over HTTP using the HttpConfiguration given to connect. send writes the
 * serialized data to a URL and drains the reply into the log, and receive fetches the configured
 * URL and parses the reply into SignedData. connect only stores the configuration, so it must come
 * before either call. disconnect does nothing because each call opens and finishes its own
 * connection. A configured cookie is sent as a Cookie header on both paths.
 */
package com.syrinex.crypto.transport.server.handler.server;

import com.pelravex.common.exception.SevereException;
import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.ServiceUtils;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.transport.data.Configuration;
import com.syrinex.crypto.transport.data.HttpConfiguration;
import com.syrinex.crypto.transport.server.handler.TransportHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

/**
 * HTTP transport handler for sending and receiving signed data by HTTP transport.
 *
 */
public class HttpTransportHandler extends BasicTransportHandler implements TransportHandler {

	private Logger logger = ResourceUtils.getLogger();
	
	private HttpConfiguration httpConfig;
	
	public HttpTransportHandler() {
		super();
	}

	public void disconnect() throws IOException, SevereException {

	}

	public void connect(Configuration config) throws IOException,
			SevereException {
		
		// The cast fails with ClassCastException for any other Configuration subclass, such as
		// MailConfiguration.
		httpConfig = (HttpConfiguration) config;
	}

	public boolean send(SignedData signedData, String to) throws IOException, SevereException {
		
		//Check if the 'to' parameters has been set in the received message, if it not use the 
		// configuration parameters.
		if (to.equals(""))
			to = httpConfig.getUrl();
		
		logger.finest("to : " + to);
		
		URL url = new URL(to);
		    
		URLConnection urlConnection = url.openConnection();
		
		if ( httpConfig.getCookie() != null ) {
			urlConnection.setRequestProperty("Cookie", httpConfig.getCookie());
		}
		    
		// Enabling output lets the signed data go in the request body; for an http URL this turns
		// the request into a POST.
		urlConnection.setDoOutput(true);
		logger.finest("empieza upload ");
	
		OutputStream out =  urlConnection.getOutputStream();
		logger.finest("tiene el outputStream  ");
		// grabar el signeddata.
		this.getSignatureService().saveSignedData(signedData,out);
		logger.finest("guarda signed data  ");
		
		out.flush();
		
		out.close();
		
	
		// se lee la respuesta...
		BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		String inputLine;
	
		// Reading the reply to its end completes the exchange, and each line only goes to the log.
		// The method returns true whenever no exception was thrown.
		while ((inputLine = in.readLine()) != null)
		{
			ResourceUtils.getLogger().fine(inputLine);
		}
		in.close();
		
		return true;
	}

	public SignedData receive() throws IOException, SevereException {

		SignedData signedData = null;

		// Any failure here, from a malformed URL to unparseable data, is logged and rethrown as a
		// SevereException that carries only the message.
		try {
			URL url = new URL(httpConfig.getUrl());
		
			URLConnection urlConnection = url.openConnection();
			
			if ( httpConfig.getCookie() != null ) {
				urlConnection.setRequestProperty("Cookie", httpConfig.getCookie());
			}
			
			// obtiene el signeddata
			InputStream input = urlConnection.getInputStream();
			
			SignatureService	sigService = (SignatureService)ServiceUtils.getService("SignatureService");
			
			signedData = sigService.readSignedData(input);
	
			input.close();
		} catch (Exception ex) {
			logger.throwing(this.getClass().getName(), "connect", ex);
			throw new SevereException(ex.getMessage());
		}

		return signedData;
	}
}
