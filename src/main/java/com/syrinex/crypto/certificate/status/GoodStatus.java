package com.syrinex.crypto.certificate.status;

import org.bouncycastle.ocsp.CertificateStatus;

/**
 * BouncyCastle's good status is a null CertificateStatus; this class gives it an object, as
 * returned by CertificateChain.checkMainCertificateStatus().
 */
public class GoodStatus implements CertificateStatus {
}
