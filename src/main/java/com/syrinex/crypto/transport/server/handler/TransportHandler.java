package com.syrinex.crypto.transport.server.handler;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.transport.data.Configuration;

import java.io.IOException;

/**
 * Handler of one transport protocol, used by the transport signature service.
 */
public interface TransportHandler {

	/**
	 * Takes the configuration and opens what the protocol needs to receive.
	 */
	public void connect(Configuration config) throws IOException, SevereException;

	/**
	 * Closes what connect opened.
	 */
	public void disconnect() throws IOException, SevereException;

	/**
	 * Sends the signed data to the given address.
	 */
	public boolean send(SignedData signedData, String to) throws IOException, SevereException;

	/**
	 * Receives the next signed data, or null when there is none.
	 */
	public SignedData receive() throws IOException, SevereException;
}
