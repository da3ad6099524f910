/*
 * Runs the authentication, identification and signature web services from CryptoService on
 * loopback ports, with the test acting as both the browser and the web site they talk to. setUp
 * makes a self-signed certificate for the user and loads its chain from an UBER key store. It then
 * starts an HttpServer on a free port that records each request's query, cookie and body by path.
 * That server answers /doc paths with their contents, /down with status 500, and every other path
 * with an OK line pointing to /welcome. Browser requests go through browse, or through a socket
 * written by hand with send and read with answer. Before a test calls waitForPetition, awaitFrame
 * confirms that an idle socket holds the service's own accept thread, so the call under test is
 * the one that takes the next browser.
 */
package com.syrinex.crypto.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.transport.TransportSignatureService;
import com.syrinex.crypto.transport.data.HttpConfiguration;
import com.syrinex.crypto.utils.CipherUtils;
import com.syrinex.crypto.web.authentication.WebAuthenticationService;
import com.syrinex.crypto.web.authentication.data.Petition;
import com.syrinex.crypto.web.identification.WebIdentificationService;
import com.syrinex.crypto.web.identification.data.CipherSecureList;
import com.syrinex.crypto.web.identification.data.SecureList;
import com.syrinex.crypto.web.signature.WebSignatureService;
import com.syrinex.crypto.web.signature.data.Document;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local web services on loopback, called as a browser does (redirects not followed), with a
 * web site made here that serves the documents and takes the services' answers. Pages put a bare
 * first item in the query ("?page&..."): the identification and signature services read the path
 * as the first field name.
 */
public class WebServicesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String PW = "pw";
    private static final SignatureService SIGNATURES = CryptoService.getSignatureService();
    /**
     * A cached pool, so each blocked browser request and each waiting service call gets its own
     * thread; shutdownNow in tearDown interrupts any that are left.
     */
    private static final ExecutorService BROWSERS = Executors.newCachedThreadPool();
    /** What the site got, by path: query, Cookie header ("" for none) and body. */
    private static final Map<String, String> queries = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> cookies = new ConcurrentHashMap<String, String>();
    private static final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private static X509Certificate cert;
    private static PrivateKeyCertificateChain chain;
    private static HttpServer site;
    /**
     * Base URL of the site, known only after the server has bound port 0.
     */
    private static String SITE;

    @BeforeClass
    public static void setUp() throws Exception {
        KeyPair keys = TestPKI.keyPair();
        cert = TestPKI.root(keys, "CN=Web User,C=ES");
        // One self-signed entry, so index 0 is the web user's chain and cert is its main
        // certificate.
        chain = CryptoService.getCertificateStoreService(PW, TestPKI.keyStore(tmp.newFile("u.ks"), "UBER",
                        "u", PW.toCharArray(), keys.getPrivate(), cert).getPath(), "UBER")
                        .getPrivateKeyCertificateChains()[0];
        // Port 0 lets the system choose a free port, and SITE is read back from the bound address.
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        SITE = "http://127.0.0.1:" + site.getAddress().getPort();
        site.createContext("/", (HttpExchange ex) -> {
            String path = ex.getRequestURI().getPath();
            // String.valueOf turns a missing query into "null", because ConcurrentHashMap rejects
            // null values.
            queries.put(path, String.valueOf(ex.getRequestURI().getRawQuery()));
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            cookies.put(path, cookie == null ? "" : cookie);
            // The body is read in full before the answer goes out, so bodies already holds a
            // posted signature when the poster gets its reply.
            bodies.put(path, IOUtils.toByteArray(ex.getRequestBody()));
            // A document path answers with its own path as content; any other path answers "OK"
            // and the welcome URL, which the identification tests expect as the redirect target.
            byte[] answer = (path.startsWith("/doc") ? "contents of " + path : "OK " + SITE + "/welcome")
                            .getBytes("UTF-8");
            // /down answers 500 so tests can check how services and callers handle a failing site.
            ex.sendResponseHeaders(path.equals("/down") ? 500 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        site.start();
    }

    @AfterClass
    public static void tearDown() {
        site.stop(0);
        BROWSERS.shutdownNow();
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the system pick a free port, which is released here for the service
        // to bind.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    /** A browser's GET; the future gives the status and Location of the answer. */
    private static Future<String> browse(final String url) {
        return BROWSERS.submit(() -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the test compares the 302 and its Location instead of
            // the page they lead to.
            conn.setInstanceFollowRedirects(false);
            return conn.getResponseCode() + " " + conn.getHeaderField("Location");
        });
    }

    /** The same answer as browse gives, read from a socket that sent its request by hand. */
    private static String answer(Socket socket) throws IOException {
        // Reads until the service closes the connection, so the service must close it after
        // answering.
        String[] lines = IOUtils.toString(socket.getInputStream(), "UTF-8").split("\r?\n");
        socket.close();
        // Takes the code from the status line and the URL from the second line, which must be the
        // Location header: "HTTP/1.1 302 Found" followed by "Location: X" gives "302 X".
        return lines[0].split(" ")[1] + " " + lines[1].substring("Location: ".length());
    }

    private static void send(Socket socket, int port, String path) throws IOException {
        // The request line and headers end with an empty line, so the service reads one complete
        // request.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + port
                        + "\r\nUser-Agent: Mozilla/5.0\r\nAccept: text/html;q=0.9\r\n\r\n").getBytes("UTF-8"));
    }

    /** Waits until some thread runs the method inside a frame of the given class and method. */
    private static void awaitFrame(String frame, String method) throws InterruptedException {
        // Checks every thread's stack up to 1000 times, 10 ms apart, for about ten seconds in all.
        for (int i = 0; i < 1000; i++) {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                String trace = Arrays.toString(stack);
                // Both texts are searched in one thread's printed stack but in no set order; for
                // frame X$WaitProcessThread.run and method readLine, that thread shows both run
                // and a readLine call.
                if (trace.contains(frame + "(") && trace.contains("." + method + "(")) {
                    return;
                }
            }
            Thread.sleep(10);
        }
        fail(frame + " never reached " + method);
    }

    /**
     * Each service also accepts in a thread of its own, started with it: a connection that has not
     * sent its request yet holds that thread, so the next browser reaches waitForPetition, and the
     * held connection's request then becomes the pending petition.
     */
    private static <T> Future<T> waitBesideTheAcceptThread(String impl, Callable<T> waitForPetition)
                    throws Exception {
        // The service's own accept thread must first be blocked reading the held socket, or it
        // could take the next browser instead of waitForPetition.
        awaitFrame(impl + "$WaitProcessThread.run", "readLine");
        // waitForPetition blocks, so it runs on a pool thread while the test goes on.
        Future<T> waiting = BROWSERS.submit(waitForPetition);
        // Returns only once that call is blocked in accept, so a browser started after this
        // reaches it.
        awaitFrame(impl + ".doWaitForPetition", "accept");
        return waiting;
    }

    private static <T> T pending(Callable<T> getPendentPetition) throws Exception {
        // getPendentPetition gives null until a petition is queued, so it is polled up to 1000
        // times, 10 ms apart.
        for (int i = 0; i < 1000; i++) {
            T petition = getPendentPetition.call();
            if (petition != null) {
                return petition;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no pending petition");
    }

    @Test
    public void servicesStartOnTheDefaultPortAndFinish() throws Exception {
        ServerSocket probe = null;
        try {
            // 8888 is the services' default port; if something else holds it, the test is skipped
            // instead of failed.
            probe = new ServerSocket(8888);
        } catch (BindException busy) {
            assumeTrue("port 8888 is free", false);
        } finally {
            if (probe != null) {
                probe.close();
            }
        }
        // start with no port binds the default port, which assertListening confirms.
        WebAuthenticationService auth = CryptoService.getWebAuthenticationService();
        auth.start();
        assertTrue(auth.isConnected());
        assertListening(8888);
        auth.finish();
        assertFalse(auth.isConnected());
        WebIdentificationService ident = CryptoService.getWebIdentificationService();
        ident.start();
        assertListening(8888);
        ident.finish();
        assertFalse(ident.isConnected());
        // The signature service binds 8888 next, so the identification service must have released
        // the port first.
        awaitFree(8888);
        WebSignatureService sign = CryptoService.getWebSignatureService();
        sign.start();
        assertTrue(sign.isConnected());
        assertListening(8888);
        sign.finish();
        assertFalse(sign.isConnected());
    }

    /** finish closes the socket, but the port is freed only when the accepting thread leaves. */
    private static void awaitFree(int port) throws Exception {
        // Tries to bind up to 501 times, 10 ms apart (about five seconds), and then rethrows the
        // last BindException.
        for (int i = 0;; i++) {
            try {
                new ServerSocket(port).close();
                return;
            } catch (BindException busy) {
                if (i == 500) {
                    throw busy;
                }
                Thread.sleep(10);
            }
        }
    }

    private static void assertListening(int port) throws IOException {
        try {
            // A bind that succeeds shows that nothing holds the port, so the test fails.
            new ServerSocket(port).close();
            fail("nothing listens on " + port);
        } catch (BindException expected) {
            // the service holds the port
        }
    }

    @Test
    public void authenticationRedirectsTheBrowserAndPostsTheSignedSession() throws Exception {
        WebAuthenticationService auth = CryptoService.getWebAuthenticationService();
        // A fresh free port for each test keeps the services from clashing with each other and
        // with 8888.
        int port = freePort();
        auth.start(port);
        try {
            // The query gives the authentication page, the session id, and the return URL the
            // browser is redirected to.
            Future<String> browser = browse("http://127.0.0.1:" + port + "/test1?authenticationurl="
                            + enc(SITE + "/login") + "&idsession=S-42&returnurl=" + enc(SITE + "/back"));
            // waitForPetition returns once the browser's request has been read, and the browser's
            // 302 to returnurl is checked afterwards.
            Petition petition = auth.waitForPetition();
            assertEquals(SITE + "/login", petition.getAuthenticationURL());
            assertEquals("S-42", petition.getIdSession());
            assertEquals("302 " + SITE + "/back", browser.get(10, TimeUnit.SECONDS));

            // processPetition signs with the chain and posts the signed data to the authentication
            // URL, so the site stores it as the body of /login.
            auth.processPetition(petition, chain, PW);
            SignedData login = SIGNATURES.readSignedData(new ByteArrayInputStream(bodies.get("/login")));
            assertTrue(login.getSignatures()[0].verify());
            assertEquals(cert, login.getSignatures()[0].getMainCertificate());
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            SIGNATURES.saveSignedContent(login, signed);
            // The signed content must end with the session id S-42.
            assertTrue(signed.toString("UTF-8").endsWith("S-42"));

            try {
                auth.processPetition(petition, chain, "wrong");
                fail("signed with a wrong password");
            } catch (SevereException ex) {
                // A wrong key password shows up as an UnrecoverableKeyException two causes deep
                // inside the SevereException.
                assertTrue(ex.getCause().getCause() instanceof UnrecoverableKeyException);
            }
            // Aimed at /down, the post meets status 500, which processPetition reports as an
            // IOException.
            petition.setAuthenticationURL(SITE + "/down");
            try {
                auth.processPetition(petition, chain, PW);
                fail("the site's error was not reported");
            } catch (IOException expected) {
                // the authentication page answered 500
            }
        } finally {
            auth.finish();
        }
    }

    @Test
    public void identificationSendsTheMessageAndRedirectsToTheSitesAnswer() throws Exception {
        final WebIdentificationService ident = CryptoService.getWebIdentificationService();
        int port = freePort();
        ident.start(port);
        String base = "http://127.0.0.1:" + port;
        String pages = "&identificationurl=" + enc(SITE + "/ident") + "&identificationerrorurl="
                        + enc(SITE + "/error");
        // Held open with no request, so the service's own accept thread stays blocked reading it.
        Socket held = new Socket("127.0.0.1", port);
        try {
            Future<com.syrinex.crypto.web.identification.data.Petition> waiting = waitBesideTheAcceptThread(
                            "WebIdentificationServerImpl", ident::waitForPetition);
            // This request, with id S1 and cookie jsession=7, becomes the petition handed to the
            // waiting call.
            Future<String> plain = browse(base + "/identification?page" + pages + "&id=S1&cookie="
                            + enc("jsession=7"));
            com.syrinex.crypto.web.identification.data.Petition first = waiting.get(10, TimeUnit.SECONDS);
            assertEquals("S1", first.getId());
            assertEquals("jsession=7", first.getCookie());
            // The held socket now sends a level 1 request, which its accept thread puts on the
            // pending list because no waiter takes it.
            send(held, port, "/identificationsecurelevel1?page" + pages + "&id=F701B3277F0F566D");
            com.syrinex.crypto.web.identification.data.Petition secure = pending(ident::getPendentPetition);
            assertEquals(1, secure.getLevelSecure());
            // getPendentPetition takes the petition off the list, so a second call finds nothing.
            assertNull("the petition is in process", ident.getPendentPetition());

            // Sends the message to identificationurl with the petition's cookie, then redirects
            // the browser to the site's answer, here /welcome.
            ident.processPetition(first, "alice");
            assertEquals("302 " + SITE + "/welcome", plain.get(10, TimeUnit.SECONDS));
            assertEquals("id=alice&idsession=S1", queries.get("/ident"));
            assertEquals("jsession=7", cookies.get("/ident"));

            // Secure level 1: the message is ciphered with a password of the secure list, whose
            // position goes inside the session id; the site deciphers it with the same list.
            ident.processPetition(secure, "bob");
            assertEquals("302 " + SITE + "/welcome", answer(held));
            // The secure query has the form id=<cipher>&idsession=<id>, so splitting on = and &
            // puts the cipher at index 1 and the session id at index 3.
            String[] sent = queries.get("/ident").split("[=&]");
            CipherSecureList read = new CipherSecureList(sent[1], sent[3], CipherSecureList.DECIPHER);
            assertEquals("bob", read.getKey());
            assertEquals("F701B3277F0F566D", read.getID());

            // An empty message sends the browser to the error page; /test redirects to its url.
            Future<String> third = browse(base + "/identification?page" + pages + "&id=S3");
            // No waiter is blocked now, so the third request is queued, and an empty message
            // answers it.
            ident.processPetition(pending(ident::getPendentPetition), "");
            assertEquals("302 " + SITE + "/error", third.get(10, TimeUnit.SECONDS));
            assertEquals("302 " + SITE + "/ping", browse(base + "/test?page&url=" + enc(SITE + "/ping"))
                            .get(10, TimeUnit.SECONDS));
        } finally {
            ident.finish();
        }
    }

    @Test
    public void secureListsKeepTheirPasswordsAndCipherWithThePositionInTheId() throws Exception {
        // A default SecureList holds 100 passwords.
        assertEquals(100, new SecureList().getMax());
        // With position 7, the id "F701B3277F" becomes "F70071B3277F": the two digits 07 go in
        // after its first three characters.
        CipherSecureList sent = new CipherSecureList("31081b06", "F701B3277F", CipherSecureList.CIPHER, 7);
        assertEquals("F70071B3277F", sent.getID());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The cipher, decoded from hex, is decrypted back to the message by the password at
        // position 7 of the list.
        assertTrue(CipherUtils.decrypt(new SecureList(7).getTextSelected(),
                        new ByteArrayInputStream(Hex.decode(sent.getKey())), plain));
        assertEquals("31081b06", plain.toString());
        // DECIPHER reads the position back out of the id and returns the message.
        assertEquals("31081b06", new CipherSecureList(sent.getKey(), sent.getID(), CipherSecureList.DECIPHER)
                        .getKey());
        // The position 08 names another password, which does not give the message back.
        assertFalse("31081b06".equals(new CipherSecureList(sent.getKey(), "F70081B3277F",
                        CipherSecureList.DECIPHER).getKey()));
    }

    @Test
    public void signatureDownloadsTheDocumentAndItsSignatureIsSentWhereThePageSaid() throws Exception {
        final WebSignatureService sign = CryptoService.getWebSignatureService();
        int port = freePort();
        sign.start(port);
        String base = "http://127.0.0.1:" + port;
        Socket held = new Socket("127.0.0.1", port);
        try {
            Future<Document> waiting = waitBesideTheAcceptThread("WebSignatureServerImpl",
                            sign::waitForPetition);
            // urltosigned makes the service download the document from the site with the page's
            // cookie; sendtohttp sets where the signature goes.
            Future<String> browser = browse(base + "/signature?page&urltosigned=" + enc(SITE + "/doc/contract.txt")
                            + "&sendtohttp=" + enc(SITE + "/inbox") + "&cookie=" + enc("sid=9")
                            + "&id=D1&returnurl=" + enc(SITE + "/back"));
            // The document reaches the waiting call, named here after the URL's last segment,
            // contract.txt.
            Document doc = waiting.get(10, TimeUnit.SECONDS);
            assertEquals("302 " + SITE + "/back", browser.get(10, TimeUnit.SECONDS));
            assertEquals("contract.txt", doc.getDocumentName());
            assertTrue(doc.isDocument() && doc.isSendToHttp());
            assertEquals("contents of /doc/contract.txt", new String(doc.getElement(), "UTF-8"));
            assertEquals("sid=9", cookies.get("/doc/contract.txt"));

            // The hash request encodes the file name in ISO-8859-1, and the document name must
            // come back as the same text.
            send(held, port, "/signature?page&hashtosigned=" + enc(SITE + "/doc/h") + "&nametosigned="
                            + URLEncoder.encode("Factura ñ.pdf", "ISO-8859-1")
                            + "&sendtomail=ana@example.test&sendformat=CMS&returnurl=" + enc(SITE + "/back2"));
            assertEquals("302 " + SITE + "/back2", answer(held));
            // Sent through the held connection, this document goes to the pending list instead of
            // a waiter.
            Document hash = pending(sign::getPendentPetition);
            assertEquals("Factura ñ.pdf", hash.getDocumentName());
            assertTrue(hash.isHash() && hash.isSendToMail());
            assertEquals("ana@example.test", hash.getSendTo());
            assertEquals("CMS", hash.getSendFormat());
            assertEquals("contents of /doc/h", new String(hash.getElement(), "UTF-8"));
            assertNull("taken from the list", sign.getPendentPetition());

            // The caller signs the document and sends it, with the page's cookie, where it said.
            SignedData signed = SIGNATURES.initSignedData(new ByteArrayInputStream(doc.getElement()),
                            doc.getDocumentName());
            signed.addSignature(chain, PW);
            HttpConfiguration config = new HttpConfiguration();
            config.setUrl(doc.getSendTo());
            config.setCookie(doc.getCookie());
            TransportSignatureService transport = CryptoService.getTransportSignatureService(SIGNATURES);
            transport.connect(config);
            assertTrue(transport.send(signed, ""));
            assertEquals("sid=9", cookies.get("/inbox"));
            SignedData received = SIGNATURES.readSignedData(new ByteArrayInputStream(bodies.get("/inbox")));
            assertEquals("contract.txt", received.getContentFileName());
            assertTrue(received.getSignatures()[0].verify());
        } finally {
            sign.finish();
        }
    }

    @Test
    public void signatureGoesOnAfterADocumentItCannotDownload() throws Exception {
        final WebSignatureService sign = CryptoService.getWebSignatureService();
        int port = freePort();
        sign.start(port);
        // Every request here sends the browser back to /back, whatever the download gives.
        String page = "/signature?page&returnurl=" + enc(SITE + "/back") + "&urltosigned=";
        Socket held = new Socket("127.0.0.1", port);
        try {
            // The site answers 500 for /down: both accepting paths queue the document without content.
            Future<Document> waiting = waitBesideTheAcceptThread("WebSignatureServerImpl",
                            sign::waitForPetition);
            Future<String> browser = browse("http://127.0.0.1:" + port + page + enc(SITE + "/down"));
            // The download of /down met status 500, so the queued document has no content.
            assertNull(waiting.get(10, TimeUnit.SECONDS).getElement());
            assertEquals("302 " + SITE + "/back", browser.get(10, TimeUnit.SECONDS));
            send(held, port, page + enc(SITE + "/down"));
            assertEquals("302 " + SITE + "/back", answer(held));
            assertNull(pending(sign::getPendentPetition).getElement());

            // A later request still downloads normally, so the failed download did not stop the
            // service.
            Future<String> good = browse("http://127.0.0.1:" + port + page + enc(SITE + "/doc/next"));
            assertEquals("302 " + SITE + "/back", good.get(10, TimeUnit.SECONDS));
            assertEquals("contents of /doc/next",
                            new String(pending(sign::getPendentPetition).getElement(), "UTF-8"));
        } finally {
            sign.finish();
        }
    }

    @Test
    public void authenticationReportsABusyPortAndAnswersAnotherPath() throws Exception {
        WebAuthenticationService auth = CryptoService.getWebAuthenticationService();
        // The open socket keeps the port busy, so start must throw BindException.
        ServerSocket busy = new ServerSocket(0);
        try {
            auth.start(busy.getLocalPort());
            fail("started on a busy port");
        } catch (BindException expected) {
            // the caller hears that the port is taken
        } finally {
            busy.close();
        }
        int port = freePort();
        auth.start(port);
        try {
            // A path that carries no petition still wakes waitForPetition, which returns a
            // petition with a null session id.
            browse("http://127.0.0.1:" + port + "/favicon.ico");
            assertNull(auth.waitForPetition().getIdSession());
        } finally {
            auth.finish();
        }
    }

    /** A client that resets its connection in its request line, one that sends nothing, another path. */
    private static void failingClients(String impl, int port) throws Exception {
        Socket reset = new Socket("127.0.0.1", port);
        // The first client sends only the start of a request line and waits until a service thread
        // is blocked reading it.
        reset.getOutputStream().write("GET /".getBytes("UTF-8"));
        awaitFrame(impl + "$WaitProcessThread.run", "readLine");
        // Linger 0 makes close reset the connection instead of closing it normally.
        reset.setSoLinger(true, 0);
        reset.close();
        // The second client connects and closes without sending anything.
        new Socket("127.0.0.1", port).close();
        // The third client asks for a path that no petition uses.
        send(new Socket("127.0.0.1", port), port, "/favicon.ico");
    }

    @Test
    public void acceptThreadsGoOnAfterFailingClientsAndReadPostedForms() throws Exception {
        WebIdentificationService ident = CryptoService.getWebIdentificationService();
        WebSignatureService sign = CryptoService.getWebSignatureService();
        int port = freePort();
        int signPort = freePort();
        ident.start(port);
        sign.start(signPort);
        try {
            failingClients("WebIdentificationServerImpl", port);
            // setDoOutput turns the request into a POST, so the fields arrive in the body and not
            // in the query.
            Future<String> form = BROWSERS.submit(() -> {
                HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                                + "/identification").openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setDoOutput(true);
                conn.getOutputStream().write(("identificationurl=" + enc(SITE + "/member") + "&identificationerrorurl="
                                + enc(SITE + "/error") + "&id=S5&cookie=" + enc("sid=5")).getBytes("UTF-8"));
                return conn.getResponseCode() + " " + conn.getHeaderField("Location");
            });
            com.syrinex.crypto.web.identification.data.Petition posted = pending(ident::getPendentPetition);
            assertEquals("S5", posted.getId());
            ident.processPetition(posted, "carol");
            assertEquals("302 " + SITE + "/welcome", form.get(10, TimeUnit.SECONDS));

            // The same three clients are sent to the signature service, and a normal browser
            // request must still be served after them.
            failingClients("WebSignatureServerImpl", signPort);
            Future<String> browser = browse("http://127.0.0.1:" + signPort + "/signature?page&urltosigned="
                            + enc(SITE + "/doc/after") + "&returnurl=" + enc(SITE + "/back"));
            assertEquals("302 " + SITE + "/back", browser.get(10, TimeUnit.SECONDS));
            assertEquals("contents of /doc/after",
                            new String(pending(sign::getPendentPetition).getElement(), "UTF-8"));
        } finally {
            ident.finish();
            sign.finish();
        }
    }
}
