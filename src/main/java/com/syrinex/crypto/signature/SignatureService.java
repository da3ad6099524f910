package com.syrinex.crypto.signature;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Servicio de Firma Digital.
 * Implementa la la interfaz para la aplicación Cliente.
 *
 */

public interface SignatureService
{
    /**
     * This is a compile-time constant, so code that uses it holds a copy of the value and must be
     * recompiled if it changes.
     */
    public static final String NAME = "SignatureService";

    /**
    * Devuelve un objeto de tipo <code>SignedData</code> para la conversión
    * o firma del <code>Content</code> especificado.
    *
    * @param content El contenido para convertir o firmar.
    * @return El objeto de firma digital con el contenido especificado.
    */
    public SignedData initSignedData(Content content);

    /**
     * Devuelve un objeto de tipo <code>SignedData</code> para fichero indicado
     * con el nombre de fichero especificado.
     *
     * @param filename El nombre de fichero donde iniciar el flujo de entrada.
     * @return El objeto de firma digital con el contenido del fichero pasado.
     * @throws IOException
     */
    public SignedData initSignedData(String filename) throws IOException;

    /**
     * Devuelve un objeto de tipo <code>SignedData</code> para la conversión
     * del fichero actualmente seleccionado, con el tipo especificado.
     *
     * @param fis          El flujo de entrada donde iniciar el flujo de entrada.
     * @param filename     El nombre de fichero a usar por defecto si es necesario.
     * @return            El objeto de firma digital con el contenido del flujo pasado.
     * @throws IOException
     */
    public SignedData initSignedData(InputStream fis, String filename) throws IOException;

    /**
     * Devuelve un objeto de tipo <code>SignedData</code> para la conversión
     * del fichero actualmente seleccionado, con el tipo especificado.
     *
     * @param fis          El flujo de entrada donde iniciar el flujo de entrada.
     * @param filename     El nombre de fichero a usar por defecto si es necesario.
     * @param format       El formato de sobre de la firma ("S/MIME", "CMS", "HTML - S/MIME").
     * @return            El objeto de firma digital con el contenido del flujo pasado.
     * @throws IOException
     */
    public SignedData initSignedData(InputStream fis, String filename,
            String format) throws IOException;

    /**
     * Guarda el objeto de firma digital en un flujo de salida.
     *
     * @param data El objeto de firma digital a guardar.
     * @param fos  El flujo de salida donde guardar la firma digital.
     * @throws IOException
     */
    public void saveSignedData(SignedData data, OutputStream fos) throws IOException;

    /**
     * Lee un fichero de tipo firma digital desde un nombre de fichero.
     *
     * @param filename El nombre de fichero desde el que leer el flujo de entrada.
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(String filename)
            throws IOException, BadFormatException;

    /**
     * Lee un fichero de tipo firma digital desde un nombre de fichero.
     *
     * @param filename El nombre de fichero desde el que leer el flujo de entrada.
     * @param format   El formato de sobre de la firma ("S/MIME", "CMS", "HTML - S/MIME").
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(String filename, String format)
            throws IOException, BadFormatException;

    /**
     * Lee un fichero de tipo firma digital desde un flujo de entrada.
     *
     * @param input           El flujo de entrada desde el que leer.
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(InputStream input)
            throws IOException, BadFormatException;

    /**
     * Lee un fichero de tipo firma digital desde un flujo de entrada.
     *
     * @param input           El flujo de entrada desde el que leer.
     * @param format          El formato de sobre de la firma ("S/MIME", "CMS", "HTML - S/MIME").
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(InputStream input, String format)
            throws IOException, BadFormatException;
    
    /**
     * Lee las firmas de un flujo de entrada sobre el objeto de contenido dado y las
     * devuelve en un <code>SignedData</code>.
     *
     * @param content         El objeto de contenido.
     * @param signatures      El flujo de entrada con las firmas realizadas sobre el contenido.
     * @return El objeto de firma digital obtenido.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(
            Content content, InputStream signatures)
            throws IOException, BadFormatException;
    
    /**
     * Descompone un objeto de firma digital con un <code>Content</code>, y otro objeto
     * de firma realizado sobre ese <code>Content</code>, con el formato dado.
     *
     * @param content         Los datos del contenido original en un flujo.
     * @param contentName     El nombre del contenido original.
     * @param signatures      Las firmas realizadas sobre el contenido, en un flujo.
     * @param format          El formato de sobre de la firma ("S/MIME", "CMS", "HTML - S/MIME").
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(InputStream content, String contentName,
            InputStream signatures, String format) throws IOException, BadFormatException;

    /**
     * Descompone un objeto de firma digital con un <code>Content</code>, y otro objeto
     * de firma realizado sobre ese <code>Content</code>.
     *
     * @param content         Los datos del contenido original en un flujo.
     * @param contentName     El nombre del contenido original.
     * @param signatures      Las firmas realizadas sobre el contenido, en un flujo.
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(InputStream content,
            String contentName, InputStream signatures) throws IOException, BadFormatException;

    /**
     * Guarda los datos contenidos en el objeto de firma digital <code>SignedData</code> dado.
     *
     * @param data El objeto de firma digital a guardar.
     * @param fos  El flujo de salida donde guardar los datos.
     * 
     * @throws IOException
     */
    public void saveSignedContent(SignedData data, OutputStream fos) throws IOException;

    /**
     * Guarda las firmas digitales codificadas en PKCS #7 contenidas en el
     * objeto de firma digital <code>SignedData</code> dado.
     *
     * @param data El objeto de firma digital a guardar.
     * @param fos  El flujo de salida donde guardar los datos.
     * 
     * @throws IOException
     */
    public void saveSignatures(SignedData data, OutputStream fos) throws IOException;

    /**
     * Exporta los datos y/o firmas a los formatos HTML y XHTML
     * para una salida lógica.
     *
     * @param data El objeto de firma digital a exportar.
     * @param fos  El flujo de salida donde exportar.
     * @throws IOException
     */
    public void exportToHTML(SignedData data, OutputStream fos) throws IOException;

    /**
     * Exporta los datos y/o firmas a los formatos HTML y XHTML
     * para una salida lógica.
     *
     * @param data El objeto de firma digital a exportar.
     * @param fos  El flujo de salida donde exportar.
     * @param xsl  La URL de la hoja de estilo XSL, o <code>null</code> para usar la de
     *             por defecto.
     * @throws IOException
     */
    public void exportToHTML(SignedData data, OutputStream fos, URL xsl) throws IOException;

    /**
     * Realiza la verificación técnica de firma y contenido del objeto
     * de firma electrónica, y exporta el resultado a los formatos HTML
     * y XHTML para una salida lógica.
     *
     * @param data El objeto de firma digital a verificar y exportar.
     * @param fos  El flujo de salida donde exportar.
     * @throws IOException
     */
    public void verifyToHTML(SignedData data, OutputStream fos) throws IOException;

    /**
     * Realiza la verificación técnica de firma y contenido del objeto
     * de firma electrónica, y exporta el resultado a los formatos HTML
     * y XHTML para una salida lógica.
     *
     * @param data El objeto de firma digital a verificar y exportar.
     * @param fos  El flujo de salida donde exportar.
     * @param xsl  La URL de la hoja de estilo XSL, o <code>null</code> para usar la de
     *             por defecto.
     * @throws IOException
     */
    public void verifyToHTML(SignedData data, OutputStream fos, URL xsl) throws IOException;

}
