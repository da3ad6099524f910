/*
 * Opens file-based certificate stores through CryptoService, which takes a store type, and through
 * CryptoServiceProvider's two-argument form. It checks listing, adding, removing, re-passwording
 * and exporting private key chains. The class setup makes one CA, and store() writes a fresh key
 * store file under that CA into the per-test temporary folder. Tests reopen the file after each
 * change to prove the change was written. The last test reads the RA key from the JKS store that
 * CryptoService.getARKey loads rather than from a test file.
 */
package com.syrinex.crypto.certificate.server;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificateStoreServiceTest {

    private static KeyPair caKeys;
    private static X509Certificate ca;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void makeCA() throws Exception {
        caKeys = TestPKI.keyPair();
        ca = TestPKI.root(caKeys, "CN=Store Test CA,O=Test,C=ES");
    }

    /** A store file of the type with one key entry "user" (key password = store password). */
    private File store(String name, String type, String password, String cn) throws Exception {
        // Each call makes a new key pair and stores certificate then CA, so every opened chain has
        // length 2.
        KeyPair keys = TestPKI.keyPair();
        X509Certificate cert = TestPKI.issue(ca, caKeys.getPrivate(), keys.getPublic(), "CN=" + cn + ",O=Test,C=ES");
        return TestPKI.keyStore(new File(tmp.getRoot(), name), type, "user", password.toCharArray(),
                        keys.getPrivate(), cert, ca);
    }

    @Test
    public void storesOfEachTypeOpenAndListTheirChains() throws Exception {
        // Store types that open through the BC provider.
        String[] types = {"PKCS12", "BKS", "UBER" };
        for (int i = 0; i < types.length; i++) {
            File file = store("s" + i, types[i], "secret", types[i] + " user");
            CertificateStoreService store = CryptoService.getCertificateStoreService("secret", file.getPath(), types[i]);
            assertTrue(store.isAvailable());
            PrivateKeyCertificateChain[] chains = store.getPrivateKeyCertificateChains();
            // The type is the message, so a failure names which store format broke.
            assertEquals(types[i], 1, chains.length);
            assertEquals(types[i] + " user", chains[0].getSubjectCommonName());
            assertEquals(2, chains[0].getMainCertificateChain().length);
            assertNotNull(chains[0].getPrivateKey("secret"));
            // Stores opened from a file path return no enrollment service; only the local store in
            // the enrollment tests has one.
            assertNull("a plain store has no enrollment", store.getEnrollmentService());
        }
        // The provider's two-argument form opens UBER stores.
        File uber = store("u", "UBER", "secret", "uber");
        // The two-argument form takes no type and opens an UBER store.
        assertEquals(1, CryptoServiceProvider.getCertificateStoreService("secret", uber.getPath())
                        .getPrivateKeyCertificateChains().length);
        // The facade always names the BC provider, which has no JKS stores.
        try {
            CryptoService.getCertificateStoreService("secret", store("j", "JKS", "secret", "jks").getPath(), "JKS");
            fail("JKS through BC");
        } catch (KeyStoreException expected) {
        }
    }

    @Test
    public void chainsAreAddedRemovedRepasswordedAndExported() throws Exception {
        File from = store("from.ub", "UBER", "frompw", "moved");
        File to = store("to.bks", "BKS", "topw", "kept");
        PrivateKeyCertificateChain moved = CryptoService.getCertificateStoreService("frompw", from.getPath(),
                        "UBER").getPrivateKeyCertificateChains()[0];
        CertificateStoreService store = CryptoService.getCertificateStoreService("topw", to.getPath(), "BKS");
        try {
            // A wrong key password throws UnrecoverableKeyException, and the count of 2 after
            // reopening shows nothing was added by this call.
            store.addPrivateKeyCertificateChain(moved, "wrong".toCharArray());
            fail("a wrong key password adds nothing");
        } catch (UnrecoverableKeyException expected) {
        }
        // The moved key keeps its original password inside the BKS store, as
        // getPrivateKey("frompw") shows after reopening.
        store.addPrivateKeyCertificateChain(moved, "frompw".toCharArray());

        // The change is in the file: reopen it.
        store = CryptoService.getCertificateStoreService("topw", to.getPath(), "BKS");
        PrivateKeyCertificateChain[] chains = store.getPrivateKeyCertificateChains();
        assertEquals(2, chains.length);
        // The store does not list chains in a fixed order, so the added chain is picked by its
        // common name.
        PrivateKeyCertificateChain added = "moved".equals(chains[0].getSubjectCommonName()) ? chains[0] : chains[1];
        assertNotNull(added.getPrivateKey("frompw"));

        try {
            // changePassword needs the current key password and throws when it cannot open the
            // key.
            store.changePassword(added, "wrong", "newpw");
            fail("the old password must open the key");
        } catch (UnrecoverableKeyException expected) {
        }
        store.changePassword(added, "frompw", "newpw");
        // Reopened from the file, so the new password is proven persisted, not just changed in
        // memory.
        added = find(CryptoService.getCertificateStoreService("topw", to.getPath(), "BKS"), "moved");
        assertNotNull(added.getPrivateKey("newpw"));

        ByteArrayOutputStream p12 = new ByteArrayOutputStream();
        // The same password protects the PKCS#12 file and its key entry, as the load and the key
        // entry check show.
        added.exportToPKCS12(p12, "newpw");
        KeyStore exported = KeyStore.getInstance("PKCS12", "BC");
        exported.load(new ByteArrayInputStream(p12.toByteArray()), "newpw".toCharArray());
        String alias = (String) exported.aliases().nextElement();
        assertTrue(exported.isKeyEntry(alias));
        assertEquals(added.getMainCertificate(), exported.getCertificate(alias));

        // Removal is written through; a fresh open of the file lists only the original chain.
        store.removePrivateKeyCertificateChain(added);
        chains = CryptoService.getCertificateStoreService("topw", to.getPath(), "BKS").getPrivateKeyCertificateChains();
        assertEquals(1, chains.length);
        assertEquals("kept", chains[0].getSubjectCommonName());
    }

    private static PrivateKeyCertificateChain find(CertificateStoreService store, String cn) {
        PrivateKeyCertificateChain[] chains = store.getPrivateKeyCertificateChains();
        for (int i = 0; i < chains.length; i++) {
            if (cn.equals(chains[i].getSubjectCommonName())) {
                return chains[i];
            }
        }
        // Returns null when no chain has that common name.
        return null;
    }

    @Test
    public void wrongStorePasswordFailsAndMissingFileStartsEmpty() throws Exception {
        File file = store("w.p12", "PKCS12", "secret", "w");
        try {
            // A wrong store password surfaces as IOException, whichever opening route is used.
            CryptoService.getCertificateStoreService("wrong", file.getPath(), "PKCS12");
            fail("wrong store password");
        } catch (IOException expected) {
        }
        try {
            CryptoServiceProvider.getCertificateStoreService("wrong", store("w.ub", "UBER", "secret", "w").getPath());
            fail("wrong store password");
        } catch (IOException expected) {
        }

        File created = new File(tmp.getRoot(), "new.bks");
        // Opening a path that does not exist gives an empty store, and the file is created only by
        // the first add.
        CertificateStoreService store = CryptoService.getCertificateStoreService("pw", created.getPath(), "BKS");
        assertEquals(0, store.getPrivateKeyCertificateChains().length);
        assertFalse(created.exists());
        store.addPrivateKeyCertificateChain(CryptoService.getCertificateStoreService("secret", file.getPath(),
                        "PKCS12").getPrivateKeyCertificateChains()[0], "secret".toCharArray());
        assertEquals(1, CryptoService.getCertificateStoreService("pw", created.getPath(), "BKS")
                        .getPrivateKeyCertificateChains().length);

        // A store whose folder is gone (drive removed) is no longer available.
        File gone = tmp.newFolder("drive");
        store = CryptoService.getCertificateStoreService("pw", new File(gone, "s.bks").getPath(), "BKS");
        assertTrue(store.isAvailable());
        // Once the folder holding the store file is deleted, isAvailable turns false for the store
        // already opened.
        assertTrue(gone.delete());
        assertFalse(store.isAvailable());
    }

    @Test
    public void raKeyIsReadFromTheBundledJksStore() throws Exception {
        // The key comes from a bundled JKS store under the alias "ar manager"; assertSame shows
        // later calls return the same cached instance.
        PrivateKeyCertificateChain ra = CryptoService.getARKey();
        assertNotNull(ra);
        assertEquals("ar manager", ra.getAlias());
        assertNotNull(ra.getMainCertificate());
        assertSame(ra, CryptoService.getARKey());
    }
}
