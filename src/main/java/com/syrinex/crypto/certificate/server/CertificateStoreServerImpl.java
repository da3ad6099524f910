package com.syrinex.crypto.certificate.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Almac&eacute;n de claves y certificados guardado en un fichero (PKCS12, BKS, UBER, JKS...)
 * protegido con una contrase&ntilde;a. Si el fichero no existe todav&iacute;a, el almac&eacute;n
 * empieza vac&iacute;o y se crea al guardar el primer cambio.
 */
public class CertificateStoreServerImpl extends GenericBase implements CertificateStoreService {

    /** Tipo de almac&eacute;n que se usa cuando no se indica otro. */
    private static final String DEFAULT_STORE_TYPE = "UBER";

    /** Proveedor que se usa cuando no se indica otro (BouncyCastle). */
    private static final String DEFAULT_PROVIDER = "BC";

    /** Las claves y certificados cargados del fichero. */
    protected KeyStore keyStore;

    private String password;

    private String storeFileName;

    /**
     * Abre el almac&eacute;n del fichero con su contrase&ntilde;a.
     *
     * @param password      Contrase&ntilde;a del almac&eacute;n.
     * @param storeFileName Ruta del fichero del almac&eacute;n.
     * @param storeType     Tipo del almac&eacute;n (PKCS12, BKS, UBER, JKS...).
     * @param provider      Nombre del proveedor del tipo de almac&eacute;n.
     * @throws IOException  Error leyendo el fichero, o contrase&ntilde;a incorrecta.
     */
    public CertificateStoreServerImpl(String password, String storeFileName, String storeType,
            String provider) throws UnrecoverableKeyException, NoSuchProviderException,
            KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        this.password = password;
        this.storeFileName = storeFileName;
        loadStore(storeType, provider);
    }

    /**
     * Abre el almac&eacute;n del fichero, de tipo UBER del proveedor BouncyCastle. Un fallo al
     * abrirlo se registra en el log y deja el almac&eacute;n no disponible.
     *
     * @param password      Contrase&ntilde;a del almac&eacute;n.
     * @param storeFileName Ruta del fichero del almac&eacute;n.
     */
    public CertificateStoreServerImpl(String password, String storeFileName) {
        this.password = password;
        this.storeFileName = storeFileName;
        try {
            loadStore(DEFAULT_STORE_TYPE, DEFAULT_PROVIDER);
        } catch (Exception ex) {
            keyStore = null;
            getLogger().log(Level.WARNING, "Certificate store " + storeFileName + " not available", ex);
        }
    }

    private void loadStore(String storeType, String provider) throws NoSuchProviderException,
            KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        keyStore = provider == null ? KeyStore.getInstance(storeType) : KeyStore.getInstance(
                storeType, provider);
        File storeFile = new File(storeFileName);
        if (!storeFile.exists()) {
            keyStore.load(null, toChars(password));
            return;
        }
        FileInputStream in = new FileInputStream(storeFile);
        try {
            keyStore.load(in, toChars(password));
        } finally {
            in.close();
        }
    }

    private static char[] toChars(String password) {
        return password == null ? null : password.toCharArray();
    }

    /**
     * Guarda el almac&eacute;n en su fichero, protegido con su contrase&ntilde;a.
     */
    protected void saveStore() throws IOException, GeneralSecurityException {
        FileOutputStream out = new FileOutputStream(storeFileName);
        try {
            keyStore.store(out, toChars(password));
        } finally {
            out.close();
        }
    }

    public PrivateKeyCertificateChain[] getPrivateKeyCertificateChains() {
        try {
            List chains = new LinkedList();
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    chains.add(buildPrivateCertificationChain(alias));
                }
            }
            PrivateKeyCertificateChain[] result = new PrivateKeyCertificateChain[chains.size()];
            chains.toArray(result);
            return result;
        } catch (KeyStoreException ex) {
            throw buildIllegalStateException(ex);
        }
    }

    /**
     * Construye la cadena de la entrada de clave privada del alias.
     */
    protected PrivateKeyCertificateChain buildPrivateCertificationChain(String alias) {
        return new PrivateKeyCertificateChainImpl(keyStore, alias, this);
    }

    public void removePrivateKeyCertificateChain(PrivateKeyCertificateChain pcc) {
        try {
            keyStore.deleteEntry(pcc.getAlias());
            saveStore();
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    /**
     * A&ntilde;ade la cadena bajo su alias, o bajo uno nuevo si el almac&eacute;n ya lo usa; la
     * clave privada conserva su contrase&ntilde;a.
     */
    public void addPrivateKeyCertificateChain(PrivateKeyCertificateChain pkHolder, char[] password)
            throws UnrecoverableKeyException {
        Key privKey = pkHolder.getPrivateKey(password);
        try {
            String alias = pkHolder.getAlias();
            while (keyStore.containsAlias(alias)) {
                alias = String.valueOf((int) (Math.random() * 100000));
            }
            keyStore.setKeyEntry(alias, privKey, password,
                    pkHolder.getMainCertificateChain());
            saveStore();
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    public void changePassword(PrivateKeyCertificateChain certChain, String oldPassword,
            String newPassword) throws UnrecoverableKeyException {
        doChangePassword(certChain, oldPassword.toCharArray(), newPassword.toCharArray());
    }

    /**
     * Vuelve a guardar la clave privada de la cadena con la nueva contrase&ntilde;a.
     *
     * @throws UnrecoverableKeyException La contrase&ntilde;a antigua no abre la clave.
     */
    public void doChangePassword(PrivateKeyCertificateChain certChain, char[] oldPassword,
            char[] newPassword) throws UnrecoverableKeyException {
        try {
            String alias = certChain.getAlias();
            Key privKey = keyStore.getKey(alias, oldPassword);
            keyStore.setKeyEntry(alias, privKey, newPassword, keyStore.getCertificateChain(alias));
            saveStore();
        } catch (UnrecoverableKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    public CertificateStoreEnrollmentService getEnrollmentService() {
        return doGetEnrollmentService();
    }

    /**
     * Un almac&eacute;n simple no ofrece solicitud de certificados; lo hacen sus subclases.
     */
    protected CertificateStoreEnrollmentService doGetEnrollmentService() {
        return null;
    }

    /**
     * El almac&eacute;n se pudo abrir y la carpeta de su fichero sigue accesible (por ejemplo, la
     * unidad extra&iacute;ble sigue conectada).
     */
    public boolean isAvailable() {
        File folder = new File(storeFileName).getAbsoluteFile().getParentFile();
        return keyStore != null && folder != null && folder.isDirectory();
    }

}
