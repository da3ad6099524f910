/*
 * Defines the public HTML MIME content service as logging wrappers around protected abstract hooks
 * that a subclass supplies. Each public method logs entry with its arguments, calls the matching
 * do-hook, and logs exit in a finally block. Unexpected exceptions become the
 * IllegalStateException from buildIllegalStateException, and that throw is logged. The stream read
 * lets BadFormatException pass unchanged, and the file-based build and save methods let
 * IOException pass unchanged. Every other exception, including MessagingException and runtime
 * errors, is wrapped. Extending MIMEContentServerImpl lets a subclass fill the hooks by reusing
 * its generic MIME operations.
 */
package com.syrinex.crypto.signature.content.server;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.HTMLMIMEContentService;
import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;
import com.syrinex.crypto.signature.content.data.MIMEContent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Each public method below pairs with one abstract hook of the same shape, so a new service
 * operation needs both halves and the same wrapper pattern.
 */
public abstract class HTMLMMEContentServer 
	extends MIMEContentServerImpl
	implements HTMLMIMEContentService {

	/** 
	 * Public methods from HTMLMIMEContentService
	 */

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#readHTMLMIMEContent(java.io.InputStream)
	 */
	public HTMLMIMEContent readHTMLMIMEContent(InputStream contentStream) 
		throws BadFormatException
	{
		// The name is kept in a local so the entering, throwing and exiting log calls all report
		// the same method.
		String methodName = "readHTMLMIMEContent";
		getLogger().entering(getClass().getName(), methodName, contentStream);
		// Starts null so the finally block can log it even when the hook throws.
		HTMLMIMEContent result = null;
		try{
			result = doReadHTMLMIMEContent(contentStream);
		}
		catch (BadFormatException ex){
			// Caught before the generic Exception handler so callers can tell bad input from other
			// failures. This path logs no throw, only the exit.
			throw ex;
		}
		catch (Exception ex){
			// Any other failure, runtime exceptions included, is replaced by an
			// IllegalStateException that is logged and then thrown.
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			// Runs on success and failure alike; after a failure it logs a null result.
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual readHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#readHTMLMIMEContent(java.io.InputStream)
	 */
	protected abstract HTMLMIMEContent doReadHTMLMIMEContent(InputStream contentStream)
		throws BadFormatException;

	
	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(javax.mail.internet.MimeBodyPart)
	 */
	public HTMLMIMEContent buildHTMLMIMEContent (MimeBodyPart bodyPart){
		String methodName = "buildHTMLMIMEContent";
		getLogger().entering(getClass().getName(), methodName, bodyPart);
		HTMLMIMEContent result = null;
		try{
			// The hook declares MessagingException but this method does not, so that exception
			// reaches callers only as IllegalStateException.
			result = doBuildHTMLMIMEContent(bodyPart);
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual buildHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(javax.mail.internet.MimeBodyPart)
	 */
	protected abstract HTMLMIMEContent doBuildHTMLMIMEContent(MimeBodyPart bodyPart)
		throws MessagingException;

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(javax.mail.internet.MimeBodyPart[])
	 */
	public HTMLMIMEContent buildHTMLMIMEContent (MimeBodyPart[] bodyParts){
		String methodName = "buildHTMLMIMEContent";
		getLogger().entering(getClass().getName(), methodName, bodyParts);
		HTMLMIMEContent result = null;
		try{
			// This hook declares no checked exception, so only runtime failures reach the catch
			// below.
			result = doBuildHTMLMIMEContent(bodyParts);
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual buildHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(javax.mail.internet.MimeBodyPart[])
	 */
	protected abstract HTMLMIMEContent doBuildHTMLMIMEContent(MimeBodyPart[] bodyParts);

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(javax.mail.internet.MimeBodyPart[], java.lang.String)
	 */
	public HTMLMIMEContent buildHTMLMIMEContent (MimeBodyPart[] bodyParts, String subType){
		String methodName = "buildHTMLMIMEContent";
		// Both arguments go into one array so a single entering call records them.
		Object[] params = new Object[]{bodyParts, subType};
		getLogger().entering(getClass().getName(), methodName, params);
		HTMLMIMEContent result = null;
		try{
			// A null subType is forwarded as is; the hook decides what it means.
			result = doBuildHTMLMIMEContent(bodyParts, subType);
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual buildHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(javax.mail.internet.MimeBodyPart[], java.lang.String)
	 */
	protected abstract HTMLMIMEContent doBuildHTMLMIMEContent(MimeBodyPart[] bodyParts, String subType);

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(javax.mail.internet.MimeBodyPart[], java.lang.String, java.lang.String)
	 */
	public HTMLMIMEContent buildHTMLMIMEContent (MimeBodyPart[] bodyParts, String multipartSubtype, String multipartBoundary)
	{
		String methodName = "buildHTMLMIMEContent";
		// Subtype and boundary are logged alongside the parts so a failed build can be traced to
		// its framing values.
		Object[] params = new Object[]{bodyParts, multipartSubtype, multipartBoundary};
		getLogger().entering(getClass().getName(), methodName, params);
		HTMLMIMEContent result = null;
		try{
			// A null multipartBoundary is forwarded unchanged; the hook decides whether to
			// generate one.
			result = doBuildHTMLMIMEContent(bodyParts, multipartSubtype, multipartBoundary);
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual buildHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(javax.mail.internet.MimeBodyPart[], java.lang.String, java.lang.String)
	 */
	protected abstract HTMLMIMEContent doBuildHTMLMIMEContent (	MimeBodyPart[] bodyParts, 
																String multipartSubtype, 
																String multipartBoundary);

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(java.io.File)
	 */
	public HTMLMIMEContent buildHTMLMIMEContent(File file)
		throws IOException 
	{
		String methodName = "buildHTMLMIMEContent";
		getLogger().entering(getClass().getName(), methodName, file);
		HTMLMIMEContent result = null;
		try{
			// If the hook throws FileNotFoundException, an IOException, the caller gets it
			// unchanged; if it throws MessagingException, the caller gets IllegalStateException.
			result = doBuildHTMLMIMEContent(file);
		}catch (IOException ex){
			// Rethrown before the generic catch so file errors keep their declared type; like the
			// BadFormatException path, no throw is logged.
			throw ex;
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual buildHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(java.io.File)
	 */
	protected abstract HTMLMIMEContent doBuildHTMLMIMEContent(File file)
		throws IOException, MessagingException;

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(java.io.File[])
	 */
	public HTMLMIMEContent buildHTMLMIMEContent(File[] files)
		throws IOException 
	{
		String methodName = "buildHTMLMIMEContent";
		getLogger().entering(getClass().getName(), methodName, files);
		HTMLMIMEContent result = null;
		try{
			// Same split as the single-file form: IOException passes through, while
			// MessagingException and runtime failures are wrapped.
			result = doBuildHTMLMIMEContent(files);
		}catch (IOException ex){
			throw ex;
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual buildHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(java.io.File[])
	 */
	protected abstract HTMLMIMEContent doBuildHTMLMIMEContent(File[] files)
		throws IOException, MessagingException;

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(java.io.File[], java.lang.String)
	 */
	public HTMLMIMEContent buildHTMLMIMEContent(File[] files, String subType) 
		throws IOException 
	{
		String methodName = "buildHTMLMIMEContent";
		// Packed into one array so a single entering call records both the files and the subtype.
		Object[] params = new Object[]{files, subType};
		getLogger().entering(getClass().getName(), methodName, params);
		HTMLMIMEContent result = null;
		try{
			// Forwards a null subType unchanged.
			result = doBuildHTMLMIMEContent(files, subType);
		}catch (IOException ex){
			throw ex;
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual buildHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(java.io.File[], java.lang.String)
	 */
	protected abstract HTMLMIMEContent doBuildHTMLMIMEContent(File[] files, String subType) 
		throws IOException, MessagingException;

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(java.io.File[], java.lang.String, java.lang.String)
	 */
	public HTMLMIMEContent buildHTMLMIMEContent(File[] files, String multipartSubType, String multipartBoundary) 
		throws IOException {
		String methodName = "buildHTMLMIMEContent";
		// All three arguments are packed for a single entering call.
		Object[] params = new Object[]{files, multipartSubType, multipartBoundary};
		getLogger().entering(getClass().getName(), methodName, params);
		HTMLMIMEContent result = null;
		try{
			// A null multipartBoundary is forwarded unchanged to the hook.
			result = doBuildHTMLMIMEContent(files, multipartSubType, multipartBoundary);
		}catch (IOException ex){
			// Keeps IOException's declared type for the caller, without logging a throw.
			throw ex;
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual buildHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#buildHTMLMIMEContent(java.io.File[], java.lang.String, java.lang.String)
	 */
	protected abstract HTMLMIMEContent doBuildHTMLMIMEContent(	File[] files, 
																String multipartSubType, 
																String multipartBoundary) 
		throws IOException, MessagingException;

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#saveHTMLMIMEContent(com.syrinex.crypto.signature.content.data.HTMLMIMEContent, java.io.OutputStream)
	 */
	public void saveHTMLMIMEContent(HTMLMIMEContent mimeContent, OutputStream contentStream) 
		throws IOException
	{
		String methodName = "saveHTMLMIMEContent";
		// Content and target stream are packed for a single entering call.
		Object[] params = new Object[]{mimeContent, contentStream};
		getLogger().entering(getClass().getName(), methodName, params);
		try{
			// The hook writes to the caller's stream; this wrapper neither flushes nor closes it.
			doSaveHTMLMIMEContent(mimeContent, contentStream);
		}catch (IOException ex){
			throw ex;
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			// Save returns nothing, so exit is logged without a result.
			getLogger().exiting(getClass().getName(), methodName);
		}
	}

	/**
	 * Custom method hook to provide the actual saveHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#saveHTMLMIMEContent(com.syrinex.crypto.signature.content.data.HTMLMIMEContent, java.io.OutputStream)
	 */
	protected abstract void doSaveHTMLMIMEContent(HTMLMIMEContent mimeContent, OutputStream contentStream)
		throws IOException,  MessagingException;	

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#saveHTMLMIMEContent(com.syrinex.crypto.signature.content.data.HTMLMIMEContent, int, java.io.OutputStream)
	 */
	public void saveHTMLMIMEContent(HTMLMIMEContent mimeContent, int bodyPartIndex, OutputStream contentStream) 
		throws IOException
	{
		String methodName = "saveHTMLMIMEContent";
		// The int index is boxed into an Integer so it fits in the Object array for logging.
		Object[] params = new Object[]{mimeContent, new Integer(bodyPartIndex), contentStream};
		getLogger().entering(getClass().getName(), methodName, params);
		try{
			// bodyPartIndex reaches the hook unchecked; any range rule is the hook's to enforce.
			doSaveHTMLMIMEContent(mimeContent, bodyPartIndex, contentStream);
		}catch (IOException ex){
			throw ex;
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			// Exit is logged without a result, whether the save succeeded or failed.
			getLogger().exiting(getClass().getName(), methodName);
		}
	}

	/**
	 * Custom method hook to provide the actual saveHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#saveHTMLMIMEContent(com.syrinex.crypto.signature.content.data.HTMLMIMEContent, int, java.io.OutputStream)
	 */
	protected abstract void doSaveHTMLMIMEContent(HTMLMIMEContent mimeContent, int bodyPartIndex, OutputStream contentStream)
		throws IOException, MessagingException;

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#saveHTMLMIMEContent(com.syrinex.crypto.signature.content.data.HTMLMIMEContent, java.io.File)
	 */
	public File[] saveHTMLMIMEContent(HTMLMIMEContent mimeContent, File folder) 
		throws IOException
	{
		String methodName = "saveHTMLMIMEContent";
		Object[] params = new Object[]{mimeContent, folder};
		getLogger().entering(getClass().getName(), methodName, params);
		// Holds the files the hook reports, logged on exit; stays null when the hook throws.
		File[] result = null;
		try{
			// The folder is passed on as given; this wrapper does not check that it exists.
			result = doSaveHTMLMIMEContent(mimeContent, folder);
		}catch (IOException ex){
			// IOException passes through with no throw log, like the other file-based methods.
			throw ex;
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual saveHTMLMIMEContent functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#saveHTMLMIMEContent(com.syrinex.crypto.signature.content.data.HTMLMIMEContent, java.io.File)
	 */
	protected abstract File[] doSaveHTMLMIMEContent(HTMLMIMEContent mimeContent, File folder)
		throws IOException, MessagingException;

	/**
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#joinHTMLMIMEContents(com.syrinex.crypto.signature.content.data.HTMLMIMEContent[])
	 */
	public HTMLMIMEContent joinHTMLMIMEContents(HTMLMIMEContent[] contents){
		String methodName = "joinHTMLMIMEContents";
		// The whole input array is logged as the entry argument.
		getLogger().entering(getClass().getName(), methodName, contents);
		HTMLMIMEContent result = null;
		try{
			// The hook takes MIMEContent[], and Java's array covariance lets the HTMLMIMEContent
			// array be passed as is.
			result = doJoinHTMLMIMEContents(contents);
		}catch (Exception ex){
			// The hook's IOException is not rethrown here, unlike the file methods, so it reaches
			// callers wrapped in IllegalStateException.
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			// Logs the joined content, or null when the join failed.
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Custom method hook to provide the actual joinHTMLMIMEContents functionality
	 *
	 * @see com.syrinex.crypto.signature.content.HTMLMIMEContentService#joinHTMLMIMEContents(com.syrinex.crypto.signature.content.data.HTMLMIMEContent[])
	 */
	protected abstract HTMLMIMEContent doJoinHTMLMIMEContents(MIMEContent[] contents) 
		throws IOException, MessagingException;
}
