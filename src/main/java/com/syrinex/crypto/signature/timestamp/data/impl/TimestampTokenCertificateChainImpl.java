package com.syrinex.crypto.signature.timestamp.data.impl;

import com.pelravex.ca.message.cms.CMSHelper;
import com.syrinex.crypto.signature.data.impl.SignatureCertificateChainImpl;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Token de sellado de tiempo (RFC 3161) visto como la firma de la TSA con su cadena de
 * certificados, tomada de los certificados que lleva el propio token.
 */
public class TimestampTokenCertificateChainImpl extends SignatureCertificateChainImpl implements
	TimestampTokenCertificateChain {

	/**
	 * Returned by the hash getters when the token carries no HashLink.
	 */
	private static final int EMPTY_HASH_LENGTH = 20;

	private final TimeStampToken tsToken;

	private HashLink hashLink;

	/**
	 * Constructor.
	 * @param tsToken token de sellado de tiempo, con los certificados de la TSA.
	 */
	public TimestampTokenCertificateChainImpl(TimeStampToken tsToken) throws GeneralSecurityException, CMSException {
		super(CMSHelper.getCertificationChain(tsToken.getSID(), tsToken.getCertificatesAndCRLs("Collection", "BC")),
				tsToken.toCMSSignedData().getSignerInfos().get(tsToken.getSID()));
		this.tsToken = tsToken;
		try {
			this.hashLink = new HashLink(tsToken.getUnsignedAttributes());
		} catch (NullPointerException npe) {
			// Sin HashLink: los hashes se devuelven vacíos
		}
	}

	public Date getTimestamp() {
		return tsToken.getTimeStampInfo().getGenTime();
	}

	public BigInteger getSerialNumber() {
		return tsToken.getTimeStampInfo().getSerialNumber();
	}

	/**
	 * Digests the data with the algorithm of the token's message imprint and compares.
	 */
	public boolean checkTimestampedData(byte[] data) {
		try {
			MessageDigest digest = MessageDigest.getInstance(
					tsToken.getTimeStampInfo().getMessageImprintAlgOID(), "BC");
			return Arrays.equals(digest.digest(data), tsToken.getTimeStampInfo().getMessageImprintDigest());
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * The encoding of the token itself (a CMS ContentInfo), as the timestamp attribute holds it.
	 */
	public byte[] getEncoded() {
		try {
			return tsToken.getEncoded();
		} catch (IOException ioEx) {
			throw buildIllegalStateException(ioEx);
		}
	}

	public byte[] getPreviousHash() {
		if (hashLink == null) return new byte[EMPTY_HASH_LENGTH];
		return hashLink.getPreviousHash();
	}

	public byte[] getCurrentHash() {
		if (hashLink == null) return new byte[EMPTY_HASH_LENGTH];
		return hashLink.getCurrentHash();
	}

	public byte[] getNextHash() {
		if (hashLink == null) return new byte[EMPTY_HASH_LENGTH];
		return hashLink.getNextHash();
	}
}
