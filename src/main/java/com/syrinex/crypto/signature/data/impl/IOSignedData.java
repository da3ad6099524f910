package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Datos firmados que se leen y escriben en su formato de sobre. Es el tipo con el que
 * trabaja SignatureServerImpl.
 *
 */
public interface IOSignedData extends SignedData
{
    /**
     * Toma como contenido a firmar el contenido dado.
     */
    public void readContent(Content content);

    /**
     * Toma como contenido a firmar los datos del stream.
     *
     * @param contentStream Datos a firmar.
     * @param contentName Nombre del contenido, o null.
     */
    public void readContentFromStream(InputStream contentStream, String contentName) throws IOException;

    /**
     * Lee contenido y firmas de un stream en el formato de sobre.
     */
    public void readSignatureFromStream(InputStream signatureStream) throws IOException, BadFormatException;

    /**
     * Lee las firmas de un stream sobre el contenido dado.
     */
    public void readSignedData(Content content, InputStream signatureStream) throws IOException, BadFormatException;

    /**
     * Lee las firmas de un stream sobre el contenido leído de otro stream.
     */
    public void readSignatureFromStreams(InputStream contentStream, String contentName, InputStream signatureStream)
            throws IOException, BadFormatException;

    /**
     * Escribe contenido y firmas en el formato de sobre.
     */
    public void writeTo(OutputStream out) throws IOException;

    /**
     * Escribe sólo las firmas.
     */
    public void writeSignaturesTo(OutputStream out) throws IOException;

    /**
     * Escribe sólo el contenido firmado.
     */
    public void writeSignedContentTo(OutputStream out) throws IOException;
}
