package com.syrinex.crypto.signature.timestamp;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.UnrecoverableKeyException;

/**
 * A timestamp service of a partner: its responders, the subscription to it and the request to
 * join it.
 */
public interface TimestampService {
	/**
	 * @return name of the timestamp service
	 */
	public String getServiceName();

	/**
	 * @return name of the partner that uses the service
	 */
	public String getPartnerName();

	/**
	 * @return the responders of the service, to be tried in order
	 */
	public TimestampResponder[] getResponders() throws CommunicationException;

	/**
	 * Asks to join the service with a request signed by the key.
	 */
	public void askForActivation(PrivateKeyCertificateChain privKey, char[] password) throws UnrecoverableKeyException, CommunicationException;

	/**
	 * Asks to join the service, signing the given document.
	 */
	public void askForActivation(PrivateKeyCertificateChain privKey, char[] password, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException;

	/**
	 * Asks to join the service, signing the given document and sending it encrypted for the recipient.
	 */
	public void askForActivation(PrivateKeyCertificateChain privKey, char[] password, CertificateChain recipient, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException;

	/**
	 * Subscription of the owner of the key.
	 */
	public TimestampSuscriptionInfo getSuscriptionInfo(PrivateKeyCertificateChain privKey, char[] password)
			throws UnrecoverableKeyException, CommunicationException, AuthorizationException;

	/**
	 * Subscription of the user.
	 */
	public TimestampSuscriptionInfo getSuscriptionInfo(String tsUsername, char[] password)
			throws CommunicationException, AuthorizationException;
}
