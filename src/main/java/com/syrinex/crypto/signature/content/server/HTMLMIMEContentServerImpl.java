/*
 * Completes the HTML MIME content service by routing each HTML hook to the matching generic MIME
 * operation inherited from MIMEContentServerImpl. Each returned content is cast to
 * HTMLMIMEContent, and the save hooks pass their content straight through. The buildContent
 * overrides return HTMLMIMEContentImpl objects for each shape of input. Each cast depends on the
 * inherited operation returning an HTMLMIMEContent; any other MIMEContent makes it throw
 * ClassCastException. Callers get one shared instance from getHTMLMIMEContentService and reach
 * these hooks through the logging wrappers of HTMLMMEContentServer.
 */
package com.syrinex.crypto.signature.content.server;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.HTMLMIMEContentService;
import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;
import com.syrinex.crypto.signature.content.data.MIMEContent;
import com.syrinex.crypto.signature.content.data.impl.HTMLMIMEContentImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class HTMLMIMEContentServerImpl 
	extends HTMLMMEContentServer {

	private static HTMLMIMEContentService htmlMIMEContentServiceInstance = null;

	/**
	 * Singleton of HTMLMIMEContentService implementation getter 
	 * 
	 * @return 	One instance of a HTMLMIMEContentService implementation
	 */
	public synchronized static HTMLMIMEContentService getHTMLMIMEContentService(){
		// Same lazy singleton pattern as the CMS service: the class lock makes check and creation
		// atomic.
		if (htmlMIMEContentServiceInstance == null){
			htmlMIMEContentServiceInstance = new HTMLMIMEContentServerImpl();
		}

		return htmlMIMEContentServiceInstance;
	}
	
	protected HTMLMIMEContent doReadHTMLMIMEContent(InputStream contentStream)
		throws BadFormatException{
		// A ClassCastException here, like any failure other than BadFormatException, reaches the
		// caller of readHTMLMIMEContent as IllegalStateException.
		return (HTMLMIMEContent)super.doReadMIMEContent(contentStream);
	}

	protected HTMLMIMEContent doBuildHTMLMIMEContent(MimeBodyPart bodyPart)
		throws MessagingException{
		// The hook may throw MessagingException; the public buildHTMLMIMEContent wrapper turns it
		// into IllegalStateException.
		return (HTMLMIMEContent)super.doBuildMIMEContent(bodyPart);
	}

	protected HTMLMIMEContent doBuildHTMLMIMEContent (MimeBodyPart[] bodyParts){
		return (HTMLMIMEContent)super.doBuildMIMEContent(bodyParts);
	}

	protected HTMLMIMEContent doBuildHTMLMIMEContent(MimeBodyPart[] bodyParts, String subType)
	{
		return (HTMLMIMEContent)super.doBuildMIMEContent(bodyParts, subType);
	}

	protected HTMLMIMEContent doBuildHTMLMIMEContent(	MimeBodyPart[] bodyParts, 
														String subType, 
														String multipartBoundary)
	{
		// subType and multipartBoundary are forwarded unchanged, nulls included.
		return (HTMLMIMEContent)super.doBuildMIMEContent(bodyParts, subType, multipartBoundary);
	}

	protected HTMLMIMEContent doBuildHTMLMIMEContent(File file)
		throws IOException, MessagingException
	{
		// Calls doBuildMIMEContent without super, unlike the overloads above, so an override in a
		// further subclass would be used; the three array-of-files overloads below do the same.
		return (HTMLMIMEContent)doBuildMIMEContent(file);
	}

	protected HTMLMIMEContent doBuildHTMLMIMEContent(File[] files)
		throws IOException, MessagingException
	{
		// IOException from reading the files passes through the public wrapper unchanged;
		// MessagingException is wrapped there.
		return (HTMLMIMEContent)doBuildMIMEContent(files);
	}

	protected HTMLMIMEContent doBuildHTMLMIMEContent(File[] files, String subType)
		throws IOException, MessagingException
	{
		return (HTMLMIMEContent)doBuildMIMEContent(files, subType);
	}

	protected HTMLMIMEContent doBuildHTMLMIMEContent(File[] files, String subType, String multipartBoundary)
		throws IOException, MessagingException
	{
		return (HTMLMIMEContent)doBuildMIMEContent(files, subType, multipartBoundary);
	}

	protected void doSaveHTMLMIMEContent(HTMLMIMEContent htmlMIMEContent, OutputStream contentStream)
		throws IOException,  MessagingException
	{
		// The content is handed on as is, with no cast.
		super.doSaveMIMEContent(htmlMIMEContent, contentStream);
	}

	protected void doSaveHTMLMIMEContent(HTMLMIMEContent htmlMIMEContent, int bodyPartIndex, OutputStream contentStream) 
		throws IOException, MessagingException
	{
		// bodyPartIndex is passed on unchanged, with no range check in this class.
		super.doSaveMIMEContent(htmlMIMEContent, bodyPartIndex, contentStream);
	}

	protected File[] doSaveHTMLMIMEContent(HTMLMIMEContent htmlMIMEContent, File folder)
		throws IOException, MessagingException
	{
		// Returns whatever file array the inherited save produces, unchanged.
		return super.doSaveMIMEContent(htmlMIMEContent, folder);
	}

	protected HTMLMIMEContent doJoinHTMLMIMEContents(MIMEContent[] contents) 
		throws IOException, MessagingException
	{
		// Accepts any MIMEContent array, yet the joined result must be an HTMLMIMEContent for the
		// cast to succeed.
		return (HTMLMIMEContent)super.doJoinMIMEContents(contents);
	}

	protected MIMEContent buildContent(MimeBodyPart bodyPart) 
		throws MessagingException
	{
		// Only this single-part factory declares MessagingException; the array factories below
		// declare no checked exception.
		return new HTMLMIMEContentImpl(bodyPart);
	}

	protected MIMEContent buildContent(MimeBodyPart[] bodyParts)
	{
		return new HTMLMIMEContentImpl(bodyParts);
	}

	protected MIMEContent buildContent(MimeBodyPart[] bodyParts, String subType)
	{
		return new HTMLMIMEContentImpl(bodyParts, subType);
	}

	protected MIMEContent buildContent(MimeBodyPart[] bodyParts, String subType, String multipartBoundary)
	{
		return new HTMLMIMEContentImpl(bodyParts, subType, multipartBoundary);
	}
}
