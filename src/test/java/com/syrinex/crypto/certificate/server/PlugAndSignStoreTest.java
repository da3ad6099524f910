package com.syrinex.crypto.certificate.server;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.CertificateStoreService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local PlugAndSign store (install folder crypto.home) and the stores detected on the drives,
 * with the drive stand-in of stubs/plugandsign (see {@link PlugAndSignDrive}).
 */
public class PlugAndSignStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void installDrive() throws Exception {
        // A false install becomes a skipped class rather than a failure. install has then created
        // nothing, so the later uninstall, which deletes only what install recorded, does nothing.
        assumeTrue("the PlugAndSign drive stand-in needs a writable /", PlugAndSignDrive.install());
    }

    @AfterClass
    public static void removeDrive() throws Exception {
        PlugAndSignDrive.uninstall();
    }

    @After
    public void clearHome() {
        // The local store reads its home from crypto.home, so this keeps one test's home from
        // serving the next.
        System.clearProperty("crypto.home");
    }

    /** The pending key file that the local store imports (key password as the code opens it). */
    private static void pendingKeyFile(File home, String storePassword) throws Exception {
        KeyPair keys = TestPKI.keyPair();
        KeyStore store = KeyStore.getInstance("BKS", "BC");
        store.load(null, null);
        // The key entry "pending" is locked with a fixed key password. Its one-certificate chain
        // is a self-signed root with CN=Pending, which the detection check reads back as the
        // subject common name.
        store.setKeyEntry("pending", keys.getPrivate(), "12341234".toCharArray(),
                        new Certificate[] {TestPKI.root(keys, "CN=Pending,O=Test,C=ES") });
        // jre/data/claves.bks under the home is where the local store picks up pending keys; the
        // first test sees the file vanish after import.
        File file = new File(home, "jre/data/claves.bks");
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        // The store password is the caller's: "abcdabcd" lets the import succeed, while "other"
        // makes it fail in localStoreErrors.
        store.store(out, storePassword.toCharArray());
        out.close();
    }

    @Test
    public void localStoreImportsThePendingKeysAndDrivesAreDetected() throws Exception {
        // appmgmts.dll is the file that drive detection looks for, and the local store saves into
        // it.
        File store = new File(PlugAndSignDrive.DRIVE, "jre/bin/appmgmts.dll");
        File data = new File(PlugAndSignDrive.DRIVE, "jre/data");
        File pending = new File(data, "claves.bks");
        // Skips rather than touch real files, because the finally block deletes both paths.
        assumeTrue("a real store or key file is on the drive", !store.exists() && !pending.exists());
        // Recorded so cleanup removes jre/data only when this test created it.
        boolean madeData = !data.exists();
        // With the home on the link, files written through LINK land under DRIVE, where the
        // assertions and cleanup look for them.
        System.setProperty("crypto.home", PlugAndSignDrive.LINK.toString());
        try {
            pendingKeyFile(PlugAndSignDrive.LINK.toFile(), "abcdabcd");
            CertificateStoreService local = CryptoService.getLocalCertificateStoreService();
            assertTrue(local.isAvailable());
            // Exactly one chain: the single key imported from the pending file.
            assertEquals(1, local.getPrivateKeyCertificateChains().length);
            assertFalse("imported, then deleted", pending.exists());
            assertNotNull(local.getEnrollmentService());

            // The store was saved under the password built from the drive serial: it opens again.
            assertEquals(1, CryptoService.getLocalCertificateStoreService().getPrivateKeyCertificateChains().length);

            // Detection goes through the drives, not crypto.home, and still finds just the one
            // store with the imported Pending key.
            CertificateStoreService[] detected = CryptoService.detectCertificateStoreServices();
            assertEquals(1, detected.length);
            assertEquals("Pending", detected[0].getPrivateKeyCertificateChains()[0].getSubjectCommonName());
            detected = CryptoServiceProvider.detectCertificateStores();
            assertEquals(1, detected.length);
            assertEquals(1, detected[0].getPrivateKeyCertificateChains().length);
            detected = CryptoServiceProvider.detectCertificateStores(new char[] {'/', 0, 'Q' });
            assertEquals(1, detected.length);
            assertTrue(detected[0].isAvailable());
        } finally {
            // Runs even after a failed assertion, so no store or key file is left on the drive for
            // later runs.
            store.delete();
            pending.delete();
            if (madeData) {
                FileUtils.deleteDirectory(data);
            }
        }
    }

    @Test
    public void localStoreErrors() throws Exception {
        File home = tmp.getRoot();
        System.setProperty("crypto.home", home.getPath());
        // Gives the store file written later in this test an existing folder.
        new File(home, "jre/bin").mkdirs();
        // A pending key file that does not open leaves no store and stays for a later try.
        pendingKeyFile(home, "other");
        // null means no store service at all. The key file is kept, as the next line checks.
        assertNull(CryptoService.getLocalCertificateStoreService());
        assertTrue(new File(home, "jre/data/claves.bks").exists());

        // A store file that the drive's password does not open is not available.
        new File(home, "jre/data/claves.bks").delete();
        KeyPair keys = TestPKI.keyPair();
        // A UBER store under the password "other", at the same path the local store opens.
        TestPKI.keyStore(new File(home, "jre/bin/appmgmts.dll"), "UBER", "k", "other".toCharArray(),
                        keys.getPrivate(), TestPKI.root(keys, "CN=Other,C=ES"));
        // Here a service is returned, but it reports itself unavailable because its password does
        // not open the file.
        assertFalse(CryptoService.getLocalCertificateStoreService().isAvailable());
    }
}
