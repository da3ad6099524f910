/*
 * Builds certificates with TestPKI and wraps them in CertificateChain objects, then checks what
 * each chain reports. A chain is either read back from a PKCS#12 key store through CryptoService
 * or built directly with CertificateChainImpl. The first test takes one issued user certificate
 * through the subject-name getters, the issuer link, the CA flags, the validity window and the
 * PKCS#7, XML and HTML exports. The second varies key usage, extended key usage and a private
 * extension to drive the usage and qualified flags. Each test makes its own keys and certificates,
 * so the only thing tests share is the temporary-folder rule.
 */
package com.syrinex.crypto.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * Reading certificate chains: subject fields, flags, validity, encodings and exports.
 */
public class CertificateChainTest {

    /**
     * JUnit makes a new folder before each test and deletes it afterwards; the PKCS#12 file for
     * the first test is written there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsPrivateKeyChainAndExportsIt() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.root(caKeys, "CN=Test CA,O=Test,C=ES");
        KeyPair keys = TestPKI.keyPair();
        // The subject mixes named attributes with one given in OID form, so
        // getSubjectNIFRepresentante is checked against that exact OID. The ampersand in OU is
        // reused later to check escaping in the HTML export.
        X509Certificate user = TestPKI.issue(ca, caKeys.getPrivate(), keys.getPublic(),
                        "CN=Ana Ruiz,SURNAME=Ruiz,GIVENNAME=Ana,SERIALNUMBER=12345678Z,"
                                        + "OID.1.3.6.1.4.1.18838.1.1=87654321X,EMAILADDRESS=ana@example.com,"
                                        + "OU=Firma & Sello,O=Test,L=Getafe,ST=Madrid,T=Directora,C=ES");
        File p12 = TestPKI.keyStore(tmp.newFile("user.p12"), "PKCS12", "user", "pw".toCharArray(),
                        keys.getPrivate(), user, ca);
        // Index 0 is enough because the store was written with a single key entry.
        CertificateChain chain = CryptoService.getCertificateStoreService("pw", p12.getPath(), "PKCS12")
                        .getPrivateKeyCertificateChains()[0];

        assertEquals("Ana Ruiz", chain.getSubjectCommonName());
        assertEquals("ES", chain.getSubjectCountry());
        assertEquals("Ruiz", chain.getSubjectSurname());
        assertEquals("Ana", chain.getSubjectGivenName());
        assertEquals("12345678Z", chain.getSubjectSerialNumber());
        assertEquals("87654321X", chain.getSubjectNIFRepresentante());
        assertEquals("ana@example.com", chain.getSubjectEmail());
        assertEquals("Firma & Sello", chain.getSubjectOrganizationalUnit());
        assertEquals("Test", chain.getSubjectOrganization());
        assertEquals("Getafe", chain.getSubjectLocality());
        assertEquals("Madrid", chain.getSubjectProvince());
        assertEquals("Directora", chain.getSubjectTitle());

        assertEquals(user, chain.getMainCertificate());
        CertificateChain issuer = chain.getIssuerCertificateChain();
        assertEquals(ca, issuer.getMainCertificate());
        // The root's issuer chain is the same object, so code that walks upward reaches the root
        // by identity rather than by a null.
        assertSame(issuer, issuer.getIssuerCertificateChain());
        assertFalse(chain.isCA());
        assertFalse(chain.isRootCA());
        assertTrue(issuer.isCA() && issuer.isRootCA());
        assertTrue(chain.checkValidity(new Date()));
        // A date 400 days ahead and one two days back both fall outside the validity window
        // TestPKI.issue gives, while now falls inside it.
        assertFalse(chain.checkValidity(new Date(System.currentTimeMillis() + 400 * TestPKI.DAY)));
        assertFalse(chain.checkValidity(new Date(System.currentTimeMillis() - 2 * TestPKI.DAY)));

        // getEncoded is a PKCS#7 holding both certificates; the service writes the same bytes
        CMSSignedData p7b = new CMSSignedData(chain.getEncoded());
        // getCertificates(null) matches every certificate in the "Collection" store, so 2 means
        // the user certificate plus the CA.
        assertEquals(2, p7b.getCertificatesAndCRLs("Collection", "BC").getCertificates(null).size());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        CryptoService.getCertificateService().writeCertificateChain(chain, written);
        // writeCertificateChain must produce exactly the bytes of getEncoded, not a re-encoding.
        assertArrayEquals(chain.getEncoded(), written.toByteArray());

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        chain.exportToXML(xml);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                        new ByteArrayInputStream(xml.toByteArray()));
        assertEquals(2, doc.getElementsByTagName("CERTIFICATE").getLength());
        assertEquals("Ana Ruiz", doc.getElementsByTagName("COMMON_NAME").item(0).getTextContent());
        // SERIAL_NUMBER is written as hexadecimal text, hence radix 16; item(0) is the first
        // CERTIFICATE element, the user's.
        assertEquals(user.getSerialNumber(), new BigInteger(doc.getElementsByTagName("SERIAL_NUMBER")
                        .item(0).getTextContent(), 16));

        ByteArrayOutputStream html = new ByteArrayOutputStream();
        CryptoService.getCertificateService().exportToHTML(chain, html);
        String page = html.toString("UTF-8");
        // The page is the failure message so the HTML shows on a failure; "&amp;" proves the
        // subject's ampersand is escaped, and the CA's CN proves the issuer certificate is
        // rendered too.
        assertTrue(page, page.contains("OU=Firma &amp; Sello") && page.contains("CN=Test CA"));
    }

    @Test
    public void usageFlagsFollowExtensions() throws Exception {
        KeyPair keys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.root(keys, "CN=Flags CA");
        Date from = new Date(System.currentTimeMillis() - TestPKI.DAY);
        Date to = new Date(System.currentTimeMillis() + TestPKI.DAY);
        // TestPKI.certificate takes issuer, signing key, subject key, DN, notBefore, notAfter, a
        // CA flag, key-usage bits, extended key usages and an OCSP address. Here every certificate
        // reuses the CA's key pair, which is enough for flag checks.
        CertificateChain tsa = chain(TestPKI.certificate(ca, keys.getPrivate(), keys.getPublic(), "CN=TSA", from,
                        to, false, KeyUsage.digitalSignature, new KeyPurposeId[] {KeyPurposeId.id_kp_timeStamping },
                        null), ca);
        CertificateChain code = chain(TestPKI.certificate(ca, keys.getPrivate(), keys.getPublic(), "CN=Code",
                        from, to, false, 0, new KeyPurposeId[] {KeyPurposeId.id_kp_codeSigning }, null), ca);
        CertificateChain ocsp = chain(TestPKI.certificate(ca, keys.getPrivate(), keys.getPublic(), "CN=OCSP",
                        from, to, false, 0, new KeyPurposeId[] {KeyPurposeId.id_kp_OCSPSigning }, null), ca);
        CertificateChain plain = chain(TestPKI.issue(ca, keys.getPrivate(), keys.getPublic(), "CN=Plain"), ca);

        assertTrue(tsa.isValidForTimestamping() && !tsa.isValidForCodeSigning() && !tsa.isValidForOCSPSigning());
        assertTrue(code.isValidForCodeSigning() && !code.isValidForTimestamping() && !code.isValidForOCSPSigning());
        assertTrue(ocsp.isValidForOCSPSigning() && !ocsp.isValidForCodeSigning() && !ocsp.isValidForTimestamping());
        // A certificate from TestPKI.issue, with no extended key usage, is valid neither for
        // timestamping nor for CRL signing.
        assertFalse(plain.isValidForTimestamping() || plain.isValidForCRLSigning());
        // The root alone, with no issuer after it, reports CRL signing.
        assertTrue(chain(ca).isValidForCRLSigning());

        // qualified: the certificate carries the private extension 1.3.6.1.4.1.18332.41
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        // Self-issued under the CA's name and key, carrying only the extension isQualified is
        // checked against, so nothing else can make the flag true.
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(ca.getSubjectX500Principal());
        gen.setSubjectDN(ca.getSubjectX500Principal());
        gen.setNotBefore(from);
        gen.setNotAfter(to);
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA1withRSA");
        gen.addExtension("1.3.6.1.4.1.18332.41", false, new DERUTF8String("qualified"));
        assertTrue(chain(gen.generate(keys.getPrivate(), "BC")).isQualified());
        assertFalse(plain.isQualified());
    }

    /**
     * Callers pass the leaf first and then its issuers, which is the order CertificateChainImpl is
     * given throughout.
     */
    private static CertificateChain chain(X509Certificate... certs) {
        return new CertificateChainImpl(certs);
    }
}
