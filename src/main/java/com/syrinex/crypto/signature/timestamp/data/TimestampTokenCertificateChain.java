package com.syrinex.crypto.signature.timestamp.data;

import com.syrinex.crypto.signature.data.SignatureCertificateChain;

import java.math.BigInteger;
import java.util.Date;

/**
 * An RFC 3161 timestamp token, seen as the signature of the TSA with its certificate chain.
 */
public interface TimestampTokenCertificateChain extends SignatureCertificateChain {
	/**
	 * @return the time given by the TSA
	 */
	public Date getTimestamp();

	/**
	 * @return serial number of the token
	 */
	public BigInteger getSerialNumber();

	/**
	 * Checks that the token was issued over the given data.
	 * @param data timestamped data
	 * @return true when the message imprint of the token is the digest of data
	 */
	public boolean checkTimestampedData(byte[] data);

	/**
	 * @return hash of the previous token in the TSA hash link
	 */
	public byte[] getPreviousHash();

	/**
	 * @return hash of this token in the TSA hash link
	 */
	public byte[] getCurrentHash();

	/**
	 * @return hash of the next token in the TSA hash link
	 */
	public byte[] getNextHash();
}
