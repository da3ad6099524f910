package com.syrinex.crypto.signature.timestamp.data;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.security.UnrecoverableKeyException;
import java.util.Date;

/**
 * A timestamp responder (TSU) of a timestamp service: a session is opened with connect, then
 * timestamp tokens are requested, and the session is closed with disconnect.
 */
public interface TimestampResponder {
	/**
	 * Address of the responder.
	 * @return the URL of the responder
	 */
	public String getURL();

	/**
	 * @return true while a session with the responder is open
	 */
	public boolean isConnected();

	/**
	 * Opens a session, authenticating with a signed login made with the private key.
	 * @param privKeyChain private key and certificate chain of the subscriber
	 * @param password password of the private key
	 */
	public void connect(PrivateKeyCertificateChain privKeyChain, char[] password) throws CommunicationException, UnrecoverableKeyException, AuthorizationException;

	/**
	 * Opens a session, authenticating with username and password.
	 * @param username subscriber's username
	 * @param password subscriber's password
	 */
	public void connect(String username, char[] password) throws CommunicationException, AuthorizationException;

	/**
	 * Closes the session.
	 */
	public void disconnect();

	/**
	 * @return the current time of the responder
	 */
	public Date getServerTime() throws CommunicationException, BadFormatException;

	/**
	 * Requests a timestamp token over the given data.
	 * @param data data to timestamp (its SHA-1 digest is sent)
	 * @return the timestamp token with the certificate chain of the TSA
	 */
	public TimestampTokenCertificateChain requestTSToken(byte[] data) throws CommunicationException, BadFormatException;
}
