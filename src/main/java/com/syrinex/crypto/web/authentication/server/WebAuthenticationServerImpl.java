/*
 * Runs a one-shot local HTTP endpoint for browser authentication. doStart opens the listening
 * socket, and doWaitForPetition takes one browser connection, parses the query of a GET /test1
 * request into a Petition and answers with a 302 redirect to its return URL. doProcessPetition
 * then signs that Petition's session id with the certificate key and POSTs the signature to its
 * authentication URL. The socket field is shared by all of these, so doStart must run first.
 */
package com.syrinex.crypto.web.authentication.server;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.web.authentication.data.Petition;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.UnrecoverableKeyException;
import java.util.StringTokenizer;

/**
 * Servidor de autenticacion web sobre socket.
 * 
 */
public class WebAuthenticationServerImpl extends WebAuthenticationServer {

	/**
	 * Set by doStart; the other methods dereference it, so calling them before doStart throws
	 * NullPointerException.
	 */
	ServerSocket m_ServerSocket;

	public void doStart(int puerto) throws IOException, SevereException {
		try {
			// A port already in use fails here; the IOException is rethrown so start() passes it
			// on unchanged.
			m_ServerSocket = new ServerSocket(puerto);
			getLogger().entering("doStart", "puerto " + puerto);
		}
		catch (IOException ioe) {
			System.err.println("No se ha podido abrir el puerto");
			throw ioe;
		}
		getLogger().fine("Escuchando...");
	}

    public boolean doisConnected() throws IOException, SevereException {

		return !m_ServerSocket.isClosed();
	}
	public void doFinish() throws IOException, SevereException {
		if (!m_ServerSocket.isClosed()) {
			m_ServerSocket.close();
		}
	}

	private Petition parseQuery(String queryLine)
	{
		Petition valueToReturn = null;
		valueToReturn = new Petition(); 

		StringTokenizer stoken = new StringTokenizer(queryLine, "?=&");
		String FieldName = "";
		boolean isFieldName = true;

		// una peticion de otra ruta no trae parametros
		getLogger().entering("doWaitForPetition token", stoken.hasMoreTokens() ? stoken.nextToken() : "");
		// Only the three known names consume a value token; after any other name, the next token
		// is read as a name.
		while (stoken.hasMoreTokens()) {
			if (isFieldName) {
				FieldName = stoken.nextToken().toUpperCase();
				getLogger().entering("doWaitForPetition FieldName", FieldName);
				isFieldName = false;			
			} else {
				if (FieldName.equals("AUTHENTICATIONURL")) {
				
					String value = stoken.nextToken();
					try{
						value = URLDecoder.decode(value,  "UTF-8");
					}catch(UnsupportedEncodingException ex2) {
					
					}
					valueToReturn.setAuthenticationURL(value);
				}
				if (FieldName.equals("IDSESSION")) {
					String value = stoken.nextToken();
					valueToReturn.setIdSession(value);
				}
				if (FieldName.equals("RETURNURL")) {
					
					
					String value = stoken.nextToken();
					try{
						value = URLDecoder.decode(value,  "UTF-8");
					}catch(UnsupportedEncodingException ex2) {
					
					}
					valueToReturn.setReturnURL(value);
				}
				isFieldName = true;
			}
		}


		return valueToReturn;
	}

	public Petition doWaitForPetition() throws IOException, SevereException {
		Petition valueToReturn = null;

		int id = 0;
		boolean exitWhile = false;
		try {
			// Blocks until a browser connects; each call serves one connection.
			Socket clientSocket = m_ServerSocket.accept();

			BufferedReader in = null;
			PrintWriter out = null;
			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream() ));
			out = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
			String clientCommand = "";
			boolean loop  = true;
			StringBuffer strBuffer = new StringBuffer(8096);
			char[] subTexto = new char[255];
			String subClientCommand = "";
			String queryLine = "";
			loop = true;
			// Reading ends at the blank line after the headers, at end of stream, or when nothing
			// more is buffered after the first line, so a request body is never read.
			while (loop) {
				// la primera linea se espera aunque el navegador aun no la haya enviado
				if (in.ready() || clientCommand.equals("")) {
					subClientCommand = in.readLine();
					if(subClientCommand != null && !subClientCommand.equals("")) {
						// The HTTP version suffix is cut so that the last parameter value does not
						// carry it.
						if (subClientCommand.startsWith("GET /test1")) {
							queryLine = subClientCommand.replaceFirst(" HTTP/.*$", "");
						}
						if (subClientCommand.startsWith("POST /test1")) {
							
						}
						getLogger().entering("doWaitForPetition", ("Client Says : dentro  while " +subClientCommand));
						clientCommand += subClientCommand;
					} else 
						loop = false;
				} else
					loop = false;
			}

			// With no GET /test1 line, queryLine stays empty, every Petition field stays null, and
			// Location becomes the text null.
			valueToReturn = parseQuery(queryLine);
			// redirige el navegador a la url de retorno
			out.println("HTTP/1.1 302 Movido");
			// sin saltos de linea para no inyectar cabeceras
			String location = String.valueOf(valueToReturn.getReturnURL()).replaceAll("[\r\n]", "");
			out.println("Location: " + location);
			
			out.flush();
			clientSocket.close();
			exitWhile = true;
		} catch (IOException ex) {
			// The exception is only printed, so the caller gets null or a Petition parsed before
			// the failure.
			ex.printStackTrace();
		}
		return valueToReturn;
	}

	/**
	 * Firma el identificador de sesion con la clave del certificado y envia la firma (S/MIME) por
	 * POST a la url de autenticacion, que asocia asi la sesion al titular del certificado.
	 */
	public void doProcessPetition(Petition petition, PrivateKeyCertificateChain privateKeyCertificateChain, String password) throws IOException, SevereException{
		SignatureService signService = new SignatureServerImpl();
		// The signed content is the session id's bytes in the platform default charset.
		SignedData signedData = signService.initSignedData(
				new ByteArrayInputStream(petition.getIdSession().getBytes()), null);
		try {
			signedData.addSimpleSignature(privateKeyCertificateChain, password.toCharArray());
		} catch (UnrecoverableKeyException ex) {
			throw new SevereException(ex);
		}
		HttpURLConnection urlConn = (HttpURLConnection) new URL(petition.getAuthenticationURL()).openConnection();
		urlConn.setRequestMethod("POST");
		// setDoOutput must precede getOutputStream, which writes the signature as the POST body.
		urlConn.setDoOutput(true);
		signService.saveSignedData(signedData, urlConn.getOutputStream());
		// un error del servidor llega como IOException
		urlConn.getInputStream().close();
	}
}
