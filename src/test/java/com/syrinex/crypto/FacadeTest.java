/*
 * Exercises the two service facades, CryptoService and CryptoServiceProvider, end to end with a
 * small PKI built once for the class: a CA root and one user certificate, held in both a PKCS12
 * and an UBER key store. The first test signs contents from the MIME, CMS and HTML-MIME content
 * services through signature services of both facades, saving and rereading each envelope. It also
 * runs a cipher round trip across the facades, checks that the CA store and OCSP service are
 * shared instances, and gets timestamp responders from a local stub. The second test points the
 * proxy settings at a loopback HttpServer and checks that a later download goes through it with
 * Basic credentials.
 */
package com.syrinex.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.web.signature.server.WebSignatureServerImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.TimestampServerStub;

/**
 * The two facades: each getter gives a service of this version that does its work, and the proxy
 * settings reach later connections.
 */
public class FacadeTest {

    /**
     * As a class rule, the folder exists before stores() runs and is deleted after the last test,
     * so the key store files and the tests' signed files all live in it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One password serves both key store files, their private key entries, signing in signAndRead
     * and decryption.
     */
    private static final String PW = "secret";
    private static X509Certificate cert;
    /**
     * Both chains wrap the same private key and certificate and differ only in the store format
     * they were read from, so either can decrypt what the other's certificate encrypts.
     */
    private static PrivateKeyCertificateChain p12Chain, uberChain;

    @BeforeClass
    public static void stores() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate root = TestPKI.root(caKeys, "CN=Facade CA,C=ES");
        KeyPair keys = TestPKI.keyPair();
        cert = TestPKI.issue(root, caKeys.getPrivate(), keys.getPublic(), "CN=Ana Facade,C=ES");
        // With a key given, TestPKI writes one private key entry, alias "ana", whose chain is the
        // leaf followed by the root.
        File p12 = TestPKI.keyStore(tmp.newFile("ana.p12"), "PKCS12", "ana", PW.toCharArray(),
                        keys.getPrivate(), cert, root);
        File uber = TestPKI.keyStore(tmp.newFile("ana.ks"), "UBER", "ana", PW.toCharArray(),
                        keys.getPrivate(), cert, root);
        // Index 0 is the store's only key entry, because the file was written with exactly one.
        p12Chain = CryptoService.getCertificateStoreService(PW, p12.getPath(), "PKCS12")
                        .getPrivateKeyCertificateChains()[0];
        uberChain = CryptoServiceProvider.getCertificateStoreService(PW, uber.getPath())
                        .getPrivateKeyCertificateChains()[0];
    }

    /** Signs the content, saves it under the name (its extension picks the format) and reads it back. */
    private static SignatureCertificateChain signAndRead(SignatureService service, Content content,
                    String name, String format) throws Exception {
        SignedData signed = service.initSignedData(content);
        // The envelope format is already fixed at init by the content passed in; it is checked
        // again after the file is reread.
        assertEquals(format, signed.getEnvelopeFormatName());
        // Every call signs with the PKCS12 chain, so each reread signature must carry cert as its
        // main certificate.
        signed.addSignature(p12Chain, PW);
        File file = new File(tmp.getRoot(), name);
        OutputStream out = new FileOutputStream(file);
        service.saveSignedData(signed, out);
        // The stream is closed before readSignedData opens the same path, so the reader sees the
        // complete file.
        out.close();
        SignedData read = service.readSignedData(file.getPath());
        assertEquals(format, read.getEnvelopeFormatName());
        assertEquals(1, read.getSignatures().length);
        SignatureCertificateChain signature = read.getSignatures()[0];
        assertTrue(signature.verify());
        assertEquals(cert, signature.getMainCertificate());
        return signature;
    }

    @Test
    public void everyGetterGivesAWorkingServiceOfThisVersion() throws Exception {
        assertEquals(cert, uberChain.getMainCertificate());

        // Signatures in both forms of both facades, over the three content services' contents.
        File text = tmp.newFile("note.txt");
        FileUtils.writeStringToFile(text, "pay 10 EUR", "UTF-8");
        File html = tmp.newFile("note.html");
        FileUtils.writeStringToFile(html, "<html><body>pay 10 EUR</body></html>", "UTF-8");
        // The no-argument getter is the registered service; the vendor string checked at 143 comes
        // from it, not from the caller.
        SignatureService registered = CryptoService.getSignatureService();
        assertTrue(registered instanceof SignatureServerImpl);
        SignatureCertificateChain signature = signAndRead(registered,
                        CryptoService.getMIMEContentService().buildMIMEContent(text), "note.eml", "S/MIME");
        assertEquals("Example Partner (Example Signing Services)", signature.getSoftwareVendor());
        signature = signAndRead(CryptoService.getSignatureService("Vendor A", "Code A"),
                        CryptoService.getCMSContentService().buildCMSContent("pay".getBytes("UTF-8")),
                        "note.p7s", "CMS");
        // The vendor and code passed to the getters are stored in the signature and read back from
        // the saved file.
        assertEquals("Code A", signature.getSoftwareCode());
        signature = signAndRead(CryptoServiceProvider.getSignatureService("Vendor B", "Code B"),
                        CryptoService.getHTMLMIMEContentService().buildHTMLMIMEContent(html),
                        "signed.html", "HTML - S/MIME");
        assertEquals("Vendor B", signature.getSoftwareVendor());

        // Encryption by one facade's cipher service, decryption by the other's.
        ByteArrayOutputStream ciphered = new ByteArrayOutputStream();
        // Encrypts for the UBER chain's certificate; the PKCS12 chain decrypts it because both
        // chains hold the same key.
        CryptoServiceProvider.getCipherService().encrypt(new ByteArrayInputStream("hidden".getBytes()),
                        "h.txt", new PrivateKeyCertificateChain[] {uberChain }, ciphered);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // decrypt returns the file name that encrypt stored in the envelope, "h.txt" here.
        assertEquals("h.txt", CryptoService.getCipherService().decrypt(
                        new ByteArrayInputStream(ciphered.toByteArray()), p12Chain, PW.toCharArray(), plain));
        assertEquals("hidden", plain.toString());

        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        CryptoServiceProvider.getCertificateService().writeCertificateChain(p12Chain, encoded);
        // Compared as sets because the order in which the encoded certificates come back is not
        // asserted.
        assertEquals(new HashSet(Arrays.asList(p12Chain.getMainCertificateChain())), new HashSet(
                        CertificateFactory.getInstance("X.509", "BC").generateCertificates(
                                        new ByteArrayInputStream(encoded.toByteArray()))));

        // The provider shares the CA store and OCSP client that CryptoService gives.
        assertSame(CryptoService.getCACertificateStoreService(),
                        CryptoServiceProvider.getCACertificateStoreService());
        // assertSame requires the very same instances from both facades, not merely equal ones.
        assertSame(CryptoService.getOCSPService(), CryptoServiceProvider.getOCSPService());

        TimestampServerStub.start();
        TimestampResponder[] responders = CryptoServiceProvider.getTimestampService("Syrinex",
                        TimestampServerStub.SERVICE).getResponders();
        assertTrue(responders.length > 0);
        // The responder URLs must point at the stub's loopback port, so the stub started at 173
        // has to be running first.
        assertTrue(responders[0].getURL().startsWith("http://127.0.0.1:" + TimestampServerStub.PORT));
    }

    /** A loopback proxy that asks for Basic credentials and then answers with what it got. */
    @Test
    public void proxySettingsReachLaterConnections() throws Exception {
        // Each request adds its URI plus its Proxy-Authorization header, or "null" when that
        // header is absent.
        final List seen = new ArrayList();
        // Port 0 lets the system pick a free port, which is read back at 202.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                String auth = ex.getRequestHeaders().getFirst("Proxy-Authorization");
                seen.add(ex.getRequestURI() + " " + auth);
                byte[] body = "via proxy".getBytes();
                // Without credentials the proxy answers 407 with a Basic challenge and no body
                // (length -1), so the client must ask the default Authenticator and retry.
                if (auth == null) {
                    ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    ex.sendResponseHeaders(407, -1);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                    ex.getResponseBody().write(body);
                }
                // Closing the exchange ends the response; without it the client would keep waiting
                // for the body.
                ex.close();
            }
        });
        proxy.start();
        try {
            CryptoService.setProxyHost("127.0.0.1", proxy.getAddress().getPort());
            CryptoService.setProxyAuthentication("ana", "pw1");
            // A host name that is not on the loopback list, so the connection takes the proxy.
            byte[] page = new WebSignatureServerImpl().downloadURL("http://docs.example.test/a.pdf", null);
            assertArrayEquals("via proxy".getBytes(), page);
            String basic = "Basic " + new String(Base64.encode("ana:pw1".getBytes()));
            // A proxy receives the absolute URL as the request target; exactly two requests are
            // expected, the first without and the second with the Basic header.
            assertEquals("[http://docs.example.test/a.pdf null, http://docs.example.test/a.pdf "
                            + basic + "]", seen.toString());
            // A server that asks for credentials gets none of the proxy's.
            assertNull(Authenticator.requestPasswordAuthentication("docs.example.test", null, 80, "http", "server",
                            "Basic", new URL("http://docs.example.test/a.pdf"), Authenticator.RequestorType.SERVER));
        } finally {
            // The proxy properties and default Authenticator are JVM-wide, so they are reset here
            // to keep them away from later tests, even when an assertion fails.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            Authenticator.setDefault(null);
            proxy.stop(0);
        }
    }
}
