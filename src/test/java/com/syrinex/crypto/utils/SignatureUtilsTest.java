/*
 * Tests signatureUtils signing and verifying with an UBER key store that holds one key issued by a
 * test CA; the timestamp server and an OCSP responder run for the class. pki builds this PKI once,
 * and vendor gives each test a fresh signatureUtils with the vendor and software names set. single
 * signs through the external-store call in a given output format and requires status 0.
 * checkSigned parses the result back, compares its content with DOC and verifies the signature as
 * Ana Signer's. The failing calls checked here return status codes instead of throwing.
 */
package com.syrinex.crypto.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.OcspResponder;
import stubs.TimestampServerStub;

public class SignatureUtilsTest {

    /**
     * Ends in CRLF and uses the default charset; checkSigned compares the extracted content with
     * these bytes one by one.
     */
    private static final byte[] DOC = "Contrato de prueba\r\n".getBytes();
    private static final String NAME = "contrato.txt";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String store;
    private static PrivateKeyCertificateChain chain;
    private static OcspResponder ocsp;
    /**
     * A new instance for each test, so a password set with setPaswordCertificate in one test
     * cannot reach another.
     */
    private signatureUtils utils;

    @BeforeClass
    public static void pki() throws Exception {
        // Started before any signing; the timestamped test expects a timestamp date on its
        // signature.
        TimestampServerStub.start();
        KeyPair caKeys = TestPKI.keyPair();
        KeyPair keys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.root(caKeys, "CN=Utils CA,O=Test,C=ES");
        X509Certificate cert = TestPKI.issue(ca, caKeys.getPrivate(), keys.getPublic(),
                        "CN=Ana Signer,O=Test,C=ES");
        ocsp = new OcspResponder(ca, caKeys.getPrivate(), new X509Certificate[] { ca }).start();
        store = TestPKI.keyStore(new File(tmp.getRoot(), "ana.ks"), "UBER", "ana",
                        "pw".toCharArray(), keys.getPrivate(), cert, ca).getPath();
        // The store holds one key, so index 0 is Ana's chain; signedDocument takes this chain
        // instead of a store path.
        chain = CryptoService.getCertificateStoreService("pw", store, "UBER")
                        .getPrivateKeyCertificateChains()[0];
    }

    @AfterClass
    public static void stop() {
        ocsp.stop();
    }

    @Before
    public void vendor() {
        utils = new signatureUtils();
        utils.setVendorName("Test Vendor");
        utils.setSoftCode("Test Soft");
    }

    private static InputStream in(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    private byte[] single(int format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The store and the key both use "pw"; any status other than 0 fails the calling test
        // before the output is read.
        assertEquals(0, utils.signedSingleDocumentByExternaStore(in(DOC), NAME, "pw", "pw", store,
                        format, out));
        return out.toByteArray();
    }

    private static SignatureCertificateChain checkSigned(SignatureService service, byte[] signed)
                    throws Exception {
        SignedData read = service.readSignedData(in(signed));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        service.saveSignedContent(read, content);
        assertArrayEquals(DOC, content.toByteArray());
        // Only the first signature is checked, and its common name must be the leaf's CN.
        SignatureCertificateChain signature = read.getSignatures()[0];
        assertTrue(signature.verify());
        assertEquals("Ana Signer", signature.getSubjectCommonName());
        return signature;
    }

    @Test
    public void signsWithAnExternalStoreInEachFormat() throws Exception {
        SignatureService service = utils.getSignatureService();
        // S/MIME and P7S both give the whole signed message
        checkSigned(service, single(signatureUtils.OUT_SMIME));
        checkSigned(service, single(signatureUtils.OUT_P7S));
        // CMS gives the detached signatures, checked against the original
        byte[] cms = single(signatureUtils.OUT_CMS);
        // verifyExternal returns 1 when the detached signatures match the given content, and a
        // different value when the content has changed.
        assertEquals(1, utils.verifyExternal(in(cms), in(DOC), NAME));
        assertNotEquals(1, utils.verifyExternal(in(cms), in("Otro contrato\r\n".getBytes()), NAME));
        // HTML gives the report of the signed document
        String html = new String(single(signatureUtils.OUT_HTML), "UTF-8");
        assertTrue(html, html.contains("Ana Signer"));
    }

    @Test
    public void timestampedSigningTakesTheKeyPasswordSetBefore() throws Exception {
        // signedDocument has no password argument, so the key password must be set on the instance
        // first.
        utils.setPaswordCertificate("pw");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, utils.signedDocument(in(DOC), NAME, chain, signatureUtils.OUT_SMIME, out));
        SignatureCertificateChain signature = checkSigned(utils.getSignatureService(),
                        out.toByteArray());
        // On the timestamped path the signature is a timestamped chain, and a non-null date shows
        // that a timestamp was added.
        assertNotNull(((TimestampedSignatureCertificateChain) signature).getTimestampDate());

        // the store form without a format writes the HTML report
        out.reset();
        // This call has no format argument, yet its output is the HTML report that carries the
        // signer's name.
        assertEquals(0, utils.signedDocumentByExternaStore(in(DOC), NAME, "pw", store, out));
        String html = out.toString("UTF-8");
        assertTrue(html, html.contains("Ana Signer"));
    }

    @Test
    public void failuresGiveTheirStatusAndWriteNothing() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // wrong key password: 3, single and timestamped
        assertEquals(3, utils.signedSingleDocumentByExternaStore(in(DOC), NAME, "pw", "bad", store,
                        signatureUtils.OUT_CMS, out));
        // The timestamped store call takes its key password from the instance, so setting "bad"
        // here gives status 3.
        utils.setPaswordCertificate("bad");
        assertEquals(3, utils.signedDocumentByExternaStore(in(DOC), NAME, "pw", store,
                        signatureUtils.OUT_CMS, out));
        // a store that does not open: 2
        assertEquals(2, utils.signedSingleDocumentByExternaStore(in(DOC), NAME, "wrong", "pw",
                        store, signatureUtils.OUT_CMS, out));
        // timestamped signing with no key password set: 2
        vendor();
        // vendor() made a fresh instance with no key password, so this gives 2; out is still empty
        // because none of the failing calls above wrote to it.
        assertEquals(2, utils.signedDocument(in(DOC), NAME, chain, signatureUtils.OUT_CMS, out));
        assertEquals(0, out.size());
        // not a signature: 2
        assertEquals(2, utils.verifyExternal(in(DOC), in(DOC), NAME));
    }
}
