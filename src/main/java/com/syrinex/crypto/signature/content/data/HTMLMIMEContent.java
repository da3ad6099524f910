package com.syrinex.crypto.signature.content.data;

/**
 * Contenido MIME de firmas en formato HTML - S/MIME.
 *
 */
public interface HTMLMIMEContent extends MIMEContent
{
}
