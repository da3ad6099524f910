// Stand-in for an OCSP responder: an HTTP server on 127.0.0.1:18081 (the setting ocsp.url) that
// answers OCSP requests (POST of a DER OCSPRequest) with real BasicOCSPResponses signed by
// BouncyCastle's BasicOCSPRespGenerator. Certificates of its test CA are good unless revoked in its
// own list; any other certificate is unknown. main() makes a test CA and serves it.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrinex.crypto.TestPKI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;

public class OcspResponder implements HttpHandler {

    public static final int PORT = 18081;

    private final X509Certificate ca;
    private final PrivateKey signerKey;
    private final X509Certificate[] signerChain;
    private final Map<BigInteger, RevokedStatus> revoked = new ConcurrentHashMap<BigInteger, RevokedStatus>();
    private HttpServer server;
    private volatile OCSPReq lastRequest;

    /**
     * @param ca the CA whose certificates it answers for
     * @param signerKey key that signs the responses
     * @param signerChain the signer's chain (signer first), sent with each response
     */
    public OcspResponder(X509Certificate ca, PrivateKey signerKey, X509Certificate[] signerChain) {
        this.ca = ca;
        this.signerKey = signerKey;
        this.signerChain = signerChain;
    }

    /** Marks a certificate of the CA revoked at the time, with a CRL reason code. */
    public void revoke(BigInteger serial, Date time, int reason) {
        revoked.put(serial, new RevokedStatus(time, reason));
    }

    /** The last request received, null before any. */
    public OCSPReq lastRequest() {
        return lastRequest;
    }

    public OcspResponder start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        try {
            InputStream in = ex.getRequestBody();
            OCSPReq request = new OCSPReq(in);
            lastRequest = request;
            BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(signerChain[0].getPublicKey());
            Req[] reqs = request.getRequestList();
            for (int i = 0; i < reqs.length; i++) {
                CertificateID id = reqs[i].getCertID();
                CertificateStatus status = new UnknownStatus();
                if (new CertificateID(id.getHashAlgOID(), ca, id.getSerialNumber()).equals(id)) {
                    status = revoked.get(id.getSerialNumber()); // null is GOOD
                }
                gen.addResponse(id, status);
            }
            BasicOCSPResp basic = gen.generate("SHA1withRSA", signerKey, signerChain, new Date(), "BC");
            answer = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, basic).getEncoded();
        } catch (Exception e) {
            try {
                answer = new OCSPRespGenerator().generate(OCSPRespGenerator.MALFORMED_REQUEST, null)
                                .getEncoded();
            } catch (Exception e2) {
                throw new IOException(e2);
            }
        }
        ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
        ex.sendResponseHeaders(200, answer.length);
        OutputStream out = ex.getResponseBody();
        out.write(answer);
        out.close();
    }

    /**
     * Makes a test CA, a responder certificate and two users, writes them to the folder given as
     * first argument (default target/ocsp): ca.cer, good.p12 and revoked.p12 (alias "user",
     * password "test"); then serves until stopped.
     */
    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/ocsp");
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.root(caKeys, "CN=OCSP Test CA,O=Test,C=ES");
        KeyPair respKeys = TestPKI.keyPair();
        X509Certificate resp = TestPKI.certificate(ca, caKeys.getPrivate(), respKeys.getPublic(),
                        "CN=OCSP Test Responder,O=Test,C=ES", new Date(System.currentTimeMillis() - TestPKI.DAY),
                        new Date(System.currentTimeMillis() + 365 * TestPKI.DAY), false,
                        KeyUsage.digitalSignature, new KeyPurposeId[] {KeyPurposeId.id_kp_OCSPSigning }, null);
        OcspResponder responder = new OcspResponder(ca, respKeys.getPrivate(), new X509Certificate[] {resp, ca });
        String[] users = {"good", "revoked" };
        for (int i = 0; i < users.length; i++) {
            KeyPair keys = TestPKI.keyPair();
            X509Certificate cert = TestPKI.issue(ca, caKeys.getPrivate(), keys.getPublic(), "CN=" + users[i]
                            + " user,O=Test,C=ES");
            TestPKI.keyStore(new File(dir, users[i] + ".p12"), "PKCS12", "user", "test".toCharArray(),
                            keys.getPrivate(), cert, ca);
            if (i == 1) {
                responder.revoke(cert.getSerialNumber(), new Date(), 1);
            }
        }
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, "ca.cer").toPath(), ca.getEncoded());
        responder.start();
        System.out.println("OCSP responder on http://127.0.0.1:" + PORT + "/ for the test CA in " + dir);
    }
}
