package com.syrinex.crypto.certificate.ca;

import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;

/**
 * That interface allows you to store and check validity of different Certificate Authorities.
 */
public interface CACertificateStoreService {
	/**
	 * Name of the service registered at Naming Service.
	 */
	public static final String NAME = "CACertificateStoreService";

	/** 
 	 * Obtains all the known roots by this service.
	 * If no roots are known, empty array is returned.
	 *  
	 * @return <i>CertificateChain[]</i>Array of root CA chains. 
	 */
	public CertificateChain[] getRoots ();
	
	/**
 	 * Checks the validity of a certificate chain.
 	 * 1- The last certificate of the chain must be a root CA of an internal known store.
 	 * 2- All the certificates of the chain must verify their signatures correctly.
 	 * 
	 * @param certificateChain An X509 certificate chain.
	 * @exception ChainValidityException If the specified chain is not valid for any reason.
	 */
	public void checkChainValidity (CertificateChain certificateChain) throws ChainValidityException;
}
