/*
 * Tests LicensesUtils.checkLicense, which returns 1 when a licence XML lists the given key under
 * the given register and 0 otherwise. The licence is supplied in three ways: a file path, signed
 * data read through a signature service, and a raw stream. The shared LICENCE holds three entries,
 * one nested in a grupo element. The tests cover matching, exact key comparison, missing or
 * unreadable input, and scans cut short by an odd entry.
 */
package com.syrinex.crypto.tradiseslc.utils;

import static org.junit.Assert.assertEquals;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicensesUtilsTest {

    /** A licence with one entry per application register (AR), one of them nested. */
    private static final String LICENCE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><permisos>"
                    + "<permisoar AR=\"3\">otherar</permisoar>"
                    + "<grupo><permisoar AR=\"8\">selfsignedar</permisoar></grupo>"
                    + "<permisoar AR=\"9\">otherar</permisoar></permisos>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the text as a UTF-8 byte stream; each call gives a fresh stream, so every check starts
     * reading from the first byte.
     */
    private static InputStream xml(String text) throws Exception {
        return new ByteArrayInputStream(text.getBytes("UTF-8"));
    }

    @Test
    public void licenceFileGrantsTheKeyOfItsRegister() throws Exception {
        File file = tmp.newFile("permisosAR.xml");
        FileUtils.writeStringToFile(file, LICENCE, "UTF-8");
        // The key sits under register 8 inside the grupo element, so nested entries are found;
        // register 3 lists another key, and a missing file gives 0 instead of an exception.
        assertEquals(1, LicensesUtils.checkLicense(file.getPath(), "selfsignedar", "8"));
        assertEquals(0, LicensesUtils.checkLicense(file.getPath(), "selfsignedar", "3"));
        assertEquals(0, LicensesUtils.checkLicense(new File(tmp.getRoot(), "none.xml").getPath(),
                        "selfsignedar", "8"));
    }

    @Test
    public void signedLicenceIsCheckedOnItsContent() throws Exception {
        // A self-signed certificate in a UBER store supplies the chain that signs the licence.
        KeyPair keys = TestPKI.keyPair();
        X509Certificate cert = TestPKI.root(keys, "CN=Licences,O=Test,C=ES");
        File store = TestPKI.keyStore(new File(tmp.getRoot(), "lic.ks"), "UBER", "lic",
                        "pw".toCharArray(), keys.getPrivate(), cert);
        PrivateKeyCertificateChain chain = CryptoService.getCertificateStoreService("pw",
                        store.getPath(), "UBER").getPrivateKeyCertificateChains()[0];

        // The cast is needed because checkLicense takes the server implementation as its first
        // argument.
        SignatureServerImpl service = (SignatureServerImpl) CryptoService.getSignatureService(
                        "Test Vendor", "Test Soft");
        SignedData signed = service.initSignedData(xml(LICENCE), "permisosAR.xml");
        signed.addSignature(chain, "pw");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        service.saveSignedData(signed, saved);
        // The licence is checked on signed data read back from its saved bytes, as a caller would
        // receive it.
        SignedData read = service.readSignedData(new ByteArrayInputStream(saved.toByteArray()));

        assertEquals(1, LicensesUtils.checkLicense(service, read, "selfsignedar", "8"));
        // Register 9 lists otherar, so the signed content is really read and matched, not merely
        // accepted.
        assertEquals(0, LicensesUtils.checkLicense(service, read, "selfsignedar", "9"));
        // signed data whose content cannot be written out
        assertEquals(0, LicensesUtils.checkLicense(service, null, "selfsignedar", "8"));
    }

    @Test
    public void keyAndRegisterRules() throws Exception {
        // any entry with the key may match; a later entry of another register does not undo it
        assertEquals(1, LicensesUtils.checkLicense(xml(LICENCE), "otherar", "3"));
        // Register 9 comes last, after the grupo entry, and still matches.
        assertEquals(1, LicensesUtils.checkLicense(xml(LICENCE), "otherar", "9"));
        // register "0" accepts the key in any register, but only a listed key
        assertEquals(1, LicensesUtils.checkLicense(xml(LICENCE), "selfsignedar", "0"));
        assertEquals(0, LicensesUtils.checkLicense(xml(LICENCE), "unknown", "0"));
        // key comparison is exact
        assertEquals(0, LicensesUtils.checkLicense(xml(LICENCE), "SelfSignedAR", "8"));
    }

    @Test
    public void brokenLicencesGrantNothing() throws Exception {
        // An element that is never closed makes the document unreadable, so even a listed key is
        // refused.
        assertEquals(0, LicensesUtils.checkLicense(xml("<permisos><permisoar AR=\"8\">selfsignedar"),
                        "selfsignedar", "8"));
        // an entry without register, or an empty entry, ends the scan with the result so far
        assertEquals(0, LicensesUtils.checkLicense(xml("<p><permisoar>selfsignedar</permisoar>"
                        + "<permisoar AR=\"8\">selfsignedar</permisoar></p>"), "selfsignedar", "8"));
        // Here the match comes first, so the empty entry that ends the scan leaves the result at
        // 1.
        assertEquals(1, LicensesUtils.checkLicense(xml("<p><permisoar AR=\"8\">selfsignedar</permisoar>"
                        + "<permisoar/></p>"), "selfsignedar", "8"));
    }
}
