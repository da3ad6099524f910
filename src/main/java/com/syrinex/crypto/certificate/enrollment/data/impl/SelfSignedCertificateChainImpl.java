/*
 * Marks a key store private-key chain as self-signed through its interface; it adds no behaviour,
 * so loading, key reads and export all come from PrivateKeyCertificateChainImpl.
 */
package com.syrinex.crypto.certificate.enrollment.data.impl;

import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;

import java.security.KeyStore;

public class SelfSignedCertificateChainImpl extends
		PrivateKeyCertificateChainImpl implements SelfSignedCertificateChain {
	
	public SelfSignedCertificateChainImpl(KeyStore keyStore, String alias, CertificateStoreServerImpl certStore) {
		super(keyStore, alias, certStore);
	}

}
