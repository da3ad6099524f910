/*
 * Drives the library's signature service, created with vendor "Test Partner" and code "Test Code",
 * across three envelope formats. setUp makes one CA and four signer chains: two valid, one that
 * expired a year ago, and one with the code-signing extended usage. Each is stored in a UBER file
 * under PW and read back through CryptoServiceProvider. The helpers sign DATA as contrato.txt with
 * one simple signature per signer, save either the whole envelope or only its content, and compare
 * verified signers as a set. Tests cover round trips, detached signatures, wrong passwords, HTML
 * and XML reports, the content services and ASN.1 issuer references. One test writes a temporary
 * crypto.properties and clears the ResourceBundle cache around its use.
 */
package com.syrinex.crypto.signature;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.CMSContentService;
import com.syrinex.crypto.signature.content.HTMLMIMEContentService;
import com.syrinex.crypto.signature.content.data.CMSContent;
import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.SignatureCertificateChainImpl;
import com.syrinex.crypto.signature.data.impl.SignatureUtils;
import com.syrinex.crypto.signature.data.impl.SignedDataHTMLSMIME;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.utils.XSLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyPair;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.SignerInformation;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Signatures through CryptoService.getSignatureService: formats, signers, storage, reports and
 * the content services.
 */
public class SignatureServiceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Used both as store password and as key password for every signer chain.
     */
    private static final String PW = "secret";
    /**
     * Index order matches the file extensions in the first test.
     */
    private static final String[] FORMATS = { "S/MIME", "CMS", "HTML - S/MIME" };
    /**
     * getBytes uses the platform charset, but content is compared only as bytes within one run, so
     * the accented letter round-trips either way.
     */
    private static final byte[] DATA = "Contrato de prueba\r\nsegunda línea\r\n".getBytes();

    private static SignatureService service;
    private static X509Certificate ca;
    private static KeyPair caKeys;
    private static PrivateKeyCertificateChain alice, bob, expired, coder;

    @BeforeClass
    public static void setUp() throws Exception {
        service = CryptoService.getSignatureService("Test Partner", "Test Code");
        caKeys = TestPKI.keyPair();
        ca = TestPKI.root(caKeys, "CN=Test CA,O=Test,C=ES");
        alice = chain("CN=Alice", false, null);
        bob = chain("CN=Bob", false, null);
        expired = chain("CN=Old", true, null);
        coder = chain("CN=Coder", false, new KeyPurposeId[] { KeyPurposeId.id_kp_codeSigning });
    }

    /** A key chain from a UBER store file opened by the library, valid now or expired a year ago. */
    private static PrivateKeyCertificateChain chain(String dn, boolean expired, KeyPurposeId[] usages)
            throws Exception {
        KeyPair keys = TestPKI.keyPair();
        // A year is 365 TestPKI days. An expired certificate runs from now-2y to now-1y; a valid
        // one runs from now-1y to now+1y.
        long now = System.currentTimeMillis(), year = 365 * TestPKI.DAY;
        Date from = new Date(now - (expired ? 2 : 1) * year), to = new Date(now + (expired ? -1 : 1) * year);
        X509Certificate cert = TestPKI.certificate(ca, caKeys.getPrivate(), keys.getPublic(), dn,
                from, to, false, KeyUsage.digitalSignature, usages, null);
        // substring(3) drops "CN=", so for example "CN=Alice" becomes Alice.ks.
        File file = TestPKI.keyStore(new File(tmp.getRoot(), dn.substring(3) + ".ks"), "UBER",
                "k", PW.toCharArray(), keys.getPrivate(), cert, ca);
        return CryptoServiceProvider.getCertificateStoreService(PW, file.getPath())
                .getPrivateKeyCertificateChains()[0];
    }

    private static SignedData sign(String format, PrivateKeyCertificateChain... signers) throws Exception {
        // The format argument alone picks the envelope; every signature covers the same DATA
        // bytes.
        SignedData data = service.initSignedData(new ByteArrayInputStream(DATA), "contrato.txt", format);
        for (PrivateKeyCertificateChain signer : signers) {
            // Signers are added in argument order to the same SignedData, so two signers give one
            // envelope with two signatures.
            data.addSimpleSignature(signer, PW.toCharArray());
        }
        return data;
    }

    private static byte[] save(SignedData data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.saveSignedData(data, out);
        return out.toByteArray();
    }

    private static byte[] content(SignedData data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.saveSignedContent(data, out);
        return out.toByteArray();
    }

    private static InputStream in(byte[] data) {
        return new ByteArrayInputStream(data);
    }

    /** The data has verified signatures of exactly these signers, in any order (a DER set). */
    private static void assertSigners(SignedData data, PrivateKeyCertificateChain... signers) {
        SignatureCertificateChain[] signatures = data.getSignatures();
        // Raw sets of certificates compared with equals: only which signers appear counts, not
        // their order.
        Set expected = new HashSet(), found = new HashSet();
        for (int i = 0; i < signers.length; i++) {
            expected.add(signers[i].getMainCertificate());
        }
        for (int i = 0; i < signatures.length; i++) {
            found.add(signatures[i].getMainCertificate());
            // Every signature read back must verify, not just be present.
            assertTrue(signatures[i].verify());
        }
        // The count check catches a duplicate signature, which the sets would collapse.
        assertEquals(signers.length, signatures.length);
        assertEquals(expected, found);
    }

    @Test
    public void twoSignersInEachFormatAreSavedAndReadBackByFileNameAndByFormat() throws Exception {
        // readSignedData(path) must infer the format from these extensions alone.
        String[] extensions = { ".slc", ".p7s", ".html" };
        for (int i = 0; i < FORMATS.length; i++) {
            byte[] saved = save(sign(FORMATS[i], alice, bob));
            File file = new File(tmp.getRoot(), "doc" + i + extensions[i]);
            FileUtils.writeByteArrayToFile(file, saved);

            SignedData byName = service.readSignedData(file.getPath());
            SignedData byFormat = service.readSignedData(in(saved), FORMATS[i]);
            for (SignedData read : new SignedData[] { byName, byFormat }) {
                // In every envelope the inner signature format is CMS.
                assertEquals(FORMATS[i], read.getEnvelopeFormatName());
                assertEquals("CMS", read.getSignatureFormatName());
                assertSigners(read, alice, bob);
                assertArrayEquals(DATA, content(read));
            }
        }
        // S/MIME keeps the content name
        assertEquals("contrato.txt", service.readSignedData(in(save(sign("S/MIME", alice)))).getContentFileName());
    }

    @Test
    public void aFileIsSignedAsSMIMEAndEachSignatureListsItsDetails() throws Exception {
        File file = tmp.newFile("plain.txt");
        FileUtils.writeByteArrayToFile(file, DATA);
        // The signing time is stored with whole-second precision, so a one-second margin keeps a
        // time truncated below the clock reading inside the range.
        long before = System.currentTimeMillis() - 1000;
        // Starting from a file path gives S/MIME by default, as the next line checks.
        SignedData data = service.initSignedData(file.getPath());
        assertEquals("S/MIME", data.getEnvelopeFormatName());
        SignatureCertificateChain added = data.addSimpleSignature(alice, PW.toCharArray());

        SignatureCertificateChain read = service.readSignedData(in(save(data))).getSignatures()[0];
        assertArrayEquals(alice.getMainCertificateChain(), read.getMainCertificateChain());
        // These are the digest and encryption algorithm OIDs that the service signs with.
        assertEquals("2.16.840.1.101.3.4.2.1", read.getDigestAlgorithmOID());
        assertEquals("1.2.840.113549.1.1.1", read.getEncryptionAlgorithmOID());
        // The signature bytes survive save and read unchanged.
        assertArrayEquals(added.getSignature(), read.getSignature());
        assertEquals("Test Partner", read.getSoftwareVendor());
        assertEquals("Test Code", read.getSoftwareCode());
        // The signing time is read from the signed attributes through the implementation class,
        // since the interface does not expose it.
        Date signingTime = Time.getInstance(((SignatureCertificateChainImpl) read).getSignerInformation()
                .getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate();
        assertTrue(signingTime.getTime() >= before && signingTime.getTime() <= System.currentTimeMillis());
        assertTrue(read.verify());
    }

    @Test
    public void contentAndSignaturesSavedApartAreReadTogetherOnlyOverTheSameContent() throws Exception {
        for (String format : new String[] { "S/MIME", "CMS" }) {
            SignedData data = sign(format, alice);
            ByteArrayOutputStream signatures = new ByteArrayOutputStream();
            // saveSignatures writes only the signatures; the content is saved apart by content().
            service.saveSignatures(data, signatures);
            byte[] content = content(data);
            assertArrayEquals(DATA, content);

            SignedData read = service.readSignedData(in(content), "contrato.txt", in(signatures.toByteArray()), format);
            assertSigners(read, alice);
            // a signature over other content is discarded
            byte[] other = "otro contenido".getBytes();
            // Signatures over other content are dropped without an exception, leaving zero
            // signatures.
            assertEquals(0, service.readSignedData(in(other), "contrato.txt", in(signatures.toByteArray()), format)
                    .getSignatures().length);
        }
        // without a format the pair is S/MIME
        SignedData smime = sign("S/MIME", bob);
        ByteArrayOutputStream signatures = new ByteArrayOutputStream();
        service.saveSignatures(smime, signatures);
        // With the format argument left out, the content and signature pair is read as S/MIME.
        assertSigners(service.readSignedData(in(content(smime)), "contrato.txt", in(signatures.toByteArray())), bob);
    }

    @Test
    public void aWrongPasswordFailsAndDataThatIsNotSignedIsBadFormat() throws Exception {
        SignedData data = service.initSignedData(in(DATA), "x.txt");
        try {
            // A wrong password must surface as UnrecoverableKeyException from the key store.
            data.addSimpleSignature(alice, "wrong".toCharArray());
            fail();
        } catch (UnrecoverableKeyException expected) {
        }
        // The failed add leaves no partial signature behind.
        assertEquals(0, data.getSignatures().length);

        for (String format : FORMATS) {
            try {
                // Plain DATA is no valid envelope in any format, so each read must throw.
                service.readSignedData(in(DATA), format);
                fail(format);
            } catch (BadFormatException expected) {
            }
        }
    }

    @Test
    public void reportsWithTheDefaultStylesheets() throws Exception {
        // One valid signer and one expired, so the verify report shows two different identity
        // results.
        SignedData data = sign("CMS", alice, expired);
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        service.exportToHTML(data, html);
        String exported = html.toString("UTF-8");
        assertTrue(exported, exported.contains("CN=Alice") && exported.contains("CN=Old"));
        assertTrue(exported.contains("Test Partner - Test Code"));

        html = new ByteArrayOutputStream();
        service.verifyToHTML(data, html);
        String verified = html.toString("UTF-8");
        // (?s) lets .* cross lines. The valid signer's identity may be TRUE, ERROR or UNKNOWN, but
        // the expired one must be EXPIRED; integrity must be TRUE for both.
        assertTrue(verified, verified.matches("(?s).*CN=Alice.*Integridad: TRUE, identidad: (TRUE|ERROR|UNKNOWN)"
                + ".*CN=Old.*Integridad: TRUE, identidad: EXPIRED.*"));

        // exportToXML, exportToHTMLDoc and verifyReport exist only on the implementation, hence
        // the cast.
        SignatureServerImpl server = (SignatureServerImpl) service;
        StringBuffer xml = new StringBuffer();
        server.exportToXML(data, xml);
        // The pattern must cover the whole string. The CMS envelope shows the no-name placeholder
        // instead of contrato.txt, and DATA_SIZE must equal the byte length of DATA.
        assertTrue(xml.toString(), xml.toString().matches("<SIGNERS><SIGNER><CERTIFICATE_CHAIN>.*"
                + "<SIGNED_CONTENT><CONTENT><DATA_NAME>--Datos sin nombre asociado--</DATA_NAME><DATA_SIZE>"
                + DATA.length + "</DATA_SIZE></CONTENT></SIGNED_CONTENT>"
                + "<SIGNATURE_FORMAT>CMS</SIGNATURE_FORMAT><ENVELOPE_FORMAT>CMS</ENVELOPE_FORMAT>"));

        // the HTML document carries the signed data and is read back as HTML - S/MIME
        html = new ByteArrayOutputStream();
        server.exportToHTMLDoc(sign("S/MIME", bob), html);
        SignedData read = service.readSignedData(in(html.toByteArray()), "HTML - S/MIME");
        assertSigners(read, bob);
        assertArrayEquals(DATA, content(read));
        // and the report itself is signed with the code-signing key
        SignedDataHTMLSMIME htmlRead = (SignedDataHTMLSMIME) read;
        // The original report and its p7s signature are read as a detached pair named report.html
        // and must give exactly one signature.
        assertEquals(1, service.readSignedData(htmlRead.getOriginalReport(), "report.html",
                htmlRead.getP7sReport()).getSignatures().length);
    }

    @Test
    public void reportsWithAStylesheetURLThatMustBeCodeSigned() throws Exception {
        File xsl = tmp.newFile("root.xsl");
        // A minimal stylesheet that prints "root=" and the name of the root element, showing which
        // XML each report builds.
        FileUtils.writeStringToFile(xsl, "<xsl:stylesheet version=\"1.0\" "
                + "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\"><xsl:output method=\"text\"/>"
                + "<xsl:template match=\"/*\">root=<xsl:value-of select=\"name()\"/></xsl:template>"
                + "</xsl:stylesheet>", "UTF-8");
        SignedData data = sign("CMS", alice);
        // The same stylesheet is signed once by coder and once by alice, each saved as its own
        // .slc file.
        for (PrivateKeyCertificateChain signer : new PrivateKeyCertificateChain[] { coder, alice }) {
            SignedData signedXSL = service.initSignedData(xsl.getPath());
            signedXSL.addSimpleSignature(signer, PW.toCharArray());
            File slc = new File(tmp.getRoot(), signer == coder ? "coder.slc" : "alice.slc");
            OutputStream out = new FileOutputStream(slc);
            service.saveSignedData(signedXSL, out);
            out.close();
            URL url = slc.toURI().toURL();

            ByteArrayOutputStream html = new ByteArrayOutputStream();
            try {
                service.exportToHTML(data, html, url);
                // Reaching this line is only allowed for coder; for alice the export must throw.
                assertSame(coder, signer);
                // The export report's XML root is CMS_SIGNATURE, and the verify report's is
                // VERIFICATION.
                assertEquals("root=CMS_SIGNATURE", html.toString("UTF-8"));
                html = new ByteArrayOutputStream();
                service.verifyToHTML(data, html, url);
                assertEquals("root=VERIFICATION", html.toString("UTF-8"));
            } catch (IOException ex) {
                // a stylesheet signed by a certificate that is not for code signing is refused
                assertSame(alice, signer);
            }
        }
    }

    @Test
    public void cmsAndHtmlMimeContentsAreBuiltSavedReadAndSigned() throws Exception {
        CMSContentService cmsService = CryptoService.getCMSContentService();
        // A CMS content built from bytes gives a CMS envelope, as the next lines check.
        SignedData cms = service.initSignedData(cmsService.buildCMSContent(DATA));
        cms.addSimpleSignature(alice, PW.toCharArray());
        assertEquals("CMS", cms.getEnvelopeFormatName());
        SignedData cmsRead = service.readSignedData(in(save(cms)), "CMS");
        assertArrayEquals(DATA, ((CMSContent) cmsRead.getSignedContent()).getBytes());
        ByteArrayOutputStream signatures = new ByteArrayOutputStream();
        service.saveSignatures(cms, signatures);
        // Detached signatures are read against a fresh CMSContent over the same bytes and still
        // verify for alice.
        assertSigners(service.readSignedData(cmsService.buildCMSContent(DATA), in(signatures.toByteArray())), alice);

        HTMLMIMEContentService htmlService = CryptoService.getHTMLMIMEContentService();
        File a = tmp.newFile("a.txt"), b = tmp.newFile("b.txt");
        FileUtils.writeStringToFile(a, "primero", "UTF-8");
        FileUtils.writeStringToFile(b, "segundo", "UTF-8");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Two files become one HTML MIME content; it is saved and read back, giving two body
        // parts.
        htmlService.saveHTMLMIMEContent(htmlService.buildHTMLMIMEContent(new File[] { a, b }), saved);
        HTMLMIMEContent content = htmlService.readHTMLMIMEContent(in(saved.toByteArray()));
        assertEquals(2, content.getBodyParts().length);

        // Starting from an HTMLMIMEContent selects the "HTML - S/MIME" envelope.
        SignedData html = service.initSignedData(content);
        html.addSimpleSignature(bob, PW.toCharArray());
        assertEquals("HTML - S/MIME", html.getEnvelopeFormatName());
        SignedData htmlRead = service.readSignedData(in(save(html)), "HTML - S/MIME");
        assertSigners(htmlRead, bob);
        HTMLMIMEContent readContent = (HTMLMIMEContent) htmlRead.getSignedContent();
        assertEquals(2, readContent.getBodyParts().length);
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        // Index 1 saves only the second body part, so the output is "segundo".
        htmlService.saveHTMLMIMEContent(readContent, 1, part);
        assertEquals("segundo", part.toString("UTF-8"));
    }

    @Test
    public void eachHtmlReportKeepsItsOwnSignatureAndABrokenOneIsBadFormat() throws Exception {
        SignatureServerImpl server = (SignatureServerImpl) service;
        String[] docs = new String[2];
        for (int i = 0; i < 2; i++) {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            server.exportToHTMLDoc(sign("S/MIME", i == 0 ? alice : bob), html);
            // ISO-8859-1 maps each byte to one char and back, so the regex edit below changes only
            // the matched text.
            docs[i] = html.toString("ISO-8859-1");
        }
        SignedDataHTMLSMIME first = (SignedDataHTMLSMIME) service.readSignedData(in(docs[0].getBytes("ISO-8859-1")),
                        "HTML - S/MIME");
        // The first document's report signature, captured before the second is read.
        byte[] own = IOUtils.toByteArray(first.getP7sReport());
        service.readSignedData(in(docs[1].getBytes("ISO-8859-1")), "HTML - S/MIME");
        // Reading a second document must not replace the first one's report signature.
        assertArrayEquals(own, IOUtils.toByteArray(first.getP7sReport()));
        // the report signature meta of the first document holds no CMS
        String broken = docs[0].replaceFirst("(\"" + Pattern.quote(SignedDataHTMLSMIME.OIDP7S)
                + "\" content=\")[^\"]*", "$1AAAA");
        try {
            // The broken value must raise BadFormatException, whether while reading or while
            // verifying the report.
            server.verifyReport(service.readSignedData(in(broken.getBytes("ISO-8859-1")), "HTML - S/MIME"));
            fail();
        } catch (BadFormatException expected) {
        }
    }

    @Test
    public void aDetachedCMSSignatureReadAloneIsBadFormat() throws Exception {
        ByteArrayOutputStream signatures = new ByteArrayOutputStream();
        service.saveSignatures(sign("CMS", alice), signatures);
        try {
            // Detached signatures carry no content, so alone they are not a readable CMS envelope.
            service.readSignedData(in(signatures.toByteArray()), "CMS");
            fail();
        } catch (BadFormatException expected) {
        }
    }

    @Test
    public void signerAndChainReferencesNameTheIssuerAsTheCertificatesDo() throws Exception {
        SignerInformation info = ((SignatureCertificateChainImpl) sign("CMS", alice).getSignatures()[0])
                .getSignerInformation();
        // The issuer and serial of the first certificate in the ESS signingCertificate signed
        // attribute.
        IssuerSerial signer = SigningCertificate.getInstance(info.getSignedAttributes().get(
                PKCSObjectIdentifiers.id_aa_signingCertificate).getAttrValues().getObjectAt(0)).getCerts()[0]
                .getIssuerSerial();
        // The issuer and serial of the first OtherCertID in the unsigned certificateRefs
        // attribute.
        IssuerSerial root = OtherCertID.getInstance(((ASN1Sequence) info.getUnsignedAttributes().get(
                SignatureUtils.id_aa_ets_certificateRefs).getAttrValues().getObjectAt(0)).getObjectAt(0))
                .getIssuerSerial();
        for (IssuerSerial issuer : new IssuerSerial[] { signer, root }) {
            // Both issuer names must match the CA subject's DER encoding byte for byte.
            assertArrayEquals(ca.getSubjectX500Principal().getEncoded(),
                    issuer.getIssuer().getNames()[0].getName().getDERObject().getEncoded());
        }
    }

    @Test
    public void aPlainSignatureDocStylesheetFileServesASecondExport() throws Exception {
        File xsl = tmp.newFile("signatureDoc.xsl");
        // getXSL pulls the plain stylesheet out of the signed .slc resource, so it can be served
        // unsigned.
        FileUtils.copyInputStreamToFile(XSLUtils.getXSL(SignatureServerImpl.class.getResourceAsStream(
                "xsl/signatureDoc.slc")), xsl);
        // settings xsl.signed=false and xsl.signatureDoc, ahead of crypto.properties on the classpath
        File props = new File(new File(SignatureServiceTest.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()), "crypto.properties");
        FileUtils.writeStringToFile(props, IOUtils.toString(SignatureServiceTest.class.getResourceAsStream(
                "/crypto.properties"), "ISO-8859-1") + "\nxsl.signed=false\nxsl.signatureDoc=" + xsl.getPath()
                + "\n", "ISO-8859-1");
        // Without clearing the cache, the bundle already loaded would hide the new settings. The
        // server is created after this so that it reads them.
        ResourceBundle.clearCache();
        try {
            SignatureServerImpl server = new SignatureServerImpl();
            // Two exports in a row: the stylesheet file must serve the second one too.
            for (int i = 0; i < 2; i++) {
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                server.exportToHTMLDoc(sign("S/MIME", bob), html);
                assertSigners(service.readSignedData(in(html.toByteArray()), "HTML - S/MIME"), bob);
            }
        } finally {
            // Deleting the file and clearing the cache again restores the original settings for
            // other tests.
            props.delete();
            ResourceBundle.clearCache();
        }
    }
}
