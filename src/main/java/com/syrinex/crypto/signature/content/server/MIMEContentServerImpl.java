package com.syrinex.crypto.signature.content.server;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.MIMEContentService;
import com.syrinex.crypto.signature.content.data.MIMEContent;
import com.syrinex.crypto.signature.content.data.impl.MIMEContentImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;

/**
 * Implementación de los servicios sobre contenidos MIME.
 */
public class MIMEContentServerImpl extends MIMEContentServer
{
	/** Instancia única de la clase. */
	private static MIMEContentService instance = null;
	
	
	/**
	 * Devuelve una instancia válida desde la que acceder a los servicios
	 * sobre contenidos MIME.
	 * 
	 * @return Instancia válida que implementa los servicios para contenidos
	 * MIME.
	 */
	public static synchronized MIMEContentService getMIMEContentService()
	{
		// The method is synchronized, so concurrent first calls create only one instance.
		if (instance == null)
			instance = new MIMEContentServerImpl();
		return instance;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doReadMIMEContent(InputStream)
	 */
	protected MIMEContent doReadMIMEContent(InputStream contentStream)
		throws BadFormatException
	{
		try
		{
			// The stream is parsed as one MIME entity, headers followed by content.
			MimeBodyPart bodyPart = new MimeBodyPart(contentStream);
			return buildContent(bodyPart);
		} catch (MessagingException ex)
		{
			// Parse errors become BadFormatException, which the base class passes to the caller
			// unwrapped.
			throw new BadFormatException(ex);
		}
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doBuildMIMEContent(MimeBodyPart)
	 */
	protected MIMEContent doBuildMIMEContent(MimeBodyPart bodyPart)
		throws MessagingException
	{
		return buildContent(bodyPart);
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doBuildMIMEContent(MimeBodyPart[])
	 */
	protected MIMEContent doBuildMIMEContent(MimeBodyPart bodyParts[])
	{
		return buildContent(bodyParts);
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doBuildMIMEContent(MimeBodyPart[], String)
	 */
	protected MIMEContent doBuildMIMEContent(MimeBodyPart bodyParts[], String subType)
	{
		return buildContent(bodyParts, subType);
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doBuildMIMEContent(MimeBodyPart[], String, String)
	 */
	protected MIMEContent doBuildMIMEContent(MimeBodyPart bodyParts[], String subType,
					String boundary)
	{
		return buildContent(bodyParts, subType, boundary);
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doBuildMIMEContent(File)
	 */
	protected MIMEContent doBuildMIMEContent(File file)
		throws IOException, MessagingException
	{
		// The existence check makes a missing file fail here with FileNotFoundException.
		if (!file.exists())
		{
			throw new FileNotFoundException(
							new StringBuffer().append("El fichero ").append(
											file.getAbsolutePath()).append(
											" no existe.").toString());
		}
		MimeBodyPart bp = new MimeBodyPart();
		bp.attachFile(file);
		return doBuildMIMEContent(bp);
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doBuildMIMEContent(File[])
	 */
	protected MIMEContent doBuildMIMEContent(File[] files)
		throws IOException, MessagingException
	{
		MimeBodyPart[] bodyParts = buildBodyPartsFromFiles(files);
		return doBuildMIMEContent(bodyParts);
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doBuildMIMEContent(File[], String)
	 */
	protected MIMEContent doBuildMIMEContent(File[] files, String subType)
		throws IOException, MessagingException
	{
		MimeBodyPart bodyParts[] = buildBodyPartsFromFiles(files);
		return doBuildMIMEContent(bodyParts, subType);
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doBuildMIMEContent(File[], String, String)
	 */
	protected MIMEContent doBuildMIMEContent(File[] files, String subType,
					String boundary)
		throws IOException, MessagingException
	{
		MimeBodyPart[] bodyParts = buildBodyPartsFromFiles(files);
		return doBuildMIMEContent(bodyParts, subType, boundary);
	}
	
	/**
	 * Construye una matriz de cuerpos de MIME a partir de una matriz de
	 * ficheros.
	 * 
	 * @param files Matriz de ficheros con los contenidos.
	 * @return Matriz de cuerpos de MIME con la información de los ficheros.
	 */
	protected MimeBodyPart[] buildBodyPartsFromFiles(File[] files)
		throws IOException, MessagingException
	{
		// Parts keep the order of the files. An empty array yields an empty array of parts. The
		// first missing file aborts the loop, and no parts are returned.
		MimeBodyPart[] bodyParts = new MimeBodyPart[files.length];
		for (int i = 0; i < files.length; i++)
		{
			if (!files[i].exists())
			{
				throw new FileNotFoundException(
								new StringBuffer().append("El fichero ").append(
												files[i].getAbsolutePath()).append(
												" no existe.").toString());
			}
			MimeBodyPart bp = new MimeBodyPart();
			bp.attachFile(files[i]);
			bodyParts[i] = bp;
		}
		return bodyParts;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doSaveMIMEContent(MIMEContent, OutputStream)
	 */
	protected void doSaveMIMEContent(MIMEContent mimeContent, OutputStream contentStream)
		throws IOException, MessagingException
	{
		// Without a boundary the content is treated as a single part, and only element 0 is
		// written.
		if (mimeContent.getBoundary() == null)
		{
			MimeBodyPart mimePart = mimeContent.getBodyParts()[0];
			mimePart.writeTo(contentStream);
		} else
		{
			/*
			 * Se genera un MimeMultipart con las partes y se escribe a través
			 * de un flujo que sustituye la cadena de separación generada por
			 * la indicada en el contenido.
			 */
			MimeMultipart mp = new MimeMultipart(mimeContent.getSubType());

			MimeBodyPart bodyParts[] = mimeContent.getBodyParts();
			for (int i = 0; i < bodyParts.length; i++)
				mp.addBodyPart(bodyParts[i]);

			byte[] crlf = new byte[]{ '\r', '\n' };

			String contentType = mp.getContentType();
			// The multipart creates its own boundary, and this code relies on it being quoted in
			// the Content-Type. 10 is the length of boundary=" so the index lands on its first
			// character. For example, in multipart/mixed; boundary="abc" it points at a, and the
			// substring up to the next quote is abc.
			int boundaryIndex = contentType.indexOf("boundary=\"");
			boundaryIndex += 10;
			String oldBoundary = contentType.substring(boundaryIndex,
							contentType.indexOf('"', boundaryIndex));
			// Both the header and the body go through this stream, so every delimiter, and the
			// boundary parameter in the header itself, carries the content's boundary.
			OutputStream out = new BoundaryTransformOutputStream(contentStream,
							oldBoundary, mimeContent.getBoundary());

			out.write(new StringBuffer().append("Content-Type: ").append(
							mp.getContentType()).toString().getBytes());
			// The two CRLFs end the header line and the header block.
			out.write(crlf);
			out.write(crlf);
			mp.writeTo(out);
			// flush() is used instead of close(), so the caller's stream stays open.
			out.flush();
		}
	}
	
	/**
	 * Escribe en un flujo de salida la información del cuerpo indicado.
	 * 
	 * @see #doSaveMIMEContentData(MIMEContent, int, OutputStream)
	 */
	protected void doSaveMIMEContent(MIMEContent mimeContent, int bodyPartIndex,
					OutputStream contentStream)
		throws IOException, MessagingException
	{
		doSaveMIMEContentData(mimeContent, bodyPartIndex, contentStream);
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doSaveMIMEContentData(MIMEContent, int, OutputStream)
	 */
	protected void doSaveMIMEContentData(MIMEContent mimeContent, int bodyPartIndex,
					OutputStream contentStream)
		throws IOException, MessagingException
	{
		MimeBodyPart bp = mimeContent.getBodyParts()[bodyPartIndex];
		// getInputStream gives the content with its transfer encoding removed. It is closed after
		// the copy; the output stream is left open.
		InputStream in = bp.getInputStream();
		try
		{
			IOUtils.copy(in, contentStream);
		} finally
		{
			in.close();
		}
	}
	
	/**
	 * Guarda como ficheros los cuerpos del contenido MIME.
	 * 
	 * @see #doSaveMIMEContentData(MIMEContent, File)
	 */
	protected File[] doSaveMIMEContent(MIMEContent mimeContent, File folder)
		throws IOException, MessagingException
	{
		return doSaveMIMEContentData(mimeContent, folder);
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doSaveMIMEContentData(MIMEContent, File)
	 */
	protected File[] doSaveMIMEContentData(MIMEContent mimeContent, File folder)
		throws IOException, MessagingException
	{
		MimeBodyPart[] bodyParts = mimeContent.getBodyParts();
		File[] result = new File[bodyParts.length];
		
		// The return value of mkdirs is ignored. An already existing folder is fine.
		folder.mkdirs();
		for (int i = 0; i < bodyParts.length; i++)
		{
			String fileName = bodyParts[i].getFileName();
			File bpFile = null;
			
			// Parts without a file name get a new unique file doc_*.dat in the folder. Parts with
			// the same file name write the same path: the later one overwrites the earlier, and
			// both result entries point to it.
			if (fileName == null)
				bpFile = File.createTempFile("doc_", ".dat", folder);
			else
				bpFile = resolveInFolder(folder, fileName);

			FileOutputStream fOut = null;
			InputStream in = null;
			try
			{
				fOut = new FileOutputStream(bpFile);
				in = bodyParts[i].getInputStream();
				IOUtils.copy(in, fOut);
				// close() is inside try so a failed final write is reported. closeQuietly covers
				// the exception path and the part's input stream.
				fOut.close();
			} finally
			{
				IOUtils.closeQuietly(fOut);
				IOUtils.closeQuietly(in);
			}
			result[i] = bpFile;
		}
		
		return result;
	}
	
	/**
	 * Construye el fichero de un cuerpo dentro de la carpeta indicada,
	 * comprobando que el nombre no lo sitúa fuera de ella.
	 */
	private File resolveInFolder(File folder, String fileName)
		throws IOException
	{
		// Canonicalising folder/"." gives the folder's own canonical path for the comparison
		// below.
		File base = new File(folder, ".").getCanonicalFile();
		File target = new File(folder, fileName);
		File parent = target.getCanonicalFile().getParentFile();
		// The loop walks up from the target's canonical parent until it meets the folder or runs
		// out. For folder /tmp/out, the name sub/a.txt reaches /tmp/out and is accepted. The name
		// ../x starts at /tmp, ends at null, and is rejected. Missing subfolders are not created,
		// so opening a nested name can still fail.
		while (parent != null && !parent.equals(base))
			parent = parent.getParentFile();
		if (parent == null)
		{
			throw new IOException(
							new StringBuffer().append("El nombre de fichero ").append(
											fileName).append(
											" no es válido.").toString());
		}
		// The non-canonical path under folder is returned.
		return target;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see com.syrinex.crypto.signature.content.server.MIMEContentServer#doJoinMIMEContents(MIMEContent[])
	 */
	protected MIMEContent doJoinMIMEContents(MIMEContent contents[])
		throws IOException, MessagingException
	{
		List mimeBodyParts = new LinkedList();
		
		for (int i = 0; i < contents.length; i++)
		{
			MIMEContent mimeContent = contents[i];
			// A single-part content contributes its part object itself.
			if (mimeContent.getBoundary() == null)
			{
				mimeBodyParts.add(mimeContent.getBodyParts()[0]);
			} else
			{
				MimeMultipart mp = new MimeMultipart(mimeContent.getSubType());

				MimeBodyPart bodyParts[] = mimeContent.getBodyParts();
				for (int j = 0; j < bodyParts.length; j++)
					mp.addBodyPart(bodyParts[j]);

				byte[] crlf = new byte[]{ '\r', '\n' };

				String contentType = mp.getContentType();
				int boundaryIndex = contentType.indexOf("boundary=\"");
				boundaryIndex += 10;
				String oldBoundary = contentType.substring(boundaryIndex,
								contentType.indexOf('"', boundaryIndex));

				// A multipart content is serialised in memory just as in doSaveMIMEContent, then
				// reparsed as one body part whose header carries the content's boundary.
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				
				OutputStream out = new BoundaryTransformOutputStream(bOut,
								oldBoundary, mimeContent.getBoundary());

				out.write(new StringBuffer().append("Content-Type: ").append(
								mp.getContentType()).toString().getBytes());
				out.write(crlf);
				out.write(crlf);
				mp.writeTo(out);
				out.flush();
				
				ByteArrayInputStream bIn = new ByteArrayInputStream(
					bOut.toByteArray()
				);
				
				MimeBodyPart bodyPart = new MimeBodyPart(bIn);
				mimeBodyParts.add(bodyPart);
			}
		}
		
		MimeBodyPart resultBodyParts[] = new MimeBodyPart[mimeBodyParts.size()];
		mimeBodyParts.toArray(resultBodyParts);
		
		// The joined content is built without a subtype or boundary. An empty array gives a
		// content with no parts.
		return buildContent(resultBodyParts);
	}
	
	/**
	 * Construye un contenido MIME a partir de una parte MIME.
	 * 
	 * @param bodyPart Cuerpo MIME.
	 * 
	 * @return Contenido MIME generado con la información del cuerpo MIME
	 * indicado.
	 * 
	 * @throws MessagingException con cualquier problema derivado de la gestión
	 * de la parte MIME como un contenido MIME.
	 */
	protected MIMEContent buildContent(MimeBodyPart bodyPart)
		throws MessagingException
	{
		return new MIMEContentImpl(bodyPart);
	}
	
	/**
	 * Construye un contenido MIME a partir de una matriz de partes MIME.
	 * 
	 * @param bodyParts Matriz de los cuerpos MIME.
	 * 
	 * @return Contenido MIME generado con la información de los cuerpos
	 * MIME indicados.
	 */
	protected MIMEContent buildContent(MimeBodyPart[] bodyParts)
	{
		return new MIMEContentImpl(bodyParts);
	}
	
	/**
	 * Construye un contenido MIME a partir de una matriz de partes MIME y el
	 * tipo de contenido al que debe corresponder.
	 * 
	 * @param bodyParts Matriz de los cuerpos MIME.
	 * @param subType Tipo de contenido MIME.
	 * 
	 * @return Contenido MIME generado con la información de los cuerpos
	 * MIME indicados.
	 */
	protected MIMEContent buildContent(MimeBodyPart[] bodyParts, String subType)
	{
		return new MIMEContentImpl(bodyParts, subType);
	}
	
	/**
	 * Construye un contenido MIME a partir de una matriz de partes MIME, el
	 * tipo de contenido al que debe corresponder y el separador de los
	 * contenidos que se ha de tener en cuenta en el volcado del contenido.
	 * 
	 * @param bodyParts Matriz de los cuerpos MIME.
	 * @param subType Tipo de contenido MIME.
	 * @param boundary Cadena de separación de contenidos para un MIME.
	 * 
	 * @return Contenido MIME generado con la información de los cuerpos
	 * MIME indicados.
	 */
	protected MIMEContent buildContent(MimeBodyPart[] bodyParts, String subType,
					String boundary)
	{
		return new MIMEContentImpl(bodyParts, subType, boundary);
	}
	
	// Flujo que sustituye una cadena de separación por otra al escribir
	class BoundaryTransformOutputStream extends FilterOutputStream
	{
		byte[] oldBoundary;
		byte[] newBoundary;
		/**
		 * Counts how many leading bytes of oldBoundary have matched so far.
		 */
		int byteEqualsCounter;
	
		BoundaryTransformOutputStream(OutputStream outStream, String oldBoundary,
						String newBoundary)
		{
			super(outStream);
			this.oldBoundary = oldBoundary.getBytes();
			this.newBoundary = newBoundary.getBytes();
		}
		
		/**
		 * FilterOutputStream routes the array writes to this method, so every byte is matched,
		 * including bytes inside body content. For example, with old abc and new XY, writing abc
		 * emits XY.
		 */
		public void write(int b)
		throws IOException
		{
			if (b == oldBoundary[byteEqualsCounter])
			{
				byteEqualsCounter++;
				if (byteEqualsCounter == oldBoundary.length)
				{
					out.write(newBoundary);
					byteEqualsCounter = 0;
				}
			} else
			{
				// On a mismatch the first pending byte is emitted. The other matched bytes and b
				// are fed back through write so that a new match can start inside them. With old
				// abc, the input aab ends with a counter of 2.
				if (byteEqualsCounter > 0)
				{
					byte[] boundaryRead = new byte[byteEqualsCounter];
					out.write(oldBoundary[0]);

					System.arraycopy(oldBoundary, 1, boundaryRead, 0, byteEqualsCounter - 1);
					boundaryRead[byteEqualsCounter - 1] = (byte)b;
					byteEqualsCounter = 0;
					write(boundaryRead);
				} else
					out.write(b);
			}
		}
	}
}
