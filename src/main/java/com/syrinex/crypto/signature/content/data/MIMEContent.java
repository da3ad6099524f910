package com.syrinex.crypto.signature.content.data;

import javax.mail.internet.MimeBodyPart;

/**
 * Interfaz para acceder a objetos MIME para el tratamiento de contenido
 * MIME (<em>Multipurpose Internet Mail Extensions</em>).
 *
 */
public interface MIMEContent extends Content
{
    /**
     * Devuelve las partes del contenido MIME.
     *
     * @return  Devuelve el array de <code>MimeBodyPart</code> correspondiente
     * al contenido MIME.
     */
    public MimeBodyPart[] getBodyParts();
    
    /**
     * El boundary (i.e., separador) del contenido MIME Multipart.
     *
     * @return El boundary. 
     */
    public String getBoundary();
    
    /**
     * El sub-tipo del MIME Multipart.
     * @return El sub-tipo.
     */
    public String getSubType();
}
