package com.syrinex.crypto.signature.content;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.internet.MimeBodyPart;

/**
 * Servicio para construir, leer y guardar contenidos MIME de firmas HTML - S/MIME.
 * Funciona como MIMEContentService, pero con contenidos HTMLMIMEContent.
 *
 */
public interface HTMLMIMEContentService
{
    /**
     * Lee un contenido MIME de un stream.
     *
     * @throws BadFormatException Si los datos no forman un contenido MIME.
     */
    public HTMLMIMEContent readHTMLMIMEContent(InputStream contentStream) throws BadFormatException;

    /**
     * Construye un contenido con una parte MIME.
     */
    public HTMLMIMEContent buildHTMLMIMEContent(MimeBodyPart bodyPart);

    /**
     * Construye un contenido multipart con las partes dadas.
     */
    public HTMLMIMEContent buildHTMLMIMEContent(MimeBodyPart[] bodyParts);

    /**
     * Construye un contenido multipart con las partes y el subtipo dados.
     */
    public HTMLMIMEContent buildHTMLMIMEContent(MimeBodyPart[] bodyParts, String subType);

    /**
     * Construye un contenido multipart con las partes, el subtipo y el boundary dados.
     */
    public HTMLMIMEContent buildHTMLMIMEContent(MimeBodyPart[] bodyParts, String multipartSubtype,
            String multipartBoundary);

    /**
     * Construye un contenido con un fichero.
     */
    public HTMLMIMEContent buildHTMLMIMEContent(File file) throws IOException;

    /**
     * Construye un contenido multipart con los ficheros dados.
     */
    public HTMLMIMEContent buildHTMLMIMEContent(File[] files) throws IOException;

    /**
     * Construye un contenido multipart con los ficheros y el subtipo dados.
     */
    public HTMLMIMEContent buildHTMLMIMEContent(File[] files, String subType) throws IOException;

    /**
     * Construye un contenido multipart con los ficheros, el subtipo y el boundary dados.
     */
    public HTMLMIMEContent buildHTMLMIMEContent(File[] files, String multipartSubType, String multipartBoundary)
            throws IOException;

    /**
     * Guarda el contenido en un stream.
     */
    public void saveHTMLMIMEContent(HTMLMIMEContent mimeContent, OutputStream contentStream) throws IOException;

    /**
     * Guarda una parte del contenido en un stream.
     */
    public void saveHTMLMIMEContent(HTMLMIMEContent mimeContent, int bodyPartIndex, OutputStream contentStream)
            throws IOException;

    /**
     * Guarda las partes del contenido como ficheros de la carpeta dada.
     *
     * @return Los ficheros escritos.
     */
    public File[] saveHTMLMIMEContent(HTMLMIMEContent mimeContent, File folder) throws IOException;

    /**
     * Une varios contenidos en uno.
     */
    public HTMLMIMEContent joinHTMLMIMEContents(HTMLMIMEContent[] contents);
}
