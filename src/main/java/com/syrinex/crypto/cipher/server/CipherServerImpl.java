/*
 * Wraps a stream in an S/MIME enveloped MIME part for one or more certificate holders, and unwraps
 * it again for one holder. doEncrypt reads the whole input and stores it as a base64 body part
 * with an optional file name. It then encrypts that part with AES-256-CBC under each recipient's
 * main certificate. doDecrypt parses the part, finds the entry matching the holder's certificate,
 * decrypts it with the private key and returns the stored file name. The inherited public encrypt
 * and decrypt wrap these two methods with logging and exception handling; main calls them directly
 * instead.
 */
package com.syrinex.crypto.cipher.server;

import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.cipher.exception.RecipientNotFoundException;
import com.syrinex.crypto.exception.BadFormatException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.util.encoders.Base64;

/**
 * Implementación del servicio de cifrado. Esta implementación genera y lee
 * paquetes S/MIME Enveloped Data cifrados con AES-256 en modo CBC.
 *
 */
public class CipherServerImpl extends CipherServer {

    protected void doEncrypt(InputStream dataToCipher, String name, CertificateChain[] recipients,
            OutputStream dataCiphered) throws IOException, GeneralSecurityException, MessagingException,
            SMIMEException
    {
        // The whole input is held in memory, and base64 grows it by a third, so 3000 input bytes
        // become 4000 encoded bytes.
        byte[] data = IOUtils.toByteArray(dataToCipher);
        byte[] dataEnc = Base64.encode(data);
        // The header declares the bytes as already base64-encoded, so the part keeps them as
        // given, and reading it back on decryption decodes them to the original bytes.
        InternetHeaders ih = new InternetHeaders();
        ih.setHeader("Content-Transfer-Encoding", "base64");
        MimeBodyPart mimePart = new MimeBodyPart(ih, dataEnc);
        // A null name leaves the part without a file name, so doDecrypt later returns null for it.
        if (name != null) mimePart.setFileName(name);

        // Iniciar la generación del S/MIME
        SMIMEEnvelopedGenerator gen = new SMIMEEnvelopedGenerator();
        for (int i=0; i<recipients.length; i++)
        {
            // Only each chain's main certificate is used; a null recipients array fails at the
            // loop with NullPointerException, which encrypt turns into IllegalStateException.
            gen.addKeyTransRecipient(recipients[i].getMainCertificate());
        }
        // The BC provider must be registered; otherwise generation fails with a security exception
        // that encrypt wraps in IllegalStateException.
        MimeBodyPart mp = gen.generate(mimePart, SMIMEEnvelopedGenerator.AES256_CBC, "BC");

        mp.writeTo(dataCiphered);
    }

	protected String doDecrypt(InputStream dataCiphered, PrivateKeyCertificateChain recipient,
            char[] password, OutputStream originalData) throws IOException, BadFormatException,
            UnrecoverableKeyException, NoSuchProviderException, RecipientNotFoundException
    {
        try
        {
            MimeBodyPart mp = null;
            SMIMEEnveloped enveloped;
            try
            {
                mp = new MimeBodyPart(dataCiphered);
                enveloped = new SMIMEEnveloped(mp);
            }
            catch (MessagingException ex1)
            {
                // Failures while parsing the MIME structure and the envelope get separate
                // messages, and both leave as BadFormatException before the outer handlers can see
                // them.
                throw new BadFormatException("Los datos no forman un paquete S/MIME Enveloped Data válido", ex1);
            }
            catch (Exception ex2)
            {
                throw new BadFormatException("Los datos no forman un contenido cifrado válido", ex2);
            }

            RecipientInformationStore recipients = enveloped.getRecipientInfos();
            // The holder is matched by the DER encoding of its main certificate's issuer plus its
            // serial number; with no match the caller gets RecipientNotFoundException rather than
            // a decryption error.
            RecipientId recId = new RecipientId();
            recId.setSerialNumber(recipient.getMainCertificate().getSerialNumber());
            recId.setIssuer(recipient.getMainCertificate().getIssuerX500Principal().getEncoded());
            RecipientInformation info = recipients.get(recId);
            if (info == null) throw new RecipientNotFoundException();

            // Obtener los datos no cifrados
            MimeBodyPart unciphered = new MimeBodyPart(info.getContentStream(
                    recipient.getPrivateKey(password), "BC").getContentStream());
            // Reading the part undoes its base64 transfer encoding, so originalData receives the
            // bytes that were encrypted.
            IOUtils.copy(unciphered.getInputStream(), originalData);

            // Obtener el nombre con el que se almacenaron los datos
            return unciphered.getFileName();
        }
        catch (CMSException ex)
        {
            // Handles CMS errors raised after parsing, while the recipient's content is being
            // decrypted.
            throw new BadFormatException("Los datos no forman un contenido cifrado válido", ex);
        }
        catch (MessagingException ex1)
        {
            throw new BadFormatException("Los datos cifrados no forman un contenido MIME válido", ex1);
        }
    }

    /**
     * Runs a round trip that uses the first detected certificate store and its first private-key
     * chain both as recipient and as decrypter; an empty result fails with
     * ArrayIndexOutOfBoundsException, which the catch below prints.
     */
    public static void main(String[] args)
    {
        try
        {
            CertificateStoreService certStoreSrv = CryptoService.detectCertificateStoreServices()[0];
            PrivateKeyCertificateChain privKeyChain = certStoreSrv.getPrivateKeyCertificateChains()[0];
            CipherServerImpl cipherService = new CipherServerImpl();
            FileInputStream dataToCipher = new FileInputStream("C:\\sample.zip");
            FileOutputStream dataCiphered = new FileOutputStream("C:\\test.cslc");

            // Cifrar el contenido
            CertificateChain[] certChains = { privKeyChain };
            // Calls the protected method directly, so none of CipherServer's logging or exception
            // wrapping applies here.
            cipherService.doEncrypt(dataToCipher, "test.txt", certChains, dataCiphered);
            dataToCipher.close();
            // The output must be closed before the file is reopened for reading, so that every
            // encrypted byte has been written.
            dataCiphered.close();

            // Descifrar el contenido
            FileInputStream dataCiphered2 = new FileInputStream("C:\\test.cslc");
            FileOutputStream origFile = new FileOutputStream("C:\\sample2.zip");
            String name = cipherService.doDecrypt(dataCiphered2, privKeyChain, "<keystore-password>".toCharArray(),
                    origFile);
            // Prints the name set at encryption, "test.txt", whatever file was actually encrypted.
            System.out.println("Name:" + name);
            dataCiphered2.close();
            origFile.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
