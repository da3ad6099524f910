package com.syrinex.crypto.signature.content;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.MIMEContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.internet.MimeBodyPart;

/**
 * Interfaz del servicio para el tratamiento de contenido MIME usado
 * para la compartición electrónica de documentos. Los documentos
 * que se empleen deberán estar codificados en MIME (<em>Multipurpose Internet Mail Extensions</em>)
 * según RFCs 2045, 2046 y 2047.
 * Esta interfaz proporciona los métodos necesarios para acceder al contenido MIME
 * y decodificarlo.
 *
 */
public interface MIMEContentService
{
    /** Lee Contenido MIME desde un flujo, y lo devuelve en un objeto de contenido
     *  para firma digital.
     *
     * @param is            El flujo de entrada.
     *
     * @return              El objeto de Contenido MIME obtenido.
     * @throws BadFormatException   Si el flujo de entrada no contiene datos MIME válidos.
     */
    public MIMEContent readMIMEContent(InputStream is) throws BadFormatException;

    /**
     * Construye el Contenido MIME recibiendo una única parte de
     * contenido MIME.
     *
     * @param bodyPart              El cuerpo que identifica al MIME Multipart.
     *
     * @return  El objeto de Contenido MIME.
     */
    public MIMEContent buildMIMEContent(MimeBodyPart bodyPart);
    
    /**
     * Construye el Contenido MIME recibiendo todas las partes de
     * contenido de un MIME Multipart.
     *
     * @param bodyParts             El cuerpo que identifica al MIME Multipart.
     *
     * @return  El objeto de Contenido MIME.
     */
    public MIMEContent buildMIMEContent(MimeBodyPart[] bodyParts);
    
    /**
     * Construye el Contenido MIME recibiendo todas las partes de
     * contenido de un MIME Multipart.
     *
     * @param bodyParts             El cuerpo que identifica al MIME Multipart.
     * @param subType               El sub-tipo MIME.
     * @return  El objeto de Contenido MIME.
     */
    public MIMEContent buildMIMEContent(MimeBodyPart[] bodyParts, String subType);

    /**
     * Construye el Contenido MIME recibiendo todas las partes de
     * contenido de un MIME Multipart.
     *
     * @param bodyParts             El cuerpo que identifica al MIME Multipart.
     * @param subType               El sub-tipo MIME.
     * @param boundary              El límite del MIME Multipart.
     * @return  El objeto de Contenido MIME.
     */
    public MIMEContent buildMIMEContent(MimeBodyPart[] bodyParts, String subType, String boundary);

    /** Construye Contenido MIME desde un fichero, y lo
     * devuelve en un objeto de Contenido MIME.
     *
     * @param file           El fichero de entrada.
     *
     * @return               El objeto de Contenido MIME.
     * @throws IOException   Si no se puede leer el fichero.
     */
    public MIMEContent buildMIMEContent(File file) throws IOException;

    /** Construye Contenido MIME desde una lista de ficheros, y lo
     * devuelve como un objeto de Contenido MIME.
     * Cada fichero representará un trozo de contenido 
     * en el contenido MIME generado.
     *
     * @param files          Los ficheros de entrada.
     *
     * @return               El objeto de Contenido MIME.
     * @throws IOException   Si no se puede leer algún fichero.
     */
    public MIMEContent buildMIMEContent(File[] files) throws IOException;
    
    /** Construye Contenido MIME desde una lista de ficheros, y lo
     * devuelve en un objeto de Contenido MIME.
     *
     * @param files          Los ficheros de entrada.
     * @param subType        El sub-tipo del objeto de contenido MIME.
     *
     * @return               El objeto de Contenido MIME.
     * @throws IOException   Si no se puede leer algún fichero.
     */
    public MIMEContent buildMIMEContent(File[] files, String subType) throws IOException;
    
    /** Construye Contenido MIME desde una lista de ficheros, y lo
     * devuelve en un objeto de Contenido MIME.
     *
     * @param files          Los ficheros de entrada.
     * @param subType       El sub-tipo del objeto de contenido MIME, por ejemplo:
     * 				<ul>
     * 					<li><code>mixed</code></li>
     * 					<li><code>parallel</code></li>
     * 					<li><code>alternative</code></li>
     * 					<li><code>digest</code></li>
     *  			</ul>
     * @param boundary       El límite del MIME multipart.
     *
     * @return               El objeto de Contenido MIME.
     * @throws IOException   Si no se puede leer algún fichero.
     */
    public MIMEContent buildMIMEContent(File[] files, String subType, String boundary) throws IOException;

    /**
     * Guarda el contenido MIME recibido en un flujo de salida.
     *
     * @param content El contenido MIME.
     * @param os El flujo donde se almacenará el MIME.
     * @throws IOException   Si no se puede escribir el fichero.
     */
    public void saveMIMEContent(MIMEContent content, OutputStream os) throws IOException;

    /**
     * Guarda la parte del contenido MIME recibido en un flujo de salida.
     *
     * @param content El contenido MIME.
     * @param index El índice de la parte del contenido MIME.
     * @param os El flujo donde se almacenará el MIME.
     * @throws IOException   Si no se puede escribir el fichero.
     */
    public void saveMIMEContentData(MIMEContent content, int index, OutputStream os) throws IOException;
    
    /**
     * Guarda la parte del MIMEContent en un fichero con el nombre
	 * proporcionado en el atributo <code>filename</code> del <em>ContentType</em>
     *
     * @param content El contenido MIME.
     * @param dir El directorio donde se almacenará el MIME.
     * @return Los ficheros recuperados del MIMEContent
     * @throws IOException   Si no se puede escribir el fichero.
     */
    public File[] saveMIMEContentData(MIMEContent content, File dir) throws IOException;
    
    /**
     * Une varios contenidos MIME en un único contenido MIME.
     *
     * @param contents Los contenidos MIME a unir.
     * @return El contenido MIME resultante.
     */
    public MIMEContent joinMIMEContents(MIMEContent[] contents);
}
