package com.syrinex.crypto.certificate.status.data;

import java.util.Date;

/**
 * The certificate is revoked.
 */
public class RevokedStatus implements CertificateStatus {

    private Date statusDate;

    private Date revocationTime;

    private int revocationReason;

    /**
     * @param statusDate Date at which the status was known.
     * @param revocationTime Date of the revocation.
     * @param revocationReason CRL reason code (e.g. 1 key compromise, 5 cessation of operation).
     */
    public RevokedStatus(Date statusDate, Date revocationTime, int revocationReason) {
        this.statusDate = statusDate;
        this.revocationTime = revocationTime;
        this.revocationReason = revocationReason;
    }

    public Date getStatusDate() {
        return statusDate;
    }

    public Date getRevocationTime() {
        return revocationTime;
    }

    public int getRevocationReason() {
        return revocationReason;
    }
}
