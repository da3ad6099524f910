/*
 * Wraps a BouncyCastle basic OCSP response so that it can be used as a certificate chain whose
 * certificates are the ones the responder attached to it. getStatus scans the response's single
 * answers for the one that matches a chain's main certificate. It turns BouncyCastle's status into
 * GoodStatus, RevokedStatus or UnknownStatus, dated with that answer's thisUpdate. verify checks
 * the response signature against the main certificate of the wrapped chain, and getEncoded returns
 * the response bytes. The response object is set once in the constructor and read by the other
 * methods.
 */
package com.syrinex.crypto.certificate.status.data.impl;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.data.UnknownStatus;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.SingleResp;

/**
 * A basic OCSP response. The chain is the one the responder sent with it (its signer first).
 */
public class OCSPResponseCertificateChainImpl extends CertificateChainImpl implements
                OCSPResponseCertificateChain {

    private BasicOCSPResp ocspResp;

    public OCSPResponseCertificateChainImpl(BasicOCSPResp ocspResp) {
        super(getResponderChain(ocspResp));
        this.ocspResp = ocspResp;
    }

    /**
     * Static because it runs inside the super(...) call, before any field is set. Any failure
     * while reading the certificates becomes an IllegalStateException with the original as its
     * cause, so the constructor declares no checked exception.
     */
    private static X509Certificate[] getResponderChain(BasicOCSPResp ocspResp) {
        try {
            return ocspResp.getCerts("BC");
        } catch (Exception ex) {
            IllegalStateException illEx = new IllegalStateException();
            illEx.initCause(ex);
            throw illEx;
        }
    }

    /**
     * Looks up the main certificate of the chain by its serial number and the hash of its
     * issuer's name; the status date is the response's thisUpdate.
     */
    public CertificateStatus getStatus(CertificateChain certChain) {
        X509Certificate cert = certChain.getMainCertificate();
        SingleResp[] responses = ocspResp.getResponses();
        try {
            // Serial numbers are compared first. A matching serial from another issuer is then
            // rejected by the issuer name hash check below, and the loop moves on to the next
            // answer.
            for (int i = 0; i < responses.length; i++) {
                CertificateID certId = responses[i].getCertID();
                if (!certId.getSerialNumber().equals(cert.getSerialNumber())) {
                    continue;
                }
                // The digest uses the hash algorithm named in the answer's CertID, so an answer
                // built with SHA-1 is compared with a SHA-1 digest of the DER issuer name. Only
                // the name hash is compared, not the issuer key hash.
                byte[] issuerNameHash = MessageDigest.getInstance(certId.getHashAlgOID(), "BC")
                                .digest(cert.getIssuerX500Principal().getEncoded());
                if (Arrays.equals(issuerNameHash, certId.getIssuerNameHash())) {
                    Date statusDate = responses[i].getThisUpdate();
                    Object status = responses[i].getCertStatus();
                    // BouncyCastle reports a good status as a null status, so this is an identity
                    // check against that constant.
                    if (status == org.bouncycastle.ocsp.CertificateStatus.GOOD) {
                        return new GoodStatus(statusDate);
                    } else if (status instanceof org.bouncycastle.ocsp.RevokedStatus) {
                        org.bouncycastle.ocsp.RevokedStatus revStatus =
                                        (org.bouncycastle.ocsp.RevokedStatus) status;
                        // When the responder gave no revocation reason, the code stores 0.
                        return new RevokedStatus(statusDate, revStatus.getRevocationTime(),
                                        revStatus.hasRevocationReason() ? revStatus
                                                        .getRevocationReason() : 0);
                    }
                    // Any other BouncyCastle status, such as its unknown status, maps to
                    // UnknownStatus.
                    return new UnknownStatus(statusDate);
                }
            }
        } catch (Exception ex) {
            // Failures such as an unknown digest algorithm or a missing provider are rethrown
            // unchecked through the inherited buildIllegalStateException, so getStatus declares no
            // checked exception.
            throw buildIllegalStateException(ex);
        }
        // Reached when no answer matches, which the interface allows. For example, a response
        // about serials 5 and 7 gives null for a certificate with serial 9.
        return null;
    }

    /**
     * Checks the response's signature with the key of the first certificate sent with it.
     */
    public boolean verify() {
        try {
            return ocspResp.verify(getMainCertificate().getPublicKey(), "BC");
        } catch (Exception ex) {
            // Every exception, such as a key or provider problem, gives false, so callers cannot
            // tell an error from a signature that does not match.
            return false;
        }
    }

    /**
     * @return The encoded BasicOCSPResponse.
     */
    public byte[] getEncoded() {
        try {
            return ocspResp.getEncoded();
        } catch (IOException ex) {
            // The encoding IOException is rethrown unchecked, so getEncoded declares none.
            throw buildIllegalStateException(ex);
        }
    }
}
