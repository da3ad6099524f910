// Stand-in for the certificate authority of the enrollment (settings pkcs10 and pkcs7): an HTTP
// server on 127.0.0.1:18082. POST /ca/pkcs10 takes the zip the enrollment code sends (Request*.req
// with a DER PKCS#10, plus the registry, questions or signature entries) and really issues a
// certificate for the request's key and subject, signed by its test CA; request attributes with a
// string value become extensions of the certificate. It answers "<OK/>" (or "<SERVERERROR/>").
// GET /ca/pkcs7?publickeyhash=<Base64 SHA-1 of the encoded public key> answers the certificates-
// only PKCS#7 (application/pkcs7-mime) with the issued certificate and the CA, or "<PENDING/>"
// while none was issued for that key. main() makes a test CA and serves until stopped.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrinex.crypto.TestPKI;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class CaServer implements HttpHandler {

    public static final int PORT = 18082;

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private final X509Certificate ca;
    private final PrivateKey caKey;
    /** Issued PKCS#7 responses by Base64 SHA-1 hash of the encoded public key. */
    private final Map<String, byte[]> issued = new ConcurrentHashMap<String, byte[]>();
    private HttpServer server;

    public CaServer(X509Certificate ca, PrivateKey caKey) {
        this.ca = ca;
        this.caKey = caKey;
    }

    public CaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/ca/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        String answer;
        String type = "text/xml";
        byte[] body = null;
        try {
            if (ex.getRequestURI().getPath().endsWith("/pkcs10")) {
                issue(IOUtils.toByteArray(ex.getRequestBody()));
                answer = "<OK/>";
            } else {
                String query = ex.getRequestURI().getRawQuery();
                String hash = URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
                body = issued.get(hash);
                answer = "<PENDING/>";
                if (body != null) {
                    type = "application/pkcs7-mime";
                }
            }
        } catch (Exception e) {
            answer = "<SERVERERROR/>";
        }
        if (body == null) {
            body = answer.getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Issues a certificate for the PKCS#10 of the zip's Request*.req entry. */
    private void issue(byte[] zip) throws Exception {
        ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip));
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            if (entry.getName().endsWith(".req")) {
                break;
            }
        }
        if (entry == null) {
            throw new IOException("No request entry");
        }
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(IOUtils.toByteArray(in));
        if (!request.verify("BC")) {
            throw new IOException("Bad request signature");
        }
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(SERIAL.incrementAndGet()));
        gen.setIssuerDN(ca.getSubjectX500Principal());
        gen.setSubjectDN(request.getCertificationRequestInfo().getSubject());
        gen.setNotBefore(new Date(System.currentTimeMillis() - TestPKI.DAY));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * TestPKI.DAY));
        gen.setPublicKey(request.getPublicKey("BC"));
        gen.setSignatureAlgorithm("SHA1withRSA");
        gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature
                        | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
        ASN1Set attributes = request.getCertificationRequestInfo().getAttributes();
        for (Enumeration e = attributes == null ? null : attributes.getObjects(); e != null
                        && e.hasMoreElements();) {
            ASN1Sequence attribute = (ASN1Sequence) e.nextElement();
            Object value = ((ASN1Set) attribute.getObjectAt(1)).getObjectAt(0);
            if (value instanceof DERString) {
                gen.addExtension((DERObjectIdentifier) attribute.getObjectAt(0), false,
                                new DERUTF8String(((DERString) value).getString()));
            }
        }
        X509Certificate cert = gen.generate(caKey, "BC");
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(
                        Arrays.asList(new X509Certificate[] {cert, ca })), "BC"));
        byte[] pkcs7 = cms.generate(new CMSProcessableByteArray(new byte[0]), "BC").getEncoded();
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(cert.getPublicKey().getEncoded());
        issued.put(new String(Base64.encode(hash), "US-ASCII"), pkcs7);
    }

    /** Makes a test CA and serves until stopped. */
    public static void main(String[] args) throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.root(caKeys, "CN=Enrollment Test CA,O=Test,C=ES");
        new CaServer(ca, caKeys.getPrivate()).start();
        System.out.println("CA on http://127.0.0.1:" + PORT + "/ca/pkcs10 and /ca/pkcs7");
    }
}
