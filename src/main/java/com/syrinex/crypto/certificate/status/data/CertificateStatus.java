package com.syrinex.crypto.certificate.status.data;

import java.util.Date;

/**
 * The status of a certificate, as given by a status source (OCSP or CRL).
 */
public interface CertificateStatus {

    /**
     * @return The date at which the status was known to be correct.
     */
    public Date getStatusDate();
}
