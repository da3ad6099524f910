/*
 * Exercises the transport service from CryptoService over HTTP and mail, using one signed document
 * built once in setUp and shared by every test. setUp builds a two-level certificate chain with
 * TestPKI and stores it in a PKCS12 key store in a temporary folder. It then signs the text
 * "contract" with the store's first private-key chain and starts the HTTP receiver and a GreenMail
 * server with SMTP and POP3. Tests get transports through connect, and assertSigned compares
 * whatever they read back with the shared signature. The mailbox is emptied before each test,
 * while the mail.smtp.port property stays set for the whole class.
 */
package com.syrinex.crypto.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.transport.data.Configuration;
import com.syrinex.crypto.transport.data.HttpConfiguration;
import com.syrinex.crypto.transport.data.MailSignatureConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.activation.DataHandler;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HttpReceiver;

import com.sun.net.httpserver.HttpServer;

/**
 * Sends and receives signed data through CryptoService's transport service: by HTTP to the
 * receiver stand-in, and by mail through GreenMail (SMTP on 3025, which the handler takes from
 * the system property mail.smtp.port; POP3 on the standard port 110, the only one the handler's
 * POP3 session uses).
 */
public class TransportSignatureServiceTest {

	/**
	 * A class rule, so the key store file lasts for every test in the class and is removed only
	 * after the class ends.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String BASE = "http://127.0.0.1:" + HttpReceiver.PORT;
	/**
	 * Kept as a constant because the GreenMailUtil helpers send through this setup directly,
	 * without the transport service.
	 */
	private static final ServerSetup SMTP = new ServerSetup(3025, "127.0.0.1", "smtp");
	private static final String BOB = "bob@localhost";

	private static HttpServer receiver;
	private static GreenMail greenMail;
	private static SignatureService sigService;
	/**
	 * The document every test sends and compares against; it is built once, so no test may add
	 * signatures to it.
	 */
	private static SignedData signed;

	@BeforeClass
	public static void setUp() throws Exception {
		// A root key pair and a leaf issued by it, so the stored chain holds two certificates.
		KeyPair caKeys = TestPKI.keyPair();
		X509Certificate root = TestPKI.root(caKeys, "CN=Transport CA");
		KeyPair keys = TestPKI.keyPair();
		X509Certificate cert = TestPKI.issue(root, caKeys.getPrivate(), keys.getPublic(), "CN=Alice");
		File ks = TestPKI.keyStore(new File(tmp.getRoot(), "alice.p12"), "PKCS12", "alice",
				"secret".toCharArray(), keys.getPrivate(), cert, root);
		sigService = CryptoService.getSignatureService();
		signed = sigService.initSignedData(new ByteArrayInputStream("contract".getBytes("UTF-8")), "contract.txt");
		// The store holds one private key, so index 0 is Alice's chain; the store and the key
		// share the password "secret".
		signed.addSignature(CryptoService.getCertificateStoreService("secret", ks.getPath(), "PKCS12")
				.getPrivateKeyCertificateChains()[0], "secret");

		receiver = HttpReceiver.start();
		// Set before any transport sends mail, since the mail handler reads its SMTP port from
		// this property; tearDown clears it so it does not outlive the class.
		System.setProperty("mail.smtp.port", "3025");
		greenMail = new GreenMail(new ServerSetup[] { SMTP, new ServerSetup(110, "127.0.0.1", "pop3") });
		greenMail.start();
		// The login bob/pw matches the user and password that the mail helper writes into each
		// configuration.
		greenMail.setUser(BOB, "bob", "pw");
	}

	@AfterClass
	public static void tearDown() {
		receiver.stop(0);
		greenMail.stop();
		System.clearProperty("mail.smtp.port");
	}

	@Before
	public void emptyMailbox() {
		// reset drops all messages and users, so the user is registered again; without this, mail
		// left by one test would change another test's counts.
		greenMail.reset();
		greenMail.setUser(BOB, "bob", "pw");
	}

	private static HttpConfiguration http(String url, String cookie) {
		HttpConfiguration config = new HttpConfiguration();
		config.setUrl(url);
		config.setCookie(cookie);
		return config;
	}

	private static MailSignatureConfiguration mail(String receiveHost, boolean inAttach) {
		MailSignatureConfiguration config = new MailSignatureConfiguration();
		config.setSendhost("127.0.0.1");
		config.setFrom("alice@localhost");
		config.setReceiveHost(receiveHost);
		config.setUser("bob");
		config.setPasword("pw");
		config.setSendInAttach(inAttach);
		return config;
	}

	/**
	 * Builds a fresh transport on the shared signature service and connects it before returning,
	 * so callers can send or receive at once.
	 */
	private static TransportSignatureService connect(Configuration config) throws Exception {
		TransportSignatureService transport = CryptoService.getTransportSignatureService(sigService);
		transport.connect(config);
		return transport;
	}

	private static void assertSigned(SignedData data) {
		assertEquals("contract.txt", data.getContentFileName());
		assertEquals(1, data.getSignatures().length);
		// The received signer certificate must equal the shared one, and verify then checks the
		// signature over the received content.
		assertEquals(signed.getSignatures()[0].getMainCertificate(), data.getSignatures()[0].getMainCertificate());
		assertTrue(data.getSignatures()[0].verify());
	}

	@Test
	public void httpPostsToTheConfiguredUrlWithTheCookieAndReadsItBack() throws Exception {
		TransportSignatureService transport = connect(http(BASE + "/inbox", "session=42"));
		// An empty address sends to the configured URL, here /inbox, with the configured cookie.
		assertTrue(transport.send(signed, ""));
		assertEquals("session=42", HttpReceiver.cookie("/inbox"));
		assertSigned(transport.receive());
		transport.disconnect();
	}

	@Test
	public void httpPostsToTheGivenAddressAndNoCookieWhenNoneIsSet() throws Exception {
		TransportSignatureService transport = connect(http(BASE + "/inbox", null));
		// A non-empty address takes the place of the configured URL: the post goes to /other, and
		// a second connection configured for /other reads it back.
		transport.send(signed, BASE + "/other");
		assertEquals("", HttpReceiver.cookie("/other"));
		assertSigned(connect(http(BASE + "/other", null)).receive());
	}

	@Test
	public void sendToAHostThatIsDownAndReceiveOfNothingFail() throws Exception {
		try {
			// Nothing listens on port 18099, so the connection is refused with IOException.
			connect(http(BASE + "/inbox", null)).send(signed, "http://127.0.0.1:18099/inbox");
			fail("sent to a closed port");
		} catch (IOException expected) {
			// the connection refused, as the handler declares
		}
		try {
			// Nothing was ever posted to /nothing-here, so receive throws SevereException instead
			// of returning null.
			connect(http(BASE + "/nothing-here", null)).receive();
			fail("received from a path with nothing posted");
		} catch (SevereException expected) {
		}
		// Nothing listens on 3026, so the send fails; finally puts 3025 back so the later tests
		// still reach GreenMail.
		System.setProperty("mail.smtp.port", "3026");
		try {
			connect(mail("", true)).send(signed, BOB);
			fail("sent to a closed SMTP port");
		} catch (SevereException expected) {
		} finally {
			System.setProperty("mail.smtp.port", "3025");
		}
		try {
			// only S/MIME signed data has a message body of its own
			connect(mail("", false)).send(sigService.initSignedData(new ByteArrayInputStream(
					"contract".getBytes("UTF-8")), "contract.txt", "CMS"), BOB);
			fail("sent CMS signed data as the body");
		} catch (SevereException expected) {
		}
	}

	@Test
	public void mailSendsAnAttachmentAndReceivesItFromTheMailbox() throws Exception {
		TransportSignatureService sender = connect(mail("", true));
		// With inAttach true, the signed data goes to bob as an attachment.
		assertTrue(sender.send(signed, BOB));
		sender.disconnect();

		MailSignatureConfiguration config = mail("127.0.0.1", false);
		TransportSignatureService transport = connect(config);
		// Connecting with a receiving configuration stores the mailbox count in it, so the count
		// reads 1 right after connect.
		assertEquals(1, config.getCount());
		assertSigned(transport.receive());
		// Once the only message has been read, a second receive returns null.
		assertNull(transport.receive());
		transport.disconnect();

		// the message read is deleted from the mailbox
		connect(config).disconnect();
		assertEquals(0, config.getCount());
	}

	@Test
	public void mailSendsInlineAsAnSmimeMessage() throws Exception {
		// With inAttach false the signed data is the message body, so the whole MIME message,
		// written out as bytes, must parse back as signed data.
		connect(mail("", false)).send(signed, BOB);
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertTrue(received[0].getContentType().startsWith("multipart/signed"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		received[0].writeTo(out);
		assertSigned(sigService.readSignedData(new ByteArrayInputStream(out.toByteArray())));
	}

	@Test
	public void receiveReturnsEachSignedAttachmentOnceAndKeepsTheOtherMessages() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		sigService.saveSignedData(signed, saved);
		// Four messages are queued in this order: plain text, an attachment holding the saved
		// signed data, one sent by the transport, and a plain text attachment.
		GreenMailUtil.sendTextEmail(BOB, "carol@localhost", "plain", "no signature", SMTP);
		// a body part first, the signed file second
		GreenMailUtil.sendAttachmentEmail(BOB, "carol@localhost", "signed", "see attached", saved.toByteArray(),
				"application/octet-stream", "contract_txt.slc", "signed", SMTP);
		connect(mail("", true)).send(signed, BOB);
		GreenMailUtil.sendAttachmentEmail(BOB, "carol@localhost", "notes", "see notes", "notes".getBytes("UTF-8"),
				"text/plain", "notes.txt", "notes", SMTP);

		MailSignatureConfiguration config = mail("127.0.0.1", true);
		TransportSignatureService transport = connect(config);
		assertEquals(4, config.getCount());
		assertSigned(transport.receive());
		assertSigned(transport.receive());
		assertNull(transport.receive());
		transport.disconnect();

		// only the two messages read are deleted
		connect(config).disconnect();
		// Of the four messages, the two signed ones are gone, which leaves the plain text message
		// and the notes attachment.
		assertEquals(2, config.getCount());
	}

	@Test
	public void receiveFindsTheSignedFileAfterAnInlinePartWithoutAName() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		sigService.saveSignedData(signed, saved);
		// A hand-built multipart whose first part is inline text with no file name, so receive
		// must look past it to the named second part.
		MimeBodyPart note = new MimeBodyPart();
		note.setText("see attached");
		note.setDisposition(Part.INLINE);
		MimeBodyPart file = new MimeBodyPart();
		file.setDataHandler(new DataHandler(new ByteArrayDataSource(saved.toByteArray(), "application/octet-stream")));
		file.setFileName("contract_txt.slc");
		MimeMultipart body = new MimeMultipart();
		body.addBodyPart(note);
		body.addBodyPart(file);
		// createTextEmail supplies the headers and addresses; its empty text body is then replaced
		// by the multipart.
		MimeMessage msg = GreenMailUtil.createTextEmail(BOB, "carol@localhost", "signed", "", SMTP);
		msg.setContent(body);
		GreenMailUtil.sendMimeMessage(msg);

		TransportSignatureService transport = connect(mail("127.0.0.1", true));
		assertSigned(transport.receive());
		transport.disconnect();
	}
}
