/*
 * Loads a CA key store bundled as the resource "ca.ks" next to this class and reports each of its
 * entries as a root chain holding one certificate. A chain is accepted only if its last
 * certificate is in that store and every signature verifies from the root down. A shared instance
 * is created lazily by the static accessor. If the resource is absent, keyStore stays null, so no
 * roots are reported and every chain fails as root not known.
 */
package com.syrinex.crypto.certificate.ca.server;

import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.exception.InvalidCertificateSignatureException;
import com.syrinex.crypto.certificate.ca.exception.RootNotKnownException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class CACertificateStoreServerImpl extends CACertificateStoreServer {
	//Lazily created shared instance
	private static CACertificateStoreService instance = null;

	public static CACertificateStoreService getCACertificateStoreService () {
		if (instance == null)
			instance = new CACertificateStoreServerImpl();
		return instance;
	}

	KeyStore keyStore = null;

	public CACertificateStoreServerImpl () {
		try {
			// A relative resource name resolves against this class's package, and a missing
			// resource leaves keyStore null instead of failing.
			InputStream is = this.getClass().getResourceAsStream("ca.ks");
			if (is != null) {
				keyStore = KeyStore.getInstance("UBER", "BC");
				// The "UBER" type needs the "BC" provider to be registered, otherwise getInstance
				// throws and the constructor rethrows as IllegalStateException.
				keyStore.load(is,("x5o"+getPasswordSuffix()).toCharArray());
			}
		}catch (Exception ex) {
            throw buildIllegalStateException(ex);
		}
	}

    private String getPasswordSuffix () {
    	return "tj98";
    }

    protected CertificateChain[] doGetRoots () throws KeyStoreException {
		if (keyStore == null)
			return new CertificateChain[0];
		// One slot per alias, filled in enumeration order, so three aliases give three chains of
		// one certificate each.
		CertificateChain[] result = new CertificateChain[keyStore.size()];
		Enumeration aliasesEnum = keyStore.aliases();
		for (int i=0; aliasesEnum.hasMoreElements(); i++) {
			//Each root has a different chain
			X509Certificate[] rootChain = new X509Certificate[1];
			rootChain[0] = (X509Certificate)keyStore.getCertificate((String)aliasesEnum.nextElement());
			CertificateChain currentCertChain = new CertificateChainImpl(rootChain);
			result[i] = currentCertChain;
		}
		return result;
	}

	protected void doCheckChainValidity (CertificateChain certificateChain) throws ChainValidityException, KeyStoreException {
		X509Certificate[] x509Chain = certificateChain.getMainCertificateChain();
		// The root is taken to be the last element, so an empty chain indexes -1 and throws, which
		// the base class turns into IllegalStateException.
		X509Certificate root = x509Chain[x509Chain.length-1];
		String alias = keyStore == null ? null : keyStore.getCertificateAlias(root);
		if (alias == null)
			throw new RootNotKnownException(root);
		//Validate chain (just for finding something bad, it's not a true validation!)
		int i = x509Chain.length-1;
		X509Certificate parent = x509Chain[i];
		// The walk runs from index length-1 down to 0, first verifying the root with its own key,
		// then each element with the key of the one above it. For [leaf, intermediate, root] this
		// checks root by root, intermediate by root, and leaf by intermediate.
		while (i>=0) {
			X509Certificate child = x509Chain[i];
			try {
				child.verify(parent.getPublicKey());
				parent = child;
				i--;
			}catch (Exception ex) {
				// Any verify failure, such as a bad signature, the wrong key or an unsupported
				// algorithm, is reported with the child and the parent whose key was used.
				throw new InvalidCertificateSignatureException(child, parent, ex);
			}
		}
	}
}
