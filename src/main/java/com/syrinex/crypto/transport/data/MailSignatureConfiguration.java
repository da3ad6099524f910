package com.syrinex.crypto.transport.data;

/**
 * Defines the configuration parameters to be used in MailSignature service.
 *
 */
public class MailSignatureConfiguration extends MailConfiguration {
	
	//Flag used to indicate if the signed data should be sent as an attached file
	private boolean sendInAttach = true;
	
	public MailSignatureConfiguration() {
		super();
		// This overrides the field initializer, so a new instance defaults to sending the signed
		// data in the message body, not as an attachment.
		sendInAttach = false;
	}
	
	/**
	 * @return Returns the sendInAttach.
	 */
	public boolean isSendInAttach() {
		return sendInAttach;
	}
	
	/**
	 * @param sendInAttach  The sendinattach to set.
	 */
	public void setSendInAttach(boolean sendInAttach) {
		this.sendInAttach = sendInAttach;
	}
}
