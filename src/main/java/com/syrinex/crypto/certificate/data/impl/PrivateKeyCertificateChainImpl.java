package com.syrinex.crypto.certificate.data.impl;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;

import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

/**
 * Implementation of the {@code PrivateKeyCertificateChain} interface. This
 * class manages loading of the certificates present in a chain.
 */
public class PrivateKeyCertificateChainImpl extends CertificateChainImpl implements PrivateKeyCertificateChain {

  private String alias;
  private KeyStore keyStore;
  private CertificateStoreServerImpl certStore;
  private int failedAttempts = 1;
  private X509Certificate externalRootCert = null;
  private boolean internal = true;
  private Provider customProvider;

  /**
   * Creates a new instance of {@code PrivateKeyCertificateChainImpl},
   * optionally appending an external root certificate to the chain.
   *
   * @param keyStore The key store containing the user's private key.
   * @param alias The alias used to get the private key instance from the key
   *          store.
   * @param certStore The certificate store containing the user's certificate.
   * @param externalRootCert The external root certificate (if present)
   * @param internal Whether the private key is held within a software store.
   */
  public PrivateKeyCertificateChainImpl(KeyStore keyStore, String alias, CertificateStoreServerImpl certStore,
      X509Certificate externalRootCert, boolean internal) {
    super(null);
    try {
      this.alias = alias;
      this.keyStore = keyStore;
      this.certStore = certStore;
      this.externalRootCert = externalRootCert;
      this.internal = internal;
      loadCertificateChain();
    } catch (Exception ex) {
      getLogger().log(Level.WARNING, "Exception preparing private key certificate chain", ex);
    }
  }

  /**
   * Creates a new instance of {@code PrivateKeyCertificateChainImpl} without
   * using an externally supplied root certificate.
   *
   * @param keyStore The key store containing the user's private key.
   * @param alias The alias used to get the private key instance from the key
   *          store.
   * @param certStore The certificate store containing the user's certificate.
   */
  public PrivateKeyCertificateChainImpl(KeyStore keyStore, String alias, CertificateStoreServerImpl certStore) {
    this(keyStore, alias, certStore, null, true);
  }

  /**
   * Gets the private key alias of this certificate chain.
   *
   * @return The private key alias
   */
  public String getAlias() {
    return alias;
  }

  /**
   * Sets a custom provider for direct access
   */
  public void setCustomProvider(Provider custom) {
    customProvider = custom;
  }

  /**
   * Loads the certificate chain.
   *
   * @throws KeyStoreException
   */
  protected void loadCertificateChain() throws KeyStoreException {
    Certificate[] certChain = keyStore.getCertificateChain(alias);
    if (externalRootCert!=null) {
      certificateChain = new X509Certificate[certChain.length + 1];
    } else {
      certificateChain = new X509Certificate[certChain.length];
    }
    for (int i = 0; i < certChain.length; i++) {
      certificateChain[i] = (X509Certificate) certChain[i];
    }
    // Only add external root cert if supplied
    if (externalRootCert != null) {
      certificateChain[certChain.length] = externalRootCert;
    }
  }

  /**
   * Exports the full certificate chain to a PKCS#12 file.
   *
   * @param out {@code OutputStream} where keystore data will be written.
   * @param password Password for the file.
   * @throws UnrecoverableKeyException
   */
  public void exportToPKCS12(OutputStream out, String password)
      throws UnrecoverableKeyException {
    PrivateKey privKey = getPrivateKey(password);
    try {
      KeyStore store = KeyStore.getInstance("PKCS12", "BC");
      store.load(null, null);
      X509Certificate mainCert = getMainCertificate();
      String commonName = CertificateUtil.getSubjectCommonName(mainCert);
      store.setKeyEntry(commonName, privKey, null, getMainCertificateChain());
      store.store(out, password.toCharArray());
      out.close();
    } catch (Exception ex) {
      throw buildIllegalStateException(ex);
    }
  }

  /**
   * Changes the chain's private key password if it is a software store. Does
   * nothing for hardware stores.
   *
   * @param oldPassword Old password for the private key.
   * @param newPassword New password for the private key.
   * @throws UnrecoverableKeyException
   */
  public void changePassword(char[] oldPassword, char[] newPassword) throws UnrecoverableKeyException {
    if (isInternal()) {
      certStore.doChangePassword(this, oldPassword, newPassword);
    }
  }

  /**
   * Gets an instance of {@code PrivateKey} that can be used for signature based
   * on a given password.
   *
   * @param password Password for the private key.
   * @return The {@code PrivateKey} instance
   * @throws UnrecoverableKeyException
   */
  public PrivateKey getPrivateKey(String password) throws UnrecoverableKeyException {
    return getPrivateKey(password.toCharArray());
  }

  /**
   * Gets an instance of {@code PrivateKey} that can be used for signature based
   * on a given password.
   *
   * @param password The private key's password.
   * @return The {@code PrivateKey} instance
   * @throws UnrecoverableKeyException
   */
  public PrivateKey getPrivateKey(char[] password) throws UnrecoverableKeyException {
    PrivateKey result = null;
    try {
      result = (PrivateKey) keyStore.getKey(alias, password);
      failedAttempts = 0;
    } catch (UnrecoverableKeyException ex) {
      // Delay grows with the number of consecutive failed attempts
      try {
        Thread.sleep(1000 * failedAttempts * failedAttempts);
      } catch (Exception e) {
      }
      failedAttempts++;
      throw ex;
    } catch (Exception ex) {
      getLogger().log(Level.WARNING, "Exception accessing private key", ex);
    }
    return result;
  }

  /**
   * Checks if the private key supporting this certificate chain is available
   * for use.
   *
   * @return True if the private key is available; false otherwise.
   */
  public boolean isAvailable() {
    try {
      if (certStore.isAvailable() && keyStore.containsAlias(alias)) {
        return true;
      }
    } catch (Exception ex) {
      throw buildIllegalStateException(ex);
    }
    return false;
  }

  /**
   * Gets the name of the provider holding the private key.
   *
   * @return The name of the provider holding the private key.
   */
  public String getProvider() {
    Provider usedProvider = customProvider != null ? customProvider : keyStore.getProvider();
    return usedProvider.getName();
  }

  /**
   * Shows if private key is hold within soft store or external token
   * @return true if it is a software store.
   */
  public boolean isInternal() {
    return internal;
  }
}
