package com.syrinex.crypto.certificate.status.data;

import java.util.Date;

/**
 * The certificate is not known to the status source.
 */
public class UnknownStatus implements CertificateStatus {

    private Date statusDate;

    public UnknownStatus(Date statusDate) {
        this.statusDate = statusDate;
    }

    public Date getStatusDate() {
        return statusDate;
    }
}
