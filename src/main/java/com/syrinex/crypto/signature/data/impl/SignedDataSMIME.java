/*
 * Keeps the content to be signed as a MIME body part wrapped in the inherited dataToSign, and
 * reads or writes S/MIME multipart messages around it. Content comes from a MIMEContent, from a
 * raw stream, or from a parsed S/MIME message; in the parsed case the first part is the data and
 * the second is the detached CMS signature, from which certStore and the signatures are loaded.
 * Output goes through getMultipart, which builds CMS signed data from the current signatures and
 * joins it to the body part, so it needs at least one signer. Most methods cast
 * dataToSign.getContent() to MimeBodyPart, so one of the three read methods must run first.
 */
package com.syrinex.crypto.signature.data.impl;

import com.pelravex.ca.message.cms.CMSHelper;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.MIMEContentService;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.MIMEContent;
import com.syrinex.crypto.signature.content.data.impl.MIMEContentImpl;
import com.syrinex.crypto.signature.content.server.MIMEContentServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Properties;
import java.util.logging.Level;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.mail.smime.CMSProcessableBodyPartInbound;

/**
 * Implementación del interfaz SignedData asociada al formato S/MIME.
 * 
 *
 */

public class SignedDataSMIME extends BasicCMSSignedData {
	/**
	 * 
	 * @param defVendor Vendor original con el que se genera la firma
	 * @param defSoftCode original con el que se genera la firma.
	 */
	
	public SignedDataSMIME(String defVendor, String defSoftCode) {
		super(defVendor, defSoftCode);
	}
	/**
	 * Devuelve el string que identifica el tipo de sobre soportado por el firmador.
	 * @return S/MIME
	 */
	public String getEnvelopeFormatName() {
		return "S/MIME";
	}
	/**
	 * Devuelve el nombre del archivo a firmar.
	 */
	public String getContentFileName() {
		try {
			// Relies on dataToSign wrapping a MimeBodyPart; a MessagingException is logged and
			// gives null instead of failing.
			return ((MimeBodyPart)dataToSign.getContent()).getFileName();
		} catch (MessagingException ex) {
			getLogger().log(Level.WARNING, "Error al recuperar el nombre " +
			"del archivo a firmar", ex);
			return null;
		}
	}
	/**
	 * Asigna el nombre del archivo a firmar.
	 * @param contentFileName
	 */
	public void setContentFileName(String contentFileName) {
		try {
			MimeBodyPart mimeContentPart = (MimeBodyPart) dataToSign.getContent();
			// Renames the body part returned by dataToSign, which getMultipart and the write
			// methods read later; a failure is only logged, so the caller is not told.
			mimeContentPart.setFileName(contentFileName);
		} catch (MessagingException ex) {
			getLogger().log(Level.WARNING, "Error al poner el " +
			"nombre del archivo a firmar", ex);
		}
	}
	public Content getSignedContent() {
		try {
			MimeBodyPart bodyPart = (MimeBodyPart) dataToSign.getContent();
			return new MIMEContentImpl(bodyPart);
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		}
	}
	
	
	/**
	 * Shared by both branches of readContent: it replaces any previous dataToSign and records the
	 * part size, which JavaMail reports as -1 when it cannot be determined.
	 */
	protected void builContent(MimeBodyPart mimePart) throws MessagingException {
		this.dataToSign = new CMSProcessableBodyPartInbound(mimePart);
		
		this.setContentSize(mimePart.getSize());
	}
	
	public void readContent(Content content) {
		try {
			MIMEContent mimeContent = (MIMEContent) content;
			// Without a boundary only the first body part is used; an empty array throws
			// ArrayIndexOutOfBoundsException, which is not caught here.
			if (mimeContent.getBoundary() == null) {
				MimeBodyPart mimePart = mimeContent.getBodyParts()[0];
				builContent(mimePart);
			} else {
				// With a boundary, the whole content is serialized into memory and parsed back as
				// one MimeBodyPart, so the multipart and its headers become the signed data.
				MIMEContentService mimeContentService = MIMEContentServerImpl.getMIMEContentService();
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				mimeContentService.saveMIMEContent(mimeContent, bOut);
				MimeBodyPart mimePart = new MimeBodyPart(new ByteArrayInputStream(bOut.toByteArray()));
				builContent(mimePart);
			}
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		} catch (IOException ex) {
			throw buildIllegalStateException(ex);
		}
	}
	
	public void readContentFromStream(InputStream contentStream, String contentName) throws IOException {
        MimeBodyPart mimePart = null;
		
		try {
			// Reads the entire stream into memory; the stream is left open for the caller.
			byte[] data = IOUtils.toByteArray(contentStream);
			
			// An empty header set means the part carries the raw bytes with no Content-Type or
			// file name of its own.
			InternetHeaders ih = new InternetHeaders();
			mimePart = new MimeBodyPart(ih, data);
			
			dataToSign = new CMSProcessableBodyPartInbound(mimePart);
			setContentSize(mimePart.getSize());
			
			// A null name leaves the part without a file name.
			if (contentName != null) {
				this.setContentFileName(contentName);
			}
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		}
	}

	
	public void readSignatureFromStream(InputStream signatureStream) throws IOException, BadFormatException  {
 		Properties props = System.getProperties();
		// getDefaultInstance returns a session shared across the JVM, built from the system
		// properties.
		Session session = Session.getDefaultInstance(props, null);
		MimeMessage msg;
		try {
			msg = new MimeMessage(session, signatureStream);
			MimeMultipart signature;
			try {
				// Content that is not multipart fails the cast and is reported as
				// BadFormatException.
				signature = (MimeMultipart) msg.getContent(); 
			} catch (ClassCastException ex) {
				throw new BadFormatException("Los datos leídos no forman un mensaje S/MIME", ex);
			}
			// Fewer than two parts is rejected; any parts after index 1 are ignored.
			if (signature.getCount() < 2) {
				throw new BadFormatException("El mensaje S/MIME, no contiene las 2 partes correspondientes" +
				" a datos firmados y firma electrónica");
			}
						
			// Part 0 is taken as the signed data and part 1 as the detached signature, which is
			// parsed against that data.
			setContentSize(signature.getBodyPart(0).getSize());
			dataToSign = new CMSProcessableBodyPartInbound(signature.getBodyPart(0));			
			BodyPart bodyPart = signature.getBodyPart(1); 
			CMSSignedData signedData = null;
			try {
				// Any parsing failure becomes BadFormatException, whatever its original type.
				signedData = new CMSSignedData(dataToSign, bodyPart.getInputStream());
			} catch (Exception ex) {
				throw new BadFormatException("La firmas contenidas en el documento S/MIME no tienen formato válido", ex);
			}
			
			try {
				// A provider problem is a GeneralSecurityException and becomes
				// IllegalStateException, while malformed certificate data is reported as
				// BadFormatException.
				certStore = signedData.getCertificatesAndCRLs(
						"Collection", "BC");

			} catch (GeneralSecurityException ex) {
				throw buildIllegalStateException(ex);
			} catch (CMSException ex) {
				throw new BadFormatException("Los certificados contenidos en las firmas del documento S/MIME no tienen formato válido", ex);
			}
			
			loadSignatures(signedData.getSignerInfos().getSigners());
		} catch (IOException ioEx) {
			throw ioEx;
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		}				
	}
	
	public void writeRawSignedContentTo(OutputStream out) throws IOException {
		// Writes the body part including its MIME headers, unlike writeSignedContentTo, which
		// copies only the body.
		try {
			((MimeBodyPart)dataToSign.getContent()).writeTo(out);
		} catch (IOException ioEx) {
			throw ioEx;
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		} 
	}
	
	public void writeSignedContentTo(OutputStream out) throws IOException {
		InputStream contentStream = null;
		try {
			// getInputStream decodes any transfer encoding; only this input stream is closed in
			// finally, never out.
			contentStream = ((MimeBodyPart)dataToSign.getContent()).getInputStream();
			IOUtils.copy(contentStream, out);
		} catch (IOException ioEx) {
			throw ioEx;
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(contentStream);
		}
	}
	
	public void writeTo(OutputStream out) throws IOException {
		try {
			MimeMultipart signature = getMultipart();
			// Prefixes a Content-Type line and a blank line, encoded with the platform charset, so
			// the output can be parsed again as a MimeMessage by readSignatureFromStream.
			out.write(new StringBuffer().append("Content-Type: ").append(signature.getContentType()).
				append("\n\n").toString().getBytes());
			
			signature.writeTo(out);
		} catch (IOException ioEx) {
			throw ioEx;
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		} 
	}
	
	public void writeSignaturesTo(OutputStream out) throws IOException {
		try {
			MimeMultipart signature = getMultipart();
			// Copies the second part of a freshly rebuilt multipart, the position
			// readSignatureFromStream reads the signature from; the part's stream is not closed.
			BodyPart signaturePart = signature.getBodyPart(1);
			IOUtils.copy(signaturePart.getInputStream(), out);
		} catch (IOException ioEx) {
			throw ioEx;
		} catch (MessagingException ex) {
			throw buildIllegalStateException(ex);
		} 
	}
	
	public MimeMultipart getMultipart() {
		try {
			// This exception is caught below like any other failure. A call with no signers
			// therefore logs a warning and throws it on as an IllegalStateException.
			if(signatures.size() == 0) {
				throw new IllegalStateException("Trying to write a signature " +
						"with no signers.");				
			}
			
			// Signed data is rebuilt on every call from the current signatures, so each write
			// reflects signers added since the last one.
			CMSSignedData signedData = buildSignedData(false);
			return CMSHelper.getSMIME(signedData, (MimeBodyPart) dataToSign.getContent());
		} catch (Exception ex) {
			getLogger().log(Level.WARNING, "Error al leer el multipart", ex);
			ex.printStackTrace();
			throw buildIllegalStateException(ex);
		}
		
	}
}
