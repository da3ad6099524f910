package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.status.GoodStatus;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.HashLink;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class TimestampedSignatureCertificateChainImpl extends SignatureCertificateChainImpl
        implements TimestampedSignatureCertificateChain {

    /**
     * Returned by the hash getters when the TSA signer has no hash link. A single instance is
     * shared by all chains.
     */
    private static final byte[] emptyHash = new byte[20];

    /**
     * Cadena de certificados de la autoridad de sellado de tiempo.
     */
    private SignatureCertificateChain timestampChain;

    /**
     * Fecha de sellado de tiempo obtenida desde el token.
     */
    private Calendar timestampCalendar = Calendar.getInstance();
    
    /**
     * N&uacute;mero de secuencia del sello de tiempo.
     */
    private BigInteger timestampSerialNumber;

    /**
     * Enlace de hashes del sello de tiempo.
     */
    private HashLink hashLink;

    public TimestampedSignatureCertificateChainImpl(X509Certificate[] signerCertChain,
            SignerInformation mainSignerInfo,
            X509Certificate[] timestampCertChain,
            SignerInformation tsaSignerInfo,
            TimeStampTokenInfo tokenInfo)
    {
        super(signerCertChain, mainSignerInfo);

        timestampChain = new SignatureCertificateChainImpl(timestampCertChain,
            tsaSignerInfo);

        // The calendar uses the JVM default time zone, so the field getters below depend on it.
        timestampCalendar.setTime(tokenInfo.getGenTime());
        timestampSerialNumber = tokenInfo.getSerialNumber();

        try {
            // A NullPointerException while building the link leaves hashLink null. The getters
            // then return emptyHash instead of failing.
            hashLink = new HashLink(tsaSignerInfo.getUnsignedAttributes());
        } catch (NullPointerException npe) {
            // Sin enlace de hashes: se devuelven hashes vacios.
        }
    }


    public SignatureCertificateChain getTimestampChain() {
        return timestampChain;
    }


    public Date getTimestampDate() {
        return timestampCalendar.getTime();
    }


    public int getTimestampYear() {
        return timestampCalendar.get(Calendar.YEAR);
    }


    public int getTimestampMonth() {
        // Calendar months are zero-based, so January gives 0.
        return timestampCalendar.get(Calendar.MONTH);
    }


    public int getTimestampDay() {
        return timestampCalendar.get(Calendar.DAY_OF_MONTH);
    }


    public int getTimestampHour() {
        // HOUR_OF_DAY is the 24-hour field with range 0 to 23, so 13:00 gives 13.
        return timestampCalendar.get(Calendar.HOUR_OF_DAY);
    }


    public int getTimestampMinute() {
        return timestampCalendar.get(Calendar.MINUTE);
    }


    public int getTimestampSecond() {
        return timestampCalendar.get(Calendar.SECOND);
    }


    public String getTimeStampSerialNumber() {
        return timestampSerialNumber.toString();
    }


    public byte[] getPreviousHash() {
        if (hashLink == null) {
            return emptyHash;
        }
        return hashLink.getPreviousHash();
    }


    public byte[] getCurrentHash() {
        if (hashLink == null) {
            return emptyHash;
        }
        return hashLink.getCurrentHash();
    }


    public byte[] getNextHash() {
        if (hashLink == null) {
            return emptyHash;
        }
        return hashLink.getNextHash();
    }


    /**
     * Si el certificado principal est&aacute; revocado con fecha posterior
     * al sellado de tiempo, la cadena de la TSA se verifica y su certificado
     * est&aacute; en buen estado o revocado por cese de actividad,
     * se devuelve un GoodStatus.
     *
     *      En otro caso se devuelve el estado obtenido.
     *      
     * @return GoodStatus o el estado del certificado principal.
     */
    public CertificateStatus checkMainCertificateStatus() 
            throws BadFormatException, ChainValidityException, CommunicationException {
        // Only a revoked main certificate is reconsidered. Good and unknown statuses pass through
        // unchanged.
        CertificateStatus certStatus = super.checkMainCertificateStatus();

        if (certStatus instanceof RevokedStatus) {
            RevokedStatus revCertStatus = (RevokedStatus)certStatus;
            
            SignatureCertificateChain tstSignCertChain = getTimestampChain();

            // Resolution depends on TSA Cert Revocation Status
            if (!tstSignCertChain.verify()) {
                // If TSA Cert chain is not verified, the revoked status
                // of the main certificate is kept.
                return revCertStatus;
            }
            else {
                // TSA cert Chain is verified.
                CertificateStatus tsaCertStatus =
                    tstSignCertChain.checkMainCertificateStatus();

                // An unknown TSA status gives no grounds to trust the timestamp, so the revocation
                // stands.
                if (tsaCertStatus instanceof UnknownStatus) {
                    return revCertStatus;
                }
                else {
                    if (tsaCertStatus instanceof GoodStatus) {
                        return resolveRevocationAgainstTimestamp(revCertStatus);
                    }
                    else {
                        // The cast assumes any status other than Unknown or Good is RevokedStatus.
                        // Another type would throw ClassCastException.
                        RevokedStatus revTSACertStatus =
                            (RevokedStatus)tsaCertStatus;

                        // 5 = cessationOfOperation
                        if (revTSACertStatus.getRevocationReason() == CRLReason.cessationOfOperation) {

                            return resolveRevocationAgainstTimestamp(revCertStatus);
                        }
                        else {
                            // Revoked by TSA with some other reason,
                            // or simply compromise of TSA
                            return revCertStatus;
                        }
                    }
                }
            }
        }
        return certStatus;
    }

    /**
     * Devuelve GoodStatus si la revocaci&oacute;n es posterior al sellado de tiempo.
     */
    private CertificateStatus resolveRevocationAgainstTimestamp(RevokedStatus revCertStatus) {
        // The comparison is strict. Revocation at exactly the timestamp time stays revoked, while
        // revocation one millisecond later gives GoodStatus.
        if (revCertStatus.getRevocationTime().after(getTimestampDate())) {
            return new GoodStatus();
        }
        else {
            return revCertStatus;
        }
    }
}
