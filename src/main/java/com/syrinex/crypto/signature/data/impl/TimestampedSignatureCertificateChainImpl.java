package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.CRLCertificateChain;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.HashLink;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.tsp.TimeStampTokenInfo;

/**
 * Implementación de la interfaz TimestampedSignatureCertificateChain.
 * 
 *
 */

public class TimestampedSignatureCertificateChainImpl extends SignatureCertificateChainImpl implements
	TimestampedSignatureCertificateChain {
	
	/**
	 * Returned by the hash getters when no HashLink was built. The same 20-byte array goes to
	 * every caller, so writing into it changes it for all.
	 */
	private static final byte[] EMPTY_HASH = new byte[20];

	/**
	 * Cadena de certificados correspondiente al TSA que genera el token asociado a la firma.
	 */

	private SignatureCertificateChain timestampChain;	
	/**
	 * Calendar asociado al momento en el cual se aplica el token contra TSA a la firma.  
	 */
	
	private Calendar timestampCalendar;
	/**
	 * Número de serie del token de sellado de tiempo.
	 */
	private BigInteger timestampSerialNumber;
	
	private HashLink hashLink;

	/**
	 * Constructor.
	 * @param signerCertChain Cadena de certificados del firmante.
	 * @param mainSignerInfo Información del firmante relativa a la firma (información certificada).
	 * @param timestampCertChain Cadena se certificados correspondiente al TSA.
	 * @param tsaSignerInfo información del TSA correspondiente al TST (time-stamp-token).
	 * @param tokenInfo Información básica de un TST.
	 */
	
	public TimestampedSignatureCertificateChainImpl(X509Certificate[] signerCertChain, SignerInformation mainSignerInfo, 
			X509Certificate[] timestampCertChain, SignerInformation tsaSignerInfo, TimeStampTokenInfo tokenInfo) {
		super(signerCertChain, mainSignerInfo);
		this.timestampCalendar = Calendar.getInstance();
		
		this.timestampChain = new SignatureCertificateChainImpl(timestampCertChain, tsaSignerInfo);
		this.timestampCalendar.setTime(tokenInfo.getGenTime());
		this.timestampSerialNumber = tokenInfo.getSerialNumber();
		// A NullPointerException while building the HashLink leaves hashLink null, and the hash
		// getters then return EMPTY_HASH.
		try {
			this.hashLink = new HashLink(tsaSignerInfo.getUnsignedAttributes());
		} catch (NullPointerException npe) {
			// Sin HashLink: los hashes se devuelven vacíos
		}
					
	}
	
	/**
	 * METODOS DE IMPLEMENTACIÓN DEL INTERFAZ TimestampedSignatureCertificateChain.
	 */
	
	public SignatureCertificateChain getTimestampChain() {
		return this.timestampChain;
	}
	
	public Date getTimestampDate() {
		return this.timestampCalendar.getTime();
	}

	public int getTimestampYear() {
		return this.timestampCalendar.get(Calendar.YEAR);
	}

	/**
	 * Calendar months are zero-based: January is 0.
	 */
	public int getTimestampMonth() {
		return this.timestampCalendar.get(Calendar.MONTH);
	}

	public int getTimestampDay() {
		return this.timestampCalendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Calendar.HOUR_OF_DAY is the 24-hour field, 0 to 23.
	 */
	public int getTimestampHour() {
		return this.timestampCalendar.get(Calendar.HOUR_OF_DAY);
	}

	public int getTimestampMinute() {
		return this.timestampCalendar.get(Calendar.MINUTE);
	}

	public int getTimestampSecond() {
		return this.timestampCalendar.get(Calendar.SECOND);
	}
	
	public String getTimeStampSerialNumber() {
		return this.timestampSerialNumber.toString();
	}
	
	
	public byte[] getPreviousHash() {
		if (this.hashLink == null) return EMPTY_HASH;
		return this.hashLink.getPreviousHash();
	}

	public byte[] getCurrentHash() {
		if (this.hashLink == null) return EMPTY_HASH;
		return this.hashLink.getCurrentHash();
	}

	public byte[] getNextHash() {
		if (this.hashLink == null) return EMPTY_HASH;
		return this.hashLink.getNextHash();
	}
	
	/**
	 * Returns the first status embedded in the signature attributes that passes four checks. It
	 * must verify, be fit for OCSP or CRL signing as its type requires, have a valid chain and be
	 * dated at or after checkDate. Otherwise the OCSP service is asked, and null is returned when
	 * it cannot be reached.
	 */
	protected CertificateStatus getStatusForSignatureChain(Date checkDate, 
			SignatureCertificateChain signChain) {					
				
		CACertificateStoreService caCertStoreService = 
			CryptoServiceProvider.getCACertificateStoreService();

		CertificateStatusCertificateChain[] certStatusChains = 
			signChain.getMainCertificateStatusAttribute();

				
		for (int k = 0; k < certStatusChains.length; k++) {
			CertificateStatusCertificateChain currentCertStatus = certStatusChains[k];
			if (currentCertStatus.verify() &&
					(((currentCertStatus instanceof OCSPResponseCertificateChain) &&
							currentCertStatus.isValidForOCSPSigning()) ||
						((currentCertStatus instanceof CRLCertificateChain) && 
							currentCertStatus.isValidForCRLSigning())) ) {
				try {
					caCertStoreService.checkChainValidity(currentCertStatus);
					CertificateStatus certStatus = currentCertStatus.getStatus(signChain);
					// A status dated before checkDate does not cover that moment, so it is skipped
					// and the search goes on.
					if (certStatus.getStatusDate().after(checkDate) ||
							certStatus.getStatusDate().equals(checkDate)) {
						return certStatus;
					}
				} catch (ChainValidityException ex) {
					continue;
				}
			}
		}
		
		
		//Sin estado válido en los atributos de la firma: se consulta por OCSP
		OCSPService ocspService = CryptoServiceProvider.getOCSPService();		
		CertificateChain[] certsToCheck = new CertificateChain[1];
		certsToCheck[0] = signChain;
		
		CertificateStatus certStatus = null;
		try {
			CertificateStatusCertificateChain certStatusChain = 
				ocspService.checkCertificatesStatus(certsToCheck);
			certStatus = certStatusChain.getStatus(signChain);
		} catch (CommunicationException ex) {
			//Si no se puede comprobar el estado del
			//certificado se devuelve null
			certStatus = null;
		}
		
		return certStatus;
	}
	
	/**
	 * Comprueba la validez del token de sellado de tiempo, asociado a la firma, así como
	 * de sus datos.
	 * @param timestampData Datos sellados.
	 * @return true: TST y datos verificados con éxito
	 * 		   false: error al verificar el TST y/o sus datos
	 */
	
	private boolean isTimestampValid(TimestampTokenCertificateChain tsToken, byte[] timestampData) {
		
		// The checks run in this order and stop at the first failure. Chain and revocation checks
		// run only after the token verifies, matches the data and is fit for timestamping.
		if (tsToken.verify() && 
				tsToken.checkTimestampedData(timestampData) &&
				tsToken.isValidForTimestamping()) {			
			try {
				CACertificateStoreService caCertStoreService = 
					CryptoServiceProvider.getCACertificateStoreService();
				caCertStoreService.checkChainValidity(tsToken);
				
				CertificateStatus certStatus = getStatusForSignatureChain(tsToken.getTimestamp(), tsToken);
				// No status at all, not even from OCSP, makes the token invalid.
				if (certStatus == null) return false;
													
				if (certStatus instanceof GoodStatus) {
					return true;
				}
				
				if (certStatus instanceof RevokedStatus) {
					RevokedStatus revStatus = (RevokedStatus) certStatus;
					// A revoked TSA certificate is still accepted only when the revocation came
					// after the token time and the reason code is 5. Any other reason rejects the
					// token.
					if (revStatus.getRevocationTime().after(tsToken.getTimestamp()) &&
							revStatus.getRevocationReason() == CRLReason.cessationOfOperation) {
						return true;
					}
				}
				
			} catch (ChainValidityException ex) {				
			}
		} 
		
		return false;
	
	}


	public org.bouncycastle.ocsp.CertificateStatus checkMainCertificateStatus()
			throws BadFormatException, ChainValidityException, CommunicationException {		
		CACertificateStoreServerImpl.getCACertificateStoreService();
		
		// Starts at the current time and moves back to the earliest valid timestamp, so the signer
		// status is checked at the earliest proven time. With no valid token it is checked as of
		// now.
		Date checkDate = new Date();
		
		TimestampTokenCertificateChain[] tsTokens = getTimestampTokenAttributes();
		for(int i = 0; i < tsTokens.length; i++) {
			TimestampTokenCertificateChain currentTSToken = tsTokens[i];
			boolean isTSTokenValid = isTimestampValid(currentTSToken, getSignature());
			if ((isTSTokenValid) && (currentTSToken.getTimestamp().before(checkDate))) {
				checkDate = currentTSToken.getTimestamp();
			}
		}
		
		
		CertificateStatus certStatus = getStatusForSignatureChain(checkDate, this);

		// Maps the internal status to the BouncyCastle types; null or any other status gives
		// UnknownStatus.
		if (certStatus instanceof GoodStatus) {
			return new com.syrinex.crypto.certificate.status.GoodStatus();
		} else if (certStatus instanceof RevokedStatus) {
			RevokedStatus revStatus = (RevokedStatus) certStatus;
			return new org.bouncycastle.ocsp.RevokedStatus(revStatus.getRevocationTime(),
					revStatus.getRevocationReason());
		} 
		
		
		return new UnknownStatus();		
		
	}
	
	
	


}
