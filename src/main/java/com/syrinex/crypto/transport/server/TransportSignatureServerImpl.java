/*
 * Picks a protocol handler at connect time and forwards every later call to it. connect asks
 * ServiceUtils for the service named by config.getProtocol(), which must be both a
 * BasicTransportHandler and a TransportHandler or a ClassCastException is thrown. disconnect, send
 * and receive use the handler field that connect sets, so connect must be called first.
 */
package com.syrinex.crypto.transport.server;

import com.pelravex.common.exception.SevereException;
import com.pelravex.utils.ServiceUtils;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.transport.TransportSignatureService;
import com.syrinex.crypto.transport.data.Configuration;
import com.syrinex.crypto.transport.server.handler.TransportHandler;
import com.syrinex.crypto.transport.server.handler.server.BasicTransportHandler;

import java.io.IOException;

/**
 * Transport signature service: hands each call to the handler that the registry names for the
 * configuration's protocol (setting service.&lt;protocol&gt;).
 */
public class TransportSignatureServerImpl implements TransportSignatureService {

	private SignatureService signatureService;

	/**
	 * Set by connect and replaced on each later connect.
	 */
	private TransportHandler handler;

	public TransportSignatureServerImpl(SignatureService signatureService) {
		this.signatureService = signatureService;
	}

	public void connect(Configuration config) throws IOException, SevereException {
		BasicTransportHandler basicHandler = (BasicTransportHandler) ServiceUtils.getService(config.getProtocol());
		// Runs before handler.connect, so the handler already has the signature service while it
		// connects.
		basicHandler.setSignatureService(signatureService);
		handler = (TransportHandler) basicHandler;
		handler.connect(config);
	}

	public void disconnect() throws IOException, SevereException {
		handler.disconnect();
	}

	public boolean send(SignedData signedData, String to) throws IOException, SevereException {
		return handler.send(signedData, to);
	}

	public SignedData receive() throws IOException, SevereException {
		return handler.receive();
	}
}
