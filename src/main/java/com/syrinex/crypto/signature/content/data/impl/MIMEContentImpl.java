/*
 * Holds a list of MIME body parts together with the multipart subtype and boundary that frame
 * them. The parts come in one of two ways. An array of parts is taken with a given subtype and
 * boundary, or with ones JavaMail generates. A single body part that is multipart is split into
 * its children, and its Content-Type is parsed for subtype and boundary; any other single part is
 * kept alone with no framing. parseMultipartContentType is the shared parser both paths rely on.
 */
package com.syrinex.crypto.signature.content.data.impl;

import com.syrinex.crypto.signature.content.data.MIMEContent;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePartDataSource;

public class MIMEContentImpl implements MIMEContent {

	/**
	 * The array constructors store the caller's array itself, and getBodyParts returns that same
	 * array.
	 */
	MimeBodyPart[] bodyParts;
	String boundary;
	String subType;

	public MIMEContentImpl (MimeBodyPart[] bodyParts){
		// Defaults the subtype to "mixed" and passes a null boundary, so one is generated.
		this (bodyParts, "mixed");
	}

	public MIMEContentImpl (MimeBodyPart[] bodyParts, String subType){
		this (bodyParts, subType, null);
	}

	public MIMEContentImpl (MimeBodyPart[] bodyParts, 
							String subType, 
							String boundary){
		this.bodyParts = bodyParts;

		if (boundary == null){
			// With no boundary given, a MimeMultipart is made only so JavaMail generates a
			// boundary for this subtype; its Content-Type is then parsed back to fill both subType
			// and boundary.
			MimeMultipart mimeMultipart = new MimeMultipart(subType);
			parseMultipartContentType(mimeMultipart.getContentType());
		}
		else{
			this.boundary = boundary;
			this.subType = subType;
		}
	}

	public MIMEContentImpl (MimeBodyPart bodyPart) throws MessagingException{
		// Matches any multipart subtype, e.g. multipart/related or multipart/alternative.
		if (bodyPart.isMimeType("multipart/*")){
			parseMultipartContentType(bodyPart.getContentType());

			// The data source exposes the part's raw content with its Content-Type, which
			// MimeMultipart needs to split the children by boundary.
			MimePartDataSource ds = new MimePartDataSource(bodyPart);
			MimeMultipart multipart = new MimeMultipart(ds);

			bodyParts = new MimeBodyPart[multipart.getCount()];
			for (int i=0 ; i<bodyParts.length ; ++i){
				bodyParts[i] = (MimeBodyPart)multipart.getBodyPart(i);
			}
		}
		else{
			// A non-multipart part becomes a one-element array, with boundary and subType left
			// null for the getters to return.
			bodyParts = new MimeBodyPart[1];
			bodyParts[0] = bodyPart;
			boundary = null;
			subType = null;
		}
	}

	public MimeBodyPart[] getBodyParts (){
		return bodyParts;
	}

	public String getBoundary(){
		return this.boundary;
	}

	public String getSubType(){
		return this.subType;
	}

	protected void parseMultipartContentType (String contentType){
		// Expects "multipart/<sub>;" and then boundary=<value>, in quotes or not. For example,
		// "multipart/related; boundary=\"b1\"" and "multipart/related; boundary=b1" give
		// "related" and "b1".
		subType = contentType.substring("multipart/".length(), contentType.indexOf(';'));

		// The index points just past "boundary=". A quoted value ends at the next quote. An
		// unquoted one ends at the first semicolon or whitespace: for boundary=b1;charset=x it
		// keeps b1, and for boundary="b 1" it keeps b 1 with its space.
		int boundaryIndex = contentType.indexOf("boundary=") + "boundary=".length();
		boundary = contentType.startsWith("\"", boundaryIndex)
			? contentType.substring(boundaryIndex + 1, contentType.indexOf('"', boundaryIndex + 1))
			: contentType.substring(boundaryIndex).split("[;\\s]")[0];
	}

}
