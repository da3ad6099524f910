package com.syrinex.crypto.signature.data;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;

import java.security.UnrecoverableKeyException;

/**
 * Datos firmados: un contenido junto con las firmas electrónicas realizadas sobre él.
 * Se obtienen del SignatureService (initSignedData / readSignedData).
 *
 */
public interface SignedData
{
    /**
     * Añade una firma simple con la clave privada de la cadena.
     *
     * @param privKeyCertChain Cadena de certificados con clave privada del firmante.
     * @param password Password de la clave privada.
     * @return La firma añadida.
     * @throws UnrecoverableKeyException Si el password no permite recuperar la clave.
     */
    public SignatureCertificateChain addSignature(PrivateKeyCertificateChain privKeyCertChain, String password)
            throws UnrecoverableKeyException;

    /**
     * Añade una firma simple con la clave privada de la cadena.
     *
     * @param privKeyCertChain Cadena de certificados con clave privada del firmante.
     * @param password Password de la clave privada.
     * @return La firma añadida.
     * @throws UnrecoverableKeyException Si el password no permite recuperar la clave.
     */
    public SignatureCertificateChain addSimpleSignature(PrivateKeyCertificateChain privKeyCertChain, char[] password)
            throws UnrecoverableKeyException;

    /**
     * Añade una firma con sello de tiempo obtenido del servidor de sello de tiempo dado.
     *
     * @param privKeyCertChain Cadena de certificados con clave privada del firmante.
     * @param password Password de la clave privada.
     * @param tsResponder Servidor de sello de tiempo.
     * @return La firma con sello de tiempo añadida.
     * @throws UnrecoverableKeyException Si el password no permite recuperar la clave.
     * @throws CommunicationException Si falla la comunicación con el servidor.
     * @throws BadFormatException Si la respuesta del servidor no es válida.
     */
    public TimestampedSignatureCertificateChain addTimestampedSignature(PrivateKeyCertificateChain privKeyCertChain,
            String password, TimestampResponder tsResponder)
            throws UnrecoverableKeyException, CommunicationException, BadFormatException;

    /**
     * @return Las firmas verificadas de los datos firmados.
     */
    public SignatureCertificateChain[] getSignatures();

    /**
     * @return El contenido firmado.
     */
    public Content getSignedContent();

    /**
     * @return El nombre del formato de firma (p.ej. CMS).
     */
    public String getSignatureFormatName();

    /**
     * @return El nombre del formato de sobre ("S/MIME", "CMS", "HTML - S/MIME").
     */
    public String getEnvelopeFormatName();

    /**
     * @return El nombre del fichero firmado, o null si no tiene.
     */
    public String getContentFileName();
}
