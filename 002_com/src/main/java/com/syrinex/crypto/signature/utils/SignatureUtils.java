/*
 * Static helpers that add timestamp tokens to signatures, embed certificate-status evidence for
 * long-term validation, and judge a signer's identity and signing time. The public overloads
 * choose a credential style, either a private key chain or a username, and pass nulls for the
 * other style into private variants. requestTSToken tries the responders in turn, addTimestamp
 * stores the token in the signature, and convertToLongTerm then adds OCSP responses for the
 * certificates up the chain. checkIdentity combines trust-chain validation, getSignatureDate and
 * getStatusForSignatureChain. The class holds no mutable state: its fields are constants, and
 * services are fetched from providers on each call.
 */
package com.syrinex.crypto.signature.utils;

import com.pelravex.utils.ResourceUtils;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.CRLCertificateChain;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.utils.multisigner.MultiSigner;
import com.syrinex.crypto.signature.utils.multisigner.impl.MultiSignerImpl;

import java.util.Date;
import java.util.logging.Level;

import org.bouncycastle.asn1.x509.CRLReason;

public class SignatureUtils {
    /**
     * Result codes of checkIdentity. Only the not-accessible code is negative; it is returned when
     * no status could be obtained or the status is neither good nor revoked.
     */
    public static final int IDENTITY_OK = 0;
    public static final int IDENTITY_EXPIRED = 1;
    public static final int IDENTITY_REVOKED = 2;
    public static final int IDENTITY_UNKNOWN = 3;
    public static final int IDENTITY_NOT_ACCESIBLE = -1;

    /**
     * Private-key variant: the responder authenticates with the key chain and its password, so the
     * username slots are passed as null.
     */
    public static TimestampTokenCertificateChain addTimestamp(
            SignatureCertificateChain signature, TimestampService tsService,
            PrivateKeyCertificateChain privKey, char[] password)
            throws AuthorizationException, CommunicationException {
        return addTimestamp(signature, tsService, privKey, password, null, null);
    }

    /**
     * Username variant: a non-null tsUsername is what makes the private overload connect with
     * username and password instead of the key.
     */
    public static TimestampTokenCertificateChain addTimestamp(
            SignatureCertificateChain signature, TimestampService tsService,
            String tsUsername, char[] tsPassword) throws AuthorizationException,
            CommunicationException {
        return addTimestamp(signature, tsService, null, null, tsUsername,
                tsPassword);
    }

    public static TimestampTokenCertificateChain requestTSToken(
            byte[] dataToTimestamp, TimestampService tsService,
            PrivateKeyCertificateChain privKey, char[] password)
            throws AuthorizationException, CommunicationException {
        return requestTSToken(dataToTimestamp, tsService, privKey, password,
                null, null);
    }

    public static TimestampTokenCertificateChain requestTSToken(
            byte[] dataToTimestamp, TimestampService tsService,
            String tsUsername, char[] tsPassword) throws AuthorizationException,
            CommunicationException {
        return requestTSToken(dataToTimestamp, tsService, null, null, tsUsername, tsPassword);
    }

    /**
     * Returns the token from the first responder, in array order, that answers. With responders A,
     * B and C, where A throws a timeout and B answers, C is never contacted.
     */
    private static TimestampTokenCertificateChain requestTSToken(
            byte[] dataToTimestamp, TimestampService tsService,
            PrivateKeyCertificateChain privKey, char[] password, String tsUsername,
            char[] tsPassword) throws AuthorizationException,
            CommunicationException {
        TimestampResponder[] tsResponders = tsService.getResponders();
        int i = 0;
        TimestampTokenCertificateChain tsTokenCertChain = null;
        while (i < tsResponders.length && tsTokenCertChain == null) {
            TimestampResponder tsResponder = tsResponders[i];
            try {
                // The username decides the login mode; privKey is used only when tsUsername is
                // null.
                if (tsUsername != null) {
                    tsResponder.connect(tsUsername, tsPassword);
                } else {
                    tsResponder.connect(privKey, password);
                }
                tsTokenCertChain = tsResponder.requestTSToken(dataToTimestamp);
            } catch (AuthorizationException ex) {
                throw ex;
            } catch (Exception ex) {
                ResourceUtils.getLogger().log(Level.INFO,
                        "Error al realizar firma de larga duración", ex);
                i++;
            } finally {
                // Runs on success and on failure alike, so each responder is disconnected before
                // the next one is tried or the method returns.
                if (tsResponder.isConnected()) {
                    tsResponder.disconnect();
                }
            }
        }
        // A null token here means every responder failed, or the responder array was empty.
        if (tsTokenCertChain == null) {
            throw new CommunicationException("No TimestampResponders available");
        }
        return tsTokenCertChain;
    }

    /**
     * The token covers the raw signature bytes, not the signed document, and is stored back into
     * the signature as an attribute before it is returned.
     */
    private static TimestampTokenCertificateChain addTimestamp(
            SignatureCertificateChain signature, TimestampService tsService,
            PrivateKeyCertificateChain privKey, char[] password, String tsUsername,
            char[] tsPassword) throws AuthorizationException,
            CommunicationException {
        TimestampTokenCertificateChain tsTokenCertChain = requestTSToken(signature.getSignature(),
                tsService, privKey, password, tsUsername, tsPassword);
        signature.addTimestampTokenAttribute(tsTokenCertChain);
        return tsTokenCertChain;
    }

    /**
     * Timestamps the signature, then walks up its certificate chain. For each certificate it asks
     * OCSP for the status and stores the response as a status attribute.
     */
    private static void convertToLongTerm(SignatureCertificateChain signature,
            TimestampService tsService, PrivateKeyCertificateChain privKey,
            char[] password, String tsUsername, char[] tsPassword)
            throws CommunicationException, AuthorizationException {
        // Every failure, including an authorization or communication error from the timestamp
        // step, is logged here and not rethrown. The signature keeps whatever attributes were
        // added before the failure.
        try {
            TimestampTokenCertificateChain tsTokenCertChain = addTimestamp(signature, tsService,
                    privKey, password, tsUsername, tsPassword);
            // Status here comes from OCSPServerImpl, not from the CryptoServiceProvider service
            // that getStatusForSignatureChain uses.
            OCSPService ocspService = OCSPServerImpl.getOCSPService();
            CertificateChain[] certsToCheck;
            OCSPResponseCertificateChain ocspRespCertChain;
            try {
                CertificateChain certToCheck = signature;
                // The loop runs only while the current chain holds more than one certificate, so a
                // chain of length one is never queried.
                while (certToCheck.getMainCertificateChain().length > 1) {
                    certsToCheck = new CertificateChain[1];
                    certsToCheck[0] = certToCheck;
                    ocspRespCertChain = ocspService
                            .checkCertificatesStatus(certsToCheck);
                    // A response dated before the timestamp cannot show the status at signing
                    // time. The walk ends there without storing it; a response dated at or after
                    // the timestamp is stored and the issuer is checked next.
                    if (ocspRespCertChain.getStatus(certToCheck).getStatusDate()
                            .before(tsTokenCertChain.getTimestamp())) {
                        break;
                    }
                    signature.addCertificateStatusAttribute(ocspRespCertChain);
                    certToCheck = certToCheck.getIssuerCertificateChain();
                }
            } catch (Exception ex) {
                // no se puede checkear el certificado
                ex.printStackTrace();
            }
        } catch (Throwable t) {
            // error en el server de firma de larga duracion
            ResourceUtils
                    .getLogger()
                    .log(
                            Level.INFO,
                            "Error al realizar firma de larga duración, retornando firma simple",
                            t);
        }
    }

    public static void convertToLongTerm(
            SignatureCertificateChain signature, TimestampService tsService,
            PrivateKeyCertificateChain privKey, char[] password)
            throws CommunicationException, AuthorizationException {
        convertToLongTerm(signature, tsService, privKey, password, null, null);
    }

    public static void convertToLongTerm(
            SignatureCertificateChain signature, TimestampService tsService,
            String username, char[] password)
            throws CommunicationException, AuthorizationException {
        convertToLongTerm(signature, tsService, null, null, username, password);
    }

    /**
     * Checks only the cryptographic signature through verify. Trust chain, expiry and revocation
     * are left to checkIdentity.
     */
    public static boolean checkIntegrity(SignatureCertificateChain signature) {
        return signature.verify();
    }

    /**
     * Prefers status evidence already stored in the signature and falls back to a live OCSP query.
     * Returns null when neither gives an answer.
     */
    public static CertificateStatus getStatusForSignatureChain(Date checkDate,
            SignatureCertificateChain signChain) {
        CertificateStatus certStatus;
        CACertificateStoreService caCertStoreService = CryptoServiceProvider
                .getCACertificateStoreService();
        CertificateStatusCertificateChain[] certStatusChains = signChain
                .getMainCertificateStatusAttribute();
        if (certStatusChains != null) {
            for (int k = 0; k < certStatusChains.length; k++) {
                CertificateStatusCertificateChain currentCertStatus = certStatusChains[k];
                // A stored status is used only if it verifies and its signer suits its kind: OCSP
                // responses need OCSP-signing rights, and CRLs need CRL-signing rights.
                if (currentCertStatus.verify()
                        && (((currentCertStatus instanceof OCSPResponseCertificateChain)
                                && currentCertStatus
                                        .isValidForOCSPSigning())
                                || (currentCertStatus instanceof CRLCertificateChain) && currentCertStatus
                                        .isValidForCRLSigning())) {
                    try {
                        // A status whose chain fails validation is skipped, and the next stored
                        // one is tried.
                        caCertStoreService.checkChainValidity(currentCertStatus);
                        certStatus = currentCertStatus.getStatus(signChain);
                        // The status must be dated no earlier than checkDate. For example, with a
                        // checkDate of 10:00, a stored status dated 09:00 is skipped and one dated
                        // exactly 10:00 is returned.
                        if (certStatus.getStatusDate().after(checkDate)
                                || certStatus.getStatusDate().equals(checkDate)) {
                            return certStatus;
                        }
                    } catch (ChainValidityException e) {
                    }
                }
            }
        }
        // No stored status qualified, so OCSP is asked online for the signer certificate. A
        // CommunicationException leaves the result null, which callers treat as no answer.
        OCSPService ocspService = CryptoServiceProvider.getOCSPService();
        CertificateChain[] certsToCheck = new CertificateChain[1];
        certsToCheck[0] = signChain;
        certStatus = null;
        try {
            CertificateStatusCertificateChain certStatusChain = ocspService
                    .checkCertificatesStatus(certsToCheck);
            certStatus = certStatusChain.getStatus(signChain);
        } catch (CommunicationException e) {
        }
        return certStatus;
    }

    /**
     * A token counts only if it verifies, covers the given bytes, comes from a certificate fit for
     * timestamping and chains to a trusted CA. The TSA certificate's own status is then judged at
     * the token's time.
     */
    private static boolean isTSTokenValid(
            TimestampTokenCertificateChain tsToken, byte[] timestampData) {
        if (tsToken.verify() && tsToken.checkTimestampedData(timestampData) &&
                tsToken.isValidForTimestamping()) {
            try {
                CACertificateStoreService caCertStoreService = CryptoServiceProvider
                        .getCACertificateStoreService();
                caCertStoreService.checkChainValidity(tsToken);
                CertificateStatus certStatus;

                certStatus = getStatusForSignatureChain(tsToken.getTimestamp(),
                        tsToken);

                if (certStatus == null) {
                    // se realizo el chequeo en offline y
                    // no se pudo obtener una respuesta
                    return true;
                }
                if (certStatus instanceof GoodStatus) {
                    return true;
                }
                if (certStatus instanceof RevokedStatus) {
                    RevokedStatus revStatus = (RevokedStatus) certStatus;
                    // A revoked TSA certificate is still accepted when the revocation came after
                    // the timestamp and the reason is cessation of operation. Any other reason, or
                    // a revocation at or before the timestamp, rejects the token.
                    if (revStatus.getRevocationTime().after(
                            tsToken.getTimestamp())
                            && revStatus
                                    .getRevocationReason() == CRLReason.cessationOfOperation) {
                        return true;
                    }
                }
            } catch (ChainValidityException e) {
            }
        }
        return false;
    }

    /**
     * Returns the earliest time among the valid timestamp tokens, or the current time when there
     * is none. For example, valid tokens at 10:00 and 09:30 give 09:30, and an invalid token at
     * 08:00 is ignored.
     */
    public static Date getSignatureDate(SignatureCertificateChain signature) {
        Date result = new Date();
        TimestampTokenCertificateChain[] tsTokens = signature
                .getTimestampTokenAttributes();
        for (int i = 0; i < tsTokens.length; i++) {
            TimestampTokenCertificateChain currentTSToken = tsTokens[i];
            boolean isTSTokenValid = isTSTokenValid(currentTSToken,
                    signature.getSignature());
            if (isTSTokenValid) {
                if (currentTSToken.getTimestamp().before(result)) {
                    result = currentTSToken.getTimestamp();
                }
            }
        }
        return result;
    }

    /**
     * The checks run in a fixed order, and the first one that fails decides the code. An untrusted
     * chain gives unknown before any date or status work is done.
     */
    public static int checkIdentity(SignatureCertificateChain signature) {
        // primero chequea cadena de confianza
        try {
            CryptoServiceProvider.getCACertificateStoreService()
                    .checkChainValidity(signature);
        } catch (ChainValidityException ex) {
            return IDENTITY_UNKNOWN;
        }
        // luego chequea fecha de firma
        Date signatureDate = SignatureUtils.getSignatureDate(signature);
        // Validity is tested at the derived signing time, not today. With no valid timestamp that
        // time is now, so an already expired certificate gives the expired code.
        if (!signature.checkValidity(signatureDate)) {
            return IDENTITY_EXPIRED;
        }

        // se chequea el estado del certificado
        CertificateStatus certStatus = SignatureUtils.getStatusForSignatureChain(
                signatureDate, signature);

        if (certStatus == null) {
            return IDENTITY_NOT_ACCESIBLE;
        }
        if (certStatus instanceof GoodStatus) {
            return IDENTITY_OK;
        }

        if (certStatus instanceof RevokedStatus) {
            RevokedStatus revStatus = (RevokedStatus) certStatus;
            // Revocation strictly after signing keeps the identity good. For example, a signature
            // at 11:00 and a revocation at 12:00 give OK, while a revocation at exactly 11:00
            // gives revoked.
            if (revStatus.getRevocationTime().after(signatureDate)) {
                return IDENTITY_OK;
            }
            return IDENTITY_REVOKED;
        }
        // Reached for a status that is neither good nor revoked.
        return IDENTITY_NOT_ACCESIBLE;
    }

    /**
     * Each call builds a new MultiSignerImpl around the two services given.
     */
    public static MultiSigner getMultiSigner(SignatureService signService, TimestampService tsService) {
        return new MultiSignerImpl(signService, tsService);
    }
}
