/*
 * Encrypts a fixed UTF-8 text for chosen recipients through CryptoService's cipher service and
 * checks what each recipient can decrypt. Class setup issues three certificates from one throwaway
 * CA. Each is saved with its key in its own PKCS12 file under the class temp folder with password
 * "pw", and its private-key chain is read back through the certificate store service. encrypt and
 * decrypt wrap the stream calls, and decrypt returns the content name that the envelope carries.
 * Listed recipients must recover both content and name; a null name comes back null; a
 * non-recipient and non-envelope input must throw the matching exceptions.
 */
package com.syrinex.crypto.cipher;

import static org.junit.Assert.*;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.TestPKI;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.cipher.exception.RecipientNotFoundException;
import com.syrinex.crypto.exception.BadFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CipherServiceTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * eve is never a recipient; she exists only to be refused.
     */
    private static PrivateKeyCertificateChain ana, bob, eve;

    private final CipherService cipher = CryptoService.getCipherService();

    @BeforeClass
    public static void makeRecipients() throws Exception {
        KeyPair caKeys = TestPKI.keyPair();
        X509Certificate ca = TestPKI.root(caKeys, "CN=Cipher Test CA,C=ES");
        ana = chain("ana", ca, caKeys);
        bob = chain("bob", ca, caKeys);
        eve = chain("eve", ca, caKeys);
    }

    private static PrivateKeyCertificateChain chain(String cn, X509Certificate ca,
                    KeyPair caKeys) throws Exception {
        KeyPair keys = TestPKI.keyPair();
        // The file is named after cn, so each chain has its own file. It holds the key, its leaf
        // certificate issued by ca, and ca itself, all under "pw".
        File file = TestPKI.keyStore(new File(tmp.getRoot(), cn + ".p12"), "PKCS12", cn, "pw".toCharArray(),
                        keys.getPrivate(), TestPKI.issue(ca, caKeys.getPrivate(), keys.getPublic(), "CN=" + cn), ca);
        // Opened with the same "pw". [0] is the file's only key entry.
        return CryptoService.getCertificateStoreService("pw", file.getPath(), "PKCS12").getPrivateKeyCertificateChains()[0];
    }

    private byte[] encrypt(String name, CertificateChain[] recipients) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The content is always "secret data"; name may be null, and decrypt hands it back
        // unchanged.
        cipher.encrypt(new ByteArrayInputStream("secret data".getBytes("UTF-8")), name, recipients, out);
        return out.toByteArray();
    }

    private String decrypt(byte[] data, PrivateKeyCertificateChain recipient, ByteArrayOutputStream out)
                    throws Exception {
        // The key password matches the one used when chain stored the key; another password would
        // not open it.
        return cipher.decrypt(new ByteArrayInputStream(data), recipient, "pw".toCharArray(), out);
    }

    @Test
    public void eachRecipientDecryptsContentAndName() throws Exception {
        // One envelope addressed to two recipients; each must decrypt it on its own.
        byte[] envelope = encrypt("doc.txt", new CertificateChain[] {ana, bob });
        PrivateKeyCertificateChain[] recipients = {ana, bob };
        for (int i = 0; i < recipients.length; i++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertEquals("doc.txt", decrypt(envelope, recipients[i], out));
            assertEquals("secret data", out.toString("UTF-8"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With a null name, decrypt returns null but still writes the full content.
        assertNull("no name given", decrypt(encrypt(null, new CertificateChain[] {ana }), ana, out));
        assertEquals("secret data", out.toString("UTF-8"));
    }

    @Test
    public void otherKeysAndOtherDataAreRefused() throws Exception {
        byte[] envelope = encrypt("doc.txt", new CertificateChain[] {ana, bob });
        try {
            // eve's certificate is from the same CA but is not among the recipients, so decryption
            // must throw rather than write anything.
            decrypt(envelope, eve, new ByteArrayOutputStream());
            fail("eve is no recipient");
        } catch (RecipientNotFoundException expected) {
        }
        try {
            // MIME text with a header and body is valid MIME but not an envelope.
            decrypt("Content-Type: text/plain\r\n\r\nhello".getBytes("US-ASCII"), ana, new ByteArrayOutputStream());
            fail("not an envelope");
        } catch (BadFormatException expected) {
        }
    }
}
