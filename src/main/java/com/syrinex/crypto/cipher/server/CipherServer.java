package com.syrinex.crypto.cipher.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.cipher.CipherService;
import com.syrinex.crypto.cipher.exception.RecipientNotFoundException;
import com.syrinex.crypto.exception.BadFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.mail.MessagingException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.mail.smime.SMIMEException;

/**
 * La clase que sirve de base para las implementaciones del
 * servicio de cifrado. Su utilidad es realizar el log de entradas y
 * salidas de los métodos, de manera coherente con el resto
 * de servidores.
 */
public abstract class CipherServer extends GenericBase implements CipherService {

    /**
     * Cifra datos.
     *
     * @param dataToCipher   El flujo de entrada con los datos a cifrar.
     * @param name           El nombre de los datos (opcional).
     * @param recipients     Los destinatarios de la comunicación, especificados como cadenas completas
     *                       de certificados. Se incluirá el certificado principal (clave pública)
     *                       de cada una de ellas par el cifrado.
     * @param dataCiphered   El flujo de salida para los datos cifrados.
     * @throws IOException                                     Error de entrada salida.
     */
	public void encrypt(InputStream dataToCipher, String name, CertificateChain[] recipients,
            OutputStream dataCiphered) throws IOException
    {
        String methodName = "encrypt";
        Object[] params = new Object[] { dataToCipher, name, recipients, dataCiphered };
        getLogger().entering(getClass().getName(), methodName, params);
        try
        {
        	doEncrypt(dataToCipher, name, recipients, dataCiphered);
        }
        catch (IOException ex)
        {
            // IOException is the declared exception, so it is rethrown unchanged and is not logged
            // as thrown.
            throw ex;
        }
        catch (Exception ex)
        {
            // Any checked failure other than IOException, such as GeneralSecurityException,
            // MessagingException or SMIMEException, and any runtime exception, is turned into an
            // unchecked IllegalStateException and logged before being thrown, so callers only need
            // to handle IOException.
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        }
        finally
        {
        	// Runs in finally, so every entry log gets a matching exit log, on success or failure.
        	getLogger().exiting(getClass().getName(), methodName);
        }
    }

	/**
	 * Implementations do the actual encryption; encrypt maps these checked exceptions as shown
	 * above.
	 */
	protected abstract void doEncrypt(InputStream dataToCipher, String name, CertificateChain[] recipients,
            OutputStream dataCiphered) throws IOException, GeneralSecurityException, MessagingException,
            SMIMEException;

    /**
     * Descifra datos.
     *
     * @param dataCiphered   El flujo de entrada con los datos a descifrar.
     * @param recipient      El destinatario que proporciona la recepción.
     * @param password       La contraseña de la clave privada del destinatario.
     * @param originalData   El flujo de salida para los datos descifrados.
     * @return El nombre con el que se marcaron los datos para el cifrado si lo hubo, o <code>null</code> en otro caso.
     *
     * @throws IOException                 Error de entrada salida.
     * @throws BadFormatException              Formato incorrecto de los datos cifrados.
     * @throws RecipientNotFoundException         No se encontró al destinatario de la comunicación, entre
     *          los destinatarios declarados en el cifrado.
     * @throws UnrecoverableKeyException   No se pudo recuperar la clave privada del destinatario.
     */
    public String decrypt(InputStream dataCiphered, PrivateKeyCertificateChain recipient, char[] password,
            OutputStream originalData) throws IOException, BadFormatException, UnrecoverableKeyException,
            RecipientNotFoundException
    {
        String methodName = "decrypt";
        // The password is replaced by a fixed mask in the logged parameters, so the private-key
        // password never reaches the log; the real array is still passed to doDecrypt.
        Object[] params = new Object[] { dataCiphered, recipient, "****", originalData };
        getLogger().entering(getClass().getName(), methodName, params);
        // Starts as null so the finally block can always log a value; after a failure the exit
        // entry shows null.
        String result = null;
        try
        {
            result = doDecrypt(dataCiphered, recipient, password, originalData);
        }
        catch (IOException ex)
        {
            // The four declared exception types pass through unchanged. These catch blocks must
            // stay above the catch of Exception, or that catch would take them.
            throw ex;
        }
        catch (BadFormatException ex)
        {
            throw ex;
        }
        catch (UnrecoverableKeyException ex)
        {
            throw ex;
        }
        catch (RecipientNotFoundException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Undeclared failures, such as MessagingException, CMSException or
            // NoSuchProviderException, are turned into an unchecked IllegalStateException and
            // logged before being thrown.
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        }
        finally
        {
        	// Logs the returned name, which may be null when the data carried no name.
        	getLogger().exiting(getClass().getName(), methodName, result);
        }
        return result;
    }

	/**
	 * Implementations return the stored data name, or null if there is none.
	 */
	protected abstract String doDecrypt(InputStream dataCiphered, PrivateKeyCertificateChain recipient,
            char[] password, OutputStream originalData) throws IOException, BadFormatException,
            UnrecoverableKeyException, MessagingException, CMSException, NoSuchProviderException,
            RecipientNotFoundException;

}
