package com.syrinex.crypto.transport;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.transport.data.Configuration;

import java.io.IOException;

/**
 * Transport of signed data: sends it to an address and receives it, by the protocol that the
 * configuration names (HTTP or mail).
 */
public interface TransportSignatureService {

	/**
	 * Opens the transport that the configuration's protocol names.
	 *
	 * @param config The transport configuration.
	 */
	public void connect(Configuration config) throws IOException, SevereException;

	/**
	 * Closes the transport opened by connect.
	 */
	public void disconnect() throws IOException, SevereException;

	/**
	 * Sends the signed data to the given address.
	 *
	 * @param signedData The signed data to send.
	 * @param to The address, or an empty string for the configured one where the protocol has it.
	 * @return true once the data has been sent.
	 */
	public boolean send(SignedData signedData, String to) throws IOException, SevereException;

	/**
	 * Receives the next signed data.
	 *
	 * @return The signed data received, or null when there is none.
	 */
	public SignedData receive() throws IOException, SevereException;
}
