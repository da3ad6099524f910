/*
 * Builds a private-key chain whose certificates come from the caller instead of the key store,
 * while the private key is still read from the key store by alias.
 */
package com.syrinex.crypto.certificate.enrollment.data.impl;

import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public class TemporalPrivateKeyCertificateChainImpl extends
		PrivateKeyCertificateChainImpl implements
		TemporalPrivateKeyCertificateChain {

	public TemporalPrivateKeyCertificateChainImpl(KeyStore keyStore,
			String alias, CertificateStoreServerImpl certStore, X509Certificate[] certificateChain) {
		super(keyStore, alias, certStore);
		// Set after super returns, because the superclass constructor calls loadCertificateChain,
		// which does nothing here, so the chain would otherwise stay null.
		this.certificateChain = certificateChain;
	}

	/**
	 * Left empty so construction never reads the key store's chain for the alias.
	 */
	protected void loadCertificateChain() throws KeyStoreException {
	}
}
