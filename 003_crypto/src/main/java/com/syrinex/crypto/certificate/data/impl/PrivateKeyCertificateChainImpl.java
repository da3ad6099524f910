/*
 * Presents a key store entry, found by alias, as a certificate chain that can also hand out its
 * private key under a password, export key and chain as PKCS#12, or change the password through
 * the certificate store. The constructor fills the inherited chain array by calling
 * loadCertificateChain, which subclasses may override. Every key read, including the export,
 * passes through getPrivateKey(char[]), which slows down repeated wrong passwords using per-object
 * state.
 */
package com.syrinex.crypto.certificate.data.impl;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;

import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class PrivateKeyCertificateChainImpl extends CertificateChainImpl
		implements PrivateKeyCertificateChain {

	String alias;
	KeyStore keyStore;
	CertificateStoreServerImpl certStore;
	
	/**
	 * Delay factor for wrong passwords: after a failed attempt the caller
	 * waits the square of this value in seconds. Reset to 0 on success.
	 */
	private int failedAttempts = 1;

	public PrivateKeyCertificateChainImpl(KeyStore keyStore, String alias,
			CertificateStoreServerImpl certStore) {
		// The chain is filled by loadCertificateChain after super returns. Load errors are
		// thrown as IllegalStateException, so no object is left without a chain.
		super(null);

		try {
			this.alias = alias;
			this.keyStore = keyStore;
			this.certStore = certStore;
			loadCertificateChain();

		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Copies the key store chain for the alias element by element, casting each to
	 * X509Certificate; a missing alias (null chain) or a non-X.509 certificate throws, and the
	 * constructor wraps that.
	 */
	protected void loadCertificateChain() throws KeyStoreException {
		Certificate[] certChain = keyStore.getCertificateChain(alias);
		certificateChain = new X509Certificate[certChain.length];
		for (int i = 0; i < certChain.length; i++) {
			certificateChain[i] = (X509Certificate) certChain[i];
		}
	}

	public void exportToPKCS12(OutputStream out, String password)
			throws UnrecoverableKeyException {
		PrivateKey privKey = getPrivateKey(password);

		try {
			// Needs the provider registered as BC; load(null, null) starts an empty in-memory
			// store.
			KeyStore store = KeyStore.getInstance("PKCS12", "BC");
			store.load(null, null);
			X509Certificate mainCert = getMainCertificate();
			String commonName = CertificateUtil.getSubjectCommonName(mainCert);
			// The entry is named by the main certificate's subject common name and the store is
			// protected by the export password; the given stream is closed afterwards.
			store.setKeyEntry(commonName, privKey, null,
					getMainCertificateChain());
			store.store(out, password.toCharArray());
			out.close();
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	public void changePassword(char[] oldPassword, char[] newPassword)
			throws UnrecoverableKeyException {
		certStore.doChangePassword(this, oldPassword, newPassword);
	}

	public PrivateKey getPrivateKey(String password)
			throws UnrecoverableKeyException {
		return getPrivateKey(password.toCharArray());
	}
	
	public PrivateKey getPrivateKey(char[] password) throws UnrecoverableKeyException {
		PrivateKey result = null;

		try {
			result = (PrivateKey) keyStore.getKey(alias, password);
			failedAttempts = 0;
		} catch (Exception ex) {
			
			if(ex instanceof UnrecoverableKeyException) {
				
				try {
					// Example: from the initial value 1 the first wrong password waits 1000 ms,
					// the next 4000 ms, then 9000 ms; after a success the counter is 0, so the
					// next failure waits none.
					Thread.sleep( 1000 * failedAttempts * failedAttempts );
				}
				catch(Exception e) {}
				
				failedAttempts++;
				throw (UnrecoverableKeyException)ex;
			} else {
				ex.printStackTrace();
			}
		}

		return result;
	}
}
