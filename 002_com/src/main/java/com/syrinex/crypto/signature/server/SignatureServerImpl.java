package com.syrinex.crypto.signature.server;

import com.pelravex.utils.DateTimeUtils;
import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.XmlUtils;
import com.pelravex.utils.html.ParseHTML;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.data.UnknownStatus;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.CMSContent;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.DOMContent;
import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;
import com.syrinex.crypto.signature.content.data.MIMEContent;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.IOSignedData;
import com.syrinex.crypto.signature.data.impl.SignedDataCMS;
import com.syrinex.crypto.signature.data.impl.SignedDataFacturae;
import com.syrinex.crypto.signature.data.impl.SignedDataHTMLSMIME;
import com.syrinex.crypto.signature.data.impl.SignedDataSMIME;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.utils.SignatureUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.xml.security.utils.XMLUtils;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

public class SignatureServerImpl extends SignatureServer
{

	private InputStream signatureDocXSLInput = null;
	private HashMap signatureXSLs = new HashMap();
	private HashMap verifyXSLs = new HashMap();

	private String partnerName;
	private String softCode;

	static PrivateKeyCertificateChain csKey;

	public SignatureServerImpl()
	{
		this("Acme Vendor (Signing Services)", "Acme SLC API v. 3.2");
	}

	public SignatureServerImpl(String partnerName, String softCode)
	{
		this.partnerName = partnerName;
		this.softCode = softCode;
	}

	/**
	 * Gets a new instance of the IOSignedData that uses the specified format.
	 * 
	 * @param format any of "S/MIME", "CMS", "HTML - S/MIME" or "XMLDSig"
	 * @return an implementation of the IOSignedData interface that uses the specified format; 
	 * null if the specified format is not supported
	 */
	protected IOSignedData getIOSignedDataForFormat(String format)
	{
		if (format.equals("S/MIME"))
		{
			return new SignedDataSMIME(partnerName, softCode);
		}
		else if (format.equals("CMS"))
		{
			return new SignedDataCMS(partnerName, softCode);
		}
		else if (format.equals("HTML - S/MIME"))
		{
			return new SignedDataHTMLSMIME(partnerName, softCode);
		}
		else if (format.equals("XMLDSig"))
		{
			return new SignedDataFacturae();
		}
		return null;
	}

	/**
	 * Gets a new instance of the IOSignedData that uses the format of the specified Content.
	 * <p>
	 * A CMSContent gives a SignedDataCMS, an HTMLMIMEContent a SignedDataHTMLSMIME, a DOMContent a
	 * SignedDataFacturae; any other Content gives a SignedDataSMIME.
	 * 
	 * @param content an object that represents the content that has to be signed
	 * @return a SignedDataCMS, SignedDataHTMLSMIME, SignedDataFacturae or SignedDataSMIME
	 */
	protected IOSignedData getIOSignedDataForContent(Content content)
	{
		if (content instanceof CMSContent)
		{
			return new SignedDataCMS(partnerName, softCode);
		}
		else if (content instanceof HTMLMIMEContent)
		{
			return new SignedDataHTMLSMIME(partnerName, softCode);
		}
		else if (content instanceof DOMContent)
		{
			return new SignedDataFacturae();
		}
		else
		{
			return new SignedDataSMIME(partnerName, softCode);
		}
	}

	/**
	 * Initializes a new instance of a class which extends SignedData with the data that has to be signed.
	 * 
	 * @param content an object that represents the content that has to be signed
	 * @return the SignedData object initialized with the data that has to be signed
	 * @throws IOException any error accessing the specified Content
	 */
	@Override
	protected SignedData doInitSignedData(Content content) throws IOException
	{
		IOSignedData ioSignedData = getIOSignedDataForContent(content);
		ioSignedData.readContent(content);
		return ioSignedData;
	}

	/**
	 * Initializes a new instance of a class which extends SignedData with the data that has to be signed. The SignedData
	 * object will be generated using the S/MIME format.
	 * 
	 * @param fileName the path of the file with data to be signed
	 * @return the SignedData object initialized with the data that has to be signed
	 * @throws IOException any error accessing the file
	 */
	@Override
	protected SignedData doInitSignedData(String fileName) throws IOException
	{
		File file = new File(fileName);
		FileInputStream fInput = null;
		try
		{
			fInput = new FileInputStream(file);
			return doInitSignedData(fInput, file.getName());
		}
		finally
		{
			IOUtils.closeQuietly(fInput);
		}
	}

	/**
	 * Initializes a new instance of a class which extends SignedData with the data that has to be signed. The SignedData
	 * object will be generated using the S/MIME format.
	 * 
	 * @param dataToSign an InputStream with the data to be signed
	 * @param name the name associated to the data to be signed
	 * @throws IOException any error accessing the InputStream
	 */
	@Override
	protected SignedData doInitSignedData(InputStream dataToSign, String name) throws IOException
	{
		return doInitSignedData(dataToSign, name, "S/MIME");
	}

	/**
	 * Initializes a new instance of a class which extends SignedData with the data that has to be signed. The SignedData
	 * object will be generated using the specified format.
	 * 
	 * @param dataToSign an InputStream with the data to be signed
	 * @param name the name associated to the data to be signed
	 * @param format any of "S/MIME", "HTML - S/MIME" ... 
	 * @return the SignedData object initialized with the data that has to be signed
	 * @throws IOException any error accessing the InputStream
	 */
	@Override
	protected SignedData doInitSignedData(InputStream dataToSign, String name, String format) throws IOException
	{
		IOSignedData signedData = getIOSignedDataForFormat(format);
		signedData.readContentFromStream(dataToSign, name);
		return signedData;
	}

	/**
	 * Serializes the specified SignedData to the specified stream.
	 * 
	 * @param signedData the instance of the class which extends SignedData that has to be serialized
	 * @param signatureStream the OutputStream to which the specified SignedData will be serialized
	 * @throws IOException any error accessing the OutputStream
	 */
	@Override
	protected void doSaveSignedData(IOSignedData signedData, OutputStream signatureStream) throws IOException
	{
		signedData.writeTo(signatureStream);
	}

	/**
	 * Reads a new instance of the SignedData class from a file.
	 * 
	 * @param fileName the path to the file with a signed content
	 * @return a class that extends the SignedData class
	 * @throws IOException any error accessing the file
	 * @throws BadFormatException any error in the format of the file
	 */
	@Override
	protected SignedData doReadSignedData(String fileName) throws IOException, BadFormatException
	{
		final String CMS_EXTENSION = ".p7s";
		final String HTM_EXTENSION = ".htm";
		final String HTML_EXTENSION = ".html";
		final String XML_EXTENSION = ".xml";
		final String SLX_EXTENSION = ".slx";
		
		SignedData result = null;
		FileInputStream fInput = null;
		try
		{
			fInput = new FileInputStream(fileName);
			if (fileName.toLowerCase().endsWith(CMS_EXTENSION))
				result = doReadSignedData(fInput, "CMS");
			else if(fileName.toLowerCase().endsWith(HTM_EXTENSION) || fileName.toLowerCase().endsWith(HTML_EXTENSION))
				result = doReadSignedData(fInput, "HTML - S/MIME");
			else 
			{
				if(fileName.toLowerCase().endsWith(SLX_EXTENSION) || fileName.toLowerCase().endsWith(XML_EXTENSION))
					result = doReadSignedData(fInput, "XMLDSig");
				else	
					result = doReadSignedData(fInput, "S/MIME");		
			}
				
		}
		finally
		{
			IOUtils.closeQuietly(fInput);
		}
		return result;
	}

	/**
	 * Reads a new instance of the SignedData class from a file.
	 * 
	 * @param fileName the path to the file with a signed content
	 * @param format any of "CMS", "HTML - S/MIME" ... 
	 * @return a class that extends the SignedData class
	 * @throws IOException any error accessing the file
	 * @throws BadFormatException any error in the format of the file
	 */
	@Override
	protected SignedData doReadSignedData(String fileName, String format) throws IOException, BadFormatException
	{
		SignedData result = null;
		FileInputStream fInput = null;
		try
		{
			fInput = new FileInputStream(fileName);			
			result = doReadSignedData(fInput, format);
		}
		finally
		{
			IOUtils.closeQuietly(fInput);
		}
		return result;
	}

	/**
	 * Reads a new instance of the SignedData class from a binary that uses the S/MIME format. The signature will be attached to the content.
	 * 
	 * @param dataSigned the binary with the signed content
	 * @return a class that extends the SignedData class
	 * @throws IOException any error accessing the binary
	 * @throws BadFormatException any error in the format of the binary
	 */
	@Override
	protected SignedData doReadSignedData(InputStream dataSigned) throws IOException, BadFormatException
	{
		return doReadSignedData(dataSigned, "S/MIME");
	}

	/**
	 * Reads a new instance of the SignedData class from a binary. The signature will be attached to the content.
	 * 
	 * @param dataSigned the binary with the signed content
	 * @param format any of "CMS", "HTML - S/MIME" ... 
	 * @return a class that extends the SignedData class
	 * @throws IOException any error accessing the binary
	 * @throws BadFormatException any error in the format of the binary
	 */
	@Override
	protected SignedData doReadSignedData(InputStream dataSigned, String format) throws IOException, BadFormatException
	{
		IOSignedData signedData = getIOSignedDataForFormat(format);
		signedData.readSignatureFromStream(dataSigned);
		return signedData;
	}

	/**
	 * Reads a new instance of the SignedData class from two binaries that use the S/MIME format. The signature will be detached from the content.
	 * 
	 * @param content the binary of data to be signed
	 * @param contentName the name associated with the data to be signed
	 * @param signatures the binary of signatures
	 * @return a class that extends the SignedData class
	 * @throws IOException any error accessing the InputStreams
	 * @throws BadFormatException any error in the format of one of the InputStreams
	 */
	@Override
	protected SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures) throws IOException, BadFormatException
	{
		return doReadSignedData(content, contentName, signatures, "S/MIME");
	}

	/**
	 * Reads a new instance of the SignedData class from a Content and an InputStream, using the format of the Content. The signature will be detached from the content.
	 * 
	 * @param content the Content to be signed
	 * @param signatures an input stream for the signatures
	 * @return a class that extends the SignedData class
	 * @throws IOException any error accessing the InputStreams
	 * @throws BadFormatException any error in the format of one of the InputStreams
	 */
	@Override
	protected SignedData doReadSignedData(Content content, InputStream signatures) throws IOException, BadFormatException
	{
		IOSignedData ioSignedData = getIOSignedDataForContent(content);
		ioSignedData.readSignedData(content, signatures);
		return ioSignedData;
	}

	/**
	 * Reads a new instance of the SignedData class from two binaries. The signature will be detached from the content.
	 * 
	 * @param content the binary of data to be signed
	 * @param contentName the name associated with the data to be signed
	 * @param signatures the binary of signatures
	 * @param format any of "CMS", "HTML - S/MIME" ... 
	 * @return a class that extends the SignedData class
	 * @throws IOException any error accessing the binaries
	 * @throws BadFormatException any error in the format of one of the binaries
	 */
	@Override
	protected SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures, String format) throws IOException, BadFormatException
	{
		IOSignedData signedData = getIOSignedDataForFormat(format);
		signedData.readSignatureFromStreams(content, contentName, signatures);
		return signedData;
	}

	/**
	 * Serializes the signed content of the specified SignedData to the specified stream
	 * 
	 * @param signedData the instance of the class which extends SignedData whose content will be serialized
	 * @param contentStream the OutputStream to which the signed content will be serialized
	 * @throws IOException any error accessing the OutputStream
	 */
	@Override
	protected void doSaveSignedContent(IOSignedData signedData, OutputStream contentStream) throws IOException
	{
		signedData.writeSignedContentTo(contentStream);
	}

	/**
	 * Serializes the signatures of the specified SignedData to the specified stream
	 * 
	 * @param signedData the instance of the class which extends SignedData whose signatures will be serialized
	 * @param signatureStream the OutputStream to which the serialized signatures will be written
	 * @throws IOException any error accessing the OutputStream
	 */
	@Override
	protected void doSaveSignatures(IOSignedData signedData, OutputStream signatureStream) throws IOException
	{
		signedData.writeSignaturesTo(signatureStream);
	}

	public void writeEncoded(byte[] bytes, StringBuffer data) throws IOException
	{
		char[] buf = new char[64];
		bytes = Hex.encode(bytes);
		for (int i = 0; i < bytes.length; i += buf.length)
		{
			int index;
			for (index = 0; index != buf.length && (i + index < bytes.length); index++)
			{
				buf[index] = (char) bytes[i + index];
			}
			data.append("<BINARY_ROW>");
			data.append(new String(buf, 0, index));
			data.append("</BINARY_ROW>");
		}
	}

	private void writeFormattedEncoded(byte[] bytes, StringBuffer data) throws IOException
	{
		char[] buf = new char[64];
		bytes = Hex.encode(bytes);
		for (int i = 0; i < bytes.length; i += buf.length)
		{
			int index;
			for (index = 0; index != buf.length && (i + index < bytes.length); index++)
			{
				buf[index] = (char) bytes[i + index];
			}
			data.append("<BINARY_ROW>");
			data.append(getFormatted(new String(buf, 0, index)));
			data.append("</BINARY_ROW>");
		}
	}

	private InputStream getSignatureDocXSL() throws IOException
	{
		/* 
		 * The XSL will be open on the first call
		 * the input stream reset allows it to be reused 
		 */
		if (signatureDocXSLInput == null)
		{
			InputStream xslSignedDataInput = null;

			try
			{
				String file = ResourceUtils.getAbsolutePathProperty("xsl.signatureDoc");
				xslSignedDataInput = new FileInputStream(file);
			}
			catch (MissingResourceException ex)
			{
				// if not defined it uses the default
				xslSignedDataInput = SignatureServerImpl.class.getResourceAsStream("xsl/signatureDoc.xsl");
			}
			signatureDocXSLInput = new ByteArrayInputStream(IOUtils.toByteArray(xslSignedDataInput));
		}
		// the stream may be reused
		try
		{
			signatureDocXSLInput.reset();
		}
		catch (IOException ex)
		{
		}
		return signatureDocXSLInput;
	}

	/**
	 * The XSL are cached in the signatureXSLs map to avoid
	 * reading the URL each time.
	 */
	private InputStream getSignatureXSL(URL xslUrl) throws IOException
	{
		InputStream result = (InputStream) signatureXSLs.get(xslUrl);
		if (result == null)
		{
			InputStream inStream = null;
			if (xslUrl == null)
				inStream = getDefaultSignatureXSL();
			else
			{
				//the stream is opened from the URL
				inStream = xslUrl.openConnection().getInputStream();
			}
			// read content as byte array to be reused
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			IOUtils.copy(inStream, bOut);
			result = new ByteArrayInputStream(bOut.toByteArray());
			// closes the source stream and saves the result in signatureXSLs
			inStream.close();
			signatureXSLs.put(xslUrl, result);
		}
		else
			result.reset();
		return result;
	}

	private InputStream getDefaultSignatureXSL() throws IOException
	{
		//The default signature XSL is open
		InputStream signatureXSLInput = null;
		try
		{
			String file = ResourceUtils.getAbsolutePathProperty("xsl.signature");
			signatureXSLInput = new FileInputStream(file);
		}
		catch (MissingResourceException ex)
		{
			signatureXSLInput = SignatureServerImpl.class.getResourceAsStream("xsl/signature.xsl");
		}
		return signatureXSLInput;
	}

	private InputStream getVerifyXSL(URL xslUrl) throws IOException
	{
		InputStream result = (InputStream) verifyXSLs.get(xslUrl);
		if (result == null)
		{
			InputStream inStream = null;
			if (xslUrl == null)
				inStream = getDefaultVerifyXSL();
			else
			{
				//the stream is opened from the URL
				inStream = xslUrl.openConnection().getInputStream();
			}
			// read content as byte array to be reused
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			IOUtils.copy(inStream, bOut);
			result = new ByteArrayInputStream(bOut.toByteArray());
			// closes the source stream and saves the result in verifyXSLs
			inStream.close();
			verifyXSLs.put(xslUrl, result);
		}
		else
			result.reset();
		return result;
	}

	private InputStream getDefaultVerifyXSL() throws IOException
	{
		//The verify XSL is open
		InputStream verifyXSLInput = null;
		try
		{
			String file = ResourceUtils.getAbsolutePathProperty("xsl.verification");
			verifyXSLInput = new FileInputStream(file);
		}
		catch (MissingResourceException ex)
		{
			verifyXSLInput = SignatureServerImpl.class.getResourceAsStream("xsl/verification.xsl");
		}
		return verifyXSLInput;
	}

	@Override
	protected void doExportToHTML(SignedData signedData, OutputStream htmlStream, URL xslUrl, Map parameters) throws IOException, ParseException,
			TransformerException, MessagingException
	{
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<CMS_SIGNATURE>");

		exportToXML(signedData, xmlData);

		xmlData.append("</CMS_SIGNATURE>");

		InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
		InputStream xslInput = getSignatureXSL(xslUrl);
		XmlUtils.transform(xmlInput, xslInput, htmlStream, null, getXSLTransformParameters(parameters));
		htmlStream.close();
	}

	private static PrivateKeyCertificateChain getCSKey()
	{
		try
		{
			if (csKey == null)
			{
				InputStream is = SignatureServerImpl.class.getResourceAsStream("cs.ks");
				KeyStore csKeyStore = KeyStore.getInstance("JKS");
				csKeyStore.load(is, ResourceUtils.getProperties().getString("cs.ks.password").toCharArray());
				csKey = new PrivateKeyCertificateChainImpl(csKeyStore, "code signing", null);
			}
			return csKey;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	public void exportToXML(SignedData signedData, StringBuffer xmlData, String envelopeFormat) throws IOException, ParseException, MessagingException
	{
		SignatureCertificateChain[] signChains = signedData.getSignatures();
		TimeZone tzUTC = TimeZone.getTimeZone("Etc/UTC");
		xmlData.append("<SIGNERS>");
		for (int i = 0; i < signChains.length; i++)
		{
			SignatureCertificateChain signChain = signChains[i];
			xmlData.append("<SIGNER>");
			//exporting the main certificate of the chain
			CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(), xmlData);
			//exporting content signature
			xmlData.append("<SIGNATURE DIGEST_ALG=\"" + signChain.getDigestAlgorithmOID() + "\" " + "ENCRYPT_ALG=\"" + signChain.getEncryptionAlgorithmOID()
					+ "\">");
			xmlData.append("<DIGEST>");
			writeFormattedEncoded(signChain.getContentDigest(), xmlData);
			xmlData.append("</DIGEST>");
			xmlData.append("<ENCRYPT>");
			writeEncoded(signChain.getSignature(), xmlData);
			xmlData.append("</ENCRYPT>");
			xmlData.append("</SIGNATURE>");

			String softVendor = signChain.getSoftwareVendor();
			if (softVendor != null)
			{
				xmlData.append("<DEVICE_INFO>");
				xmlData.append("<SOFT_VENDOR>" + StringEscapeUtils.escapeXml(softVendor) + "</SOFT_VENDOR>");
				xmlData.append("<SOFT_CODE>" + StringEscapeUtils.escapeXml(signChain.getSoftwareCode()) + "</SOFT_CODE>");
				xmlData.append("<LIB_VENDOR>" + StringEscapeUtils.escapeXml(signChain.getLibraryVendor()) + "</LIB_VENDOR>");
				xmlData.append("<LIB_NAME>" + StringEscapeUtils.escapeXml(signChain.getLibraryName()) + "</LIB_NAME>");
				xmlData.append("</DEVICE_INFO>");
			}
			//exporting signature timestamps
			xmlData.append("<TIMESTAMPS>");
			TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes();
			if (tsTokens != null)
			{
				for (int j = 0; j < tsTokens.length; j++)
				{
					TimestampTokenCertificateChain tsToken = tsTokens[j];
					xmlData.append("<TIMESTAMP>");
					// general timestamp info
					// certificate chain of the authority
					CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(), xmlData);
					//exporting  the timestamp signature
					xmlData.append("<SIGNATURE DIGEST_ALG=\"" + tsToken.getDigestAlgorithmOID() + "\" " + "ENCRYPT_ALG=\""
							+ tsToken.getEncryptionAlgorithmOID() + "\">");
					xmlData.append("<DIGEST>");
					writeFormattedEncoded(tsToken.getContentDigest(), xmlData);
					xmlData.append("</DIGEST>");
					xmlData.append("<ENCRYPT>");
					writeEncoded(tsToken.getSignature(), xmlData);
					xmlData.append("</ENCRYPT>");
					xmlData.append("</SIGNATURE>");
					// add the TSToken info
					xmlData.append("<TOKENSERIAL>" + tsToken.getSerialNumber() + "</TOKENSERIAL>");
					xmlData.append("<HASH>");
					xmlData.append("<PREVIOUS>" + new String(Hex.encode(tsToken.getPreviousHash())) + "</PREVIOUS>");
					xmlData.append("<CURRENT>" + new String(Hex.encode(tsToken.getCurrentHash())) + "</CURRENT>");
					xmlData.append("<NEXT>" + new String(Hex.encode(tsToken.getNextHash())) + "</NEXT>");
					xmlData.append("</HASH>");
					String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp());
					String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp(), tzUTC);
					xmlData.append("<TIME_UTC>" + utcDate + "</TIME_UTC>");
					xmlData.append("<TIME_LOCAL>");
					xmlData.append("<TIME>" + localDate + "</TIME>");
					xmlData.append("<ZONE>" + StringEscapeUtils.escapeXml(TimeZone.getDefault().getDisplayName()) + "</ZONE>");
					xmlData.append("</TIME_LOCAL>");
					xmlData.append("</TIMESTAMP>");
				}
			}
			xmlData.append("</TIMESTAMPS>");

			//exporting certificate status information
			xmlData.append("<STATUS_INFOS>");
			CertificateStatusCertificateChain[] certsStatusAttrs = signChain.getCertificateStatusAttribute(signChain);
			if (certsStatusAttrs != null)
			{
				for (int j = 0; j < certsStatusAttrs.length; j++)
				{
					CertificateStatusCertificateChain certStatusAttr = certsStatusAttrs[j];
					xmlData.append("<STATUS_INFO>");
					//Certificate chain of the authority that signed the certificate status information
					CertificateUtil.exportCertificateChainToXML(certStatusAttr.getMainCertificateChain(), xmlData);

					//exporting the status
					CertificateStatus certStatus = certStatusAttr.getStatus(signChain);
					xmlData.append("<TIME>" + DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", certStatus.getStatusDate()) + "</TIME>");
					xmlData.append("<TIME_UTC>" + DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", certStatus.getStatusDate(), tzUTC)
							+ "</TIME_UTC>");
					xmlData.append("<STATUS>");
					if (certStatus instanceof GoodStatus)
					{
						xmlData.append("<GOOD/>");
					}
					else if (certStatus instanceof UnknownStatus)
					{
						xmlData.append("<UNKNOWN/>");
					}
					else
					{
						RevokedStatus revStatus = (RevokedStatus) certStatus;
						xmlData.append("<REVOKED>");
						xmlData.append("<TIME>"
								+ DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", revStatus.getRevocationTime())
								+ "</TIME>");
						xmlData.append("<TIME_UTC>"
								+ DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", revStatus.getRevocationTime(), tzUTC)
								+ "</TIME_UTC>");
						xmlData.append("<REASON>" + revStatus.getRevocationReason() + "</REASON>");
						xmlData.append("</REVOKED>");
					}
					xmlData.append("</STATUS>");
					if (certStatusAttr instanceof OCSPResponseCertificateChain)
					{
						xmlData.append("<OCSP/>");
					}
					else
					{
						xmlData.append("<CRL/>");
					}
					xmlData.append("</STATUS_INFO>");
				}
			}
			xmlData.append("</STATUS_INFOS>");
			xmlData.append("</SIGNER>");
		}
		xmlData.append("</SIGNERS>");
		//exporting the signed content
		writeSignedContentXML(signedData.getSignedContent(), xmlData);

		//exporting signature format
		xmlData.append("<SIGNATURE_FORMAT>" + signedData.getSignatureFormatName() + "</SIGNATURE_FORMAT>");

		//The envelopeFormat is exported to the xml
		xmlData.append("<ENVELOPE_FORMAT>" + envelopeFormat + "</ENVELOPE_FORMAT>");
	}

	private void writeSignedContentXML(Content signedContent, StringBuffer xmlData) throws MessagingException
	{
		xmlData.append("<SIGNED_CONTENT>");
		if (signedContent instanceof MIMEContent)
		{
			//exporting a mime-message as the signed content
			writeMIMESignedContentXML((MIMEContent) signedContent, xmlData);
		}
		else if (signedContent instanceof CMSContent)
		{
			//exporting a cms-message as the signed content
			writeCMSSignedContentXML((CMSContent) signedContent, xmlData);
		}
		else if (signedContent instanceof DOMContent)
		{
			//exporting a xades-message as the signed content
			writeXadesSignedContentXML((DOMContent) signedContent, xmlData);
		}
		xmlData.append("</SIGNED_CONTENT>");
	}

	private void writeMIMESignedContentXML(MIMEContent mimeSignedContent, StringBuffer xmlData) throws MessagingException
	{
		MimeBodyPart[] bodyParts = mimeSignedContent.getBodyParts();
		for (int i = 0; i < bodyParts.length; i++)
		{
			MimeBodyPart bodyPart = bodyParts[i];

			xmlData.append("<CONTENT>");
			xmlData.append("<DATA_NAME>");
			if (bodyPart.getFileName() == null)
			{
				xmlData.append("--Datos sin nombre asociado--");
			}
			else
				try
				{
					xmlData.append(StringEscapeUtils.escapeXml(MimeUtility.decodeText(bodyPart.getFileName())));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				xmlData.append("</DATA_NAME>");
				xmlData.append("<DATA_SIZE>");
				xmlData.append(bodyPart.getSize());
				xmlData.append("</DATA_SIZE>");
				xmlData.append("</CONTENT>");
		}

	}

	private void writeCMSSignedContentXML(CMSContent cmsSignedContent, StringBuffer xmlData) throws MessagingException
	{
		xmlData.append("<CONTENT>");
		xmlData.append("<DATA_NAME>--Datos sin nombre asociado--</DATA_NAME>");
		xmlData.append("<DATA_SIZE>" + cmsSignedContent.getBytes().length + "</DATA_SIZE>");
		xmlData.append("</CONTENT>");
	}

	private void writeXadesSignedContentXML(DOMContent domContent, StringBuffer xmlData) throws MessagingException
	{
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		XMLUtils.outputDOM(domContent.getDocument(), bOut);
		xmlData.append("<CONTENT>");
		xmlData.append("<DATA_NAME>--Documento XML--</DATA_NAME>");
		xmlData.append("<DATA_SIZE>" + bOut.size() + "</DATA_SIZE>");
		xmlData.append("</CONTENT>");
	}

	public void exportToXML(SignedData signedData, StringBuffer xmlData) throws IOException, ParseException, MessagingException
	{
		exportToXML(signedData, xmlData, signedData.getEnvelopeFormatName());
	}
	/**
	 * Serializes to XML the specified SignedData into the specified buffer
	 * 
	 * @param signedData the SignedData instance that has to be serialized
	 * @param xmlStream the StringBuffer to which the serialized SignedData will be written
	 * @throws IOException any problem accessing data to serialize
	 * @throws MessagingException  any error reading the serialized content
	 */
	@Override
	public void doSerializeToXML(SignedData signedData, StringBuffer xmlStream) throws IOException, MessagingException, ParseException
	{
		xmlStream.append("<CMS_SIGNATURE>");

		exportToXML(signedData, xmlStream);

		xmlStream.append("</CMS_SIGNATURE>");
	}

	public void transformToHTMLDoc(StringBuffer xmlData, OutputStream htmlStream) throws IOException, TransformerException
	{
		Runtime runtime = Runtime.getRuntime();
		InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
		xmlData = null;//free memory
		runtime.gc();
		InputStream xslInput = getSignatureDocXSL();
		ByteArrayOutputStream bOuthtmlStream = new ByteArrayOutputStream();
		XmlUtils.transform(xmlInput, xslInput, bOuthtmlStream, null, getXSLTransformParameters(null));
		xmlInput.close();
		xmlInput = null;//free memory
		runtime.gc();
		ByteArrayInputStream bInput = new ByteArrayInputStream(bOuthtmlStream.toByteArray());
		bOuthtmlStream.close();
		runtime.gc();

		ParseHTML parser = new ParseHTML(bInput);
		bInput.close();
		bInput = null;//free memory
		runtime.gc();
		String html = parser.extractmetasearchMeta(SignedDataHTMLSMIME.OIDSLC);
		ByteArrayInputStream bInputHtml = new ByteArrayInputStream(html.getBytes());
		html = "";
		runtime.gc();

		ByteArrayOutputStream bOutSignatureHTML = new ByteArrayOutputStream();
		ByteArrayOutputStream bOutSignatureHTMLEncode = new ByteArrayOutputStream();
		try
		{
			SignedData reportSignedData = initSignedData(bInputHtml, "report.html");
			PrivateKeyCertificateChain privKeyCertChain = getCSKey();
			reportSignedData.addSimpleSignature(privKeyCertChain, ResourceUtils.getProperties().getString("cs.key.password").toCharArray());
			saveSignatures(reportSignedData, bOutSignatureHTML);
			Base64.encode(bOutSignatureHTML.toByteArray(), bOutSignatureHTMLEncode);
			try
			{
				String b64content = new String(bOutSignatureHTMLEncode.toByteArray());
				//free memory 
				Runtime.getRuntime().gc();
				html = parser.addmetasearchMeta(SignedDataHTMLSMIME.OIDSLC, SignedDataHTMLSMIME.OIDP7S, b64content);
				Runtime.getRuntime().gc();
			}
			catch (Exception ex)
			{
				getLogger().throwing("SignatureServerImpl", "addmetasearch", ex);
			}
			bInputHtml.close();
			bOutSignatureHTMLEncode.close();
			bOutSignatureHTML.close();
			IOUtils.write(html.getBytes(), htmlStream);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			getLogger().throwing("SignatureServerImpl", "ExportToHTMLDoc", ex);
			IOUtils.write(bOuthtmlStream.toByteArray(), htmlStream);
		}
		htmlStream.close();
	}

	/**
	 * Serializes to HTML the specified SignedData into the specified stream
	 * 
	 * @param signedData the SignedData instance that has to be serialized
	 * @param htmlStream the OutputStream to which the serialized SignedData will be written
	 * @throws IOException any problem accessing data to serialize
	 * @throws TransformerException any XSL transformation error
	 * @throws MessagingException  any error reading the serialized content
	 * @throws ParseException any parsing error
	 */
	public void exportToHTMLDoc(SignedData signedData, OutputStream htmlStream) throws IOException, ParseException, TransformerException,
			MessagingException
	{
		if (signedData instanceof SignedDataHTMLSMIME)
		{
			//report as the original data
			doSaveSignedData((IOSignedData) signedData, htmlStream);
		}
		else
		{
			//Not protected
			StringBuffer xmlData = new StringBuffer();
			xmlData.append("<CMS_SIGNATURE>");
			xmlData.append("<BINARY_DATA>");

			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			doSaveSignedData((IOSignedData) signedData, bOut);
			writeEncoded(bOut.toByteArray(), xmlData);

			xmlData.append("</BINARY_DATA>");

			exportToXML(signedData, xmlData, "HTML - S/MIME");

			xmlData.append("</CMS_SIGNATURE>");

			transformToHTMLDoc(xmlData, htmlStream);
		}
	}

	@Override
	protected boolean doVerifyReport(SignedData signedData) throws IOException, BadFormatException
	{
		boolean result = false;
		if (signedData.getEnvelopeFormatName().equals("HTML - S/MIME"))
		{
			SignedDataHTMLSMIME htmlSignedData = (SignedDataHTMLSMIME) signedData;
			InputStream signatures = htmlSignedData.getP7sReport();
			InputStream original = htmlSignedData.getOriginalReport();
			if (signatures != null)
			{
				SignedData signedDataReport = readSignedData(original, "report.html", signatures);
				SignatureCertificateChain[] reportSignatures = signedDataReport.getSignatures();
				boolean allVerified = reportSignatures.length > 0;
				boolean anfsigner = false;
				boolean validForCodeSigning = false;
				for (int cont = 0; cont < reportSignatures.length; cont++)
				{
					SignatureCertificateChain signChain = reportSignatures[cont];
					boolean trusted = false;
					try
					{
						CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();
						caCertStoreService.checkChainValidity(signChain);
						trusted = true;
					}
					catch (ChainValidityException ex)
					{

					}
					// the same signer must be trusted and valid for code signing
					if (trusted && CertificateUtil.isValidForCodeSigning(signChain.getMainCertificate()))
					{
						anfsigner = true;
						validForCodeSigning = true;
					}
					if (!signChain.verify())
					{
						allVerified = false;
					}
				}
				result = allVerified && anfsigner && validForCodeSigning;
				return result;
			}
		}
		return result;
	}

	@Override
	protected void doVerifyToHTML(SignedData signedData, OutputStream htmlStream, URL xsl) throws IOException, ParseException, TransformerException,
			MessagingException
	{
		StringBuffer xmlData = new StringBuffer();
		SignatureCertificateChain[] signChains = signedData.getSignatures();
		xmlData.append("<VERIFICATION>");
		xmlData.append("<SIGNERS>");
		for (int i = 0; i < signChains.length; i++)
		{
			SignatureCertificateChain signChain = signChains[i];

			boolean recognizedIssuer = true;

			try
			{
				CryptoServiceProvider.getCACertificateStoreService().checkChainValidity(signChain);
			}
			catch (ChainValidityException ex1)
			{
				recognizedIssuer = false;
			}

			xmlData.append("<SIGNER>");
			xmlData.append("<ISSUER recognized='" + recognizedIssuer + "'/>");
			//exporting the main certificate of the chain
			CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(), xmlData);
			//exporting signature
			xmlData.append("<SIGNATURE DIGEST_ALG=\"" + signChain.getDigestAlgorithmOID() + "\" " + "ENCRYPT_ALG=\"" + signChain.getEncryptionAlgorithmOID()
					+ "\">");
			writeEncoded(signChain.getSignature(), xmlData);
			xmlData.append("</SIGNATURE>");
			//timestamps
			TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes();

			if (tsTokens != null)
			{
				Arrays.sort(tsTokens, new TimestampTokenComparator());
			}

			xmlData.append("<TIMESTAMPS>");

			Date bestTimestampDate = new Date();//by default to now

			if (tsTokens != null)
			{
				for (int j = 0; j < tsTokens.length; j++)
				{
					TimestampTokenCertificateChain tsToken = tsTokens[j];
					if (tsToken.checkTimestampedData(signChain.getSignature()))
					{
						xmlData.append("<TIMESTAMP>");
						CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(), xmlData);

						//exporting  the timestamp signature
						xmlData.append("<SIGNATURE DIGEST_ALG=\"" + tsToken.getDigestAlgorithmOID() + "\" " + "ENCRYPT_ALG=\""
								+ tsToken.getEncryptionAlgorithmOID() + "\">");
						writeEncoded(tsToken.getSignature(), xmlData);
						xmlData.append("</SIGNATURE>");

						xmlData.append("<TOKENSERIAL>" + tsToken.getSerialNumber() + "</TOKENSERIAL>");
						xmlData.append("<HASH>");
						xmlData.append("<PREVIOUS>" + new String(Hex.encode(tsToken.getPreviousHash())) + "</PREVIOUS>");
						xmlData.append("<CURRENT>" + new String(Hex.encode(tsToken.getCurrentHash())) + "</CURRENT>");
						xmlData.append("<NEXT>" + new String(Hex.encode(tsToken.getNextHash())) + "</NEXT>");
						xmlData.append("</HASH>");

						//timestamp time
						String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp());
						TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
						String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp(), tz);
						xmlData.append("<TIME_UTC>" + utcDate + "</TIME_UTC>");
						xmlData.append("<TIME_LOCAL>");
						xmlData.append("<TIME>" + localDate + "</TIME>");
						xmlData.append("<ZONE>" + StringEscapeUtils.escapeXml(TimeZone.getDefault().getDisplayName()) + "</ZONE>");
						xmlData.append("</TIME_LOCAL>");

						//TimestampToken integrity; the authority's certificate chain is not checked here
						boolean integrity = tsToken.verify();

						//TimestampToken identity
						xmlData.append("<STATUS ");
						xmlData.append("INTEGRITY=\"");
						if (integrity)
						{
							xmlData.append("TRUE");
						}
						else
						{
							xmlData.append("FALSE");
						}
						xmlData.append("\" ");

						xmlData.append("IDENTITY=\"");
						boolean identity = false;
						CertificateStatus tsTokenStatus = SignatureUtils.getStatusForSignatureChain(tsToken.getTimestamp(), tsToken);
						if (tsTokenStatus == null)
						{
							//no status could be obtained for the authority's certificate
							xmlData.append("ERROR");
						}
						else if (tsTokenStatus instanceof GoodStatus)
						{
							identity = true;
							xmlData.append("TRUE");
						}
						else if (tsTokenStatus instanceof RevokedStatus)
						{
							RevokedStatus revStatus = (RevokedStatus) tsTokenStatus;
							if ((revStatus.getRevocationReason() == CRLReason.cessationOfOperation)
									&& (revStatus.getRevocationTime().after(tsToken.getTimestamp())))
							{
								identity = true;
								xmlData.append("TRUE");
							}
							else
							{
								xmlData.append("FALSE");
							}
						}
						else
						{
							xmlData.append("UNKNOWN");
						}
						xmlData.append("\"/>");
						xmlData.append("</TIMESTAMP>");

						if (identity && integrity && bestTimestampDate.after(tsToken.getTimestamp()))
						{
							bestTimestampDate = tsToken.getTimestamp();
						}
					}
				}
			}
			xmlData.append("</TIMESTAMPS>");
			//STATUS
			//After the check the signature chain is exported
			xmlData.append("<STATUS ");
			//Integrity
			xmlData.append("INTEGRITY=\"");
			if (signChain.verify())
			{
				xmlData.append("TRUE");
			}
			else
			{
				xmlData.append("FALSE");
			}
			xmlData.append("\" ");
			//identity
			//First of all checks if the certificate is expired at best timestamp
			xmlData.append("IDENTITY=\"");
			boolean expired = false;
			try
			{
				signChain.getMainCertificate().checkValidity(bestTimestampDate);
			}
			catch (CertificateNotYetValidException ex1)
			{
				//certificate not yet valid in the past 
			}
			catch (CertificateExpiredException ex)
			{
				expired = true;
			}

			if (expired)
			{
				xmlData.append("EXPIRED");
			}
			else
			{
				//not expired so check the status
				CertificateStatus signChainStatus = SignatureUtils.getStatusForSignatureChain(bestTimestampDate, signChain);
				if (signChainStatus == null)
				{
					xmlData.append("UNKNOWN");
				}
				else
				{
					if (signChainStatus instanceof GoodStatus)
					{
						xmlData.append("TRUE");
						if (signChainStatus.getStatusDate().before(bestTimestampDate))
						{
							String identityTime = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", signChainStatus.getStatusDate());
							xmlData.append("\" IDENTITY_DATE=\"" + identityTime);
						}
					}
					else if (signChainStatus instanceof RevokedStatus)
					{
						RevokedStatus revStatus = (RevokedStatus) signChainStatus;
						if (revStatus.getRevocationTime().after(bestTimestampDate))
						{
							xmlData.append("TRUE");
						}
						else
						{
							xmlData.append("FALSE");
						}
					}
					else
					{
						//Unknown Status
						xmlData.append("UNKNOWN");
					}
				}
			}
			xmlData.append("\"/>");
			xmlData.append("</SIGNER>");
		}
		xmlData.append("</SIGNERS>");
		//content data
		writeSignedContentXML(signedData.getSignedContent(), xmlData);
		//signature type	
		xmlData.append("<SIGNATURE_FORMAT>" + signedData.getSignatureFormatName() + "</SIGNATURE_FORMAT>");
		//The envelope type is exported to the XSL
		xmlData.append("<ENVELOPE_FORMAT>" + signedData.getEnvelopeFormatName() + "</ENVELOPE_FORMAT>");
		xmlData.append("</VERIFICATION>");

		InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
		InputStream xslInput = getVerifyXSL(xsl);
		Map xslTransParams = getXSLTransformParameters(null);
		XmlUtils.transform(xmlInput, xslInput, htmlStream, null, xslTransParams);
		htmlStream.close();
	}

	class TimestampTokenComparator implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			TimestampTokenCertificateChain tsToken1 = (TimestampTokenCertificateChain) o1;
			TimestampTokenCertificateChain tsToken2 = (TimestampTokenCertificateChain) o2;
			return tsToken1.getTimestamp().compareTo(tsToken2.getTimestamp());
		}

		@Override
		public boolean equals(Object obj)
		{
			return false;
		}
	}

	private Map getXSLTransformParameters(Map params)
	{
		final String PARAM_NAME = "base_path";
		final String PATH_PROP_NAME = "xsl.param.base_path";
		final String RELATIVE_PROP_NAME = "xsl.param.base_path.keeprelative";
		if (params == null)
		{
			params = new Hashtable();
		}
		boolean keepRelative = false;
		try
		{
			keepRelative = Boolean.valueOf(getStringProp(RELATIVE_PROP_NAME));
		}
		catch (Exception e)
		{
			keepRelative = false;
		}
		String xslBasePath = getStringProp(PATH_PROP_NAME);
		if (!keepRelative)
		{
			xslBasePath = ResourceUtils.getAbsolutePath(xslBasePath);
		}
		params.put(PARAM_NAME, xslBasePath);
		return params;
	}

	private String getFormatted(String hash)
	{
		final int GROUP_LENGTH = 8;
		final String SEPARATOR = " ";

		String formatted = "";
		int currentStart = 0;
		int currentEnd = 0;
		while (currentStart < hash.length())
		{
			currentEnd = currentStart + GROUP_LENGTH;
			if (currentEnd > hash.length())
				currentEnd = hash.length();
			String currentBit = hash.substring(currentStart, currentEnd);

			if (currentStart != 0)
				formatted += SEPARATOR;
			formatted += currentBit;

			currentStart = currentEnd;
		}
		return formatted;
	}
}
