package com.syrinex.crypto.certificate.status;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.exception.CommunicationException;

import java.security.UnrecoverableKeyException;

/**
 * Online certificate status (OCSP).
 */
public interface OCSPService {

    /**
     * Asks the OCSP responder for the status of the main certificate of each chain, with an
     * unsigned request.
     * 
     * @param certChains The chains whose main certificates are checked.
     * @return The signed response of the responder.
     * @throws CommunicationException If the responder is not reachable or does not answer.
     */
    public OCSPResponseCertificateChain checkCertificatesStatus(CertificateChain[] certChains)
                    throws CommunicationException;

    /**
     * Asks the OCSP responder for the status of the main certificate of each chain, with a
     * request signed by the given private key chain.
     * 
     * @param certChains The chains whose main certificates are checked.
     * @param requestor The chain that signs the request.
     * @param password The password of the requestor's private key.
     * @return The signed response of the responder.
     * @throws CommunicationException If the responder is not reachable or does not answer.
     * @throws UnrecoverableKeyException If the password does not open the private key.
     */
    public OCSPResponseCertificateChain checkCertificatesStatus(CertificateChain[] certChains,
                    PrivateKeyCertificateChain requestor, char[] password)
                    throws CommunicationException, UnrecoverableKeyException;
}
