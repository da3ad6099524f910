/*
 * Tests SignatureWebService by signing one fixed document in each output format and reading every
 * result back through SignatureService. A one-time setup starts the timestamp server stub and an
 * OCSP responder for a fresh test CA, issues a "Web Signer" certificate under it, and writes the
 * key and chain to an UBER store and a PKCS12 store in a temporary folder. Each test takes the
 * service from ServiceUtils, sets the vendor, signs into an in-memory buffer and checks the return
 * code. The code is 0 on success and 3 for a wrong key password. The shared helper then checks
 * that the result holds exactly one verified signature by that signer.
 */
package com.syrinex.crypto.web.signed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelravex.common.exception.SevereException;
import com.pelravex.utils.ServiceUtils;
import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.OcspResponder;
import stubs.TimestampServerStub;

public class SignatureWebServiceTest {

    /**
     * The detached CMS result is read back against these same bytes and name, so the document and
     * name used when signing must stay identical to the ones used when verifying.
     */
    private static final byte[] DOC = "Pedido 42\r\n".getBytes();
    private static final String NAME = "pedido.txt";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Paths of two stores that hold the same key and chain under alias "web", with "pw" as both
     * the store and the key password.
     */
    private static String uber, p12;
    /**
     * Taken from the UBER store, which is written with the single alias "web", so index 0 is the
     * signer's entry.
     */
    private static PrivateKeyCertificateChain chain;
    /**
     * Kept only so that it can be stopped after the class; the timestamp stub is started but not
     * stopped here.
     */
    private static OcspResponder ocsp;
    private static final SignatureService SIGNATURES = CryptoService.getSignatureService();
    private SignatureWebService service;

    @BeforeClass
    public static void pki() throws Exception {
        TimestampServerStub.start();
        KeyPair caKeys = TestPKI.keyPair();
        KeyPair keys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.root(caKeys, "CN=Web CA,O=Test,C=ES");
        X509Certificate cert = TestPKI.issue(ca, caKeys.getPrivate(), keys.getPublic(),
                        "CN=Web Signer,O=Test,C=ES");
        // The CA's own key signs the OCSP responses, so the responder chain is just the CA.
        ocsp = new OcspResponder(ca, caKeys.getPrivate(), new X509Certificate[] { ca }).start();
        uber = TestPKI.keyStore(new File(tmp.getRoot(), "web.ks"), "UBER", "web",
                        "pw".toCharArray(), keys.getPrivate(), cert, ca).getPath();
        p12 = TestPKI.keyStore(new File(tmp.getRoot(), "web.p12"), "PKCS12", "web",
                        "pw".toCharArray(), keys.getPrivate(), cert, ca).getPath();
        chain = CryptoService.getCertificateStoreService("pw", uber, "UBER")
                        .getPrivateKeyCertificateChains()[0];
    }

    @AfterClass
    public static void stop() {
        ocsp.stop();
    }

    @Before
    public void service() {
        // A fresh lookup before each test, and initVendor must come before any signing call.
        service = (SignatureWebService) ServiceUtils.getService(SignatureWebService.NAME);
        service.initVendor("Test Vendor", "Test Soft");
    }

    private static InputStream in(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /** The one signature of the result, verified and of the store's signer. */
    private static SignatureCertificateChain signature(int format, byte[] result) throws Exception {
        // OUT_CMS output is a detached signature, so the original document and name go with it;
        // the other formats carry the content and are read on their own.
        SignedData read = format == SignatureWebService.OUT_CMS ? SIGNATURES.readSignedData(in(DOC),
                        NAME, in(result)) : SIGNATURES.readSignedData(in(result));
        assertEquals(1, read.getSignatures().length);
        SignatureCertificateChain signature = read.getSignatures()[0];
        assertTrue(signature.verify());
        assertEquals("Web Signer", signature.getSubjectCommonName());
        return signature;
    }

    @Test
    public void signsWithAStoreOfTheGivenTypeInEachFormat() throws Exception {
        int[] formats = { SignatureWebService.OUT_SMIME, SignatureWebService.OUT_P7S,
                SignatureWebService.OUT_CMS };
        // Parallel to formats: both S/MIME and P7S give multipart/signed, while CMS gives
        // application/pkcs7-signature.
        String[] types = { "multipart/signed", "multipart/signed", "application/pkcs7-signature" };
        for (int i = 0; i < formats.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Arguments after the name are the store password, the store path, the key password,
            // the store type, the provider, the format and the output; a later test shows that the
            // first is the store password and the one after the path is the key password.
            assertEquals(0, service.singleSignedDocumentByExternaStore(in(DOC), NAME, "pw", p12,
                            "pw", "PKCS12", "BC", formats[i], out));
            assertEquals(types[i], service.getContentType(formats[i]));
            signature(formats[i], out.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The HTML output is not parsed; the test only checks that the signer's name appears in
        // it.
        assertEquals(0, service.singleSignedDocument(in(DOC), NAME, chain, "pw",
                        SignatureWebService.OUT_HTML, out));
        assertEquals("text/html", service.getContentType(SignatureWebService.OUT_HTML));
        assertTrue(out.toString("UTF-8").contains("Web Signer"));
    }

    @Test
    public void timestampedSigningWithAChainOrAStore() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, service.signedDocument(in(DOC), NAME, chain, "pw",
                        SignatureWebService.OUT_SMIME, out));
        // signedDocument adds a timestamp, so the cast succeeds only if the read signature is a
        // TimestampedSignatureCertificateChain.
        assertNotNull(((TimestampedSignatureCertificateChain) signature(
                        SignatureWebService.OUT_SMIME, out.toByteArray())).getTimestampDate());
        out.reset();
        // This overload takes no store type or provider and is given the UBER store here.
        assertEquals(0, service.signedDocumentByExternaStore(in(DOC), NAME, "pw", uber, "pw",
                        SignatureWebService.OUT_CMS, out));
        assertNotNull(((TimestampedSignatureCertificateChain) signature(
                        SignatureWebService.OUT_CMS, out.toByteArray())).getTimestampDate());
    }

    @Test
    public void wrongKeyPasswordGives3AndAnUnreadableStoreFails() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A wrong key password is reported as return code 3, not as an exception, by both the
        // timestamped and the single variants.
        assertEquals(3, service.signedDocumentByExternaStore(in(DOC), NAME, "pw", uber, "bad",
                        "UBER", "BC", SignatureWebService.OUT_CMS, out));
        assertEquals(3, service.singleSignedDocumentByExternaStore(in(DOC), NAME, "pw", uber, "bad",
                        "UBER", "BC", SignatureWebService.OUT_CMS, out));
        // Neither failed call may have written any output.
        assertEquals(0, out.size());
        // A wrong store password makes the store unreadable, which ends in a SevereException
        // rather than a return code.
        try {
            service.singleSignedDocumentByExternaStore(in(DOC), NAME, "wrong", uber, "pw", "UBER",
                            "BC", SignatureWebService.OUT_CMS, out);
            fail("signed without its store");
        } catch (SevereException expected) {
            assertEquals(0, out.size());
        }
    }

    @Test
    public void failedTimestampedSigningClosesTheResponderSession() throws Exception {
        // an expired certificate: the responder refuses its login, and signing fails after connect
        KeyPair keys = TestPKI.keyPair();
        long now = System.currentTimeMillis();
        // Self-issued with its own key, and valid only from 20 days ago until 10 days ago, so it
        // is already expired when the test signs.
        X509Certificate old = TestPKI.certificate(null, keys.getPrivate(), keys.getPublic(),
                        "CN=Old Signer,O=Test,C=ES", new Date(now - 20 * TestPKI.DAY),
                        new Date(now - 10 * TestPKI.DAY), false, 0, null, null);
        String store = TestPKI.keyStore(new File(tmp.getRoot(), "old.ks"), "UBER", "old",
                        "pw".toCharArray(), keys.getPrivate(), old).getPath();
        // The stub's private static SESSIONS map is read through reflection to count the sessions
        // that are still open.
        Field field = TimestampServerStub.class.getDeclaredField("SESSIONS");
        field.setAccessible(true);
        Map<?, ?> sessions = (Map<?, ?>) field.get(null);
        int open = sessions.size();
        try {
            service.signedDocumentByExternaStore(in(DOC), NAME, "pw", store, "pw",
                            SignatureWebService.OUT_SMIME, new ByteArrayOutputStream());
            fail("signed with an expired certificate");
        } catch (SevereException expected) {
            // An equal count means any session opened during the failed signing was removed again
            // before the exception reached the caller.
            assertEquals(open, sessions.size());
        }
    }
}
