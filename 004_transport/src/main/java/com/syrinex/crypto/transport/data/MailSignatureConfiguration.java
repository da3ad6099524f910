/*
 * Adds to the mail settings one flag that chooses whether signed data is sent as a file
 * attachment; it starts false.
 */
package com.syrinex.crypto.transport.data;

public class MailSignatureConfiguration extends MailConfiguration {
    private boolean sendInAttach;

    public MailSignatureConfiguration() {
        super();
        sendInAttach = false;
    }

    public boolean isSendInAttach() {
        return sendInAttach;
    }

    public void setSendInAttach(boolean sendInAttach) {
        this.sendInAttach = sendInAttach;
    }

}
