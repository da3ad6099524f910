/*
 * Checks SignaturePDF against PDFs generated on the fly with iText. A class-wide setup loads one
 * signing chain. Each test builds a one-page PDF with a signature field, a text field or no form,
 * signs it, and reads the result back to check the signature's name, validity, coverage, reason
 * and certificate. The setup may also put the chain into a local certificate store on a drive and
 * sign with the chain detected there; the class teardown removes what it created. All tests share
 * the static chain, so the setup must run before any of them.
 */
package com.syrinex.crypto.signature.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfFormField;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.PlugAndSignDrive;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignaturePDFTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The signing chain every test uses, set once by store().
     */
    private static PrivateKeyCertificateChain chain;
    /** The drive's store that store() made (holding one chain), or null. */
    private static File driveStore;
    private final SignaturePDF signer = new SignaturePDF();

    /**
     * The signer's chain goes into the store of the PlugAndSign drive stand-in, and the tests sign
     * with the chain of the store that CryptoService detects there (with the chain of the store
     * file where the drive can't be set up). That store stays on the drive until the tests end.
     */
    @BeforeClass
    public static void store() throws Exception {
        // A self-signed certificate for a fresh key pair goes into a UBER key store protected by
        // pw, and the first chain read from that store is the one to sign with.
        KeyPair keys = TestPKI.keyPair();
        X509Certificate cert = TestPKI.root(keys, "CN=Pdf Signer,O=Test,C=ES");
        File store = TestPKI.keyStore(new File(tmp.getRoot(), "pdf.ks"), "UBER", "pdf",
                        "pw".toCharArray(), keys.getPrivate(), cert);
        chain = CryptoService.getCertificateStoreService("pw", store.getPath(), "UBER")
                        .getPrivateKeyCertificateChains()[0];
        // The drive is used only when it can be installed and no file exists yet at that path, so
        // teardown never deletes a file these tests did not make.
        File made = new File(PlugAndSignDrive.DRIVE, "jre/bin/appmgmts.dll");
        if (PlugAndSignDrive.install() && !made.exists()) {
            System.setProperty("crypto.home", PlugAndSignDrive.LINK.toString());
            // Set before the store is written, so teardown deletes it even if adding the chain or
            // detection fails below.
            driveStore = made;
            try {
                // With crypto.home pointing at the drive link, the local store service writes the
                // chain into a store there, under the same password.
                CryptoService.getLocalCertificateStoreService().addPrivateKeyCertificateChain(chain,
                                "pw".toCharArray());
                CertificateStoreService[] detected = CryptoService.detectCertificateStoreServices();
                // Detection must find exactly the one store written above; its chain then replaces
                // the file-based one.
                assertEquals(1, detected.length);
                chain = detected[0].getPrivateKeyCertificateChains()[0];
            } finally {
                // Cleared in finally, so the changed home does not leak into other tests when any
                // step above throws.
                System.clearProperty("crypto.home");
            }
        }
    }

    @AfterClass
    public static void removeDrive() throws Exception {
        if (driveStore != null) {
            driveStore.delete();
        }
        // Called even when no store was made.
        PlugAndSignDrive.uninstall();
    }

    /** A one-page PDF, with a form holding the given field ("sig" signature, "text") or none. */
    private static String pdf(String field) throws Exception {
        File file = tmp.newFile();
        Document doc = new Document();
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(file));
        doc.open();
        doc.add(new Paragraph("Acta de prueba"));
        // A 150 by 50 point box with its lower left corner at (100, 100), used by whichever field
        // is added.
        Rectangle box = new Rectangle(100, 100, 250, 150);
        if ("sig".equals(field)) {
            // An empty signature field named firma, which SignaturePDF is expected to fill instead
            // of creating a field of its own.
            PdfFormField sig = PdfFormField.createSignature(writer);
            sig.setFieldName("firma");
            sig.setWidget(box, null);
            writer.addAnnotation(sig);
        } else if ("text".equals(field)) {
            writer.addAnnotation(new TextField(writer, box, "nombre").getTextField());
        }
        // Closing the document writes out and closes the file, so the returned path points to a
        // complete PDF.
        doc.close();
        return file.getPath();
    }

    /** Signs the PDF and returns the name of the one signature of the result, checked by iText. */
    private String sign(String pdf) throws Exception {
        // The signed copy lands next to the input with .signed.pdf appended; other tests reuse
        // that path directly.
        String signed = pdf + ".signed.pdf";
        signer.SignedPDF(pdf, signed, chain, "pw");
        AcroFields fields = new PdfReader(signed).getAcroFields();
        ArrayList names = fields.getSignatureNames();
        assertEquals(1, names.size());
        String name = (String) names.get(0);
        // verifySignature rebuilds the PKCS#7 object from the signature, and verify checks its
        // value against the signed bytes.
        PdfPKCS7 pkcs7 = fields.verifySignature(name);
        assertTrue(pkcs7.verify());
        assertTrue(fields.signatureCoversWholeDocument(name));
        // The signer is expected to put the subject's common name in as the reason.
        assertEquals("Pdf Signer", pkcs7.getReason());
        // The signing certificate must be the first certificate of the chain's main chain.
        assertEquals(chain.getMainCertificateChain()[0], pkcs7.getSigningCertificate());
        return name;
    }

    @Test
    public void pdfWithAndWithoutFormIsSigned() throws Exception {
        // With a signature field present, the signature must go into that field under its name.
        assertEquals("firma", sign(pdf("sig")));
        // no form: an invisible signature in a field of its own
        assertEquals("Signature1", sign(pdf(null)));
    }

    @Test
    public void formWithoutSignatureFieldIsSignedInvisibly() throws Exception {
        // A form holding only a text field still gets exactly one valid signature, which sign()
        // checks.
        sign(pdf("text"));
    }

    @Test
    public void aDocumentWithItsFieldSignedGetsASecondSignature() throws Exception {
        String pdf = pdf("sig");
        sign(pdf);
        // Signs the already signed output again; both signatures must still verify, so the second
        // signing leaves the bytes covered by the first unchanged.
        signer.SignedPDF(pdf + ".signed.pdf", pdf + ".twice.pdf", chain, "pw");
        AcroFields fields = new PdfReader(pdf + ".twice.pdf").getAcroFields();
        assertEquals(2, fields.getSignatureNames().size());
        for (Object name : fields.getSignatureNames()) {
            assertTrue(fields.verifySignature((String) name).verify());
        }
    }

    @Test
    public void wrongPasswordWritesNoSignedPdf() throws Exception {
        String pdf = pdf("sig");
        try {
            signer.SignedPDF(pdf, pdf + ".signed.pdf", chain, "bad");
            fail("the caller must see the failure");
        } catch (Exception expected) {
        }
        // File.length is 0 both for a missing file and for an empty one, so this accepts either
        // but rejects any written PDF.
        assertEquals(0, new File(pdf + ".signed.pdf").length());
    }

    @Test
    public void aStoreWithoutAFifthChainFailsToTheCaller() throws Exception {
        // Runs only when store() set up the drive store, which holds a single chain.
        Assume.assumeTrue(driveStore != null);
        String pdf = pdf("sig");
        try {
            // This overload takes no chain; with only one chain in the detected store, the lookup
            // runs past its end, and the exception must reach the caller unchanged.
            signer.SignedPDF(pdf, pdf + ".signed.pdf", "pw");
            fail("the caller must see the failure");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
