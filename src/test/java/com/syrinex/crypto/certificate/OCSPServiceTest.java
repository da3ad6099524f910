/*
 * Checks certificate status lookups by OCSP against an OcspResponder run inside the test. The
 * responder knows one CA, one revoked serial and a responder certificate with OCSP-signing usage.
 * The class setup builds that PKI once, registers the revocation and starts the responder before
 * any test, and stopResponder shuts it down after all of them. Tests query status through
 * CertificateChain.checkMainCertificateStatus or OCSPService.checkCertificatesStatus, read results
 * per chain from the returned OCSPResponseCertificateChain, and inspect the request the responder
 * last received. The static fields and the responder's lastRequest are shared across tests.
 */
package com.syrinex.crypto.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.UnknownStatus;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.OcspResponder;

/**
 * Certificate status by OCSP against the stand-in responder (reached through the setting
 * ocsp.url, or the certificate's own OCSP address).
 */
public class OCSPServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One hour ago, cut to whole seconds by dividing and multiplying by 1000 (…123456 ms becomes
     * …123000), so it still equals the revocation time read back from the response.
     */
    private static final Date REVOKED_AT = new Date((System.currentTimeMillis() - 3600000) / 1000 * 1000);

    private static KeyPair caKeys;
    private static X509Certificate ca;
    private static KeyPair userKeys;
    private static X509Certificate good;
    private static X509Certificate revoked;
    private static OcspResponder responder;

    @BeforeClass
    public static void startResponder() throws Exception {
        caKeys = TestPKI.keyPair();
        ca = TestPKI.root(caKeys, "CN=OCSP CA,O=Test,C=ES");
        KeyPair respKeys = TestPKI.keyPair();
        // Signed by the CA, valid one day either side of now, with digitalSignature and
        // OCSP-signing usage; later tests check that the response's signer reports
        // isValidForOCSPSigning.
        X509Certificate resp = TestPKI.certificate(ca, caKeys.getPrivate(), respKeys.getPublic(), "CN=Responder",
                        new Date(System.currentTimeMillis() - TestPKI.DAY), new Date(System.currentTimeMillis()
                                        + TestPKI.DAY), false, KeyUsage.digitalSignature,
                        new KeyPurposeId[] {KeyPurposeId.id_kp_OCSPSigning }, null);
        userKeys = TestPKI.keyPair();
        good = TestPKI.issue(ca, caKeys.getPrivate(), userKeys.getPublic(), "CN=Good");
        // Both user certificates share one key pair, so the responder tells them apart only by
        // serial number.
        revoked = TestPKI.issue(ca, caKeys.getPrivate(), userKeys.getPublic(), "CN=Revoked");
        // The responder signs with the responder key and ships the responder certificate followed
        // by the CA.
        responder = new OcspResponder(ca, respKeys.getPrivate(), new X509Certificate[] {resp, ca });
        responder.revoke(revoked.getSerialNumber(), REVOKED_AT, 1);
        // Must run before any test queries it; the stop in stopResponder relies on this start.
        responder.start();
    }

    @AfterClass
    public static void stopResponder() {
        responder.stop();
    }

    private static CertificateChain chain(X509Certificate... certs) {
        return new CertificateChainImpl(certs);
    }

    @Test
    public void mainCertificateStatus() throws Exception {
        // checkMainCertificateStatus returns the status type from
        // com.syrinex.crypto.certificate.status, not the status.data types that
        // OCSPResponseCertificateChain.getStatus returns.
        assertTrue(chain(good, ca).checkMainCertificateStatus() instanceof GoodStatus);

        // For a revoked certificate the returned object is the BouncyCastle RevokedStatus, hence
        // the fully qualified cast; the imported RevokedStatus is the status.data type.
        org.bouncycastle.ocsp.RevokedStatus status = (org.bouncycastle.ocsp.RevokedStatus) chain(revoked, ca)
                        .checkMainCertificateStatus();
        assertEquals(REVOKED_AT, status.getRevocationTime());
        assertEquals(1, status.getRevocationReason());

        KeyPair other = TestPKI.keyPair();
        X509Certificate otherCA = TestPKI.root(other, "CN=Other CA");
        // A root the responder has never heard of yields UnknownStatus, not an exception.
        assertTrue(chain(otherCA).checkMainCertificateStatus() instanceof UnknownStatus);
    }

    @Test
    public void unsignedRequestForSeveralChains() throws Exception {
        CertificateChain goodChain = chain(good, ca);
        CertificateChain revokedChain = chain(revoked, ca);
        // One second of slack, so a status date stamped within the same second as the request
        // still passes the check below.
        long before = System.currentTimeMillis() - 1000;
        // With no signer given, the request goes out unsigned, as lastRequest confirms next.
        OCSPResponseCertificateChain response = CryptoService.getOCSPService().checkCertificatesStatus(
                        new CertificateChain[] {goodChain, revokedChain });

        assertFalse(responder.lastRequest().isSigned());
        // The response is itself a certificate chain headed by the responder certificate, hence
        // the common name check.
        assertTrue(response.verify() && response.isValidForOCSPSigning());
        assertEquals("Responder", response.getSubjectCommonName());
        assertTrue(response.getStatus(goodChain) instanceof com.syrinex.crypto.certificate.status.data.GoodStatus);
        assertTrue(response.getStatus(goodChain).getStatusDate().getTime() >= before);
        RevokedStatus status = (RevokedStatus) response.getStatus(revokedChain);
        assertEquals(REVOKED_AT, status.getRevocationTime());
        assertEquals(1, status.getRevocationReason());
        // A chain that was not part of the request has no entry and gives null.
        assertNull(response.getStatus(chain(ca)));

        // the encoded form is the BasicOCSPResponse, as the signature attributes store it
        BasicOCSPResp decoded = new BasicOCSPResp(BasicOCSPResponse.getInstance(new ASN1InputStream(response
                        .getEncoded()).readObject()));
        // One single response for each of the two requested chains.
        assertEquals(2, decoded.getResponses().length);
    }

    @Test
    public void requestSignedByPrivateKeyChain() throws Exception {
        File p12 = TestPKI.keyStore(tmp.newFile("good.p12"), "PKCS12", "good", "pw".toCharArray(),
                        userKeys.getPrivate(), good, ca);
        PrivateKeyCertificateChain signer = CryptoService.getCertificateStoreService("pw", p12.getPath(), "PKCS12")
                        .getPrivateKeyCertificateChains()[0];

        // Passing a private key chain and its password makes the service sign the request.
        OCSPResponseCertificateChain response = CryptoService.getOCSPService().checkCertificatesStatus(
                        new CertificateChain[] {chain(revoked, ca) }, signer, "pw".toCharArray());

        assertTrue(response.getStatus(chain(revoked, ca)) instanceof RevokedStatus);
        assertTrue(responder.lastRequest().isSigned());
        // Checking with the good certificate's public key shows the request was signed by the
        // signer's key.
        assertTrue(responder.lastRequest().verify(good.getPublicKey(), "BC"));
    }

    @Test
    public void responderDownGivesCommunicationException() throws Exception {
        // the certificate's own OCSP address wins over the setting; nothing listens there
        X509Certificate down = TestPKI.certificate(ca, caKeys.getPrivate(), userKeys.getPublic(), "CN=Down",
                        new Date(System.currentTimeMillis() - TestPKI.DAY), new Date(System.currentTimeMillis()
                                        + TestPKI.DAY), false, 0, null, "http://127.0.0.1:1/");
        // Reaching the empty catch is the passing outcome; any other exception fails the test.
        try {
            chain(down, ca).checkMainCertificateStatus();
            fail("no responder, no status");
        } catch (CommunicationException expected) {
        }
    }

    @Test
    public void signatureTakesStatusOfACertificateTwoLevelsAboveTheSigner() throws Exception {
        // ca -> upper -> lower -> signer: upper's status belongs at position 2 of the chain
        Date from = new Date(System.currentTimeMillis() - TestPKI.DAY);
        Date to = new Date(System.currentTimeMillis() + TestPKI.DAY);
        KeyPair upperKeys = TestPKI.keyPair();
        KeyPair lowerKeys = TestPKI.keyPair();
        // The CA flag set to true and keyCertSign make upper and lower intermediate CAs.
        X509Certificate upper = TestPKI.certificate(ca, caKeys.getPrivate(), upperKeys.getPublic(), "CN=Upper",
                        from, to, true, KeyUsage.keyCertSign, null, null);
        X509Certificate lower = TestPKI.certificate(upper, upperKeys.getPrivate(), lowerKeys.getPublic(),
                        "CN=Lower", from, to, true, KeyUsage.keyCertSign, null, null);
        X509Certificate leaf = TestPKI.issue(lower, lowerKeys.getPrivate(), userKeys.getPublic(), "CN=Deep");
        // The key store holds the chain as leaf, lower, upper, ca, so upper sits at index 2 of the
        // signer's chain.
        File p12 = TestPKI.keyStore(tmp.newFile("deep.p12"), "PKCS12", "deep", "pw".toCharArray(),
                        userKeys.getPrivate(), leaf, lower, upper, ca);
        PrivateKeyCertificateChain signer = CryptoService.getCertificateStoreService("pw", p12.getPath(), "PKCS12")
                        .getPrivateKeyCertificateChains()[0];
        // Signs the bytes "deep" under the name deep.txt; addSimpleSignature returns the
        // signature's chain, to which the status is then attached.
        SignatureCertificateChain sig = CryptoService.getSignatureService().initSignedData(
                        new ByteArrayInputStream("deep".getBytes()), "deep.txt").addSimpleSignature(signer,
                        "pw".toCharArray());

        CertificateChain upperChain = chain(upper, ca);
        // A response about upper alone is attached; the lookup must match it to upper's position
        // in the chain and return one entry.
        sig.addCertificateStatusAttribute(CryptoService.getOCSPService().checkCertificatesStatus(
                        new CertificateChain[] {upperChain }));
        assertEquals(1, sig.getCertificateStatusAttribute(upperChain).length);
    }
}
