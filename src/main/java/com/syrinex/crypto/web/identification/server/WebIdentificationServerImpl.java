/*
 * Runs a small HTTP listener that turns identification requests into queued petitions and later
 * answers each one with a 302 redirect. doStart opens the ServerSocket and launches
 * WaitProcessThread, which parses each request into a Petition that keeps the open client socket,
 * then appends it to the shared petitions list. A caller claims the first free entry with
 * doGetPendentPetition and passes it, with an identification, to doProcessPetition. That method
 * asks the petition's identification URL for a target, redirects the client there or to the error
 * URL, then removes the petition and closes its socket. The class's own additions, claims and
 * removals all lock this instance; doWaitForPetition instead accepts a single client and returns
 * its Petition directly.
 */
package com.syrinex.crypto.web.identification.server;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.web.identification.data.CipherSecureList;
import com.syrinex.crypto.web.identification.data.Petition;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.apache.commons.io.CopyUtils;

public class WebIdentificationServerImpl extends WebIdentificationServer {
	int thePort;
	ServerSocket m_ServerSocket;
	/**
	 * Petitions in arrival order, each either waiting or claimed. doStart replaces the list with a
	 * new empty one.
	 */
	private LinkedList petitions;
	WaitProcessThread waitProcess;

	public WebIdentificationServerImpl() {
	}

	public void doStart(int port)
		throws IOException, SevereException {
		this.thePort = port;
		// The socket is opened before the list and thread are created, so a port already in use
		// throws here and no thread is started.
		m_ServerSocket = new ServerSocket(port);
		petitions = new LinkedList();
		petitions.clear();
		waitProcess = new WaitProcessThread(m_ServerSocket, this);
		waitProcess.start();
		System.out.println("Escuchando...");
	}

	/**
	 * Scans from the head for the first petition whose in-process flag is clear, flags it and
	 * returns it. Returns null when the list is empty or every entry is taken. Example: flags
	 * [true, false, false] makes the loop stop at index 1, which is returned and flagged, so the
	 * next call returns index 2. Being synchronized, it keeps two callers from claiming the same
	 * petition.
	 */
	public synchronized Petition doGetPendentPetition()
		throws IOException, SevereException {
		Petition result = null;
		int i = 0;
		getLogger().finest("entra endoGetPendentPetition");

		int lengthList = petitions.size();
		getLogger().finest("lengthList : "+lengthList);

		if (lengthList > 0) {
			int posicion = 0;
			result = (Petition) petitions.get(posicion);
			i = posicion;
			posicion++;
			getLogger().finest("getIdentificationURL : "+result.getIdentificationURL());
			while (lengthList > (posicion) && result.getIsInProcess()) {
				result = (Petition) petitions.get(posicion);
				getLogger().finest("getIdentificationURL : "+result.getIdentificationURL());
				posicion++;
				i = posicion - 1;
			}

			// After the loop, result is either the first free entry or, when all were busy, the
			// last entry, which is why it is checked again.
			if (result.getIsInProcess()) {
				result = null;
			} else {
				result.setIsInProcess(true);
			}
		}

		return result;
	}

	public boolean doisConnected()
		throws IOException, SevereException {
		// Stays true until doFinish closes the socket; it says nothing about whether a client is
		// connected.
		return !this.m_ServerSocket.isClosed();
	}

	public void doFinish()
		throws IOException, SevereException {
		if (!this.m_ServerSocket.isClosed()) {
			// Closing the socket also makes a blocked accept in WaitProcessThread throw, which
			// lets its loop see the closed socket and end.
			this.m_ServerSocket.close();
		}
	}

	/**
	 * Keeps the text before the first space, e.g. "abc HTTP/1.1" gives "abc"; a value without a
	 * space is returned unchanged.
	 */
	public String parseStringNoSpace(String value) {
		String result = value;

		int posicion = value.indexOf(" ");
		if (posicion > -1) {
			result = value.substring(0, posicion);
		}

		return result;
	}

	/**
	 * Splits on ?, = and & and reads the tokens as alternating names and values, with names
	 * upper-cased so matching ignores case. Only the four known names consume a value token, so an
	 * unknown name's value is read as the next name. Example: "GET
	 * /identification?id=7&cookie=a%20b" tokenizes to "GET /identification", "id", "7", "cookie",
	 * "a%20b". The first token is skipped, id becomes "7" and the cookie "a b". A repeated field
	 * overwrites the earlier value.
	 */
	private Petition parsePetition(String queryLine, int levelSecure) {
		Petition result = null;
		queryLine = this.cutHttpVersion(queryLine);

		result = new Petition();
		result.setLevelSecure(levelSecure);

		StringTokenizer stoken = new StringTokenizer(queryLine, "?=&");
		String FieldName = "";
		boolean isFieldName = true;

		getLogger().finest("queryLine "+queryLine);

		while (stoken.hasMoreTokens()) {
			if (isFieldName) {
				FieldName = stoken.nextToken().toUpperCase();
				isFieldName = false;
			} else {
				getLogger().finest("FieldName "+FieldName);

				if (FieldName.equals("IDENTIFICATIONURL")) {
					String value = stoken.nextToken();

					try {
						value = URLDecoder.decode(value, "UTF-8");
					} catch (UnsupportedEncodingException ex2) {
						getLogger().throwing(this.getClass().getName(),
							"parseLine", ex2);
					}

					getLogger().finest("IDENTIFICATIONURL "+value);
					result.setIdentificationURL(value);
				}

				// The id is stored as sent, without the URL-decoding the other three fields get.
				if (FieldName.equals("ID")) {
					String value = stoken.nextToken();
					result.setId(value);
				}

				if (FieldName.equals("IDENTIFICATIONERRORURL")) {
					String value = stoken.nextToken();

					try {
						value = URLDecoder.decode(value, "UTF-8");
					} catch (UnsupportedEncodingException ex2) {
						getLogger().throwing(this.getClass().getName(),
							"parseLine", ex2);
					}

					result.setIdentificationErrorURL(value);
				}

				if (FieldName.equals("COOKIE")) {
					String value = stoken.nextToken();

					// The cookie is cut at its first literal space before decoding, so text after
					// a raw space is dropped, while an encoded %20 survives as a space.
					value = this.parseStringNoSpace(value);

					try {
						value = URLDecoder.decode(value, "UTF-8");
					} catch (UnsupportedEncodingException ex2) {
						getLogger().throwing(this.getClass().getName(),
							"parseLine", ex2);
					}

					getLogger().finest("value "+value);

					result.setCookie(value);
				}

				isFieldName = true;
			}
		}

		return result;
	}

	/**
	 * Drops everything from the first " HTTP" on, e.g. "GET /test?url=x HTTP/1.1" gives "GET
	 * /test?url=x"; text without that marker is returned unchanged.
	 */
	private String cutHttpVersion(String queryLine) {
		String result = queryLine;

		try {
			int posicion = queryLine.indexOf(" HTTP");

			if (posicion > -1) {
				queryLine = queryLine.substring(0, posicion);

				getLogger().finest("queryline:"+queryLine+"::");
				result = queryLine;
			}

			getLogger().finest("Encontrado en : "+Integer.toString(posicion));

		} catch (Exception ex) {
			getLogger().throwing(this.getClass().getName(),
				"replace values parseLineTest", ex);
		}

		getLogger().fine("result parse 1 "+result);

		return result;
	}

	private String parseRedirectUrl(String queryLine) {
		String result = null;
		getLogger().finest("aNTES QUERY "+queryLine);

		try {
			queryLine = this.cutHttpVersion(queryLine);
		} catch (Exception ex) {
			getLogger().throwing(this.getClass().getName(),
				"replace values parseLineTest", ex);
		}

		getLogger().finest("dESPUES QUERY "+queryLine);

		StringTokenizer stoken = new StringTokenizer(queryLine, "?=&");
		String FieldName = "";
		boolean isFieldName = true;

		getLogger().finest("queryLine parseTest "+queryLine);

		while (stoken.hasMoreTokens()) {
			if (isFieldName) {
				FieldName = stoken.nextToken().toUpperCase();
				isFieldName = false;
			} else {
				getLogger().finest("FieldName "+FieldName);

				if (FieldName.equals("URL")) {
					String value = stoken.nextToken();

					try {
						value = URLDecoder.decode(value, "UTF-8");
					} catch (UnsupportedEncodingException ex2) {
						getLogger().throwing(this.getClass().getName(),
							"parseLineTest", ex2);
					}

					getLogger().finest("URL "+value);
					result = value;
				}

				isFieldName = true;
			}
		}

		return result;
	}

	/**
	 * Serves one client on the same server socket that the background thread accepts from, and
	 * returns the parsed Petition instead of queueing it. Returns null when the socket is closed,
	 * for a /test redirect, for a path that is not an identification one, or on an IOException,
	 * which is logged rather than thrown.
	 */
	public Petition doWaitForPetition()
		throws IOException, SevereException {
		Petition result = null;
		int id = 0;
		boolean exitWhile = false;

		try {
			getLogger().finest("doWaitForPetition m_ServerSocket.isClosed() "+this.m_ServerSocket.isClosed());

			if (!this.m_ServerSocket.isClosed()) {
				Socket clientSocket = m_ServerSocket.accept();
				getLogger().finest("doWaitForPetition m_ServerSocket.isClosed():Despues del accept "+this.m_ServerSocket.isClosed());

				if (!this.m_ServerSocket.isClosed()) {
					BufferedReader in = null;
					in = new BufferedReader(new InputStreamReader(
								clientSocket.getInputStream()));

					String clientCommand = "";
					String queryLine = "";

					boolean loop = true;

					StringBuffer sb = new StringBuffer(8096);

					char subTexto[] = new char[255];
					// la primera linea se espera aunque el navegador aun no la haya enviado
					sb.append(in.readLine()).append("\r\n");

					// Runs only once: after the blocking first line it appends just what is
					// already ready to read, so later parts of the request are not waited for.
					while (loop) {
						if (in.ready()) {
							int i = 0;

							while ((i != -1) && in.ready()) {
								i = in.read();
								sb.append((char) i);
							}

							loop = false;
						} else {
							loop = false;
						}
					}

					int levelSecure = 0;
					// lastIndexOf searches the whole buffer, so a match anywhere in the request,
					// headers included, selects the branch.
					int posicionTest = sb.lastIndexOf("GET /test");

					if (posicionTest > -1) {
						String redirect = this.parseRedirectUrl(sb.toString());
						getLogger().finest("redirect "+redirect);
						this.sendRedirect(clientSocket, redirect);
						result = null;
					} else {
						// This also matches /identificationsecurelevel1 paths, which share the
						// prefix; those are told apart below.
						int posicion = sb.lastIndexOf("GET /identification");

						if (posicion > -1) {
							queryLine = sb.toString();
						} else {
							posicion = sb.lastIndexOf(
									"POST /identification");

							if (posicion > -1) {
								queryLine = sb.toString();
							}
						}

						getLogger().finest("enDoWaitPetition");

						int posicionSecure = queryLine.lastIndexOf(
								"POST /identificationsecurelevel1");

						if (posicionSecure == -1) {
							posicionSecure = queryLine.lastIndexOf(
									"GET /identificationsecurelevel1");
						}

						if (posicionSecure > -1) {
							levelSecure = 1;
						}

						// posicion is -1 only when neither identification prefix was found, in
						// which case result stays null.
						if (posicion > -1) {
							result = this.parsePetition(queryLine, levelSecure);
							result.setClientSocket(clientSocket);
						}
					}

					exitWhile = true;
				}

			}
		} catch (java.io.IOException ex) {
			ex.printStackTrace();
			getLogger().throwing(this.getClass().getName(),
				"doWaitForPetition", ex);

		}

		return result;
	}

	/**
	 * Fetches the body of an http or https URL, sending the cookie as a Cookie header when it is
	 * non-empty, and returns the body trimmed. Any other scheme, a malformed URL or an I/O failure
	 * is logged and yields "". The body bytes are decoded with the platform default charset.
	 */
	public String downloadURL(String theURL, String cookie) {
		URL u;
		InputStream is = null;
		BufferedReader in = null;
		StringBuffer sb = new StringBuffer();
		String result = "";

		try {
			u = new URL(theURL);
			// la identificacion solo se envia a paginas web
			if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https")) {
				throw new MalformedURLException("no es una url web: "+theURL);
			}
			is = u.openStream();
			in = new BufferedReader(new InputStreamReader(is));

			// The cookie is set on this second connection, and it is this connection's stream that
			// supplies the result.
			URLConnection urlConnection = u.openConnection();

			if ((cookie != null) && (cookie.length() > 0)) {
				getLogger().finest("Cookie :::"+cookie);
				urlConnection.setRequestProperty("Cookie", cookie);
			} else {
				getLogger().finest("Cookie :::NULL");
			}

			InputStream input = urlConnection.getInputStream();
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			CopyUtils.copy(input, bOut);
			byte[] byteArray = bOut.toByteArray();
			result = new String(byteArray);

			result = result.trim();

			getLogger().finest("result page --> "+result);
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
			getLogger().throwing("downloadURL", "MalformedURLException", mue);
		} catch (IOException ioe) {
			System.out.println("Oops- an IOException happened.");
			ioe.printStackTrace();
			getLogger().throwing("downloadURL", "IOException", ioe);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				getLogger().throwing("downloadURL", "los close", ex);
			}
		}

		return result;
	}

	public String getURLResponse(String response) {
		StringTokenizer stoken = new StringTokenizer(response);
		String ok_ko = "";
		String url = "";

		if (stoken.hasMoreTokens()) {
			ok_ko = stoken.nextToken().trim();

			if (ok_ko.equals("OK") || ok_ko.equals("KO")) {
				if (stoken.hasMoreTokens()) {
					url = stoken.nextToken().trim();
				}

				if (stoken.hasMoreTokens()) {
					url = "";
				}
			}
		}

		return url;
	}

	/**
	 * A null url is written as the text "null", because String.valueOf turns null into that; this
	 * happens for a /test request without a url field.
	 */
	private void sendRedirect(Socket clientSocket, String url) {
		try {
			PrintWriter out = null;

			out = new PrintWriter(new OutputStreamWriter(
						clientSocket.getOutputStream()));

			out.println("HTTP/1.1 302 Movido");
			// sin saltos de linea para no inyectar cabeceras
			out.println("Location: "+String.valueOf(url).replaceAll("[\r\n]", ""));

			out.flush();
			out.close();
			clientSocket.close();
		} catch (java.io.IOException ex) {
			// the client is gone; nothing left to answer
		}
	}

	public String transformSecure(String identification, Petition petition,
		int levelSecure) {
		String url = petition.getIdentificationURL();
		String idSession = petition.getId();
		getLogger().finest("levelSecure -->"+levelSecure);
		getLogger().finest("------- INDENTIFICATION0-----------"+identification);
		getLogger().finest("------- SESSION0-----------"+idSession);

		// At level 1, both values are replaced with what CipherSecureList returns for the
		// identification and session id before they are appended.
		if (levelSecure == 1) {
			CipherSecureList cSecure = new CipherSecureList(identification,
					idSession, CipherSecureList.CIPHER);
			idSession = cSecure.getID();
			identification = cSecure.getKey();
		}

		if (url.indexOf("?") == -1) {
			url = url+"?id="+identification;
		} else {
			url = url+"&id="+identification;
		}

		url = url+"&idsession="+idSession;

		return url;
	}

	public void doProcessPetition(Petition petition, String identification)
		throws IOException, SevereException {
		String url = "";

		getLogger().finest("identificador "+identification);

		// An empty identification skips the remote call and goes straight to the error URL.
		// Otherwise the remote reply chooses the target, falling back to the error URL when the
		// reply is not a valid OK or KO line.
		if (identification.equals("")) {
			url = petition.getIdentificationErrorURL();

		} else {
			int levelSecure = petition.getLevelSecure();
			url = this.transformSecure(identification, petition, levelSecure);
			getLogger().entering("doProcessPetition ", url);

			String response = downloadURL(url, petition.getCookie()).trim();
			url = this.getURLResponse(response);

			if (url.equals("")) {
				url = petition.getIdentificationErrorURL();
			}
		}

		getLogger().finest("la url es "+url);

		// The socket is closed in finally even if writing fails, but the petition is removed only
		// after a successful write, so a failed one stays in the list.
		Socket clientSocket = null;

		try {
			clientSocket = petition.getClientSocket();

			PrintWriter out = null;

			out = new PrintWriter(new OutputStreamWriter(
						clientSocket.getOutputStream()));

			out.println("HTTP/1.1 302 Movido");
			// sin saltos de linea para no inyectar cabeceras
			out.println("Location: "+String.valueOf(url).replaceAll("[\r\n]", ""));

			out.flush();
			out.close();
			getLogger().finest("antes remove");
			// Locks this instance, the same monitor used by doGetPendentPetition and by the
			// listener thread when adding, so a removal cannot interleave with a scan or an
			// addition.
			synchronized (this) {
				petitions.remove(petition);
			}
			getLogger().finest("despues remove");
		} finally {
			if (clientSocket != null) {
				clientSocket.close();
			}
		}
	}

	/**
	 * Returns the live list itself, not a copy.
	 */
	public LinkedList getPetitions() {
		return petitions;
	}

	public void setPetitions(LinkedList list) {
		petitions = list;
	}

	/**
	 * Background acceptor started by doStart. It serves clients one at a time until the server
	 * socket is closed and queues every identification request as a petition.
	 */
	class WaitProcessThread extends Thread {
		ServerSocket m_ServerSocket;
		WebIdentificationServerImpl m_webIdent;
		boolean m_bRunThread = true;

		WaitProcessThread(ServerSocket s, WebIdentificationServerImpl webIdent) {
			m_ServerSocket = s;
			m_webIdent = webIdent;
		}

		public void run() {
			Petition result = null;
			int id = 0;
			boolean exitWhile = false;

			// After doFinish closes the socket, accept throws; the catch below logs the exception
			// and this condition then ends the loop.
			while (!this.m_ServerSocket.isClosed()) {
				try {
					if (!this.m_ServerSocket.isClosed()) {
						Socket clientSocket = m_ServerSocket.accept();

						if (!this.m_ServerSocket.isClosed()) {
							BufferedReader in = null;
							in = new BufferedReader(new InputStreamReader(
										clientSocket.getInputStream()));

							String clientCommand = "";
							String queryLine = "";

							boolean loop = true;

							StringBuffer sb = new StringBuffer(8096);

							char subTexto[] = new char[255];

							// Only the request line is read here: for GET the query comes from it,
							// and the headers are left unread.
							String requestLine = in.readLine();
							getLogger().finest("test -> "+requestLine);

							// the client closed the connection without sending a request line
							if (requestLine == null) {
								clientSocket.close();
								continue;
							}

							int levelSecure = 0;
							int posicionTest = requestLine.lastIndexOf(
									"GET /test");

							// /test requests are answered at once with a redirect and are never
							// queued.
							if (posicionTest > -1) {
								result = null;

								String redirect = parseRedirectUrl(requestLine);
								getLogger().finest("redirect "+redirect);
								sendRedirect(clientSocket, redirect);
							} else {
								int posicion = requestLine.lastIndexOf(
										"GET /identification");

								if (posicion > -1) {
									queryLine = requestLine;
								} else {
									posicion = requestLine.lastIndexOf(
											"POST /identification");

									if (posicion > -1) {
										queryLine = requestLine;
									}
								}

								// any other path is not an identification request
								if (posicion == -1) {
									clientSocket.close();
									continue;
								}

								getLogger().finest("enRun");

								int posicionSecure = queryLine.lastIndexOf(
										"POST /identificationsecurelevel1");

								if (posicionSecure == -1) {
									posicionSecure = queryLine.lastIndexOf(
											"GET /identificationsecurelevel1");
								}

								if (posicionSecure > -1) {
									levelSecure = 1;
								}

								// the fields of a posted form come in its body, after the headers
								if (queryLine.startsWith("POST ")) {
									int length = 0;
									String header = in.readLine();
									while ((header != null) && (header.length() > 0)) {
										// The pattern allows at most nine digits, so parseInt
										// cannot overflow, and substring(15) skips the 15
										// characters of "content-length:". Example:
										// "Content-Length: 12" gives 12.
										if (header.toLowerCase().matches("content-length: *[0-9]{1,9} *")) {
											length = Integer.parseInt(header.substring(15).trim());
										}
										header = in.readLine();
									}
									int c = 0;
									// Reads up to length characters, stopping early at end of
									// stream. When no Content-Length header was seen, length is 0
									// and no body is read.
									while ((sb.length() < length) && ((c = in.read()) != -1)) {
										sb.append((char) c);
									}
									// When the body is empty, the request line is parsed instead.
									if (sb.length() > 0) {
										queryLine = sb.toString();
									}
								}

								result = parsePetition(queryLine,
										levelSecure);
								result.setClientSocket(clientSocket);
							}

							exitWhile = true;

							// The flag is cleared so doGetPendentPetition can hand the petition
							// out. The lock is taken on the server object, the same monitor
							// doGetPendentPetition and doProcessPetition use.
							if (result != null) {
								result.setIsInProcess(false);
								m_webIdent.getLogger().fine(
									"add to documents ");
								synchronized (m_webIdent) {
									m_webIdent.petitions.addLast(result);
								}
								m_webIdent.getLogger().fine(
									"despues add to documents ");
							}
						}

					}
				} catch (java.io.IOException ex) {
					// the failure of one client does not stop the service
					ex.printStackTrace();
					getLogger().throwing(this.getClass().getName(),
						"doWaitForPetition thread", ex);

				}
			}

		}
	}
}
