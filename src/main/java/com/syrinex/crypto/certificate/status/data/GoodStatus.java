/*
 * Records only the date at which a status source reported the certificate as not revoked;
 * OCSPResponseCertificateChainImpl fills it from an answer's thisUpdate.
 */
package com.syrinex.crypto.certificate.status.data;

import java.util.Date;

/**
 * The certificate is not revoked.
 */
public class GoodStatus implements CertificateStatus {

    private Date statusDate;

    public GoodStatus(Date statusDate) {
        this.statusDate = statusDate;
    }

    public Date getStatusDate() {
        return statusDate;
    }
}
