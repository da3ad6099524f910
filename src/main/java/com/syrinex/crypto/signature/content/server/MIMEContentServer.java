package com.syrinex.crypto.signature.content.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.MIMEContentService;
import com.syrinex.crypto.signature.content.data.MIMEContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Clase abstracta para las implementaciones de servicios sobre contenidos MIME.
 */
public abstract class MIMEContentServer extends GenericBase
	implements MIMEContentService
{
	/**
	 * Extrae un contenido MIME desde un flujo de bytes.
	 * 
	 * @param contentStream Flujo desde el que se lee el contenido MIME.
	 * 
	 * @return Objeto representando un contenido MIME.
	 * 
	 * @throws BadFormatException con cualquier problema derivado de interpretar
	 * el flujo como un contenido MIME.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#readMIMEContent(InputStream)
	 */
	public MIMEContent readMIMEContent(InputStream contentStream)
		throws BadFormatException
	{
		// Every public method here follows one pattern: log entry, delegate to the matching do*
		// method, then log exit in finally. Checked exceptions the interface declares pass through
		// unchanged. Any other Exception is passed to buildIllegalStateException, logged as
		// thrown, and rethrown. Errors are not caught.
		String methodName = "readMIMEContent";
		// Only the stream object is logged, not its bytes, so logging never consumes the input.
		getLogger().entering(getClass().getName(), methodName, contentStream);
		MIMEContent result = null;
		
		try
		{
			result = doReadMIMEContent(contentStream);
		} catch (BadFormatException ex)
		{
			// Rethrown as is, with no throwing log entry, so callers can catch a parse failure by
			// its own type.
			throw ex;
		} catch (Exception ex)
		{
			// This also catches RuntimeExceptions raised by the implementation. Callers therefore
			// only see BadFormatException or IllegalStateException.
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			// Runs on both paths. After a failure, exit is logged with a null result, following
			// the throwing entry.
			getLogger().exiting(getClass().getName(), methodName, result);
		}
			
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #readMIMEContent(InputStream)
	 */
	protected abstract MIMEContent doReadMIMEContent(InputStream contentStream)
		throws BadFormatException;
	
	/**
	 * Construye un contenido MIME a partir de una parte de MIME.
	 * 
	 * @param bodyPart Nuevo cuerpo MIME.
	 * 
	 * @return Nuevo objeto con la información formateada.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#buildMIMEContent(MimeBodyPart)
	 */
	public MIMEContent buildMIMEContent(MimeBodyPart bodyPart)
	{
		String methodName = "buildMIMEContent";
		getLogger().entering(getClass().getName(), methodName, bodyPart);
		MIMEContent result = null;
		
		try
		{
			// doBuildMIMEContent may throw MessagingException, which this method does not declare.
			// It always ends up wrapped here.
			result = doBuildMIMEContent(bodyPart);
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #buildMIMEContent(MimeBodyPart)
	 */
	protected abstract MIMEContent doBuildMIMEContent(MimeBodyPart bodyPart)
		throws MessagingException;
	
	/**
	 * Construye un contenido MIME a partir de una matriz de partes de MIME.
	 * 
	 * @param bodyParts Matriz de nuevos cuerpos MIME.
	 * 
	 * @return Nuevo objeto con la información formateada.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#buildMIMEContent(MimeBodyPart[])
	 */
	public MIMEContent buildMIMEContent(MimeBodyPart[] bodyParts)
	{
		String methodName = "buildMIMEContent";
		getLogger().entering(getClass().getName(), methodName, bodyParts);
		MIMEContent result = null;
		
		try
		{
			// The implementation declares no checked exception, so only runtime failures reach
			// this catch.
			result = doBuildMIMEContent(bodyParts);
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #buildMIMEContent(MimeBodyPart[])
	 */
	protected abstract MIMEContent doBuildMIMEContent(MimeBodyPart[] bodyParts);
	
	/**
	 * Construye un contenido MIME a partir de una matriz de partes MIME y el
	 * tipo del nuevo MIME.
	 * 
	 * @param bodyParts Matriz de cuerpos MIME.
	 * @param subType Tipo MIME.
	 * 
	 * @return Nuevo objeto con la información formateada.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#buildMIMEContent(MimeBodyPart[], String)
	 */
	public MIMEContent buildMIMEContent(MimeBodyPart[] bodyParts, String subType)
	{
		String methodName = "buildMIMEContent";
		// With several arguments, entry is logged with one array holding them in parameter order.
		Object[] params = { bodyParts, subType };
		getLogger().entering(getClass().getName(), methodName, params);
		MIMEContent result = null;
		
		try
		{
			result = doBuildMIMEContent(bodyParts, subType);
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #buildMIMEContent(MimeBodyPart[], String)
	 */
	protected abstract MIMEContent doBuildMIMEContent(MimeBodyPart[] bodyParts,
					String subType);

	/**
	 * Construye un contenido MIME a partir de una matriz de partes MIME, el
	 * tipo del nuevo MIME y un separador de contenidos.
	 * 
	 * @param bodyParts Matriz de cuerpos MIME.
	 * @param subType Tipo MIME.
	 * @param boundary Cadena para separar las distintas partes dentro del
	 * MIME.
	 * 
	 * @return Nuevo objeto con la información formateada.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#buildMIMEContent(MimeBodyPart[], String, String)
	 */
	public MIMEContent buildMIMEContent(MimeBodyPart[] bodyParts, String subType,
					String boundary)
	{
		String methodName = "buildMIMEContent";
		Object[] params = { bodyParts, subType, boundary };
		getLogger().entering(getClass().getName(), methodName, params);
		MIMEContent result = null;
		
		try
		{
			result = doBuildMIMEContent(bodyParts, subType, boundary);
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #buildMIMEContent(MimeBodyPart[], String, String)
	 */
	protected abstract MIMEContent doBuildMIMEContent(MimeBodyPart[] bodyParts,
					String subType, String boundary);
	
	/**
	 * Construye un contenido MIME a partir de un fichero.
	 * 
	 * @param file Fichero a partir del cual se ha de construir el contenido
	 * MIME.
	 * 
	 * @return Nuevo objeto con la información formateada.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#buildMIMEContent(File)
	 */
	public MIMEContent buildMIMEContent(File file)
		throws IOException
	{
		String methodName = "buildMIMEContent";
		getLogger().entering(getClass().getName(), methodName, file);
		MIMEContent result = null;
		
		try
		{
			// FileNotFoundException is an IOException, so a missing file reaches the caller
			// unwrapped.
			result = doBuildMIMEContent(file);
		} catch (IOException ex)
		{
			// IOException is declared by this method and passes through. MessagingException from
			// attaching the file falls to the next catch and is wrapped.
			throw ex;
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #buildMIMEContent(File)
	 */
	protected abstract MIMEContent doBuildMIMEContent(File file)
		throws IOException, MessagingException;
	
	/**
	 * Construye un contenido MIME a partir de una matriz de ficheros.
	 * 
	 * @param files Matriz de ficheros a partir de los cuales se ha de construir
	 * el contenido MIME.
	 * 
	 * @return Nuevo objeto con la información formateada.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#buildMIMEContent(File[])
	 */
	public MIMEContent buildMIMEContent(File[] files)
		throws IOException
	{
		String methodName = "buildMIMEContent";
		getLogger().entering(getClass().getName(), methodName, files);
		MIMEContent result = null;
		
		try
		{
			// Same split as the single-file overload: IOException passes through,
			// MessagingException is wrapped.
			result = doBuildMIMEContent(files);
		} catch (IOException ex)
		{
			throw ex;
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #buildMIMEContent(File[])
	 */
	protected abstract MIMEContent doBuildMIMEContent(File[] files)
		throws IOException, MessagingException;
	
	/**
	 * Construye un contenido MIME a partir de una matriz de ficheros y el
	 * tipo del nuevo MIME.
	 * 
	 * @param files Matriz de ficheros desde los que se debe leer el MIME.
	 * @param subType Tipo del contenido MIME.
	 * 
	 * @return Nuevo objeto con la información formateada.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#buildMIMEContent(File[], String)
	 */
	public MIMEContent buildMIMEContent(File[] files, String subType)
		throws IOException
	{
		String methodName = "buildMIMEContent";
		Object[] params = { files, subType };
		getLogger().entering(getClass().getName(), methodName, params);
		MIMEContent result = null;
		
		try
		{
			result = doBuildMIMEContent(files, subType);
		} catch (IOException ex)
		{
			throw ex;
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #buildMIMEContent(File[], String)
	 */
	protected abstract MIMEContent doBuildMIMEContent(File[] files, String subType)
		throws IOException, MessagingException;
	
	/**
	 * Construye un contenido MIME a partir de una matriz de ficheros, el tipo
	 * de MIME y el separador de contenidos.
	 * 
	 * @param files Matriz de ficheros desde los que se debe leer el MIME.
	 * @param subType Tipo del contenido MIME.
	 * @param boundary Cadena para separar las distintas partes dentro del
	 * MIME.
	 * 
	 * @return Nuevo objeto con la información formateada.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#buildMIMEContent(File[], String, String)
	 */
	public MIMEContent buildMIMEContent(File[] files, String subType, String boundary)
		throws IOException
	{
		String methodName = "buildMIMEContent";
		Object[] params = { files, subType, boundary };
		getLogger().entering(getClass().getName(), methodName, params);
		MIMEContent result = null;
		
		try
		{
			result = doBuildMIMEContent(files, subType, boundary);
		} catch (IOException ex)
		{
			throw ex;
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #buildMIMEContent(File[], String, String)
	 */
	protected abstract MIMEContent doBuildMIMEContent(File[] files, String subType,
					String boundary)
		throws IOException, MessagingException;
	
	/**
	 * Escribe el contenido de un contenido MIME en un flujo de salida.
	 * 
	 * @param mimeContent Contenido MIME que se ha de almacenar.
	 * @param contentStream Flujo de salida al que se ha de mandar el contenido.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#saveMIMEContent(MIMEContent, OutputStream)
	 */
	public void saveMIMEContent(MIMEContent mimeContent, OutputStream contentStream)
		throws IOException
	{
		String methodName = "saveMIMEContent";
		Object[] params = { mimeContent, contentStream };
		getLogger().entering(getClass().getName(), methodName, params);
		
		try
		{
			doSaveMIMEContent(mimeContent, contentStream);
		} catch (IOException ex)
		{
			throw ex;
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			// The method is void, so exit is logged without a result.
			getLogger().exiting(getClass().getName(), methodName);
		}
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #saveMIMEContent(MIMEContent, OutputStream)
	 */
	protected abstract void doSaveMIMEContent(MIMEContent mimeContent,
					OutputStream contentStream)
	throws IOException, MessagingException;
	
	/**
	 * Escribe en un flujo de salida la información del cuerpo especificado
	 * como parámetro.
	 * 
	 * @param mimeContent Contenido MIME del que se ha de extraer la
	 * información.
	 * 
	 * @param bodyPartIndex Índice del cuerpo MIME al que se desea acceder.
	 * 
	 * @param contentStream Flujo de salida en el que se copia la información.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#saveMIMEContentData(MIMEContent, int, OutputStream)
	 */
	public void saveMIMEContentData(MIMEContent mimeContent, int bodyPartIndex,
					OutputStream contentStream)
		throws IOException
	{
		String methodName = "saveMIMEContentData";
		// The int is boxed so it can sit in the parameter array for the log call.
		Object[] params = { mimeContent, new Integer(bodyPartIndex), contentStream };
		getLogger().entering(getClass().getName(), methodName, params);
		
		try
		{
			// A runtime failure here, such as an index outside the body parts, is wrapped like any
			// other non-IO exception.
			doSaveMIMEContentData(mimeContent, bodyPartIndex, contentStream);
		} catch (IOException ex)
		{
			throw ex;
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName);
		}
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #saveMIMEContentData(MIMEContent, int, OutputStream)
	 */
	protected abstract void doSaveMIMEContentData(MIMEContent mimeContent, int bodyPartIndex,
					OutputStream contentStream)
	throws IOException, MessagingException;
	
	/**
	 * Guarda como ficheros los cuerpos contenidos en un contenido MIME.
	 * 
	 * @param mimeContent Contenido MIME desde el que se ha de escribir la
	 * información.
	 * 
	 * @param folder Carpeta en la que se han de guardar los ficheros.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#saveMIMEContentData(MIMEContent, File)
	 */
	public File[] saveMIMEContentData(MIMEContent mimeContent, File folder)
		throws IOException
	{
		String methodName = "saveMIMEContentData";
		Object[] params = { mimeContent, folder };
		getLogger().entering(getClass().getName(), methodName, params);
		File[] result = null;
		
		try
		{
			// IOException from creating the folder's files passes through. Other failures are
			// wrapped.
			result = doSaveMIMEContentData(mimeContent, folder);
		} catch (IOException ex)
		{
			throw ex;
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #saveMIMEContentData(MIMEContent, File)
	 */
	protected abstract File[] doSaveMIMEContentData(MIMEContent mimeContent,
					File folder)
	throws IOException, MessagingException;
	
	/**
	 * Une varios contenidos MIME en uno nuevo.
	 * 
	 * @param contents Cuerpos MIME que se han de unir en un nuevo contenido
	 * MIME.
	 * 
	 * @return Nuevo contenido MIME con todas las partes.
	 * 
	 * @see com.syrinex.crypto.signature.content.MIMEContentService#joinMIMEContents(MIMEContent[])
	 */
	public MIMEContent joinMIMEContents(MIMEContent contents[])
	{
		String methodName = "joinMIMEContents";
		getLogger().entering(getClass().getName(), methodName, contents);
		MIMEContent result = null;
		
		try
		{
			// doJoinMIMEContents declares IOException, but this method does not. Here, unlike the
			// file overloads, an IOException is wrapped in IllegalStateException as well.
			result = doJoinMIMEContents(contents);
		} catch (Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		} finally
		{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		
		return result;
	}
	
	/**
	 * Método específico de la implementación del servicio.
	 * 
	 * @see #joinMIMEContents(MIMEContent[])
	 */
	protected abstract MIMEContent doJoinMIMEContents(MIMEContent contents[])
		throws IOException, MessagingException;
}
