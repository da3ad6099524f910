/*
 * Tests the timestamp service and timestamped signatures against two local servers started once
 * per class: an OCSP responder and TimestampServerStub, both under one test CA. Each test gets
 * responders through CryptoService and connects with a user name and password or with a signer
 * chain issued by that CA. It then checks tokens, subscription counts, activation, failure
 * reporting, and signatures that carry tokens or certificate status after a save and read. The CA,
 * its key and the OCSP responder are static and shared. Tests that stop a server restart it in
 * finally, so later tests find both running whatever the order.
 */
package com.syrinex.crypto.signature.timestamp;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.status.GoodStatus;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.data.impl.BasicCMSSignedData;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.OcspResponder;
import stubs.TimestampServerStub;

/**
 * The timestamp service against the stand-in timestamp server, and timestamped and long-term
 * signatures (with the OCSP stand-in for the signer and TSA status).
 */
public class TimestampServiceTest {

    /**
     * Lives for the whole class, since the preferences root set in startServers points into it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The name under which the server publishes its service; subscription info is expected to
     * report the same name.
     */
    private static final String SERVICE = TimestampServerStub.SERVICE;
    /**
     * Password of every PKCS12 store and key that signer() makes, also used to unlock keys for
     * login, activation and long-term signing.
     */
    private static final char[] PW = "pw".toCharArray();
    /**
     * Issues the signer, OCSP and TSA certificates; kept together with its key so servers can be
     * restarted and new signers issued in any test.
     */
    private static X509Certificate ca;
    private static PrivateKey caKey;
    private static OcspResponder ocsp;

    @BeforeClass
    public static void startServers() throws Exception {
        // the responder list cache (java.util.prefs) goes to a test folder
        System.setProperty("java.util.prefs.userRoot", tmp.newFolder("prefs").getPath());
        KeyPair caKeys = TestPKI.keyPair();
        ca = TestPKI.root(caKeys, "CN=TS Test CA,O=Test,C=ES");
        caKey = caKeys.getPrivate();
        KeyPair respKeys = TestPKI.keyPair();
        // The OCSP responder gets its own certificate from the CA, valid from one day back to one
        // day ahead and limited to digital signatures and the OCSP signing purpose.
        X509Certificate resp = TestPKI.certificate(ca, caKey, respKeys.getPublic(), "CN=TS OCSP,O=Test,C=ES",
                        new Date(System.currentTimeMillis() - TestPKI.DAY), new Date(System.currentTimeMillis()
                                        + TestPKI.DAY), false, KeyUsage.digitalSignature,
                        new KeyPurposeId[] {KeyPurposeId.id_kp_OCSPSigning }, null);
        // The responder signs with that key and sends its certificate together with the CA's;
        // start returns the responder, so the field holds the running instance.
        ocsp = new OcspResponder(ca, respKeys.getPrivate(), new X509Certificate[] {resp, ca }).start();
        // The timestamp server works under the same CA, so its TSA chain ends at ca.
        TimestampServerStub.start(ca, caKey);
    }

    @AfterClass
    public static void stopServers() {
        ocsp.stop();
        TimestampServerStub.stop();
    }

    private static PrivateKeyCertificateChain signer(String cn) throws Exception {
        // Issues a certificate for a fresh key under the CA with the given common name, stores the
        // key with the chain of certificate and CA in a PKCS12 file, and wraps the entry under
        // alias user.
        KeyPair keys = TestPKI.keyPair();
        X509Certificate cert = TestPKI.issue(ca, caKey, keys.getPublic(), "CN=" + cn + ",O=Test,C=ES");
        File p12 = TestPKI.keyStore(tmp.newFile(), "PKCS12", "user", PW, keys.getPrivate(), cert, ca);
        // The store is read back from the file through the BC provider, so the chain comes from a
        // parsed PKCS12 file.
        KeyStore store = KeyStore.getInstance("PKCS12", "BC");
        store.load(new FileInputStream(p12), PW);
        return new PrivateKeyCertificateChainImpl(store, "user", null);
    }

    private static TimestampResponder responder() throws Exception {
        // The service is looked up fresh on each call, and exactly one responder is expected for
        // it.
        TimestampResponder[] responders = CryptoService.getTimestampService("Syrinex", SERVICE).getResponders();
        assertEquals(1, responders.length);
        return responders[0];
    }

    @Test
    public void userLoginGetsTimeAndLinkedTokensUntilDisconnected() throws Exception {
        TimestampResponder responder = responder();
        // The responder's address is the local server's port and path.
        assertEquals("http://127.0.0.1:18083/tsu", responder.getURL());
        responder.connect(TimestampServerStub.USERNAME, TimestampServerStub.PASSWORD.toCharArray());
        assertTrue(responder.isConnected());
        // The server clock must be within a minute of the local one.
        assertTrue(Math.abs(responder.getServerTime().getTime() - System.currentTimeMillis()) < 60000);

        byte[] data = "some data".getBytes();
        // Two tokens over the same data in one session, so their serial numbers and hash link can
        // be compared.
        TimestampTokenCertificateChain first = responder.requestTSToken(data);
        TimestampTokenCertificateChain second = responder.requestTSToken(data);
        assertTrue(first.verify() && first.isValidForTimestamping());
        assertTrue(first.checkTimestampedData(data));
        // A token is bound to its data: different bytes must fail the check.
        assertFalse(first.checkTimestampedData("other data".getBytes()));
        assertEquals("CN=Timestamp Stub TSA,O=Test,C=ES", first.getMainCertificate().getSubjectX500Principal().getName());
        // The second certificate of the TSA chain is the test CA.
        assertEquals(ca, first.getMainCertificateChain()[1]);
        // Serial numbers grow from one token to the next.
        assertTrue(second.getSerialNumber().compareTo(first.getSerialNumber()) > 0);
        // the hash link chains the tokens
        assertArrayEquals(first.getCurrentHash(), second.getPreviousHash());
        assertFalse(Arrays.equals(new byte[20], second.getCurrentHash()));

        // After disconnect the session is gone, and a further request fails with
        // CommunicationException.
        responder.disconnect();
        assertFalse(responder.isConnected());
        try {
            responder.requestTSToken(data);
            fail("the session is over");
        } catch (CommunicationException expected) {
        }
    }

    @Test
    public void certificateLoginWorksAndWrongCredentialsAreRefused() throws Exception {
        TimestampResponder responder = responder();
        // Logs in with a signer chain and its key password instead of a user name.
        responder.connect(signer("Cert Login"), PW);
        assertTrue(responder.isConnected());
        assertTrue(responder.requestTSToken(new byte[] {1 }).checkTimestampedData(new byte[] {1 }));
        responder.disconnect();

        try {
            // A fresh responder given a wrong password is refused with AuthorizationException, and
            // so is a subscription query with the same credentials.
            responder().connect(TimestampServerStub.USERNAME, "wrong".toCharArray());
            fail();
        } catch (AuthorizationException expected) {
        }
        try {
            CryptoService.getTimestampService("Syrinex", SERVICE).getSuscriptionInfo(
                            TimestampServerStub.USERNAME, "wrong".toCharArray());
            fail();
        } catch (AuthorizationException expected) {
        }
    }

    @Test
    public void subscriptionCountsTokensAndActivationSubscribesTheSigner() throws Exception {
        TimestampService service = CryptoService.getTimestampService("Syrinex", SERVICE);
        TimestampSuscriptionInfo before = service.getSuscriptionInfo(TimestampServerStub.USERNAME,
                        TimestampServerStub.PASSWORD.toCharArray());
        // Subscription info reports the service name and the server's token limit, and its begin
        // and end dates bracket the present.
        assertEquals(SERVICE, before.getName());
        assertEquals(TimestampServerStub.MAX_TOKENS, before.getMaxTimestampTokens());
        assertEquals(1, before.getType());
        assertTrue(before.getBegin().before(new Date()) && before.getEnd().after(new Date()));
        TimestampResponder responder = service.getResponders()[0];
        responder.connect(TimestampServerStub.USERNAME, TimestampServerStub.PASSWORD.toCharArray());
        // The one token requested here must lower the available count by exactly one.
        responder.requestTSToken(new byte[] {2 });
        responder.disconnect();
        assertEquals(before.getAvailableTimestampTokens() - 1, service.getSuscriptionInfo(
                        TimestampServerStub.USERNAME, TimestampServerStub.PASSWORD.toCharArray())
                        .getAvailableTimestampTokens());

        // A signer the server has not seen is refused until askForActivation subscribes it; after
        // that it has the full token allowance.
        PrivateKeyCertificateChain newcomer = signer("Newcomer");
        try {
            service.getSuscriptionInfo(newcomer, PW);
            fail("not subscribed yet");
        } catch (AuthorizationException expected) {
        }
        service.askForActivation(newcomer, PW);
        assertEquals(TimestampServerStub.MAX_TOKENS, service.getSuscriptionInfo(newcomer, PW)
                        .getAvailableTimestampTokens());

        PrivateKeyCertificateChain other = signer("Other");
        // Activation with an attached document under a file name also subscribes the signer.
        service.askForActivation(other, PW, new ByteArrayInputStream("alta".getBytes()), "alta.txt");
        assertNotNull(service.getSuscriptionInfo(other, PW));
        // sent encrypted for the provider: accepted, but only queued
        service.askForActivation(signer("Encrypted"), PW, new CertificateChainImpl(new X509Certificate[] {ca }),
                        new ByteArrayInputStream("alta".getBytes()), "alta.txt");
    }

    @Test
    public void unknownServiceAndServerDownAreReported() throws Exception {
        try {
            // An unknown service name fails at lookup with ServiceNotAvailableException.
            CryptoService.getTimestampService("Syrinex", "No Such Service");
            fail();
        } catch (ServiceNotAvailableException expected) {
        }
        responder(); // puts the responders in the cache
        PrivateKeyCertificateChain signer = signer("Offline");
        // With the server down, each step below must fail with CommunicationException or fall
        // back; the finally block restarts the server for later tests.
        TimestampServerStub.stop();
        try {
            // the responders come from the cache
            TimestampService service = CryptoService.getTimestampService("Syrinex", SERVICE);
            assertEquals("http://127.0.0.1:18083/tsu", service.getResponders()[0].getURL());
            try {
                // Connecting needs the server, so it fails even though the responder itself came
                // from the cache.
                service.getResponders()[0].connect(TimestampServerStub.USERNAME, PW);
                fail();
            } catch (CommunicationException expected) {
            }
            try {
                service.getSuscriptionInfo(signer, PW);
                fail();
            } catch (CommunicationException expected) {
            }
            // a long-term signature without a responder falls back to a simple signature
            BasicCMSSignedData signed = (BasicCMSSignedData) CryptoService.getSignatureService().initSignedData(
                            new ByteArrayInputStream("doc".getBytes()), "doc.txt");
            // Returns the signature it added; with no token available it is a plain signature that
            // still verifies and carries no token attributes.
            SignatureCertificateChain simple = signed.addLongTermSignature(signer, PW, service);
            assertTrue(simple.verify());
            assertEquals(0, simple.getTimestampTokenAttributes().length);
        } finally {
            // Restarted with the same CA and key, so tokens issued afterwards still chain to ca.
            TimestampServerStub.start(ca, caKey);
        }
    }

    @Test
    public void timestampedSignatureShowsTimeAndCheckedTsaChain() throws Exception {
        SignatureService signService = CryptoService.getSignatureService();
        SignedData signed = signService.initSignedData(new ByteArrayInputStream("contract".getBytes()), "c.txt");
        PrivateKeyCertificateChain signer = signer("Stamped Signer");
        TimestampResponder responder = responder();
        // The responder is logged in with the signer's chain before addTimestampedSignature asks
        // it for a token.
        responder.connect(signer, PW);
        TimestampedSignatureCertificateChain sig = signed.addTimestampedSignature(signer, "pw", responder);
        responder.disconnect();

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Saving and reading back shows that the timestamp date, serial number and hash survive
        // encoding, not only the in-memory object.
        signService.saveSignedData(signed, saved);
        SignatureCertificateChain[] read = signService.readSignedData(
                        new ByteArrayInputStream(saved.toByteArray())).getSignatures();
        // The read signature must again be a timestamped one, or the cast fails.
        TimestampedSignatureCertificateChain back = (TimestampedSignatureCertificateChain) read[0];
        assertEquals(sig.getTimestampDate(), back.getTimestampDate());
        assertEquals(sig.getTimeStampSerialNumber(), back.getTimeStampSerialNumber());
        assertTrue(Math.abs(back.getTimestampDate().getTime() - System.currentTimeMillis()) < 60000);
        assertFalse(Arrays.equals(new byte[20], back.getCurrentHash()));
        assertTrue(back.verify());

        // The TSA chain is taken from the token inside the signature and checked for validity,
        // timestamping use and a good OCSP status.
        SignatureCertificateChain tsa = back.getTimestampChain();
        assertEquals("CN=Timestamp Stub TSA,O=Test,C=ES", tsa.getMainCertificate().getSubjectX500Principal().getName());
        assertTrue(tsa.verify() && tsa.isValidForTimestamping());
        assertTrue(tsa.checkMainCertificateStatus() instanceof GoodStatus);
        // The signer's own status also comes back good from the OCSP responder started in
        // startServers.
        assertTrue(back.checkMainCertificateStatus() instanceof GoodStatus);
    }

    @Test
    public void longTermSignatureCarriesTokenAndSignerStatus() throws Exception {
        SignatureService signService = CryptoService.getSignatureService();
        BasicCMSSignedData signed = (BasicCMSSignedData) signService.initSignedData(
                        new ByteArrayInputStream("long term".getBytes()), "lt.txt");
        PrivateKeyCertificateChain signer = signer("Long Term Signer");
        // Long-term signing connects through the service by itself, gets a token over the
        // signature and the signer's status, and stores both in the signature.
        signed.addLongTermSignature(signer, PW, CryptoService.getTimestampService("Syrinex", SERVICE));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        signService.saveSignedData(signed, saved);
        SignatureCertificateChain back = signService.readSignedData(
                        new ByteArrayInputStream(saved.toByteArray())).getSignatures()[0];
        assertTrue(back instanceof TimestampedSignatureCertificateChain);
        TimestampTokenCertificateChain[] tokens = back.getTimestampTokenAttributes();
        assertEquals(1, tokens.length);
        // The token covers the signature value, not the document.
        assertTrue(tokens[0].checkTimestampedData(back.getSignature()));
        assertEquals(1, back.getMainCertificateStatusAttribute().length);
        // The stored status attribute yields the GoodStatus of the data package, while the live
        // check below returns the GoodStatus class imported at the top.
        assertTrue(back.getMainCertificateStatusAttribute()[0].getStatus(back) instanceof
                        com.syrinex.crypto.certificate.status.data.GoodStatus);
        assertTrue(back.checkMainCertificateStatus() instanceof GoodStatus);
    }

    @Test
    public void failedStatusStepFallsBackToAStoredSimpleSignature() throws Exception {
        BasicCMSSignedData signed = (BasicCMSSignedData) CryptoService.getSignatureService().initSignedData(
                        new ByteArrayInputStream("no status".getBytes()), "ns.txt");
        PrivateKeyCertificateChain signer = signer("No Status Signer");
        // With the OCSP server down the status step fails; the signature is still added as a plain
        // one and stored once, and the finally block restarts the responder.
        ocsp.stop();
        try {
            SignatureCertificateChain sig = signed.addLongTermSignature(signer, PW,
                            CryptoService.getTimestampService("Syrinex", SERVICE));
            assertEquals(1, signed.getSignatures().length);
            // The returned chain is the very object stored in the signed data.
            assertSame(sig, signed.getSignatures()[0]);
            assertEquals(0, sig.getTimestampTokenAttributes().length);
        } finally {
            ocsp.start();
        }
    }

    @Test
    public void activationWithWrongKeyPasswordThrowsUnrecoverableKey() throws Exception {
        KeyPair keys = TestPKI.keyPair();
        X509Certificate cert = TestPKI.issue(ca, caKey, keys.getPublic(), "CN=Wrong Password,O=Test,C=ES");
        // A JKS store keeps a separate password per key, so loading it with PW and then unlocking
        // the key with another password makes key recovery fail.
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(new FileInputStream(TestPKI.keyStore(tmp.newFile(), "JKS", "user", PW, keys.getPrivate(), cert,
                        ca)), PW);
        try {
            // The wrong key password surfaces as the JCA's UnrecoverableKeyException, not as one
            // of the service's own exceptions.
            CryptoService.getTimestampService("Syrinex", SERVICE).askForActivation(
                            new PrivateKeyCertificateChainImpl(store, "user", null), "wrong".toCharArray());
            fail();
        } catch (UnrecoverableKeyException expected) {
        }
    }
}
