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
     * @param internalType El tipo de contenido en el flujo de entrada.
     * @return            El objeto de firma digital con el contenido del flujo pasado.
     * @throws IOException
     */
    public SignedData initSignedData(InputStream fis, String filename,
            String internalType) throws IOException;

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
     * @param password La contraseña para desbloquear el fichero, si es necesario.
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(String filename, String password)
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
     * @param password        La contraseña para desbloquear el fichero, si es necesario.
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(InputStream input, String password)
            throws IOException, BadFormatException;
    
    /**
     * Descompone una fichero de contenido y lo convierte en un <code>SignedData</code>, con sólo
     * el objeto de contenido y sin ninguna firma.
     *
     * @param content         El objeto de contenido.
     * @param contentFor      El flujo de entrada con los datos del contenido.
     * @return El objeto de firma digital obtenido.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(
            Content content, InputStream contentFor)
            throws IOException, BadFormatException;
    
    /**
     * Descompone un objeto de firma digital con un <code>Content</code>, y otro objeto
     * de firma realizado sobre ese <code>Content</code>, con la contraseña dada.
     *
     * @param pkcs7 Datos a desencapsular en formato PKCS #7.
     * @param origContent     La identificación del contenido original.
     * @param contentTo       Los datos del fichero contenido en un flujo.
     * @param password        La contraseña para desbloquear el fichero, si es necesario.
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(InputStream pkcs7, String origContent,
            InputStream contentTo, String password) throws IOException, BadFormatException;

    /**
     * Descompone un objeto de firma digital con un <code>Content</code>, y otro objeto
     * de firma realizado sobre ese <code>Content</code>.
     *
     * @param pkcs7 Datos a desencapsular en formato PKCS #7.
     * @param origContent     La identificación del contenido original.
     * @param contentTo       Los datos del fichero contenido en un flujo.
     * @return El objeto de firma digital obtenido o <code>null</code> si no se pudo leer el fichero.
     * @throws IOException
     * @throws BadFormatException
     */
    public SignedData readSignedData(InputStream pkcs7,
            String origContent, InputStream contentTo) throws IOException, BadFormatException;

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
     * @param baseDir base donde buscar las hojas de estilo u otros componentes
     * 								del CryptoServer
     * @throws IOException
     */
    public void exportToHTML(SignedData data, OutputStream fos, URL baseDir) throws IOException;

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
     * @param baseDir base donde buscar las hojas de estilo u otros componentes
     * 								del CryptoServer
     * @throws IOException
     */
    public void verifyToHTML(SignedData data, OutputStream fos, URL baseDir) throws IOException;

}
