/*
 * Adds no fields or behaviour to MIMEContentImpl. Each constructor forwards its arguments
 * unchanged, and the only difference is that instances are also HTMLMIMEContent, the type that the
 * HTMLMIMEContentService methods return.
 */
package com.syrinex.crypto.signature.content.data.impl;

import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Contenido MIME de firmas HTML - S/MIME. Se construye igual que MIMEContentImpl.
 */
public class HTMLMIMEContentImpl extends MIMEContentImpl implements HTMLMIMEContent {

	public HTMLMIMEContentImpl (MimeBodyPart[] bodyParts){
		super(bodyParts);
	}

	public HTMLMIMEContentImpl (MimeBodyPart[] bodyParts, String subType){
		super(bodyParts, subType);
	}

	public HTMLMIMEContentImpl (MimeBodyPart[] bodyParts, String subType, String boundary){
		super(bodyParts, subType, boundary);
	}

	/**
	 * Unlike the array forms, this single-part form passes on a MessagingException from the
	 * superclass constructor.
	 */
	public HTMLMIMEContentImpl (MimeBodyPart bodyPart) throws MessagingException{
		super(bodyPart);
	}
}
