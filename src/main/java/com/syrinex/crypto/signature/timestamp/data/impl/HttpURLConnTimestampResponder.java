/*
 * Implements a timestamp responder that talks to a TSU server over plain HTTP with
 * HttpURLConnection. One of the two connect methods opens a server session, either by signing the
 * session id the server issues with a private key or by posting a username and password. The
 * server's Set-Cookie value is kept in sessionCookie and sent on later requests.
 * getTimeStampResponse posts a DER-encoded TimeStampRequest and parses the body as a
 * TimeStampResponse, and disconnect ends the server session. A connect call is expected to come
 * first, so that the cookie and the connected flag are set before stamps are requested.
 */
package com.syrinex.crypto.signature.timestamp.data.impl;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.RemoteSevereException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Responder de sellado de tiempo que usa HttpURLConnection.
 */
public class HttpURLConnTimestampResponder extends BasicTimestampResponder
{
	/**
	 * Raw Set-Cookie header value from the last connect, sent unchanged as the Cookie header by
	 * the certificate connect, disconnect and getTimeStampResponse; null until a connect has read
	 * it.
	 */
	private String sessionCookie = null;
	
	public HttpURLConnTimestampResponder(String url, TimestampService tsService)
	{
		super(url, tsService);
	}
	/**
	 * Works in two round trips. A GET to sessionId.jsp yields a body that is signed with
	 * privKeyChain, and the session cookie is kept. The signed data is then POSTed to slcRead.do.
	 * The exact body "<OK/>" marks the responder connected; either authentication token raises
	 * AuthorizationException, and any other body raises CommunicationException.
	 */
	public void connect(PrivateKeyCertificateChain privKeyChain, char[] password) throws CommunicationException, UnrecoverableKeyException, AuthorizationException
	{
		SignatureService signService = new SignatureServerImpl();
		SignedData sData = null;
		String response = null;
		//Recuperamos el sessionId
		try
		{
		    URL targetURL = new URL(getURL()+"/sessionId.jsp");
		    HttpURLConnection urlConn = (HttpURLConnection) targetURL.openConnection();
		    urlConn.setRequestProperty("Pragma", "no-cache");
		    urlConn.setRequestMethod("GET");
		    // The session id body returned by the server becomes the content of the signed data,
		    // so the signature proves possession of the key for this particular session.
		    sData = signService.initSignedData(urlConn.getInputStream(), null);
		    // Only IOException is caught below, so an UnrecoverableKeyException from a wrong
		    // password reaches the caller unwrapped.
		    sData.addSimpleSignature(privKeyChain, password);
		    // The cookie comes from the same GET that issued the signed id, so the POST that
		    // follows is bound to that server session.
		    sessionCookie = urlConn.getHeaderField("Set-Cookie");
		}
		catch(IOException ioEx)
		{
			getLogger().log(Level.INFO, "Error connecting to TSU " + getURL(), ioEx);
			throw new CommunicationException("Error recuperando el Id de sesión del servidor.", ioEx);
		}
		//Nos autenticamos (cargamos el certificado)
		try
		{
			// Names are percent-encoded as ISO-8859-1 for the query string, e.g. a space becomes
			// "+" and "ñ" becomes "%F1".
			String encPartnerName = URLEncoder.encode(tsService.getPartnerName(), "ISO-8859-1");
			String encServiceName = URLEncoder.encode(tsService.getServiceName(), "ISO-8859-1");
			getLogger().info("Going to connect with certificate to TSU " + getURL());
			URL targetURL = new URL(getURL()+"/slcRead.do?partnerName=" + encPartnerName + "&serviceName=" + encServiceName);
			HttpURLConnection urlConn = (HttpURLConnection) targetURL.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Cookie", this.sessionCookie);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			// The signed data is streamed as the request body before connect and before the
			// response is read.
			signService.saveSignedData(sData, urlConn.getOutputStream());
			urlConn.connect();
			getLogger().finest("Connection established");
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			IOUtils.copy(urlConn.getInputStream(), bOut);
			response = bOut.toString();
			getLogger().finer("TSU response = " + response);
		}
		catch(Exception ex)
		{
			getLogger().log(Level.INFO, "Error connecting to TSU " + getURL(), ex);
			throw new CommunicationException("Error al establecer la conexión ", ex);
		}
		// response is non-null here because every failure above leaves the method by throwing.
		if(response.equals("<OK/>"))
			this.connected = true;
		else if(response.equals("<NOT_AUTHENTICATED/>") || response.equals("<NOT_AUTHORIZATED/>"))
			throw new AuthorizationException("El usuario no está autorizado a utilizar el servicio de sellado de tiempo");
		else
			throw new CommunicationException("Se ha producido un error en el servidor al establecer la conexión");
	}
	/**
	 * Uses a single form POST, and the session cookie is taken from its response. The body is
	 * trimmed, so "<OK/>\n" still counts as success. Bodies other than the two authentication
	 * tokens raise RemoteSevereException.
	 */
	public void connect(String username, char[] password) throws CommunicationException, AuthorizationException
	{
		String response = null;
		URL targetURL = null;
		try
		{
			String encPartnerName = URLEncoder.encode(tsService.getPartnerName(), "ISO-8859-1");
			String encServiceName = URLEncoder.encode(tsService.getServiceName(), "ISO-8859-1");
			getLogger().info("Going to connect with username/password to TSU " + getURL());
			targetURL = new URL(getURL()+"/connectUsernamePassword.do?partnerName=" + encPartnerName + "&serviceName=" + encServiceName);
			// String.valueOf turns a null username into the text "null". For example, user "a b"
			// with password "x&y" gives "USERNAME=a+b&PASSWORD=x%26y".
			String credentials = "USERNAME=" + URLEncoder.encode(String.valueOf(username), "ISO-8859-1") + "&PASSWORD=" + 
					URLEncoder.encode(new String(password), "ISO-8859-1");
			HttpURLConnection urlConn = (HttpURLConnection) targetURL.openConnection();
		    urlConn.setRequestProperty("Pragma", "no-cache");
		    urlConn.setRequestMethod("POST");
		    urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=ISO-8859-1");
		    urlConn.setDoInput(true);
		    urlConn.setDoOutput(true);
		    OutputStream out = urlConn.getOutputStream();
		    try
		    {
		    	out.write(credentials.getBytes("ISO-8859-1"));
		    }
		    finally
		    {
		    	// Closing the stream completes the request body before getInputStream sends the
		    	// request and reads the reply.
		    	out.close();
		    }
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			IOUtils.copy(urlConn.getInputStream(), bOut);
			getLogger().finest("Connection established");
			response = bOut.toString().trim();
			sessionCookie = urlConn.getHeaderField("Set-Cookie");
			getLogger().finer("TSU response = " + response);
		}
		catch(Exception ex)
		{
			getLogger().log(Level.INFO, "Error connecting to TSU " + getURL(), ex);
			throw new CommunicationException("Error al establecer la conexión (" + getURL() + ")", ex);
		}
		if(response.equals("<OK/>"))
			this.connected = true;
		else if(response.equals("<NOT_AUTHENTICATED/>") || response.equals("<NOT_AUTHORIZATED/>"))
			throw new AuthorizationException("El usuario no está autorizado a utilizar el servicio de sellado de tiempo (" + response +").\nURL:" + getURL());
		else
			throw new RemoteSevereException("Se ha producido un error en el servidor al establecer la conexión");
	}
	/**
	 * The connected flag is cleared before the request, so local state is reset even when the
	 * server cannot be reached. Failures are only logged.
	 */
	public void disconnect()
	{
		this.connected = false;
		try
		{
		    URL targetURL = new URL(getURL()+"/finishTSUSession.do");
		    HttpURLConnection urlConn = (HttpURLConnection) targetURL.openConnection();
		    urlConn.setRequestMethod("GET");
		    urlConn.setRequestProperty("Cookie", sessionCookie);
		    ByteArrayOutputStream bOut = new ByteArrayOutputStream(100);
			// Reading the input stream is what sends the GET; the body itself is discarded.
			IOUtils.copy(urlConn.getInputStream(), bOut);
		}
		catch(Exception ex)
		{
			getLogger().log(Level.INFO, "Error desconectando del servicio de Timestamping", ex);
		}
	}
	/**
	 * Failures are split into two kinds. Anything that fails while building and sending the
	 * request becomes a CommunicationException. Anything that fails while opening or parsing the
	 * reply, including an HTTP error status raised by getInputStream, becomes a
	 * BadFormatException.
	 */
	@Override
	protected TimeStampResponse getTimeStampResponse(TimeStampRequest tsRequest) throws CommunicationException, BadFormatException
	{
		HttpURLConnection urlConn = null;
		TimeStampResponse tsResp = null;
		try
		{
			String encPartnerName = URLEncoder.encode(this.tsService.getPartnerName(), "ISO-8859-1");
			String encServiceName = URLEncoder.encode(this.tsService.getServiceName(), "ISO-8859-1");
			getLogger().fine("Going to get TS response from TSU " + getURL());
			URL targetURL = new URL(getURL()+"/readTSReq.do?partnerName=" + encPartnerName + "&serviceName=" + encServiceName);
			urlConn = (HttpURLConnection) targetURL.openConnection();
			urlConn.setRequestMethod("POST");
			urlConn.setRequestProperty("Cookie", this.sessionCookie);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			// The request body is the ASN.1 DER encoding of the timestamp request.
			urlConn.getOutputStream().write(tsRequest.getEncoded());
			urlConn.connect();
			getLogger().finest("Connection established");
		}
		catch(Exception ex)
		{
			getLogger().log(Level.INFO, "Error getting TSToken from TSU " + getURL(), ex);
			throw new CommunicationException(ex);
		}
		InputStream respIn = null;
		try
		{
			respIn = urlConn.getInputStream();
			tsResp = new TimeStampResponse(respIn);
		}
		catch(Exception ex)
		{
			throw new BadFormatException(ex);
		}
		finally
		{
			// closeQuietly tolerates a null respIn, which happens when getInputStream itself
			// threw.
			IOUtils.closeQuietly(respIn);
		}
		return tsResp;
	}
}
