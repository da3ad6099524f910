package com.syrinex.crypto.signature.data;

import java.util.Date;

/**
 * A signature with a timestamp token over it: the signer's chain plus the time and the chain of
 * the TSA.
 */
public interface TimestampedSignatureCertificateChain extends SignatureCertificateChain {
	/**
	 * @return the certificate chain of the TSA that stamped the signature
	 */
	public SignatureCertificateChain getTimestampChain();

	/**
	 * @return the time of the timestamp
	 */
	public Date getTimestampDate();

	/**
	 * @return serial number of the timestamp token
	 */
	public String getTimeStampSerialNumber();

	/**
	 * @return hash of the token in the TSA hash link
	 */
	public byte[] getCurrentHash();
}
