/*
 * Drives the enrollment service of the local certificate store through the key-pair lifecycle. It
 * creates self-signed chains from parameters or from signed, optionally encrypted, request files,
 * writes PKCS#10 requests, sends them to a CaServer run inside the test and polls it, reads saved
 * responses, accepts issued chains and renews them. The class setup installs the drive helper,
 * skipping the whole class when it cannot, and starts the CA; teardown clears crypto.home, stops
 * the CA and uninstalls the drive. Each test first calls enrollment(), which points crypto.home at
 * that test's temporary folder and opens a fresh local store, so store contents do not carry over
 * between tests.
 */
package com.syrinex.crypto.certificate.enrollment;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.PlugAndSignDrive;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.utils.CipherUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.CaServer;

/**
 * Enrollment on the local PlugAndSign store (drive stand-in, see PlugAndSignDrive) against the CA
 * stand-in stubs.CaServer.
 */
public class EnrollmentServiceTest {

    /**
     * Extension OIDs looked up on generated certificates. LOCALIZATOR comes from the request data,
     * while QUALIFIED and PKCS15 appear according to the profile argument passed at creation.
     */
    private static final String LOCALIZATOR = "1.3.6.1.4.1.18332.19";
    private static final String QUALIFIED = "1.3.6.1.4.1.18332.40";
    private static final String PKCS15 = "1.3.6.1.4.1.18332.41.1";

    private static KeyPair caKeys;
    private static X509Certificate ca;
    private static CaServer caServer;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startCA() throws Exception {
        // assumeTrue in a @BeforeClass skips every test when install returns false, and caServer
        // is then never set, which is why stopCA checks it for null.
        assumeTrue("the PlugAndSign drive stand-in needs a writable /", PlugAndSignDrive.install());
        caKeys = TestPKI.keyPair();
        ca = TestPKI.root(caKeys, "CN=Enrollment Test CA,O=Test,C=ES");
        caServer = new CaServer(ca, caKeys.getPrivate()).start();
    }

    @AfterClass
    public static void stopCA() throws Exception {
        // Cleared so that later test classes do not open a store in a deleted temporary folder.
        System.clearProperty("crypto.home");
        if (caServer != null) {
            caServer.stop();
        }
        PlugAndSignDrive.uninstall();
    }

    /**
     * Set by enrollment(), so tests can also count the private key chains the store holds.
     */
    private CertificateStoreService store;

    /** The enrollment service of a new local store. */
    private CertificateStoreEnrollmentService enrollment() {
        // Must be set before getLocalCertificateStoreService is called. The store also needs
        // jre/bin under that root, and the last test makes saving fail by deleting jre.
        System.setProperty("crypto.home", tmp.getRoot().getPath());
        new File(tmp.getRoot(), "jre/bin").mkdirs();
        store = CryptoService.getLocalCertificateStoreService();
        return store.getEnrollmentService();
    }

    /** The RA's request: an S/MIME signed XML with the subject and extensions. */
    private File requestFile(String xmlBody) throws Exception {
        MimeBodyPart xml = new MimeBodyPart();
        // The subject and extensions are wrapped in a Request element; the "xml" subtype makes the
        // part text/xml.
        xml.setText("<Request>" + xmlBody + "</Request>", "UTF-8", "xml");
        KeyPair raKeys = TestPKI.keyPair();
        SMIMESignedGenerator gen = new SMIMESignedGenerator();
        // The signer is an RA certificate issued by the test CA, with a SHA-1 digest.
        gen.addSigner(raKeys.getPrivate(), TestPKI.issue(ca, caKeys.getPrivate(), raKeys.getPublic(), "CN=RA,C=ES"),
                        SMIMESignedGenerator.DIGEST_SHA1);
        MimeMessage msg = new MimeMessage(Session.getDefaultInstance(System.getProperties()));
        msg.setContent(gen.generate(xml, "BC"));
        // saveChanges updates the MIME headers for the signed multipart before the message is
        // written.
        msg.saveChanges();
        File file = tmp.newFile();
        OutputStream out = new FileOutputStream(file);
        msg.writeTo(out);
        out.close();
        return file;
    }

    private static String subject(String cn) {
        return "<Attribute><AttributeType>2.5.4.3</AttributeType><AttributeValue>" + cn
                        + "</AttributeValue></Attribute><Extension><ExtensionOID>" + LOCALIZATOR
                        + "</ExtensionOID><ExtensionValue>LOC-" + cn + "</ExtensionValue></Extension>";
    }

    private File encrypted(File file, String password) throws Exception {
        File enc = tmp.newFile();
        OutputStream out = new FileOutputStream(enc);
        // encrypt reports success as a boolean, so a failed encryption stops the test here rather
        // than producing an empty file.
        assertTrue(CipherUtils.encrypt(password, new FileInputStream(file), out));
        out.close();
        return enc;
    }

    private static String cn(PrivateKeyCertificateChain chain) {
        return chain.getSubjectCommonName();
    }

    @Test
    public void selfSignedChainIsRequestedIssuedAcceptedAndRenewed() throws Exception {
        CertificateStoreEnrollmentService enrollment = enrollment();
        // The attribute order is a separate list from the value map, so the DN order is fixed by
        // the list rather than by map iteration.
        List subjectOrder = Collections.singletonList(X509Name.CN);
        Map subjectValues = new HashMap();
        subjectValues.put(X509Name.CN, "Ana");
        DERObjectIdentifier loc = new DERObjectIdentifier(LOCALIZATOR);
        Map extensions = new HashMap();
        extensions.put(loc, new DERUTF8String("LOC-1"));
        // Arguments are key size 1024, subject order and values, extension order and values, and
        // the key password.
        SelfSignedCertificateChain chain = enrollment.createSelfSignedCertificateChain(1024, subjectOrder,
                        subjectValues, Collections.singletonList(loc), extensions, "pw".toCharArray());
        assertEquals("Ana", cn(chain));
        // Self-signed means subject and issuer are equal.
        assertEquals(chain.getMainCertificate().getSubjectX500Principal(), chain.getMainCertificate()
                        .getIssuerX500Principal());

        ByteArrayOutputStream req = new ByteArrayOutputStream();
        enrollment.saveCertificationRequest(chain, "pw".toCharArray(), req);
        PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(req.toByteArray());
        // verify checks the PKCS#10 signature with the key inside it; matching that key to the
        // chain's proves the request came from the same key pair.
        assertTrue(pkcs10.verify("BC"));
        assertEquals(chain.getMainCertificate().getPublicKey(), pkcs10.getPublicKey("BC"));

        // Polling before any request was sent returns null instead of throwing.
        assertNull("nothing issued yet", enrollment.lookForCertificationResponseInCA(chain));
        File registry = tmp.newFile("registry.xml");
        FileUtils.writeStringToFile(registry, "<SOLICITANTE><NOMBRE>Ana</NOMBRE></SOLICITANTE>", "UTF-8");
        // Besides the chain and password it sends a registry XML path, a channel name and three
        // question and answer pairs.
        enrollment.sendCertificationRequestToCA(chain, "pw", registry.getPath(), "web", "q1", "a1", "q2", "a2",
                        "q3", "a3");
        TemporalPrivateKeyCertificateChain temporal = enrollment.lookForCertificationResponseInCA(chain);
        X509Certificate[] issued = temporal.getMainCertificateChain();
        assertEquals(2, issued.length);
        assertEquals(ca, issued[1]);
        // The issued certificate is tied to the request by carrying the self-signed chain's public
        // key, with the CA at index 1.
        assertEquals(chain.getMainCertificate().getPublicKey(), issued[0].getPublicKey());

        // Accepting moves the chain: the self-signed list empties and the store gains one private
        // key chain.
        PrivateKeyCertificateChain accepted = enrollment.acceptTemporalPrivateKeyCertificateChain(temporal, "pw");
        assertEquals(ca, accepted.getMainCertificateChain()[1]);
        assertEquals(0, enrollment.getSelfSignedCertificateChains().length);
        assertEquals(1, store.getPrivateKeyCertificateChains().length);

        // Renewing with the QUALIFIED profile makes a new self-signed chain under the new password
        // with a 2048-bit key, though the original had 1024, and sends its request to the CA.
        SelfSignedCertificateChain renewed = enrollment.renewCertificateChain(accepted, "pw".toCharArray(),
                        "newpw".toCharArray(), new String[0], CertificateStoreEnrollmentService.QUALIFIED);
        assertEquals("Ana", cn(renewed));
        assertNotNull(renewed.getMainCertificate().getExtensionValue(QUALIFIED));
        assertNotNull(renewed.getPrivateKey("newpw"));
        assertEquals(2048, ((RSAPublicKey) renewed.getMainCertificate().getPublicKey()).getModulus().bitLength());
        assertNotNull("the CA got the renewal", enrollment.lookForCertificationResponseInCA(renewed));
        // With "Alias" in the profile position the renewed chain's common name is "Alias"; the two
        // renewals leave two self-signed chains.
        renewed = enrollment.renewCertificateChain(accepted, "pw".toCharArray(), "newpw".toCharArray(),
                        new String[0], "Alias");
        assertEquals("Alias", cn(renewed));
        assertEquals(2, enrollment.getSelfSignedCertificateChains().length);
    }

    @Test
    public void chainsAreCreatedFromTheRequestFilesAndSavedResponsesRead() throws Exception {
        CertificateStoreEnrollmentService enrollment = enrollment();
        File request = requestFile(subject("Bea"));
        // The boolean true adds the QUALIFIED extension, and the request's LOCALIZATOR extension
        // is carried into the certificate.
        SelfSignedCertificateChain plain = enrollment.createSelfSignedCertificateChain(request.getPath(), "pw", true);
        assertEquals("Bea", cn(plain));
        assertNotNull(plain.getMainCertificate().getExtensionValue(LOCALIZATOR));
        assertNotNull(plain.getMainCertificate().getExtensionValue(QUALIFIED));

        File enc = encrypted(request, "filepw");
        // The four-argument form takes the file password before the key password; false leaves
        // QUALIFIED out.
        SelfSignedCertificateChain exportable = enrollment.createSelfSignedCertificateChain(enc.getPath(),
                        "filepw", "pw", false);
        assertNull(exportable.getMainCertificate().getExtensionValue(QUALIFIED));
        // The CATCERT_4 profile adds the PKCS15 extension instead.
        SelfSignedCertificateChain pkcs15 = enrollment.createSelfSignedCertificateChain(enc.getPath(),
                        "filepw", "pw", CertificateStoreEnrollmentService.CATCERT_4);
        assertNotNull(pkcs15.getMainCertificate().getExtensionValue(PKCS15));
        // Three chains were created in this test: plain, exportable and pkcs15.
        assertEquals(3, enrollment.getSelfSignedCertificateChains().length);

        try {
            // An unclosed "<Attribute>" is not well-formed XML and is rejected with
            // BadFormatException.
            enrollment.createSelfSignedCertificateChain(requestFile("<Attribute>").getPath(), "pw", false);
            fail("the request is not XML");
        } catch (BadFormatException expected) {
        }
        try {
            // A wrong key password fails with UnrecoverableKeyException because the private key
            // cannot be recovered to sign the request.
            enrollment.saveCertificationRequest(plain, "wrong".toCharArray(), new ByteArrayOutputStream());
            fail("wrong key password");
        } catch (UnrecoverableKeyException expected) {
        }

        // A CA response saved to a file: a certificates-only PKCS#7.
        X509Certificate cert = TestPKI.issue(ca, caKeys.getPrivate(), plain.getMainCertificate().getPublicKey(),
                        "CN=Bea,C=ES");
        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
        gen.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(
                        Arrays.asList(new X509Certificate[] {ca, cert })), "BC"));
        // Empty content and no signers give a certificates-only PKCS#7, the form a saved CA
        // response takes.
        byte[] pkcs7 = gen.generate(new CMSProcessableByteArray(new byte[0]), "BC").getEncoded();
        TemporalPrivateKeyCertificateChain temporal = enrollment.readCertificationResponse(plain,
                        new ByteArrayInputStream(pkcs7));
        assertEquals(cert, temporal.getMainCertificate());
        // The temporary chain keeps the alias of the self-signed chain it answers.
        assertEquals(plain.getAlias(), temporal.getAlias());
        try {
            enrollment.readCertificationResponse(plain, new ByteArrayInputStream("<OK/>".getBytes()));
            fail("not a PKCS#7");
        } catch (BadFormatException expected) {
        }
    }

    @Test
    public void requestFileChainsHaveStrongKeysLeaveNoPlainTextAndReportAStoreNotSaved() throws Exception {
        CertificateStoreEnrollmentService enrollment = enrollment();
        File enc = encrypted(requestFile(subject("Eva")), "filepw");
        // The path with "~" appended is where a decrypted copy of the request would lie; it is
        // checked after both creations.
        File plain = new File(enc.getPath() + "~");
        SelfSignedCertificateChain chain = enrollment.createSelfSignedCertificateChain(enc.getPath(), "filepw",
                        "pw", false);
        assertFalse("decrypted request left on disk", plain.exists());
        assertEquals(2048, ((RSAPublicKey) chain.getMainCertificate().getPublicKey()).getModulus().bitLength());
        // Request-file chains get a 2048-bit key whatever the caller asks.
        assertEquals("1.2.840.113549.1.1.11", chain.getMainCertificate().getSigAlgOID()); // SHA-256 with RSA
        enrollment.createSelfSignedCertificateChain(enc.getPath(), "filepw", "pw",
                        CertificateStoreEnrollmentService.QUALIFIED);
        assertFalse("decrypted request left on disk", plain.exists());

        // Removing jre takes away the store's folder, so saving the next chain fails and the error
        // surfaces as SevereException.
        FileUtils.deleteDirectory(new File(tmp.getRoot(), "jre"));
        try {
            enrollment.createSelfSignedCertificateChain(enc.getPath(), "filepw", "pw", false);
            fail("the store's folder is gone, so the new chain was not saved");
        } catch (SevereException expected) {
        }
    }
}
