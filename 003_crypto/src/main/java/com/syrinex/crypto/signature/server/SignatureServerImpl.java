/*
 * Reads, writes and renders signed data in three envelope formats, choosing an IOSignedData
 * implementation from a format name and letting it parse and encode the streams. Export and
 * verification methods build an XML text in a StringBuffer that describes each signer, its
 * timestamps and its certificate status, then run it through an XSL stylesheet to produce HTML.
 * Stylesheets are read once and kept in instance fields as in-memory streams that are rewound
 * before each reuse, so every call on one instance shares them. The HTML document export also
 * signs its own output with a code-signing key that is loaded into a static field and then reused,
 * and doVerifyReport later checks such a report by reading that embedded signature back.
 */
package com.syrinex.crypto.signature.server;

import com.pelravex.utils.DateTimeUtils;
import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.XmlUtils;
import com.pelravex.utils.html.ParseHTML;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.CertificateStatus;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.data.UnknownStatus;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.IOSignedData;
import com.syrinex.crypto.signature.data.impl.SignedDataCMS;
import com.syrinex.crypto.signature.data.impl.SignedDataHTMLSMIME;
import com.syrinex.crypto.signature.data.impl.SignedDataSMIME;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.utils.XSLUtils;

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

import javax.xml.transform.TransformerException;

import org.apache.commons.io.CopyUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

/**
 * Extends SignatureServer; calls such as initSignedData, readSignedData, saveSignatures, getLogger
 * and getStringProp are not defined in this class and are inherited, while the do-prefixed methods
 * here supply the format-specific steps behind them.
 */
public class SignatureServerImpl extends SignatureServer {
	// Cachei o XSL para não precisar ficar lendo toda vez do HD
	InputStream signatureDocXSLInput = null;
	// Cache de XSLs para realizar transformações para imprimir assinaturas
	HashMap signatureXSLs = new HashMap();
	// Cache de XSLs para realizar transformações para verificar assinaturas
	HashMap verifyXSLs = new HashMap();
	// Dados do aplicativo gravados nas assinaturas
	String partnerName;
	String softCode;
	
	/**
	 * Static, so once it is loaded every instance reuses it; while it is still null, each getCSKey
	 * call tries to load it again.
	 */
	static PrivateKeyCertificateChain csKey;


	/**
	 * Delegates to the two-argument constructor with fixed vendor and software strings.
	 */
	public SignatureServerImpl() {
		this("Example Vendor (Sample Security)", "Sample API v. 3.2");
	}

	public SignatureServerImpl(String partnerName, String softCode) {
		this.partnerName = partnerName;
		this.softCode = softCode;
	}
	
	/**
	 * Maps an exact, case-sensitive format name to a new format object. For example, "cms" matches
	 * none of the three names, and any unmatched string returns null.
	 */
	protected IOSignedData getIOSignedDataForFormat(String format) {
		if (format.equals("S/MIME"))
			return new SignedDataSMIME(partnerName, softCode);		
		if (format.equals("CMS"))
			return new SignedDataCMS(partnerName, softCode);
		if (format.equals("HTML - S/MIME"))
			return new SignedDataHTMLSMIME(partnerName, softCode);
			
			return null;
	}
	
	/**
	 * Opens the file and passes the stream, together with the file's base name without its
	 * directory, to the stream overload. The stream is closed in finally even when reading fails,
	 * and the default S/MIME format applies.
	 */
	protected SignedData doInitSignedData(String fileName)
			throws IOException {

		File file = new File(fileName);
		FileInputStream fInput = null;
		try {
			fInput = new FileInputStream(file);
			return doInitSignedData(fInput, file.getName());
		} finally {
			IOUtils.closeQuietly(fInput);
		}
	}

	protected SignedData doInitSignedData(InputStream dataToSign, String name)
		throws IOException {
		return doInitSignedData(dataToSign, name, "S/MIME");
	}

	/**
	 * Creates an empty signed-data object for the format and loads the raw content into it.
	 * readContentFromStream must take everything it needs before returning, because the file
	 * overload closes the stream right after.
	 */
	protected SignedData doInitSignedData(InputStream dataToSign, String name, String format)
			throws IOException {
		IOSignedData signedData = getIOSignedDataForFormat(format);
		signedData.readContentFromStream(dataToSign, name);
		return signedData;
	}

	/**
	 * Closes the caller's stream once it has been written. exportToHTMLDoc also calls this with an
	 * in-memory buffer, where closing has no effect and the bytes can still be read afterwards.
	 */
	protected void doSaveSignedData(
		IOSignedData signedData,
		OutputStream signatureStream)
		throws IOException {

		signedData.writeTo(signatureStream);
		signatureStream.close();
	}

	/**
	 * Picks the format from the extension, ignoring case. For example, "Doc.P7S" lowercases to
	 * "doc.p7s" and is read as CMS, a name ending in ".slc" is read as S/MIME, and any other name,
	 * including one without an extension, is read as HTML S/MIME.
	 */
	protected SignedData doReadSignedData(String fileName)
		throws IOException, BadFormatException {
		SignedData result = null;

		FileInputStream fInput = null;
		try {
			fInput = new FileInputStream(fileName);

			// Verifica em qual formato esta o arquivo pela extensao
			if (fileName.toLowerCase().endsWith(".p7s")) // Certamente CMS
				result = doReadSignedData(fInput, "CMS");					
			else if (fileName.toLowerCase().endsWith(".slc")) // Tentar ler como S/MIME
				result = doReadSignedData(fInput, "S/MIME");
			else // Último formato para leitura
				result = doReadSignedData(fInput, "HTML - S/MIME"); 			
		
		} finally {
			IOUtils.closeQuietly(fInput);
		}

		return result;
	}

	/**
	 * Same as the extension-based overload, except that the caller names the format and the stream
	 * is still closed in finally.
	 */
	protected SignedData doReadSignedData(String fileName, String format)
	throws IOException, BadFormatException {
		SignedData result = null;	
		FileInputStream fInput = null;
		try {
			fInput = new FileInputStream(fileName);
			result = doReadSignedData(fInput, format);
		} finally {
			IOUtils.closeQuietly(fInput);
		}
		
		return result;
	}
			
	/**
	 * Stream overloads that take no format assume S/MIME.
	 */
	protected SignedData doReadSignedData(InputStream dataSigned)
		throws IOException, BadFormatException {
			return doReadSignedData(dataSigned, "S/MIME");
	}
	
	/**
	 * Reads a single stream that holds the envelope with its signatures; the returned object is
	 * the same format object that parsed it.
	 */
	protected SignedData doReadSignedData(InputStream dataSigned, String format)
			throws IOException, BadFormatException {
		IOSignedData signedData = getIOSignedDataForFormat(format);
		signedData.readSignatureFromStream(dataSigned);

		return signedData;
	}

	protected SignedData doReadSignedData(
		InputStream content,
		String contentName,
		InputStream signatures)
		throws IOException, BadFormatException {
			return doReadSignedData(content, contentName, signatures, "S/MIME");
	}

	/**
	 * Detached form: content and signatures come from separate streams, and contentName becomes
	 * the content's name. doVerifyReport uses this form to pair an HTML report with its signature.
	 */
	protected SignedData doReadSignedData(
		InputStream content,
		String contentName,
		InputStream signatures,
		String format)
		throws IOException, BadFormatException {
		IOSignedData signedData = getIOSignedDataForFormat(format);
		signedData.readSignatureFromStreams(content, contentName, signatures);

		return signedData;
	}

	/**
	 * Writes only the signed content and then closes the stream, as doSaveSignedData does.
	 */
	protected void doSaveSignedContent(
		IOSignedData signedData,
		OutputStream contentStream)
		throws IOException {

		signedData.writeSignedContentTo(contentStream);
		contentStream.close();
	}

	/**
	 * Writes only the signatures and then closes the stream; transformToHTMLDoc reaches this
	 * through saveSignatures to get the bytes it embeds in the page.
	 */
	protected void doSaveSignatures(
		IOSignedData signedData,
		OutputStream signatureStream)
		throws IOException {

		signedData.writeSignaturesTo(signatureStream);
		signatureStream.close();
	}
	
	/**
	 * Base64-encodes the bytes and appends them in rows of at most 64 characters, each wrapped in
	 * a BINARY_ROW element. For example, 100 input bytes encode to 136 characters, which gives
	 * rows of 64, 64 and 8; empty input appends nothing.
	 */
	public void writeEncoded(byte[] bytes, StringBuffer data) throws IOException
    {
        char[] buf = new char[64];
        
        // Base64 output is plain ASCII, so each byte can be cast straight to a char in the loop
        // below.
        bytes = Base64.encode(bytes);
        
		for (int i = 0; i < bytes.length; i += buf.length)
        {
            int index;
            // index stops at 64 or at the end of the encoded data, whichever comes first, and then
            // serves as the length of the row.
            for (index = 0; index != buf.length && i + index < bytes.length; index++)
                buf[index] = (char)bytes[i + index];
            
            data.append("<BINARY_ROW>");
            data.append(new String(buf, 0, index));
            data.append("</BINARY_ROW>");
        }
    }
	
	/**
	 * Retorna arquivo XSL a ser utilizado na geração do HTML
	 * 
	 * @return arquivo XSL
	 * @throws IOException
	 */
	private InputStream getSignatureDocXSL() throws IOException {
		// Read before the cache check but only used when the cache is still empty; once the
		// stylesheet is cached, later changes to xsl.signed do not affect it.
		boolean isSignedXSL = isSignedXslEnabled();
		
		// First call only: tries the file named by xsl.signatureDoc and falls back to the bundled
		// resource when the property is missing.
		if (signatureDocXSLInput == null) {
			InputStream xslSignedDataInput = null;
			// Tentar recuperar uma cópia NÃO assinada
			try {
				String file = ResourceUtils.getAbsolutePathProperty("xsl.signatureDoc");
				xslSignedDataInput = new FileInputStream(file);
			} catch (MissingResourceException ex) {
				xslSignedDataInput = 
					SignatureServerImpl.class.getResourceAsStream("xsl/signatureDoc.slc");
				// The bundled copy is always handled as signed, whatever xsl.signed says.
				isSignedXSL = true;
			}
			
			// Assinar XSL - verifica se existe configuração
			if (isSignedXSL) {
				// The signed branch hands the raw stream to XSLUtils.getXSL, and the unsigned
				// branch buffers every byte so the cached stream can be rewound later.
				signatureDocXSLInput = XSLUtils.getXSL(xslSignedDataInput);
			} else {
				signatureDocXSLInput = new ByteArrayInputStream(IOUtils.toByteArray(xslSignedDataInput));
			}
		}
		try {
			// Rewinds to the start so each transform reads the whole stylesheet; if reset throws,
			// the error is ignored and the stream keeps its current position.
			signatureDocXSLInput.reset();
		} catch (IOException ioe) {
			// Ignorar, caso não consiga fazer
		}
		
		return signatureDocXSLInput;
	}
	
	/**
	 * Retorna arquivo XSL (de acordo com a URL informada) a ser utilizado na geração do HTML
	 * 
	 * Os XSLs lidos ficam em cache num HashMap
	 * 
	 * @return arquivo XSL correspondente a URL passada como parâmetro
	 * @throws IOException
	 */
	private InputStream getSignatureXSL(URL xslUrl) throws IOException {
		// A null URL is a valid HashMap key here and stands for the default stylesheet.
		InputStream result = (InputStream) signatureXSLs.get(xslUrl);
		if (result == null) {
			InputStream inStream = null;
			if (xslUrl == null) {
				// Pegar o XSL padrão
				inStream = getDefaultSignatureXSL();
			} else {
				// The URL is fetched only on the first request for it; later calls with an equal
				// URL reuse the cached stream.
				inStream = xslUrl.openConnection().getInputStream();				
			}

			if (isSignedXslEnabled()) {
				result = XSLUtils.getXSL(inStream);			
			} else {
				// Sem assinatura do XSL -> usar inStream em um ByteArrayInputStream
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				CopyUtils.copy(inStream, bOut);
				result = new ByteArrayInputStream(bOut.toByteArray());
			}
		
			// The source stream is closed only after the cached form has been built from it.
			inStream.close();			
			signatureXSLs.put(xslUrl, result);
		} else {
			// Unlike getSignatureDocXSL, a failing reset here is not caught and propagates as an
			// IOException.
			result.reset();
		}
		
		return result;
	}

	/**
	 * Uses the file path given by the xsl.signature property, or the bundled resource when that
	 * property is missing; the caller closes the returned stream.
	 */
	private InputStream getDefaultSignatureXSL() throws IOException {
		InputStream signatureXSLInput = null;
		try {
			String file = ResourceUtils.getAbsolutePathProperty("xsl.signature");
			signatureXSLInput = new FileInputStream(file);
		} catch (MissingResourceException ex) {
			signatureXSLInput = SignatureServerImpl.class.getResourceAsStream("xsl/signature.slc");
		}
		
		return signatureXSLInput;
	}

	/**
	 * Retorna arquivo XSL para ser utilizado na geração do HTML de verificação
	 * 
	 * Os XSLs lidos ficam em cache num HashMap
	 * 
	 * @return arquivo XSL
	 * @throws IOException
	 */
	private InputStream getVerifyXSL(URL xslUrl) throws IOException {
		// Cached per URL like getSignatureXSL, with null selecting the default verification
		// stylesheet; a failing reset on a cached entry propagates.
		InputStream result = (InputStream) verifyXSLs.get(xslUrl);
		if (result == null) {
			InputStream inStream = null;
			if (xslUrl == null) {
				// Pegar o XSL padrão
				inStream = getDefaultVerifyXSL();
			} else {
				inStream = xslUrl.openConnection().getInputStream();
			}
			
			if (isSignedXslEnabled()) { 
				result = XSLUtils.getXSL(inStream);
			} else {
				// Sem assinatura do XSL -> usar inStream em um ByteArrayInputStream
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				CopyUtils.copy(inStream, bOut);
				result = new ByteArrayInputStream(bOut.toByteArray());
			}
        
			inStream.close();		
			verifyXSLs.put(xslUrl, result);
		} else {
			result.reset();
		}
		
		return result;
	}

	/**
	 * Uses the file path given by xsl.verification, or the bundled resource when that property is
	 * missing.
	 */
	private InputStream getDefaultVerifyXSL() throws IOException {
		InputStream verifyXSLInput = null;
		try {
			String file = ResourceUtils.getAbsolutePathProperty("xsl.verification");
			verifyXSLInput = new FileInputStream(file);
		} catch (MissingResourceException ex) {
			verifyXSLInput = 
				SignatureServerImpl.class.getResourceAsStream("xsl/verification.slc");
		}
		
		return verifyXSLInput;
	}

	/**
	 * Método para verificar o uso do assinador do XSL
	 * 
	 * É possível configurar a propriedade: xsl.signed
	 * Os valores possíveis são: true|false
	 * 
	 * @return true caso o XSL deva ser assinado
	 */
    private boolean isSignedXslEnabled() {
		final String SIGNED_XSL_PROP = "xsl.signed";

		try {
			// Boolean.valueOf returns true only for "true" in any letter case, so any other value
			// gives false; if the property cannot be read at all, the catch returns true.
			String property = ResourceUtils.getProperties().getString(SIGNED_XSL_PROP);
			return Boolean.valueOf(property).booleanValue();
        } catch (Exception e) {
        	// Não existindo a propriedade
            return true;
        }
	}
    
	/**
	 * Wraps the XML from exportToXML in a CMS_SIGNATURE root, encodes it as UTF-8 and transforms
	 * it with the signature stylesheet for xslUrl, where null selects the default. The output
	 * stream is closed afterwards.
	 */
	protected void doExportToHTML(SignedData signedData, OutputStream htmlStream, URL xslUrl) throws IOException, ParseException, TransformerException
	{
		StringBuffer xmlData = new StringBuffer();

	    xmlData.append("<CMS_SIGNATURE>");
	    this.exportToXML(signedData, xmlData);
	    xmlData.append("</CMS_SIGNATURE>");
		    
		InputStream xmlInput =
			new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));

		InputStream xslInput = this.getSignatureXSL(xslUrl);
		
		XmlUtils.transform(xmlInput, xslInput, htmlStream, null, getXslTransformParams());

		htmlStream.close();
    }
	
	/**
	 * Loads the code-signing key from the bundled JKS keystore with the password from
	 * cs.ks.password, reading the entry stored under the alias "code signing". Any failure prints
	 * the stack trace and returns null instead of throwing, and the next call tries again.
	 */
	public static PrivateKeyCertificateChain getCSKey() {
		try {
			if (csKey == null) {
				InputStream is = SignatureServerImpl.class.getResourceAsStream("cs.ks");
				
				KeyStore csKeyStore = KeyStore.getInstance("JKS");
				csKeyStore.load(is, ResourceUtils.getProperties().getString("cs.ks.password").toCharArray());
				
				csKey = new PrivateKeyCertificateChainImpl(csKeyStore, "code signing", null);
			}
			
			return csKey;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			
			return null;
		}
	}
	
	/**
	 * Appends one SIGNER element per signature, holding its certificate chain, its Base64
	 * signature with algorithm OIDs, optional device info, its timestamps and its stored status
	 * entries, followed by the content's name, size and formats. Only fragments are appended, so
	 * the caller supplies the root element. envelopeFormat is written as given, which lets
	 * exportToHTMLDoc label data as HTML S/MIME before it is in that form.
	 */
	public void exportToXML(SignedData signedData, StringBuffer xmlData, String envelopeFormat) throws IOException, ParseException
    {
        SignatureCertificateChain[] signChains = signedData.getSignatures();

        xmlData.append("<SIGNERS>");
        for (int i = 0; i < signChains.length; i++)
        {
            SignatureCertificateChain signChain = signChains[i];
            
            xmlData.append("<SIGNER>");
            CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(), xmlData);
            
            xmlData.append("<SIGNATURE DIGEST_ALG=\"" + signChain.getDigestAlgorithmOID() + 
                    "\" ENCRYPT_ALG=\"" + signChain.getEncryptionAlgorithmOID() +"\">");
            this.writeEncoded(signChain.getSignature(), xmlData);
            xmlData.append("</SIGNATURE>");
            
            // Informações sobre o aplicativo que gerou a assinatura
            String softVendor = signChain.getSoftwareVendor();
            // Device info is written only when a vendor is recorded; the other three values are
            // escaped too, and escapeXml turns a null into the text "null".
            if (softVendor != null) {
                xmlData.append("<DEVICE_INFO>");
                xmlData.append("<SOFT_VENDOR>" + escapeXml(softVendor) + "</SOFT_VENDOR>");
                xmlData.append("<SOFT_CODE>" + escapeXml(signChain.getSoftwareCode()) + "</SOFT_CODE>");
                xmlData.append("<LIB_VENDOR>" + escapeXml(signChain.getLibraryVendor()) + "</LIB_VENDOR>");
                xmlData.append("<LIB_NAME>" + escapeXml(signChain.getLibraryName()) + "</LIB_NAME>");
                xmlData.append("</DEVICE_INFO>");                
            }
            
            TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes();
            xmlData.append("<TIMESTAMPS>");
            for (int j = 0; j < tsTokens.length; j++)
            {
                TimestampTokenCertificateChain tsToken = tsTokens[j];

                xmlData.append("<TIMESTAMP>");
                CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(), xmlData);
                xmlData.append("<SIGNATURE DIGEST_ALG=\"" + tsToken.getDigestAlgorithmOID() + 
                        "\" ENCRYPT_ALG=\"" + tsToken.getEncryptionAlgorithmOID() + "\">");
                this.writeEncoded(tsToken.getSignature(), xmlData);
                xmlData.append("</SIGNATURE>");
                xmlData.append("<TOKENSERIAL>" + tsToken.getSerialNumber() + "</TOKENSERIAL>");
                xmlData.append("<HASH>");
                // The three hashes are written as lowercase hex strings produced by the Hex
                // encoder.
                xmlData.append("<PREVIOUS>" + new String(Hex.encode(tsToken.getPreviousHash())) + "</PREVIOUS>");
                xmlData.append("<CURRENT>" + new String(Hex.encode(tsToken.getCurrentHash())) + "</CURRENT>");
                xmlData.append("<NEXT>" + new String(Hex.encode(tsToken.getNextHash())) + "</NEXT>");
                xmlData.append("</HASH>");
                // The token time is formatted twice with the same pattern, once with the UTC zone;
                // TIME_LOCAL pairs the other string with the display name of the JVM default zone.
                String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp());
                TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
                String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp(), tz);
                xmlData.append("<TIME_UTC>" + utcDate + "</TIME_UTC>");
                xmlData.append("<TIME_LOCAL>");
                xmlData.append("<TIME>" + localDate + "</TIME>");
                xmlData.append("<ZONE>" + TimeZone.getDefault().getDisplayName() + "</ZONE>");
                xmlData.append("</TIME_LOCAL>");
                xmlData.append("</TIMESTAMP>");
            }
            xmlData.append("</TIMESTAMPS>");
            

            // Status entries come from attributes stored with the signature, not from a live
            // query; each one is tagged OCSP when it is an OCSP response and CRL for any other
            // kind.
            CertificateStatusCertificateChain[] certsStatusAttrs = 
                signChain.getCertificateStatusAttribute(signChain);
            xmlData.append("<STATUS_INFOS>");
            for (int j = 0; j < certsStatusAttrs.length; j++)
            {
                CertificateStatusCertificateChain certStatusAttr = certsStatusAttrs[j];
                
                xmlData.append("<STATUS_INFO>");
                CertificateUtil.exportCertificateChainToXML(certStatusAttr.getMainCertificateChain(), xmlData);
                CertificateStatus certStatus = certStatusAttr.getStatus(signChain);
                xmlData.append("<TIME>" + 
                        DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", certStatus.getStatusDate()) + "</TIME>");
                xmlData.append("<STATUS>");
                if (certStatus instanceof GoodStatus)
                    xmlData.append("<GOOD/>");
                else if ((certStatus instanceof UnknownStatus))
                    xmlData.append("<UNKNOWN/>");
                else
                {
                    // Any status that is neither good nor unknown is handled as revoked here.
                    RevokedStatus revStatus = (RevokedStatus)certStatus;
                    
                    xmlData.append("<REVOKED>");
                    xmlData.append("<TIME>" + 
                            DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", revStatus.getRevocationTime()) + "</TIME>");
                    // The reason is written as the value returned by getRevocationReason, not as a
                    // name.
                    xmlData.append("<REASON>" + revStatus.getRevocationReason() + "</REASON>");
                    xmlData.append("</REVOKED>");
                }
                xmlData.append("</STATUS>");
                
                if (certStatusAttr instanceof OCSPResponseCertificateChain)
                    xmlData.append("<OCSP/>");
                else
                    xmlData.append("<CRL/>");
                xmlData.append("</STATUS_INFO>");
            }
            xmlData.append("</STATUS_INFOS>");
            xmlData.append("</SIGNER>");
        }
        xmlData.append("</SIGNERS>");
        
        // A missing content name produces an empty DATA_NAME element instead of the text "null".
        String dataName = signedData.getContentFileName();
        if (dataName == null)
            xmlData.append("<DATA_NAME/>");
        else
            xmlData.append("<DATA_NAME>" + escapeXml(dataName) + "</DATA_NAME>");
        xmlData.append("<DATA_SIZE>" + signedData.getContentSize() + "</DATA_SIZE>");
        xmlData.append("<SIGNATURE_FORMAT>" + signedData.getSignatureFormatName() + "</SIGNATURE_FORMAT>");
        xmlData.append("<ENVELOPE_FORMAT>" + envelopeFormat + "</ENVELOPE_FORMAT>");
        
    }
	
	public void exportToXML(SignedData signedData, StringBuffer xmlData) throws IOException, ParseException
    {
        // Uses the envelope format name that the signed data reports for itself.
        this.exportToXML(signedData, xmlData, signedData.getEnvelopeFormatName());
    }
	
	/**
	 * Transforma o conteúdo XML no conteúdo HTML
	 * 
	 * TODO -> check how it works case the XML does not have BINARY_ROW.
	 * 
	 * @param xmlData
	 * @param htmlStream
	 * @throws IOException
	 * @throws TransformerException
	 */
	public void transformToHTMLDoc(StringBuffer xmlData, OutputStream htmlStream) throws IOException, TransformerException
	{
				    
		// The XML is rendered with the document stylesheet into a buffer first, because the HTML
		// has to be signed before anything reaches htmlStream.
		InputStream xmlInput =
			new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));

		InputStream xslInput =this.getSignatureDocXSL();
		
		ByteArrayOutputStream bOuthtmlStream = new ByteArrayOutputStream();
		XmlUtils.transform(xmlInput, xslInput, bOuthtmlStream, null, getXslTransformParams());
		
		// Passar para o Conteudo do HTML para ser assinado e inserir na META SEARCH
		ByteArrayInputStream bInput = new ByteArrayInputStream(bOuthtmlStream.toByteArray());

		// get html conteudo
		ParseHTML parser = new ParseHTML(bInput);
		// The string returned for the OIDSLC meta entry is the text that gets signed, and it is
		// also what is written out if signing succeeds.
		String html = parser.extractmetasearchMeta(SignedDataHTMLSMIME.OIDSLC);		
		// getBytes here and when writing the result uses the platform default charset, whereas the
		// XML input was encoded as UTF-8.
		ByteArrayInputStream bInputHtml = new ByteArrayInputStream(html.getBytes());

		ByteArrayOutputStream bOutSignatureHTML = new ByteArrayOutputStream();
		ByteArrayOutputStream bOutSignatureHTMLEncode = new ByteArrayOutputStream();
		
		try {
			// Signs the extracted HTML as content named report.html with the code-signing key;
			// saveSignatures writes only the signatures, which are then Base64-encoded and
			// embedded in the page.
			SignedData signedData = this.initSignedData(bInputHtml, "report.html");
			PrivateKeyCertificateChain privKeyCertChain = SignatureServerImpl.getCSKey();
			// The key password comes from cs.key.password, separate from the keystore password
			// used in getCSKey.
			signedData.addSimpleSignature(privKeyCertChain, ResourceUtils.getProperties().getString("cs.key.password").toCharArray());
			this.saveSignatures(signedData, bOutSignatureHTML);
	
			Base64.encode(bOutSignatureHTML.toByteArray(), bOutSignatureHTMLEncode);
			
			// Inserir na META SEARCH
			try {
				String b64content = new String(bOutSignatureHTMLEncode.toByteArray());
				// If embedding fails, html keeps the extracted text and is still written out
				// without the signature; the error only goes to the logger.
				html = parser.addmetasearchMeta(SignedDataHTMLSMIME.OIDSLC, SignedDataHTMLSMIME.OIDP7S, b64content);
			} catch (Exception ex) {
				// log error
				getLogger().throwing("SignatureServerImpl", "addmetasearch", ex);				
			}
						
			bInput.close();
			bInputHtml.close();
			bOutSignatureHTMLEncode.close();
			bOutSignatureHTML.close();
			
			CopyUtils.copy(html.getBytes(), htmlStream);

		} catch (Exception ex) {
			getLogger().throwing("SignatureServerImpl", "ExportToHTMLDoc", ex);
			
			CopyUtils.copy(bOuthtmlStream.toByteArray(), htmlStream);			
		}
		
		// htmlStream is closed on both paths once the HTML has been written.
		bOuthtmlStream.close();
		htmlStream.close();
	}
	
	/**
	 * Data already in HTML S/MIME form is copied out unchanged. Any other data is saved in its own
	 * format, embedded as Base64 rows inside BINARY_DATA, described by exportToXML with the label
	 * HTML S/MIME, and handed to transformToHTMLDoc for rendering and signing.
	 */
	public void exportToHTMLDoc(SignedData signedData, OutputStream htmlStream) throws IOException, ParseException, TransformerException
	{
		if (signedData instanceof SignedDataHTMLSMIME) {
			// Se já está no formato desejado, copiar o próprio conteúdo do arquivo. Não tem o envoltorio do CMS_SIGNATURE
			this.doSaveSignedData((IOSignedData) signedData, htmlStream);
		} else {
			StringBuffer xmlData = new StringBuffer();

		    xmlData.append("<CMS_SIGNATURE>");
	
			xmlData.append("<BINARY_DATA>"); // Inserir o CMS
        	    
		    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	    	// signedData must be an IOSignedData, since the cast fails otherwise; closing the
	    	// in-memory buffer inside doSaveSignedData leaves its bytes readable.
	    	this.doSaveSignedData((IOSignedData) signedData, bOut);	    	
		    this.writeEncoded(bOut.toByteArray(), xmlData); // Colocar o conteúdo do P7S dentro do DOC
		    
		    xmlData.append("</BINARY_DATA>");
		    
		    this.exportToXML(signedData, xmlData, "HTML - S/MIME");
		    xmlData.append("</CMS_SIGNATURE>");
		    
		    transformToHTMLDoc(xmlData, htmlStream);
		}
	}
	
	/**
	 * Verifica se o relatório gerado a partir de uma assinatura no formato CMS é válido.
	 * 
	 * Critérios para aceite é de que o arquivo realmente esteja no formato desejado,
	 * de que a assinatura não foi alterada e a assinatura do report tem de ser de uso de assinatura válida.
	 * 
	 * @param signedData
	 * @return
	 * @throws IOException
	 * @throws BadFormatException
	 */
	protected boolean doVerifyReport(SignedData  signedData) throws IOException, BadFormatException {
		boolean result = false;
		
		// Only HTML S/MIME reports are checked; any other envelope returns false without further
		// work.
		if (signedData.getEnvelopeFormatName().equals("HTML - S/MIME")) {
			SignedDataHTMLSMIME htmlSignedData = (SignedDataHTMLSMIME) signedData;
			
			// Pegar o P7S do HTML
			InputStream signatures = htmlSignedData.getP7sReport();
			InputStream original = htmlSignedData.getOriginalReport();
			// Without an embedded signature, result stays false.
			if (signatures != null) {
				// Preenchendo o SignedData (P7S) original e a assinatura do arquivo p7s
				// para uma nova SignedData, e apoiados nesta nova podemos obter todos os Signature que foram necessários
				// verificar.
				SignedData signedDataReport = readSignedData(original, "report.html", signatures);

				// Percorrer cada assinatura e verificar se a integridade e se a autenticidade
				// (válida e não revogada)
				// Pelo menos uma assinatura válida  e todas as que foram verificadas, são válidas
				//
				SignatureCertificateChain[] reportSignatures = signedDataReport.getSignatures();
				// Cleared by any signature whose verify() fails; the loop never stops early, so
				// every signature is examined.
				boolean allVerified = (reportSignatures.length > 0);
				
				// O certificado assinante tem cadeia confiável
				boolean anfsigner = false;
				// anfsigner and validForCodeSigning start false and are only ever set together, so
				// they always hold the same value.
				boolean validForCodeSigning = false;
				
			    for (int cont=0; cont < reportSignatures.length; cont++) {
			    	SignatureCertificateChain signChain = reportSignatures[cont];
			    	boolean trusted = false;

					try {
						// Verifica se o certificado é válido
						CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();
						// A ChainValidityException leaves this signature untrusted but does not
						// stop the loop.
						caCertStoreService.checkChainValidity(signChain);
						
						trusted = true;
					} catch (ChainValidityException ex1) {
						// Não precisa de implementação
					}
					
					// Verificar se o mesmo assinante é confiável e válido para code signing
					if (trusted && CertificateUtil.isValidForCodeSigning(signChain.getMainCertificate())) {
						// Reached only when the chain passed and the main certificate is fit for
						// code signing; a single such signer is enough.
						anfsigner = true;
						validForCodeSigning = true;
					}
				
					// Verificar a assinatura do report
					if (!signChain.verify()) {
						allVerified = false;
					}
				}
				
				
				// One signature must have both a valid chain and fitness for code signing. Every
				// signature must verify, and an empty list always yields false.
				result = (allVerified && anfsigner && validForCodeSigning);
			}			
		}
		
		return result;
	}

	/**
	 * Returns the first stored status attribute that verifies, was signed by a certificate fit for
	 * OCSP signing, has a valid chain and is dated after checkDate. If none qualifies, the OCSP
	 * service is queried live and its answer is returned, or null when communication fails.
	 */
	protected CertificateStatus getStatusForSignChain(Date checkDate, SignatureCertificateChain signChain) {
		CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();        
	    CertificateStatusCertificateChain[] certStatusChains = 
	        signChain.getMainCertificateStatusAttribute();
	    
	    for (int k=0; k < certStatusChains.length; k++) {
	        CertificateStatusCertificateChain currentCertStatus = certStatusChains[k];
	        
	        // Verificar a assinatura do status
	        if (currentCertStatus.verify()) {
		        
		        // Verificar se é valido para assinar OCSP
		        if (CertificateUtil.isValidForOCSPSigning(currentCertStatus.getMainCertificate())) {
		            // Verificar se a cadeia está confiável
		            try {
		                caCertStoreService.checkChainValidity(currentCertStatus);
		                
		                CertificateStatus certStatus = currentCertStatus.getStatus(signChain);
		                // after() is strict, so a status dated exactly at checkDate is rejected.
		                // For example, a status issued at the same instant as the timestamp falls
		                // through to the live query.
		                if (certStatus.getStatusDate().after(checkDate)) {
		                    return certStatus;
		                }
		            } catch (ChainValidityException ex1) {
		                // Não precisa de implementação
		            }
		        }
		    }
	    }
	    
	    OCSPService ocspService = OCSPServerImpl.getOCSPService();
	    // Only the chain being checked is sent, and the status for that chain is taken from the
	    // response.
	    CertificateChain[] certsToCheck = {signChain};
	    CertificateStatus certStatus = null;
	    try {
	        CertificateStatusCertificateChain certStatusChain = 
	            ocspService.checkCertificatesStatus(certsToCheck);
	        certStatus = certStatusChain.getStatus(signChain);
	    } catch (CommunicationException ex) {
	        // Não precisa de implementação
	    }
	    
	    // null here is what callers report as ERROR.
	    return certStatus;
	}
	
	/**
	 * Gera o HTML de verificação das assinaturas: monta um XML com os assinantes, timestamps
	 * e status de integridade e identidade, e o transforma com o XSL de verificação.
	 */
	protected void doVerifyToHTML(SignedData signedData, OutputStream htmlStream, URL xsl) throws IOException, ParseException, TransformerException
	{
	    StringBuffer xmlData = new StringBuffer();
	    
	    SignatureCertificateChain[] signChains = signedData.getSignatures();

	        xmlData.append("<VERIFICATION>");
	        
	        xmlData.append("<SIGNERS>");
	        for (int i = 0; i < signChains.length; i++)
	        {
	            SignatureCertificateChain signChain = signChains[i];
	            
	            xmlData.append("<SIGNER>");
	            CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(), xmlData);
	            
	            xmlData.append("<SIGNATURE DIGEST_ALG=\"" + signChain.getDigestAlgorithmOID() + 
	                    "\" ENCRYPT_ALG=\"" + signChain.getEncryptionAlgorithmOID() +"\">");
	            this.writeEncoded(signChain.getSignature(), xmlData);
	            xmlData.append("</SIGNATURE>");
	            
	            TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes();

	    	    // Timestamps are sorted oldest first, so they appear in time order in the XML.
	    	    Arrays.sort(tsTokens, new TimestampTokenComparator());
	    	    
	            xmlData.append("<TIMESTAMPS>");
	    	    // Data mais antiga entre os timestamps válidos; sem timestamp válido, a data atual
	    	    Date bestTimestampDate = new Date();
	            for (int j = 0; j < tsTokens.length; j++)
	            {
	                TimestampTokenCertificateChain tsToken = tsTokens[j];

	                xmlData.append("<TIMESTAMP>");
	                CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(), xmlData);
	                xmlData.append("<SIGNATURE DIGEST_ALG=\"" + tsToken.getDigestAlgorithmOID() + 
	                        "\" ENCRYPT_ALG=\"" + tsToken.getEncryptionAlgorithmOID() + "\">");
	                this.writeEncoded(tsToken.getSignature(), xmlData);
	                xmlData.append("</SIGNATURE>");
	                xmlData.append("<TOKENSERIAL>" + tsToken.getSerialNumber() + "</TOKENSERIAL>");
	                xmlData.append("<HASH>");
	                xmlData.append("<PREVIOUS>" + new String(Hex.encode(tsToken.getPreviousHash())) + "</PREVIOUS>");
	                xmlData.append("<CURRENT>" + new String(Hex.encode(tsToken.getCurrentHash())) + "</CURRENT>");
	                xmlData.append("<NEXT>" + new String(Hex.encode(tsToken.getNextHash())) + "</NEXT>");
	                xmlData.append("</HASH>");
	                String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp());
	                TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
	                String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp(), tz);
	                xmlData.append("<TIME_UTC>" + utcDate + "</TIME_UTC>");
	                xmlData.append("<TIME_LOCAL>");
	                xmlData.append("<TIME>" + localDate + "</TIME>");
	                xmlData.append("<ZONE>" + TimeZone.getDefault().getDisplayName() + "</ZONE>");
	                xmlData.append("</TIME_LOCAL>");
	                
	                // Integrity is the token's own signature check; identity below is the status
	                // of the token's certificate judged at the token's own time.
	                boolean integrity = tsToken.verify();
	                
	                xmlData.append("<STATUS ");
	                xmlData.append("INTEGRITY=\"");
	                if (integrity) {
	                    xmlData.append("TRUE");
	                } else {
	                    xmlData.append("FALSE");
	                }
	                xmlData.append("\" ");

	                xmlData.append("IDENTITY=\"");
	                boolean identity = false;

	                CertificateStatus tsTokenStatus = null;
	                // Uses the token's time as checkDate, so only stored statuses issued after
	                // that time count.
	                tsTokenStatus = getStatusForSignChain(tsToken.getTimestamp(), tsToken);

	                if (tsTokenStatus == null) {
	                    xmlData.append("ERROR");
	                } else if (tsTokenStatus instanceof GoodStatus) {
	                    identity = true;
	                    
	                    xmlData.append("TRUE");
	                } else {
	                    if (tsTokenStatus instanceof RevokedStatus) {
	                        RevokedStatus revStatus = (RevokedStatus) tsTokenStatus; 
	                        
	                        // Motivo 5: cessação de operação, revogada após o timestamp
	                        if (revStatus.getRevocationReason() == CRLReason.cessationOfOperation && 
	                            revStatus.getRevocationTime().after(tsToken.getTimestamp())) {
	                            // A revoked certificate still counts when the reason is cessation
	                            // of operation and the revocation came after the token's time;
	                            // every other revoked case is FALSE. For example, that reason with
	                            // revocation an hour after the token gives TRUE.
	                            identity = true;
	                            
	                            xmlData.append("TRUE");
	                        } else {
	                            xmlData.append("FALSE");
	                        }
	                    } else {
	                        // A status that is neither good nor revoked is reported as UNKNOWN.
	                        xmlData.append("UNKNOWN");
	                    }
	                }
	                xmlData.append("\"/>");
	                
	                xmlData.append("</TIMESTAMP>");
	                
	                // Example: with valid tokens at 09:00 and 10:00, the sorted loop sees 09:00
	                // first and keeps it, and 10:00 does not replace it; a token failing either
	                // check never changes the date.
	                if (identity && integrity) {
	                	if (bestTimestampDate.after(tsToken.getTimestamp())) {
	                		// Utilizar em toda a verificação o melhor Timestamp (a data certificada mais antiga)
	                		bestTimestampDate = tsToken.getTimestamp();
	                	}
	                }
	            }
	            xmlData.append("</TIMESTAMPS>");
	            
                // The signer's own STATUS comes after its timestamps and is judged at
                // bestTimestampDate rather than the current time.
                xmlData.append("<STATUS ");
                xmlData.append("INTEGRITY=\"");
                if (signChain.verify()) {
                    xmlData.append("TRUE");
                } else {
                    xmlData.append("FALSE");
                }
                xmlData.append("\" ");
                xmlData.append("IDENTITY=\"");
                
                boolean expired = false;

	            try {
	                // Validity is checked at the chosen date. A certificate that is not yet valid
	                // is ignored here and goes on to the status check, while an expired one is
	                // reported as EXPIRED without any status lookup.
	                signChain.getMainCertificate().checkValidity(bestTimestampDate);
	            } catch (CertificateNotYetValidException ex1) {
	                // Ignorado
	            } catch (CertificateExpiredException ex) {
	                expired = true;
	            }
                if (expired) {
	                xmlData.append("EXPIRED");
                } else {
	                CertificateStatus signChainStatus = null;
	                
	                // Status is looked up as of the best date, so stored statuses issued at or
	                // before it are skipped.
	                signChainStatus = getStatusForSignChain(bestTimestampDate, signChain);

	                if (signChainStatus == null) {
	                    xmlData.append("ERROR");
	                } else if (signChainStatus instanceof GoodStatus) {
	                    xmlData.append("TRUE");
	                } else {
	                    if (signChainStatus instanceof RevokedStatus) {
	                        RevokedStatus revStatus = (RevokedStatus) signChainStatus;
	                        
	                        // Unlike timestamps, any revocation reason passes if the revocation
	                        // came strictly after the best date; a revocation at or before it
	                        // gives FALSE.
	                        if (revStatus.getRevocationTime().after(bestTimestampDate)) {
	                            xmlData.append("TRUE");
	                        } else {
	                            xmlData.append("FALSE");
	                        }
	                    } else {
	                        xmlData.append("UNKNOWN");
	                    }
	                }
              }
                
                xmlData.append("\"/>");
	            xmlData.append("</SIGNER>");  
	        }
	        xmlData.append("</SIGNERS>");
	        
	        String dataName = signedData.getContentFileName();
	        if (dataName == null)
	            xmlData.append("<DATA_NAME/>");
	        else
	            xmlData.append("<DATA_NAME>" + escapeXml(dataName) + "</DATA_NAME>");
	        xmlData.append("<DATA_SIZE>" + signedData.getContentSize() + "</DATA_SIZE>");
	        xmlData.append("<SIGNATURE_FORMAT>" + signedData.getSignatureFormatName() + "</SIGNATURE_FORMAT>");
	        xmlData.append("<ENVELOPE_FORMAT>" + signedData.getEnvelopeFormatName() + "</ENVELOPE_FORMAT>");
	        
	        xmlData.append("</VERIFICATION>");
	        
	        // The XML is encoded as UTF-8 and transformed with the stylesheet for xsl, where null
	        // selects the default verification stylesheet.
	        InputStream xmlInput =
	            new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
	    
	        // Transformar o XML para HTML
	        InputStream xslInput = getVerifyXSL(xsl);
	        
	        Map xslTransParams = getXslTransformParams();
	        
	        XmlUtils.transform(xmlInput, xslInput, htmlStream, null, xslTransParams);

	    htmlStream.close();
	}
	
    /**
     * Obtém um hash com os nomes dos parâmetros que serão repassados ao arquivo XSL usado com o processador de
     * XML. Os dados são obtidos das propriedades prefixadas com "xsl.param.".
     *
     * @return                           um Map contendo os pares nome/valor solicitados
     */
    private Map getXslTransformParams() {
        // Builds the single base_path parameter from xsl.param.base_path; unless
        // xsl.param.base_path.keeprelative is true, the value is passed through
        // ResourceUtils.getAbsolutePath.
        final String PARAM_NAME = "base_path";
        final String PATH_PROP_NAME = "xsl.param." + PARAM_NAME;
        final String RELATIVE_PROP_NAME = PATH_PROP_NAME + ".keeprelative";
        
        // Parâmetros a serem usados na transformação
        Hashtable params = new Hashtable();

        // Determina se o caminho vai ser mantido relativo ou convertido em absoluto
        boolean keepRelative = false;
        try {
            // A missing or unreadable keeprelative setting means the path is made absolute.
            keepRelative = Boolean.valueOf(getStringProp(RELATIVE_PROP_NAME)).booleanValue();
        } catch (Exception e) { // Não precisa de implementação
            keepRelative = false;
        }
        
        // Obtém e armazena o parâmetro base_path.
        String xslBasePath = getStringProp(PATH_PROP_NAME);

        if (!keepRelative) {
            xslBasePath = ResourceUtils.getAbsolutePath(xslBasePath);
        }

        // Hashtable rejects null values, so a null path throws here.
        params.put(PARAM_NAME, xslBasePath);
        
        return params;
    }
    
    /**
     * Replaces the five XML special characters with entities; for example, a&<b becomes
     * a&amp;&lt;b. A null argument becomes the text "null" through String.valueOf.
     */
    private static String escapeXml(Object value) {
        String text = String.valueOf(value);
        StringBuffer out = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
    
    /**
     * Orders timestamp tokens by their time, oldest first. As an inner class, each instance keeps
     * a reference to the enclosing server.
     */
    class TimestampTokenComparator implements Comparator {   
        public int compare(Object o1, Object o2)   {
            TimestampTokenCertificateChain tsToken1 = (TimestampTokenCertificateChain) o1;
            TimestampTokenCertificateChain tsToken2 = (TimestampTokenCertificateChain) o2;
            
            return tsToken1.getTimestamp().compareTo(tsToken2.getTimestamp());
        }
        
        /**
         * Returns false for every object, including itself; Arrays.sort only calls compare.
         */
        public boolean equals(Object obj)   {
            return false;
        }
    }

} // fim da classe SignatureServerImpl
