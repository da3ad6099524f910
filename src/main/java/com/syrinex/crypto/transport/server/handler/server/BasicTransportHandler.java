package com.syrinex.crypto.transport.server.handler.server;

import com.syrinex.crypto.signature.SignatureService;

/**
 * Base of the transport handlers: holds the signature service that saves the signed data to
 * send and reads the signed data received.
 */
public abstract class BasicTransportHandler {

	private SignatureService signatureService;

	/**
	 * @return Returns the signature service.
	 */
	public SignatureService getSignatureService() {
		return signatureService;
	}

	/**
	 * @param signatureService The signature service to set.
	 */
	public void setSignatureService(SignatureService signatureService) {
		this.signatureService = signatureService;
	}
}
