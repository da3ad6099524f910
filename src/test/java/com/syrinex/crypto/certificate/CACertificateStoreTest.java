/*
 * Checks the CA certificate store service against a root written at test time into ca.ks in the
 * test classes directory. writeCaKs learns the password the store opens ca.ks with by briefly
 * replacing the "BC" provider with one whose UBER store only records that password, then writes
 * the root under it and clears the store's singleton so the next getter reads the new file. The
 * tests list the roots, accept a root to sub CA to user chain, and reject an unknown root, a
 * forged signature, an expired leaf and a non-CA intermediate. They also check that no chain
 * passes without ca.ks and verify HTML report signatures; removeCaKs deletes the file and clears
 * the singleton again.
 */
package com.syrinex.crypto.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.SignedDataHTMLSMIME;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.JDKKeyStore;
import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CA store read from ca.ks: roots, and chain checks against them. ca.ks (an UBER store
 * holding the test root) is written onto the test classpath for this class only.
 */
public class CACertificateStoreTest {

    /**
     * rootKeys sign the root and subCA; caKeys belong to subCA and sign the users below it, and
     * are reused as the "Not CA" key.
     */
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
        // subCA carries CA=true and keyCertSign, valid from yesterday for a year, so chains
        // through it are well formed.
        subCA = TestPKI.certificate(root, rootKeys.getPrivate(), caKeys.getPublic(), "CN=Store Sub CA",
                        new Date(System.currentTimeMillis() - TestPKI.DAY), new Date(System.currentTimeMillis()
                                        + 365 * TestPKI.DAY), true, KeyUsage.keyCertSign, null, null);
        // The code source location of the compiled test classes, as a File, so ca.ks lands on the
        // test classpath.
        File classes = new File(CACertificateStoreTest.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI());
        caKs = new File(classes, "com/syrinex/crypto/certificate/ca/server/ca.ks");
        // The store password as the constructor builds it: for a while the provider "BC" is one
        // whose UBER store only records the password it is opened with.
        FileUtils.writeStringToFile(caKs, "", "US-ASCII");
        Provider bc = Security.getProvider("BC");
        // insertProviderAt counts from 1, so indexOf plus one puts the replacement at BC's own
        // place: if BC is third, indexOf is 2 and position is 3.
        int position = Arrays.asList(Security.getProviders()).indexOf(bc) + 1;
        // Named "BC" so lookups by that name reach it, and it maps the UBER key store to
        // PasswordCapture; the anonymous subclass is needed because Provider's constructor is
        // protected.
        Provider capture = new Provider("BC", 0, "password capture") {
        };
        capture.put("KeyStore.UBER", PasswordCapture.class.getName());
        Security.removeProvider("BC");
        Security.insertProviderAt(capture, position);
        // The finally restores the real BC at the same position even if the constructor throws;
        // otherwise later certificate and key store work would hit the capture provider.
        try {
            new CACertificateStoreServerImpl();
        } finally {
            Security.removeProvider("BC");
            Security.insertProviderAt(bc, position);
        }
        // A null key makes the root a trusted certificate entry named "root", stored under the
        // captured password.
        TestPKI.keyStore(caKs, "UBER", "root", PasswordCapture.password, null, root);
        resetStore();
    }

    /** An UBER store that records the password it is opened with and reads nothing. */
    public static class PasswordCapture extends JDKKeyStore.BouncyCastleStore {
        /**
         * Static so that writeCaKs can read it after the constructor has opened the capture store.
         */
        static char[] password;

        /**
         * Loads nothing, so the store stays empty and only the password is kept.
         */
        public void engineLoad(InputStream in, char[] pw) {
            password = pw;
        }
    }

    @AfterClass
    public static void removeCaKs() throws Exception {
        // Deleting the file keeps ca.ks out of the classpath for other test classes.
        caKs.delete();
        resetStore();
    }

    /** Drops the shared store so that the next getCACertificateStoreService() reads ca.ks again. */
    private static void resetStore() throws Exception {
        // Reflection sets the private static field "instance" to null; the null receiver is
        // allowed because the field is static.
        Field instance = CACertificateStoreServerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void listsRootsAndAcceptsGoodChain() throws Exception {
        CACertificateStoreService store = CryptoService.getCACertificateStoreService();
        CertificateChain[] roots = store.getRoots();
        // Exactly one root is expected: the single trusted entry written into ca.ks.
        assertEquals(1, roots.length);
        assertEquals(root, roots[0].getMainCertificate());

        KeyPair keys = TestPKI.keyPair();
        X509Certificate user = TestPKI.issue(subCA, caKeys.getPrivate(), keys.getPublic(), "CN=Good User");
        // Passes only if no exception is thrown; the chain runs from the leaf up to the root.
        store.checkChainValidity(new CertificateChainImpl(new X509Certificate[] {user, subCA, root }));
    }

    @Test
    public void rejectsBadChains() throws Exception {
        CACertificateStoreService store = CryptoService.getCACertificateStoreService();
        KeyPair keys = TestPKI.keyPair();
        long now = System.currentTimeMillis();

        // Same DN as the stored root but a different key, so the chain fails as
        // RootNotKnownException even though the names match.
        X509Certificate otherRoot = TestPKI.root(keys, "CN=Store Root,O=Test,C=ES");
        assertRejected(store, RootNotKnownException.class, TestPKI.issue(otherRoot, keys.getPrivate(),
                        keys.getPublic(), "CN=User"), otherRoot);

        // names the sub CA as issuer but is signed by another key
        assertRejected(store, InvalidCertificateSignatureException.class, TestPKI.issue(subCA,
                        keys.getPrivate(), keys.getPublic(), "CN=Forged"), subCA, root);

        // The expired leaf is correctly signed by caKeys, yet the expected class is the same one
        // used for a bad signature.
        assertRejected(store, InvalidCertificateSignatureException.class, TestPKI.certificate(subCA,
                        caKeys.getPrivate(), keys.getPublic(), "CN=Expired", new Date(now - 10 * TestPKI.DAY),
                        new Date(now - TestPKI.DAY), false, KeyUsage.digitalSignature, null, null), subCA, root);

        // an intermediate issuer that is not a CA
        X509Certificate notCA = TestPKI.issue(root, rootKeys.getPrivate(), caKeys.getPublic(), "CN=Not CA");
        // notCA has no basic constraints, so a certificate it issues must be rejected even though
        // its signature is valid.
        assertRejected(store, InvalidCertificateSignatureException.class, TestPKI.issue(notCA,
                        caKeys.getPrivate(), keys.getPublic(), "CN=Below Not CA"), notCA, root);
    }

    @Test
    public void withoutCaKsNoChainIsAccepted() throws Exception {
        File off = new File(caKs.getPath() + ".off");
        // Renaming rather than deleting lets the finally put the same file back.
        assertTrue(caKs.renameTo(off));
        resetStore();
        try {
            CACertificateStoreService store = CryptoService.getCACertificateStoreService();
            // With ca.ks absent the store opens with no roots, so the chain at 567 has nothing to
            // anchor to.
            assertEquals(0, store.getRoots().length);
            KeyPair keys = TestPKI.keyPair();
            X509Certificate otherRoot = TestPKI.root(keys, "CN=Unknown Root,O=Test,C=ES");
            assertRejected(store, RootNotKnownException.class, TestPKI.issue(otherRoot, keys.getPrivate(),
                            keys.getPublic(), "CN=User"), otherRoot);
        } finally {
            // Restores the file and clears the singleton again so later tests see the root.
            assertTrue(off.renameTo(caKs));
            resetStore();
        }
    }

    @Test
    public void aReportNeedsOneSignerBothTrustedAndCodeSigning() throws Exception {
        // Cast to the implementation for exportToHTMLDoc and verifyReport.
        SignatureServerImpl server = (SignatureServerImpl) CryptoService.getSignatureService("Test", "Test");
        KeyPurposeId[] codeSigning = { KeyPurposeId.id_kp_codeSigning };
        // Trusted through subCA and root, but its certificate has no extended key usage.
        PrivateKeyCertificateChain trusted = signer(caKeys, null, subCA, root);
        SignedData data = server.initSignedData(new ByteArrayInputStream("data".getBytes()), "a.txt", "S/MIME");
        data.addSimpleSignature(trusted, "secret".toCharArray());
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        server.exportToHTMLDoc(data, html);
        // ISO-8859-1 maps each byte to one char, so the document converts back to the same bytes
        // at 605.
        String doc = html.toString("ISO-8859-1");
        // The original report is the part the report signature covers; verifyReport re-signs
        // exactly these bytes.
        byte[] original = IOUtils.toByteArray(((SignedDataHTMLSMIME) server.readSignedData(
                        new ByteArrayInputStream(html.toByteArray()), "HTML - S/MIME")).getOriginalReport());
        KeyPair otherKeys = TestPKI.keyPair();
        // one signer trusted but not for code signing, another for code signing under an unknown root
        assertFalse(verifyReport(server, doc, original, trusted, signer(otherKeys, codeSigning, TestPKI.root(
                        otherKeys, "CN=Other Root,O=Test,C=ES"))));
        // One signer that is both trusted and code signing is enough for the report to pass.
        assertTrue(verifyReport(server, doc, original, signer(caKeys, codeSigning, subCA, root)));
    }

    /** Verifies the document with its report signature meta replaced by these signers' CMS. */
    private static boolean verifyReport(SignatureServerImpl server, String doc, byte[] original,
                    PrivateKeyCertificateChain... signers) throws Exception {
        SignedData report = server.initSignedData(new ByteArrayInputStream(original), "report.html");
        for (PrivateKeyCertificateChain signer : signers) {
            report.addSimpleSignature(signer, "secret".toCharArray());
        }
        ByteArrayOutputStream p7s = new ByteArrayOutputStream();
        server.saveSignatures(report, p7s);
        // Replaces the content attribute of the meta named by OIDP7S with the new Base64 CMS;
        // Pattern.quote escapes the OID's dots, and "$1" keeps the matched prefix.
        String signed = doc.replaceFirst("(\"" + Pattern.quote(SignedDataHTMLSMIME.OIDP7S) + "\" content=\")[^\"]*",
                        "$1" + new String(Base64.encode(p7s.toByteArray())));
        return server.verifyReport(server.readSignedData(new ByteArrayInputStream(signed.getBytes("ISO-8859-1")),
                        "HTML - S/MIME"));
    }

    /** A key chain with a certificate issued by issuers[0] (key caKey) for the extended key usages. */
    private static PrivateKeyCertificateChain signer(KeyPair caKey, KeyPurposeId[] usages,
                    X509Certificate... issuers) throws Exception {
        KeyPair keys = TestPKI.keyPair();
        X509Certificate[] chain = new X509Certificate[issuers.length + 1];
        // The leaf is valid from yesterday to tomorrow, and caKey must be the key of issuers[0]
        // for its signature to check.
        chain[0] = TestPKI.certificate(issuers[0], caKey.getPrivate(), keys.getPublic(), "CN=Signer", new Date(
                        System.currentTimeMillis() - TestPKI.DAY), new Date(System.currentTimeMillis() + TestPKI.DAY),
                        false, KeyUsage.digitalSignature, usages, null);
        System.arraycopy(issuers, 0, chain, 1, issuers.length);
        // Each signer gets its own temporary file, removed when the JVM exits.
        File file = File.createTempFile("signer", ".ks");
        file.deleteOnExit();
        TestPKI.keyStore(file, "UBER", "k", "secret".toCharArray(), keys.getPrivate(), chain);
        return CryptoService.getCertificateStoreService("secret", file.getPath(), "UBER")
                        .getPrivateKeyCertificateChains()[0];
    }

    /**
     * The chain passed in runs from the leaf through issuers in the given order.
     */
    private static void assertRejected(CACertificateStoreService store, Class expected, X509Certificate leaf,
                    X509Certificate... issuers) {
        X509Certificate[] chain = new X509Certificate[issuers.length + 1];
        chain[0] = leaf;
        System.arraycopy(issuers, 0, chain, 1, issuers.length);
        try {
            store.checkChainValidity(new CertificateChainImpl(chain));
            // fail throws AssertionError, not ChainValidityException, so an accepted chain is not
            // swallowed by the catch.
            fail(leaf.getSubjectX500Principal() + " accepted");
        } catch (ChainValidityException ex) {
            // Requires the exact exception class, not a subclass; the leaf's subject is the
            // failure message.
            assertEquals(leaf.getSubjectX500Principal().toString(), expected, ex.getClass());
        }
    }
}
