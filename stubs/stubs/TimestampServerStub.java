/*
 * Stand-in for the timestamp servers that the library talks to, for tests and local runs only.
 * It listens on 127.0.0.1:18083 (the setting "timestamp" of crypto.properties points at it) and
 * plays both parts:
 * - the admin server under /tsgestion: respondersList.jsp (the responders of a service),
 *   sessionId.jsp, getSuscriptionInfo.do (signed login), getSuscriptionInfoUsernamePassword.do,
 *   slcRead.do (activation request signed by the subscriber) and createAltaCifrado.do (zip with
 *   the subscriber's certificates and the request encrypted for the provider);
 * - one timestamp responder under /tsu: sessionId.jsp, slcRead.do (signed login),
 *   connectUsernamePassword.do, readTSReq.do (RFC 3161 request in, response out) and
 *   finishTSUSession.do.
 * The signed logins are S/MIME messages whose signature must verify and whose content must be
 * the id that sessionId.jsp gave for the session cookie. Tokens come from BouncyCastle's
 * TimeStampTokenGenerator with a TSA key made at start (certificate with the critical
 * timestamping extended key usage, issued by a CA made at start); each carries the hash link
 * attribute 1.3.6.1.4.1.18332.7.1. Known service: SERVICE; subscriber by username/password:
 * USERNAME/PASSWORD; subscribers by certificate: the signers of accepted activation requests.
 * Start it with:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.TimestampServerStub
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public final class TimestampServerStub {

    public static final int PORT = 18083;
    /** The one timestamp service it knows (the library's default service name). */
    public static final String SERVICE = "Timestamp Service";
    public static final String USERNAME = "tsuser";
    public static final String PASSWORD = "tspass";
    /** Tokens of a subscription. */
    public static final int MAX_TOKENS = 100;

    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static final String POLICY = "1.3.6.1.4.1.18332.7.2";
    private static final String HASH_LINK_OID = "1.3.6.1.4.1.18332.7.1";
    private static final Pattern COOKIE = Pattern.compile("TSSESSION=([0-9a-f]+)");

    private static HttpServer server;

    private static KeyPair tsaKeys;
    private static X509Certificate tsaCert;
    private static X509Certificate caCert;
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static byte[] lastHash = new byte[20];

    /** Session id to the subscriber logged in with it ("" while not logged in). */
    private static final Map<String, String> SESSIONS = Collections.synchronizedMap(new HashMap<String, String>());
    /** Subscriber (username or certificate subject) to tokens issued. */
    private static final Map<String, Integer> USED = Collections.synchronizedMap(new HashMap<String, Integer>());
    private static final Set<String> CERT_SUBSCRIBERS = Collections.synchronizedSet(new HashSet<String>());

    private TimestampServerStub() {
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Timestamp server stand-in on " + BASE + " (service '" + SERVICE + "')");
    }

    /** Starts the stand-in, with a TSA of its own CA, unless it already runs in this JVM. */
    public static synchronized void start() throws Exception {
        if (server == null) {
            start(null, null);
        }
    }

    /**
     * (Re)starts the stand-in with a TSA certificate issued by the given CA (so that the CA's
     * OCSP responder can answer for it), or by a CA of its own when ca is null.
     */
    public static synchronized void start(X509Certificate ca, PrivateKey caKey) throws Exception {
        stop();
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        makeTsa(ca, caKey);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (Exception e) {
                    reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"), null);
                }
            }
        });
        server.start();
    }

    /** Stops it, as a server that is down. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void makeTsa(X509Certificate ca, PrivateKey caKey) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "BC");
        gen.initialize(1024);
        tsaKeys = gen.generateKeyPair();
        X509V3CertificateGenerator cg = new X509V3CertificateGenerator();
        Date from = new Date(System.currentTimeMillis() - 86400000L);
        Date to = new Date(System.currentTimeMillis() + 3650 * 86400000L);
        if (ca == null) {
            KeyPair caKeys = gen.generateKeyPair();
            X500Principal caName = new X500Principal("CN=Timestamp Stub CA,O=Test,C=ES");
            cg.setSerialNumber(BigInteger.valueOf(SERIAL.incrementAndGet()));
            cg.setIssuerDN(caName);
            cg.setSubjectDN(caName);
            cg.setNotBefore(from);
            cg.setNotAfter(to);
            cg.setPublicKey(caKeys.getPublic());
            cg.setSignatureAlgorithm("SHA1withRSA");
            cg.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
            cg.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            ca = cg.generate(caKeys.getPrivate(), "BC");
            caKey = caKeys.getPrivate();
        }
        caCert = ca;
        cg.reset();
        cg.setSerialNumber(BigInteger.valueOf(SERIAL.incrementAndGet()));
        cg.setIssuerDN(ca.getSubjectX500Principal());
        cg.setSubjectDN(new X500Principal("CN=Timestamp Stub TSA,O=Test,C=ES"));
        cg.setNotBefore(from);
        cg.setNotAfter(to);
        cg.setPublicKey(tsaKeys.getPublic());
        cg.setSignatureAlgorithm("SHA1withRSA");
        cg.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        cg.addExtension(X509Extensions.ExtendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        tsaCert = cg.generate(caKey, "BC");
    }

    private static void dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        byte[] body = read(ex.getRequestBody());
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = cookie == null ? null : COOKIE.matcher(cookie);
        String session = m != null && m.find() ? m.group(1) : null;
        boolean knownService = SERVICE.equals(query.get("serviceName"));

        if (path.equals("/tsgestion/respondersList.jsp")) {
            String xml = SERVICE.equals(query.get("tsServiceName"))
                ? "<TSService><NAME>" + SERVICE + "</NAME><DESCRIPTION>Stand-in</DESCRIPTION><TS_RESPONDERS>"
                    + "<TS_RESP>" + BASE + "/tsu</TS_RESP></TS_RESPONDERS></TSService>"
                : "<ENOTARY_NOT_FOUND/>";
            xml(ex, xml, null);
        } else if (path.endsWith("/sessionId.jsp")) {
            String id = new BigInteger(64, RANDOM).toString(16);
            SESSIONS.put(id, "");
            reply(ex, 200, "text/plain", id.getBytes("ISO-8859-1"), "TSSESSION=" + id + "; Path=/");
        } else if (path.equals("/tsgestion/getSuscriptionInfo.do")) {
            String subject = signedLogin(body, session);
            xml(ex, subject == null || !knownService || !CERT_SUBSCRIBERS.contains(subject)
                ? "<NOT_SUSCRIBED/>" : suscription(subject), null);
        } else if (path.equals("/tsgestion/getSuscriptionInfoUsernamePassword.do")) {
            Map<String, String> form = params(new String(body, "ISO-8859-1"));
            xml(ex, knownService && USERNAME.equals(form.get("USERNAME")) && PASSWORD.equals(form.get("PASSWORD"))
                ? suscription(USERNAME) : "<NOT_SUSCRIBED/>", null);
        } else if (path.equals("/tsgestion/slcRead.do")) {
            String subject = knownService ? signer(body, null) : null;
            if (subject != null) {
                CERT_SUBSCRIBERS.add(subject);
            }
            xml(ex, subject != null ? "<OK/>" : "<ERROR/>", null);
        } else if (path.equals("/tsgestion/createAltaCifrado.do")) {
            xml(ex, knownService && encryptedRequest(body) ? "<OK/>" : "<ERROR/>", null);
        } else if (path.equals("/tsu/slcRead.do")) {
            String subject = knownService ? signedLogin(body, session) : null;
            if (subject != null) {
                SESSIONS.put(session, subject);
            }
            xml(ex, subject != null ? "<OK/>" : "<NOT_AUTHENTICATED/>", null);
        } else if (path.equals("/tsu/connectUsernamePassword.do")) {
            Map<String, String> form = params(new String(body, "ISO-8859-1"));
            if (knownService && USERNAME.equals(form.get("USERNAME")) && PASSWORD.equals(form.get("PASSWORD"))) {
                String id = new BigInteger(64, RANDOM).toString(16);
                SESSIONS.put(id, USERNAME);
                xml(ex, "<OK/>", "TSSESSION=" + id + "; Path=/");
            } else {
                xml(ex, "<NOT_AUTHENTICATED/>", null);
            }
        } else if (path.equals("/tsu/readTSReq.do")) {
            String subject = session == null ? null : SESSIONS.get(session);
            byte[] resp = subject == null || subject.length() == 0 || !knownService
                ? new TimeStampResp(new PKIStatusInfo(PKIStatus.REJECTION, new PKIFreeText(
                    new DERUTF8String("Not logged in"))), null).getEncoded()
                : token(new TimeStampRequest(body), subject);
            reply(ex, 200, "application/timestamp-reply", resp, null);
        } else if (path.equals("/tsu/finishTSUSession.do")) {
            if (session != null) {
                SESSIONS.remove(session);
            }
            xml(ex, "<OK/>", null);
        } else {
            reply(ex, 404, "text/plain", "Not found".getBytes("UTF-8"), null);
        }
    }

    /** The subject of a signed login over the session's id, or null. */
    private static String signedLogin(byte[] body, String session) {
        if (session == null || !SESSIONS.containsKey(session)) {
            return null;
        }
        return signer(body, session);
    }

    /**
     * The subject of the signer of an S/MIME message whose signature verifies and, when
     * expectedContent is given, whose content is that text; else null.
     */
    private static String signer(byte[] body, String expectedContent) {
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(body));
            SMIMESigned signed = new SMIMESigned((MimeMultipart) msg.getContent());
            CertStore certs = signed.getCertificatesAndCRLs("Collection", "BC");
            String subject = null;
            for (Object o : signed.getSignerInfos().getSigners()) {
                SignerInformation si = (SignerInformation) o;
                X509Certificate cert = (X509Certificate) certs.getCertificates(si.getSID()).iterator().next();
                cert.checkValidity();
                if (!si.verify(cert, "BC")) {
                    return null;
                }
                subject = cert.getSubjectX500Principal().getName();
            }
            if (expectedContent != null) {
                String content = new String(read(signed.getContent().getInputStream()), "ISO-8859-1").trim();
                if (!content.equals(expectedContent)) {
                    return null;
                }
            }
            return subject;
        } catch (Exception e) {
            return null;
        }
    }

    /** A request for activation sent encrypted: certificates and encrypted request in a zip. */
    private static boolean encryptedRequest(byte[] body) throws IOException {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body));
        boolean certs = false;
        boolean request = false;
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            byte[] data = read(zip);
            if (e.getName().equals("cert.p7b")) {
                try {
                    certs = !CertificateFactory.getInstance("X.509", "BC")
                        .generateCertificates(new ByteArrayInputStream(data)).isEmpty();
                } catch (Exception ex) {
                    return false;
                }
            } else if (e.getName().equals("datos_cifrados.cslc")) {
                request = data.length > 0;
            }
        }
        return certs && request;
    }

    private static String suscription(String subscriber) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        Integer used = USED.get(subscriber);
        return "<SUSCRIPTION_INFO><NAME>" + SERVICE + "</NAME>"
            + "<BEGIN>" + fmt.format(new Date(System.currentTimeMillis() - 30 * 86400000L)) + "</BEGIN>"
            + "<END>" + fmt.format(new Date(System.currentTimeMillis() + 335 * 86400000L)) + "</END>"
            + "<MAX_TOKENS>" + MAX_TOKENS + "</MAX_TOKENS>"
            + "<AVAILABLE_TOKENS>" + (MAX_TOKENS - (used == null ? 0 : used)) + "</AVAILABLE_TOKENS>"
            + "<RENEWAL>1</RENEWAL></SUSCRIPTION_INFO>";
    }

    /** A granted response with a token that links to the previous one. */
    private static synchronized byte[] token(TimeStampRequest req, String subscriber) throws Exception {
        BigInteger serial = BigInteger.valueOf(SERIAL.incrementAndGet());
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(lastHash);
        sha1.update(req.getMessageImprintDigest());
        sha1.update(serial.toByteArray());
        byte[] current = sha1.digest();
        ASN1EncodableVector link = new ASN1EncodableVector();
        link.add(new DEROctetString(lastHash));
        link.add(new DEROctetString(current));
        link.add(new DEROctetString(new byte[20]));
        Hashtable attrs = new Hashtable();
        DERObjectIdentifier oid = new DERObjectIdentifier(HASH_LINK_OID);
        attrs.put(oid, new Attribute(oid, new DERSet(new DERSequence(link))));
        TimeStampTokenGenerator gen = new TimeStampTokenGenerator(tsaKeys.getPrivate(), tsaCert,
            TSPAlgorithms.SHA1, POLICY, null, new AttributeTable(attrs));
        gen.setCertificatesAndCRLs(CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(Arrays.asList(tsaCert, caCert)), "BC"));
        TimeStampResponseGenerator respGen = new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED);
        byte[] resp = respGen.generate(req, serial, new Date(), "BC").getEncoded();
        lastHash = current;
        Integer used = USED.get(subscriber);
        USED.put(subscriber, used == null ? 1 : used + 1);
        return resp;
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
                }
            }
        }
        return result;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void xml(HttpExchange ex, String xml, String setCookie) throws IOException {
        reply(ex, 200, "text/xml; charset=ISO-8859-1", xml.getBytes("ISO-8859-1"), setCookie);
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body, String setCookie)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (setCookie != null) {
            ex.getResponseHeaders().set("Set-Cookie", setCookie);
        }
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
