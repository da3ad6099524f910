package com.syrinex.crypto.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.exception.InvalidCertificateSignatureException;
import com.syrinex.crypto.certificate.ca.exception.RootNotKnownException;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.JDKKeyStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CA store read from ca.ks: roots, and chain checks against them. ca.ks (an UBER store
 * holding the test root) is written onto the test classpath for this class only.
 */
public class CACertificateStoreTest {

    private static KeyPair rootKeys;
    private static X509Certificate root;
    private static KeyPair caKeys;
    private static X509Certificate subCA;
    private static File caKs;

    @BeforeClass
    public static void writeCaKs() throws Exception {
        rootKeys = TestPKI.keyPair();
        root = TestPKI.root(rootKeys, "CN=Store Root,O=Test,C=ES");
        caKeys = TestPKI.keyPair();
        subCA = TestPKI.certificate(root, rootKeys.getPrivate(), caKeys.getPublic(), "CN=Store Sub CA",
                        new Date(System.currentTimeMillis() - TestPKI.DAY), new Date(System.currentTimeMillis()
                                        + 365 * TestPKI.DAY), true, KeyUsage.keyCertSign, null, null);
        File classes = new File(CACertificateStoreTest.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI());
        caKs = new File(classes, "com/syrinex/crypto/certificate/ca/server/ca.ks");
        // The store password as the constructor builds it: for a while the provider "BC" is one
        // whose UBER store only records the password it is opened with.
        FileUtils.writeStringToFile(caKs, "", "US-ASCII");
        Provider bc = Security.getProvider("BC");
        int position = Arrays.asList(Security.getProviders()).indexOf(bc) + 1;
        Provider capture = new Provider("BC", 0, "password capture") {
        };
        capture.put("KeyStore.UBER", PasswordCapture.class.getName());
        Security.removeProvider("BC");
        Security.insertProviderAt(capture, position);
        try {
            new CACertificateStoreServerImpl();
        } finally {
            Security.removeProvider("BC");
            Security.insertProviderAt(bc, position);
        }
        TestPKI.keyStore(caKs, "UBER", "root", PasswordCapture.password, null, root);
        resetStore();
    }

    /** An UBER store that records the password it is opened with and reads nothing. */
    public static class PasswordCapture extends JDKKeyStore.BouncyCastleStore {
        static char[] password;

        public void engineLoad(InputStream in, char[] pw) {
            password = pw;
        }
    }

    @AfterClass
    public static void removeCaKs() throws Exception {
        caKs.delete();
        resetStore();
    }

    /** Drops the shared store so that the next getCACertificateStoreService() reads ca.ks again. */
    private static void resetStore() throws Exception {
        Field instance = CACertificateStoreServerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void listsRootsAndAcceptsGoodChain() throws Exception {
        CACertificateStoreService store = CryptoService.getCACertificateStoreService();
        CertificateChain[] roots = store.getRoots();
        assertEquals(1, roots.length);
        assertEquals(root, roots[0].getMainCertificate());

        KeyPair keys = TestPKI.keyPair();
        X509Certificate user = TestPKI.issue(subCA, caKeys.getPrivate(), keys.getPublic(), "CN=Good User");
        store.checkChainValidity(new CertificateChainImpl(new X509Certificate[] {user, subCA, root }));
    }

    @Test
    public void rejectsBadChains() throws Exception {
        CACertificateStoreService store = CryptoService.getCACertificateStoreService();
        KeyPair keys = TestPKI.keyPair();
        long now = System.currentTimeMillis();

        X509Certificate otherRoot = TestPKI.root(keys, "CN=Store Root,O=Test,C=ES");
        assertRejected(store, RootNotKnownException.class, TestPKI.issue(otherRoot, keys.getPrivate(),
                        keys.getPublic(), "CN=User"), otherRoot);

        // names the sub CA as issuer but is signed by another key
        assertRejected(store, InvalidCertificateSignatureException.class, TestPKI.issue(subCA,
                        keys.getPrivate(), keys.getPublic(), "CN=Forged"), subCA, root);

        assertRejected(store, InvalidCertificateSignatureException.class, TestPKI.certificate(subCA,
                        caKeys.getPrivate(), keys.getPublic(), "CN=Expired", new Date(now - 10 * TestPKI.DAY),
                        new Date(now - TestPKI.DAY), false, KeyUsage.digitalSignature, null, null), subCA, root);

        // an intermediate issuer that is not a CA
        X509Certificate notCA = TestPKI.issue(root, rootKeys.getPrivate(), caKeys.getPublic(), "CN=Not CA");
        assertRejected(store, InvalidCertificateSignatureException.class, TestPKI.issue(notCA,
                        caKeys.getPrivate(), keys.getPublic(), "CN=Below Not CA"), notCA, root);
    }

    @Test
    public void withoutCaKsNoChainIsAccepted() throws Exception {
        File off = new File(caKs.getPath() + ".off");
        assertTrue(caKs.renameTo(off));
        resetStore();
        try {
            CACertificateStoreService store = CryptoService.getCACertificateStoreService();
            assertEquals(0, store.getRoots().length);
            KeyPair keys = TestPKI.keyPair();
            X509Certificate otherRoot = TestPKI.root(keys, "CN=Unknown Root,O=Test,C=ES");
            assertRejected(store, RootNotKnownException.class, TestPKI.issue(otherRoot, keys.getPrivate(),
                            keys.getPublic(), "CN=User"), otherRoot);
        } finally {
            assertTrue(off.renameTo(caKs));
            resetStore();
        }
    }

    private static void assertRejected(CACertificateStoreService store, Class expected, X509Certificate leaf,
                    X509Certificate... issuers) {
        X509Certificate[] chain = new X509Certificate[issuers.length + 1];
        chain[0] = leaf;
        System.arraycopy(issuers, 0, chain, 1, issuers.length);
        try {
            store.checkChainValidity(new CertificateChainImpl(chain));
            fail(leaf.getSubjectX500Principal() + " accepted");
        } catch (ChainValidityException ex) {
            assertEquals(leaf.getSubjectX500Principal().toString(), expected, ex.getClass());
        }
    }
}
