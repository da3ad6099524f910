/*
 * Reads, writes and reports on signed documents in three envelope formats, S/MIME, CMS and HTML -
 * S/MIME. It picks an IOSignedData implementation by format string or by content type and lets it
 * do the parsing and writing. Reports are built by appending XML for signers, timestamps, status
 * info and signed content into a StringBuffer. That XML then runs through XSL stylesheets, loaded
 * from configured files or bundled resources and cached as resettable streams. Verification checks
 * each signature and timestamp against embedded status attributes, then an OCSP service. HTML
 * reports get a detached signature from a bundled key, and doVerifyReport checks that signature
 * again.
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
import com.syrinex.crypto.signature.content.data.CMSContent;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.HTMLMIMEContent;
import com.syrinex.crypto.signature.content.data.MIMEContent;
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
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.bouncycastle.asn1.x509.CRLReason;

/**
 * Implementacion de la clase para firmar documentos y exportarlos a XML y XHTML
 *  
 */
public class SignatureServerImpl extends SignatureServer { 
    
    /**
     * Document-report stylesheet, loaded on first use by getSignatureDocXSL and rewound before
     * each reuse, so every call shares this one stream object.
     */
    InputStream signatureDocXSLInput = null;
    /**
     * Signature stylesheets cached by URL; a null key holds the default stylesheet, which HashMap
     * allows.
     */
    HashMap signatureXSLs = new HashMap();
    /**
     * Verification stylesheets cached by URL under the same rules as signatureXSLs, but kept apart
     * so the two kinds never mix.
     */
    HashMap verifyXSLs = new HashMap();
    /**
     * Passed, together with softCode, to every IOSignedData this class creates.
     */
    String partnerName;
    String softCode;
    
    /**
     * Static, so one loaded key is shared by all instances; getCSKey fills it lazily and leaves it
     * null while loading fails.
     */
    static PrivateKeyCertificateChain csKey;
    
    /**
     * Crea una implementacion por defecto
     */
    public SignatureServerImpl() {
        // Delegates to the two-argument constructor with fixed identifying strings.
        this("Example Partner (Example Signing Services)",
        "Example SLC API v. 3.2");    
    }
    
    /**
     * Crea la clase a partir de los datos que identifican al tercero 
     * que usa estos metodos y el cógigo de software
     * @param partnerName Nombre del tercero que las llama
     * @param softCode código del programa que llama a estos metodos
     */
    public SignatureServerImpl(String partnerName, String softCode) {
        this.partnerName = partnerName;
        this.softCode = softCode;
    } 
    
    /**
     * crea una nueva objeto tipo {@link SignedData}
     * @return IOSignedData nueva instancia de la implementacion
     */
    protected IOSignedData getIOSignedDataForFormat(String format) {
        
        // Matching is exact and case-sensitive; any other string returns null, and callers use the
        // result at once, so they must pass one of these three names.
        if(format.equals("S/MIME")) {
            return new SignedDataSMIME(partnerName, softCode);
        }
        
        if(format.equals("CMS")) {
            return new SignedDataCMS(partnerName, softCode);
        }
        
        if(format.equals("HTML - S/MIME")) {
            return new SignedDataHTMLSMIME(partnerName, softCode);
        }
        
        return null;
    }   
    
    /**
     * crea una nueva objeto tipo {@link SignedData}
     * @return IOSignedData nueva instancia de la implementacion
     */
    protected IOSignedData getIOSignedDataForContent(Content content) {
        
        // CMSContent is tested first and HTMLMIMEContent next; anything else, null included since
        // instanceof is false for null, falls through to S/MIME.
        if(content instanceof CMSContent) {
            return new SignedDataCMS(partnerName, softCode);
        }
        
        if(content instanceof HTMLMIMEContent) {
            return new SignedDataHTMLSMIME(partnerName, softCode);
        }
        
        return new SignedDataSMIME(partnerName, softCode);
    }      
    
    /**
     * The format follows the content's type, and the content object is read directly rather than
     * from a stream.
     */
    protected SignedData doInitSignedData(Content content) throws IOException {
        IOSignedData ioSignedData = getIOSignedDataForContent(content);
        ioSignedData.readContent(content);
        return  ioSignedData;
    }
    
    /**
     * Only the file's own name, without its directory, is kept as the content name; the finally
     * closes the stream even when reading throws, and closeQuietly tolerates null if the file
     * could not be opened.
     */
    protected SignedData doInitSignedData(String fileName) throws IOException {       
        
        File file = new File(fileName);
        
        FileInputStream fInput = null;
        
        try {
            fInput = new FileInputStream(file);
            return doInitSignedData(fInput, file.getName());
        } finally {
            IOUtils.closeQuietly(fInput);
        }
    }
    
    /**
     * A stream with no format given is treated as S/MIME.
     */
    protected SignedData doInitSignedData(InputStream dataToSign, String name) throws IOException {
        return doInitSignedData(dataToSign, name, "S/MIME");
    }
    
    protected SignedData doInitSignedData(InputStream dataToSign, String name, String format) throws IOException {        
        IOSignedData signedData = getIOSignedDataForFormat(format);
        signedData.readContentFromStream(dataToSign, name);
        return signedData;
    }
    
    protected void doSaveSignedData(IOSignedData signedData, OutputStream signatureStream) throws IOException {
        signedData.writeTo(signatureStream);
    }
    
    /**
     * The format is chosen from the extension, ignoring case: ".p7s" gives CMS, ".htm" or ".html"
     * gives HTML - S/MIME, anything else S/MIME; for example "Report.HTML" is read as HTML -
     * S/MIME.
     */
    protected SignedData doReadSignedData(String fileName) throws IOException, BadFormatException {
        
        SignedData result = null;
        FileInputStream fInput = null;
        
        try {
            fInput = new FileInputStream(fileName);
            if(fileName.toLowerCase().endsWith(".p7s"))
                result = doReadSignedData(fInput, "CMS");
            else if (fileName.toLowerCase().endsWith(".htm") || fileName.toLowerCase().endsWith(".html"))
                result = doReadSignedData(fInput, "HTML - S/MIME");
            else
                result = doReadSignedData(fInput, "S/MIME");
        } finally {
            IOUtils.closeQuietly(fInput);
        }
        
        return result;
    }
    
    protected SignedData doReadSignedData(String fileName, String format) throws IOException, BadFormatException {
        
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
    
    protected SignedData doReadSignedData(InputStream dataSigned) throws IOException, BadFormatException {
        return doReadSignedData(dataSigned, "S/MIME");
    }
    
    /**
     * Expects the whole signed structure, content and signatures together, in one stream.
     */
    protected SignedData doReadSignedData(InputStream dataSigned, String format) throws IOException, BadFormatException {
        IOSignedData signedData = getIOSignedDataForFormat(format);
        signedData.readSignatureFromStream(dataSigned);
        return signedData;
    }
    
    /**
     * Detached form: content and signatures come from separate streams, and S/MIME is assumed.
     */
    protected SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures) throws IOException, BadFormatException {
        return doReadSignedData(content, contentName, signatures, "S/MIME");
    }
    
    /**
     * Detached form whose format is chosen from the content object's type.
     */
    protected SignedData doReadSignedData(Content content, InputStream signatures) throws IOException, BadFormatException {
        IOSignedData ioSignedData = getIOSignedDataForContent(content);
        ioSignedData.readSignedData(content, signatures);
        return ioSignedData;
    }
    
    protected SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures, String format) throws IOException, BadFormatException {
        IOSignedData signedData = getIOSignedDataForFormat(format);
        signedData.readSignatureFromStreams(content, contentName, signatures);
        return signedData;
    }
    
    
    protected void doSaveSignedContent(IOSignedData signedData, OutputStream contentStream) throws IOException {
        signedData.writeSignedContentTo(contentStream);
    }
    
    protected void doSaveSignatures(IOSignedData signedData, OutputStream signatureStream) throws IOException {
        signedData.writeSignaturesTo(signatureStream);
    }
    
    
    /**
     * Base64-encodes the bytes and appends them in rows of at most 64 characters, each wrapped in
     * BINARY_ROW; for example 100 bytes become 136 characters, written as rows of 64, 64 and 8.
     * Empty input appends nothing. The byte-to-char cast keeps every value because Base64 output
     * is ASCII.
     */
    public void writeEncoded(byte[] bytes, StringBuffer data)
    throws IOException
    {
        char[] buf = new char[64];
        bytes = org.bouncycastle.util.encoders.Base64.encode(bytes);
        for (int i = 0; i < bytes.length; i += buf.length)
        {
            int    index = 0;
            // The loop stops at 64 characters or at the end of the data, so index is the row
            // length used just below.
            for (index = 0; index != buf.length && i + index < bytes.length; index++)
            {
                    buf[index] = (char)bytes[i + index];
            }
            data.append("<BINARY_ROW>");
            data.append(new String(buf, 0, index));
            data.append("</BINARY_ROW>");
        }
    }
    
    /**
     * Loads the stylesheet only once; the xsl.signed flag is read on every call but matters only
     * on that first load.
     */
    private InputStream getSignatureDocXSL() throws IOException {
        
        String SIGNATURE_DOC_XSL_PROP = "xsl.signatureDoc";
        boolean isSignedXSL = isXSLSigned();
        
        if(signatureDocXSLInput == null) { 
            
            InputStream xslSignedDataInput = null;
            
            try {
                // A missing property raises MissingResourceException, which switches to the
                // bundled resource.
                String file = ResourceUtils.getAbsolutePathProperty(SIGNATURE_DOC_XSL_PROP);
                xslSignedDataInput = new FileInputStream(file);
            } catch (MissingResourceException ex) {
                xslSignedDataInput = SignatureServerImpl.class.getResourceAsStream("xsl/signatureDoc.slc");
                // The bundled resource always goes through XSLUtils.getXSL, whatever xsl.signed
                // says.
                isSignedXSL = true;
            }
            
            if(isSignedXSL) {
                signatureDocXSLInput = XSLUtils.getXSL(xslSignedDataInput);
            } else {
                // Buffering the file in memory gives a stream that reset can rewind to its start
                // for each later transform.
                signatureDocXSLInput = new ByteArrayInputStream(IOUtils.toByteArray(xslSignedDataInput));
            }
        }
        
        // Rewinds so each transform reads from the beginning; if the stream cannot reset, the
        // exception is ignored and the stream is returned as it is.
        try {
            signatureDocXSLInput.reset();
        } catch(IOException ioe) { }
        
        return signatureDocXSLInput; 
    }
    
    /**
     * Returns the same cached stream object to every caller for a given URL, so one transform must
     * finish reading it before the next call resets it. On first use the source is read fully and
     * closed; a null URL means the default stylesheet.
     */
    private InputStream getSignatureXSL(URL xslUrl) throws IOException {
        
        InputStream result = (InputStream) this.signatureXSLs.get(xslUrl);
        
        if(result == null) {
            
            InputStream inStream = null;
            
            if(xslUrl == null) {
                inStream = getDefaultSignatureXSL();
                
            } else {    
                inStream = xslUrl.openConnection().getInputStream();
            }
            
            
            // The signed-or-plain choice is fixed when an entry is cached; changing xsl.signed
            // later does not affect streams already in the map.
            if(isXSLSigned()) {
                result = XSLUtils.getXSL(inStream);                
            } else {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                IOUtils.copy(inStream, bOut) ;
                result = new ByteArrayInputStream(bOut.toByteArray());
            }
            
            inStream.close();
            
            // Cached even for a null URL, so the default stylesheet is read from disk or resources
            // only once.
            signatureXSLs.put(xslUrl, result);
        } else {
            // Unlike getSignatureDocXSL, an IOException from reset reaches the caller here.
            result.reset();
        }
        
        return result;
    }
    
    /**
     * The configured file path wins; without the property, the bundled resource is opened. The
     * caller owns and closes the returned stream.
     */
    private InputStream getDefaultSignatureXSL() throws IOException {
        
        String SIGNATURE_XSL_PROP = "xsl.signature";
        
        InputStream signatureXSLInput = null;
        
        try {
            String file = ResourceUtils.getAbsolutePathProperty(SIGNATURE_XSL_PROP);
            signatureXSLInput = new FileInputStream(file);
        } catch (MissingResourceException ex) {
            signatureXSLInput = SignatureServerImpl.class.getResourceAsStream("xsl/signature.slc");
        }
        
        return signatureXSLInput;
    }   
    
    /**
     * Same load-once, reset-on-reuse scheme as getSignatureXSL, with its own cache so signature
     * and verification stylesheets for the same URL stay apart.
     */
    private InputStream getVerificationXSL(URL xslUrl) throws IOException {
        
        InputStream result = (InputStream) this.verifyXSLs.get(xslUrl);
        
        if(result == null) {    
            
            InputStream inStream = null;
            
            if(xslUrl == null) {
                   inStream = getDefaultVerificationXSL();
                
            } else {
                inStream = xslUrl.openConnection().getInputStream();
            }
            
            if(isXSLSigned()) {
                result = XSLUtils.getXSL(inStream);
            } else {
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                IOUtils.copy(inStream, bOut);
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
     * Configured path first, bundled resource as fallback; the caller closes the stream.
     */
    private InputStream getDefaultVerificationXSL() throws IOException {
        
        String VERIFICATION_XSL_PROP = "xsl.verification";
        InputStream verifyXSLInput = null;
        
        try {
            String file = ResourceUtils.getAbsolutePathProperty(VERIFICATION_XSL_PROP);
            verifyXSLInput = new FileInputStream(file);
        } catch (MissingResourceException ex) {
            verifyXSLInput = SignatureServerImpl.class.getResourceAsStream("xsl/verification.slc");
        }
        
        return verifyXSLInput;
    }   
    
    /**
     * Boolean.valueOf treats only "true", in any case, as true, so a value such as "yes" gives
     * false; a missing property or any other exception gives true.
     */
    private boolean isXSLSigned() {
        String SIGNED_XSL_PROP = "xsl.signed";
        
        try {
            String property = ResourceUtils.getProperties().getString(SIGNED_XSL_PROP);
            return Boolean.valueOf(property).booleanValue();
        } catch(Exception e) {
            return true;
        }
        
    }
    
    /**
     * Wraps the exportToXML fragment in a CMS_SIGNATURE root, encodes it as UTF-8 and transforms
     * it with the signature stylesheet; the caller's stream is closed afterwards, so nothing more
     * can be written to it.
     */
    protected void doExportToHTML(SignedData signedData, OutputStream htmlStream, URL xslUrl) throws IOException, ParseException, TransformerException, MessagingException {

        StringBuffer xmlData = new StringBuffer();
        xmlData.append("<CMS_SIGNATURE>");
        exportToXML(signedData, xmlData);
        xmlData.append("</CMS_SIGNATURE>");
        InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8"));
        InputStream xslInput = getSignatureXSL(xslUrl); 
       
        XmlUtils.transform(xmlInput, xslInput, htmlStream, null, getXSLTransformParams());
        htmlStream.close();
    }
    
    /**
     * Loads a JKS store from the bundled "cs.ks" resource using the cs.ks.password property and
     * takes the entry with alias "code signing". Any failure is printed and null is returned;
     * csKey stays null, so the next call tries again.
     */
    public static  PrivateKeyCertificateChain getCSKey()
    {
         try
        {
            if(csKey==null)
            {
                InputStream is = SignatureServerImpl.class.getResourceAsStream("cs.ks");
                KeyStore csKeyStore = KeyStore.getInstance("JKS");
                csKeyStore.load(is, ResourceUtils.getProperties().getString("cs.ks.password").toCharArray());
                csKey= new PrivateKeyCertificateChainImpl(csKeyStore, "code signing", null);                
                // The JKS store's own provider (SUN) cannot sign, so the key signs through BC
                ((PrivateKeyCertificateChainImpl) csKey).setCustomProvider(Security.getProvider("BC"));
                
            }
             return csKey;
        }
        catch(Exception ex)
        {            
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Appends a rootless fragment: SIGNERS with one SIGNER per signature, then SIGNED_CONTENT, the
     * signature format and the given envelope format. Callers wrap it in their own root.
     * exportToHTMLDoc passes its own envelope label here instead of the one the data reports.
     */
    public void exportToXML(SignedData signedData, StringBuffer xmlData, String envelopeFormat) throws IOException, ParseException, MessagingException {

        SignatureCertificateChain[] signChains = signedData.getSignatures();
        xmlData.append("<SIGNERS>");
        for(int i=0; i < signChains.length; i++) {
            SignatureCertificateChain signChain = signChains[i];
            xmlData.append("<SIGNER>");
            CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(),xmlData);
            // The signature element carries the digest and encryption algorithm OIDs as
            // attributes, with the raw signature Base64-encoded in rows inside it.
            xmlData.append("<SIGNATURE DIGEST_ALG=\"" + signChain.getDigestAlgorithmOID() + "\" ENCRYPT_ALG=\"" + signChain.getEncryptionAlgorithmOID() + "\">");
            writeEncoded(signChain.getSignature(), xmlData);
            xmlData.append("</SIGNATURE>");
            String softVendor = signChain.getSoftwareVendor();
            // The whole DEVICE_INFO block is written only when a software vendor is present.
            if(softVendor != null) {
                xmlData.append("<DEVICE_INFO>");
                xmlData.append("<SOFT_VENDOR>" + StringEscapeUtils.escapeXml(softVendor) + "</SOFT_VENDOR>");
                xmlData.append("<SOFT_CODE>" + StringEscapeUtils.escapeXml(signChain.getSoftwareCode()) + "</SOFT_CODE>");
                xmlData.append("<LIB_VENDOR>" + StringEscapeUtils.escapeXml(signChain.getLibraryVendor()) + "</LIB_VENDOR>");
                xmlData.append("<LIB_NAME>" + StringEscapeUtils.escapeXml(signChain.getLibraryName()) + "</LIB_NAME>");
                xmlData.append("</DEVICE_INFO>");
            }
            
            TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes();             
            xmlData.append("<TIMESTAMPS>");
            for(int j=0; j < tsTokens.length; j++) {
                TimestampTokenCertificateChain tsToken = tsTokens[j];
                xmlData.append("<TIMESTAMP>");
                CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(), xmlData);
                xmlData.append("<SIGNATURE DIGEST_ALG=\"" + tsToken.getDigestAlgorithmOID() + "\" ENCRYPT_ALG=\"" + tsToken.getEncryptionAlgorithmOID() + "\">");
                writeEncoded(tsToken.getSignature(), xmlData);
                xmlData.append("</SIGNATURE>");
                xmlData.append("<TOKENSERIAL>" + tsToken.getSerialNumber() + "</TOKENSERIAL>");
                xmlData.append("<HASH>");
                // The three hashes are written in hexadecimal.
                xmlData.append("<PREVIOUS>" + new String(org.bouncycastle.util.encoders.Hex.encode(tsToken.getPreviousHash())) + "</PREVIOUS>");
                xmlData.append("<CURRENT>" + new String(org.bouncycastle.util.encoders.Hex.encode(tsToken.getCurrentHash())) + "</CURRENT>");
                xmlData.append("<NEXT>" + new String(org.bouncycastle.util.encoders.Hex.encode(tsToken.getNextHash())) + "</NEXT>");
                xmlData.append("</HASH>");
                // The same instant is written twice: TIME_UTC formatted in the Etc/UTC zone, and
                // TIME_LOCAL from the two-argument form, labelled with the JVM default zone's
                // display name.
                String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp());
                TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
                String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp(), tz);
                xmlData.append("<TIME_UTC>" + utcDate + "</TIME_UTC>");
                xmlData.append("<TIME_LOCAL>");
                xmlData.append("<TIME>" + localDate + "</TIME>");
                xmlData.append("<ZONE>" + StringEscapeUtils.escapeXml(TimeZone.getDefault().getDisplayName()) + "</ZONE>");
                xmlData.append("</TIME_LOCAL>");
                xmlData.append("</TIMESTAMP>");
            }
            xmlData.append("</TIMESTAMPS>");
            
            
            CertificateStatusCertificateChain[] certsStatusAttrs = signChain.getCertificateStatusAttribute(signChain);            
            xmlData.append("<STATUS_INFOS>");
            for(int j=0; j < certsStatusAttrs.length; j++) {
                CertificateStatusCertificateChain certStatusAttr = certsStatusAttrs[j];
                xmlData.append("<STATUS_INFO>");
                CertificateUtil.exportCertificateChainToXML(certStatusAttr.getMainCertificateChain(), xmlData);
                CertificateStatus certStatus = certStatusAttr.getStatus(signChain);
                xmlData.append("<TIME>" + DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", certStatus.getStatusDate()) + "</TIME>");
                xmlData.append("<STATUS>");
                // Only three kinds of status are handled; anything that is neither good nor
                // unknown is cast to RevokedStatus, so a new CertificateStatus subtype would need
                // its own branch.
                if (certStatus instanceof GoodStatus) {
                    xmlData.append("<GOOD/>");
                } else if (certStatus instanceof UnknownStatus) {
                    xmlData.append("<UNKNOWN/>");
                } else {
                    RevokedStatus revStatus = (RevokedStatus) certStatus;
                    xmlData.append("<REVOKED>");
                    xmlData.append("<TIME>" + DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", revStatus.getRevocationTime()) + "</TIME>");
                    xmlData.append("<REASON>" + revStatus.getRevocationReason() + "</REASON>");
                    xmlData.append("</REVOKED>");
                }
                xmlData.append("</STATUS>");                
                // Every status chain that is not an OCSP response is labelled as coming from a
                // CRL.
                if(certStatusAttr instanceof OCSPResponseCertificateChain) {
                    xmlData.append("<OCSP/>");
                } else {
                    xmlData.append("<CRL/>");
                }
                xmlData.append("</STATUS_INFO>");                
            }
            xmlData.append("</STATUS_INFOS>");
            xmlData.append("</SIGNER>");
        }  
        
        xmlData.append("</SIGNERS>");
        
        // Content and format details follow the signers so that they sit at the same level as
        // SIGNERS.
        writeSignedContentXML(signedData.getSignedContent(), xmlData);
        
        xmlData.append("<SIGNATURE_FORMAT>" + signedData.getSignatureFormatName() + "</SIGNATURE_FORMAT>");
        xmlData.append("<ENVELOPE_FORMAT>" + envelopeFormat + "</ENVELOPE_FORMAT>");
        
    }
    
    
    /**
     * Only MIME and CMS content add entries; any other content type leaves an empty SIGNED_CONTENT
     * element.
     */
    protected void writeSignedContentXML(Content signedContent, StringBuffer xmlData) throws MessagingException {
        
        xmlData.append("<SIGNED_CONTENT>");
        
        if(signedContent instanceof MIMEContent) {
            writeMIMESignedContentXML((MIMEContent) signedContent, xmlData); 
        } else if(signedContent instanceof CMSContent) {
            writeCMSSignedContentXML((CMSContent) signedContent, xmlData);
        }
        
        xmlData.append("</SIGNED_CONTENT>");
    }  
    
    
    /**
     * Writes one CONTENT per body part; a part with no file name gets the fixed placeholder text,
     * and the size is whatever JavaMail's getSize reports, which is -1 when the size cannot be
     * determined.
     */
    protected void writeMIMESignedContentXML(MIMEContent mimeSignedContent, StringBuffer xmlData) throws MessagingException {
        
        MimeBodyPart[] bodyParts = mimeSignedContent.getBodyParts();
        
        for(int i=0; i < bodyParts.length; i++) {
            MimeBodyPart bodyPart = bodyParts[i];
            xmlData.append("<CONTENT>");
            
            xmlData.append("<DATA_NAME>");
            if(bodyPart.getFileName() == null) {
                xmlData.append("--Datos sin nombre asociado--");
            } else {
                xmlData.append(StringEscapeUtils.escapeXml(bodyPart.getFileName()));
            }
            xmlData.append("</DATA_NAME>");
            xmlData.append("<DATA_SIZE>");
            xmlData.append(bodyPart.getSize());
            xmlData.append("</DATA_SIZE>");
            xmlData.append("</CONTENT>");
        }
    }  
    
    
    /**
     * CMS content carries no name, so the placeholder is always used, and the size is the byte
     * count of its content.
     */
    protected void writeCMSSignedContentXML(CMSContent cmsSignedContent, StringBuffer xmlData) throws MessagingException {
        xmlData.append("<CONTENT>");
        xmlData.append("<DATA_NAME>--Datos sin nombre asociado--</DATA_NAME>");
        xmlData.append("<DATA_SIZE>" + cmsSignedContent.getBytes().length + "</DATA_SIZE>");
        xmlData.append("</CONTENT>");
    }     
    
    
    /**
     * Labels the output with the envelope format the signed data reports about itself.
     */
    public void exportToXML(SignedData signedData, StringBuffer xmlData) throws IOException, ParseException, MessagingException {
        exportToXML(signedData, xmlData, signedData.getEnvelopeFormatName());
    }
    
    /**
     * Transforms the report XML with the document stylesheet into a buffer, takes the HTML string
     * from parser.extractmetasearchMeta for the OIDSLC key, and signs it with the bundled key
     * under the name "report.html". The detached signature is Base64-encoded and added to the HTML
     * through addmetasearchMeta. If signing fails, the unsigned transform output is written
     * instead. htmlStream is closed either way.
     */
    public void transformToHTMLDoc(StringBuffer xmlData, OutputStream htmlStream)throws IOException,TransformerException{
          InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8")); 
        InputStream xslInput = getSignatureDocXSL();  
             
        ByteArrayOutputStream bOuthtmlStream = new ByteArrayOutputStream();
        XmlUtils.transform(xmlInput, xslInput, bOuthtmlStream, null, getXSLTransformParams());
      
              //bOuthtmlStream tiene un html contenido DataReport--------       

            ByteArrayInputStream bInput = new ByteArrayInputStream(bOuthtmlStream.toByteArray());
            ParseHTML parser = new ParseHTML(bInput);
            String html = parser.extractmetasearchMeta(SignedDataHTMLSMIME.OIDSLC);
             ByteArrayInputStream bInputHtml = new ByteArrayInputStream(html.getBytes());
             ByteArrayOutputStream bOutSignatureHTML = new ByteArrayOutputStream();
             ByteArrayOutputStream bOutSignatureHTMLEncode = new ByteArrayOutputStream();

             try
            {
                
                // initSignedData and saveSignatures are entry points of the parent class; any
                // exception they or the signing step throw sends control to the outer catch, which
                // writes the unsigned HTML.
                SignedData reportSignedData = initSignedData(bInputHtml,"report.html");                
            
                PrivateKeyCertificateChain privKeyCertChain = this.getCSKey();     
            
                reportSignedData.addSimpleSignature(privKeyCertChain,ResourceUtils.getProperties().getString("cs.key.password").toCharArray());
                
            
                saveSignatures(reportSignedData, bOutSignatureHTML); 
        
                 // Encodes the detached signature bytes as Base64 text, which is then stored as a
                 // meta value in the page.
                 org.bouncycastle.util.encoders.Base64.encode(bOutSignatureHTML.toByteArray(), bOutSignatureHTMLEncode);
               
          
                  
              // A failure while adding the meta value is only logged; html then keeps the
              // extracted text and is written without the signature.
              try
                {
                    String b64content= new String (bOutSignatureHTMLEncode.toByteArray());
                    html = parser.addmetasearchMeta(SignedDataHTMLSMIME.OIDSLC,SignedDataHTMLSMIME.OIDP7S,b64content);
                }
                catch (Exception ex)
                {
                    //log
                    getLogger().throwing("SignatureServerImpl", "addmetasearch", ex);
                }
            
                   bInput.close();
                 bInputHtml.close();
                bOutSignatureHTMLEncode.close();
                  bOutSignatureHTML.close();
                IOUtils.write(html.getBytes(), htmlStream);
            }
            catch (Exception ex)
            {
                //log
                 getLogger().throwing("SignatureServerImpl", "ExportToHTMLDoc", ex);
                 // Fallback path: writes the raw transform output, before any meta handling, so
                 // the caller still gets a readable report.
                 IOUtils.write(bOuthtmlStream.toByteArray(), htmlStream);

            }
            bOuthtmlStream.close();
            htmlStream.close();
         
    
      
    }
    
    
    /**
     * HTML - S/MIME data is already an HTML document and is written as it is, and that branch
     * leaves htmlStream open. Other formats are serialized, embedded in Base64 inside BINARY_DATA,
     * described in XML labelled HTML - S/MIME, and turned into a signed HTML report by
     * transformToHTMLDoc, which closes the stream.
     */
    public void exportToHTMLDoc(SignedData signedData, OutputStream htmlStream) throws IOException, ParseException, TransformerException, MessagingException {
        
        if(signedData instanceof SignedDataHTMLSMIME) {
            doSaveSignedData((IOSignedData) signedData, htmlStream);
        } else {
            
            StringBuffer xmlData = new StringBuffer();
            xmlData.append("<CMS_SIGNATURE>");
            xmlData.append("<BINARY_DATA>");
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            doSaveSignedData((IOSignedData) signedData, bOut);
            writeEncoded(bOut.toByteArray(), xmlData);
            xmlData.append("</BINARY_DATA>");        
            exportToXML(signedData, xmlData, "HTML - S/MIME");
            xmlData.append("</CMS_SIGNATURE>");
            
            transformToHTMLDoc(xmlData,htmlStream);
    
    }
    }
    /**
     * Returns false unless the envelope is HTML - S/MIME and a report signature is present. The
     * result is true only when there is at least one signature, every signature verifies, and at
     * least one signer both has a trusted chain and is valid for code signing. For example, two
     * signers that both verify, one of them a trusted code signer, give true; zero signatures give
     * false.
     */
    protected boolean doVerifyReport(SignedData signedData) throws IOException, BadFormatException {
        
        boolean result = false;

             if(signedData.getEnvelopeFormatName().equals("HTML - S/MIME")) {
                 SignedDataHTMLSMIME htmlSignedData=(SignedDataHTMLSMIME)signedData;

                 InputStream signatures = htmlSignedData.getP7sReport();
                 InputStream original = htmlSignedData.getOriginalReport();

                 if(signatures!=null)
                 {
                        // The report text is re-checked as detached content against the stored
                        // signatures, under the same name used when it was signed.
                        SignedData signedDataReport =    readSignedData(original,"report.html", signatures);


                       SignatureCertificateChain[] reportSignatures = signedDataReport.getSignatures();



                       // Starting from length > 0 makes an empty signature list fail.
                       boolean allVerified = reportSignatures.length>0;
                       boolean anfsigner=false;
                       boolean validForCodeSigning=false;
                        for(int cont = 0; cont< reportSignatures.length;cont++)
                        {
                            SignatureCertificateChain signChain = reportSignatures[cont];
                            boolean trusted=false;
                        
                        // Only ChainValidityException marks the chain untrusted; any other
                        // exception from the store leaves the method.
                        try {
                            CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();
                             caCertStoreService.checkChainValidity(signChain);    
                            trusted=true;
                        } catch(ChainValidityException ex) {
                        }
                           
                           // the same signer must be trusted and valid for code signing
                           if(trusted && CertificateUtil.isValidForCodeSigning(signChain.getMainCertificate()))
                           {
                            anfsigner=true;
                            validForCodeSigning=true;
                           }
                           // Integrity is checked for every signer, whether or not it is trusted.
                           if(!signChain.verify())
                            {
                                 allVerified = false;
                            }
                        }
                        
                         result =  allVerified && anfsigner && validForCodeSigning;
                    
                 }

        }
       

        return result;
    }
    
    /**
     * First tries the embedded status attributes in order. Each must verify, be issued by a
     * certificate valid for OCSP signing, have a valid chain, and carry a status date strictly
     * after checkDate; the first that qualifies is returned. Otherwise the OCSP service is queried
     * online, and a communication failure gives null. For example, with checkDate 10:00 an
     * embedded status from 09:00 is skipped and one from 11:00 is returned.
     */
    protected CertificateStatus getStatusForSignChain(Date checkDate, SignatureCertificateChain signChain) {
        
        CertificateStatus certStatus = null;
        
        CACertificateStoreService caCertStoreService = CACertificateStoreServerImpl.getCACertificateStoreService();
        CertificateStatusCertificateChain[] certStatusChains = signChain.getMainCertificateStatusAttribute();
        for(int k = 0; k < certStatusChains.length; k++) {
            CertificateStatusCertificateChain currentCertStatus = certStatusChains[k];
            if(currentCertStatus.verify() && CertificateUtil.isValidForOCSPSigning(currentCertStatus.getMainCertificate())) {
                try {
                    caCertStoreService.checkChainValidity(currentCertStatus);    
                    certStatus = currentCertStatus.getStatus(signChain);
                    if(certStatus.getStatusDate().after(checkDate)) {
                        return certStatus;
                    }
                } catch(ChainValidityException ex1) { }
            }
        }    
        
        
        OCSPService ocspService = OCSPServerImpl.getOCSPService();
        CertificateChain[] certsToCheck = new CertificateChain[1];
        certsToCheck[0] = signChain;
        // Clears any status that came from an embedded attribute but was too old, so only an OCSP
        // answer or null is returned.
        certStatus = null;
        try {
            CertificateStatusCertificateChain certStatusChain = ocspService.checkCertificatesStatus(certsToCheck);
            certStatus = certStatusChain.getStatus(signChain);
        } catch(CommunicationException ex) { }   
        
        return certStatus;
    }
    
    /**
     * Builds a VERIFICATION document: for each signer, its chain, signature, checked timestamps
     * and overall status, then the signed content and formats, and transforms it with the
     * verification stylesheet. The signer's certificate validity and revocation are judged at
     * bestTimestampDate, the earliest timestamp that passed both its integrity and its identity
     * checks.
     */
    protected void doVerifyToHTML(SignedData signedData, OutputStream htmlStream, URL xsl) throws IOException, ParseException, TransformerException, MessagingException {
        
        StringBuffer xmlData = new StringBuffer();            
        SignatureCertificateChain[] signChains = signedData.getSignatures();
        xmlData.append("<VERIFICATION>");
        xmlData.append("<SIGNERS>");
        for(int i=0; i < signChains.length; i++) {
            SignatureCertificateChain signChain = signChains[i];
            xmlData.append("<SIGNER>");
            
            CertificateUtil.exportCertificateChainToXML(signChain.getMainCertificateChain(),xmlData);
            xmlData.append("<SIGNATURE DIGEST_ALG=\"" + signChain.getDigestAlgorithmOID() + "\" ENCRYPT_ALG=\"" + signChain.getEncryptionAlgorithmOID() + "\">");
            writeEncoded(signChain.getSignature(), xmlData);
            xmlData.append("</SIGNATURE>");
            
            TimestampTokenCertificateChain[] tsTokens = signChain.getTimestampTokenAttributes(); 
            // Sorting by ascending time puts timestamps in chronological order in the report.
            java.util.Arrays.sort(tsTokens, new TimestampTokenComparator());
            xmlData.append("<TIMESTAMPS>");
            // Starts at the current time, so a signer with no passing timestamp is judged as of
            // now.
            Date bestTimestampDate = new Date();
            for(int j=0; j < tsTokens.length; j++) {
                TimestampTokenCertificateChain tsToken = tsTokens[j];
                xmlData.append("<TIMESTAMP>");
                CertificateUtil.exportCertificateChainToXML(tsToken.getMainCertificateChain(), xmlData);
                xmlData.append("<SIGNATURE DIGEST_ALG=\"" + tsToken.getDigestAlgorithmOID() + "\" ENCRYPT_ALG=\"" + tsToken.getEncryptionAlgorithmOID() + "\">");
                writeEncoded(tsToken.getSignature(), xmlData);
                xmlData.append("</SIGNATURE>");
                xmlData.append("<TOKENSERIAL>" + tsToken.getSerialNumber() + "</TOKENSERIAL>");
                xmlData.append("<HASH>");
                xmlData.append("<PREVIOUS>" + new String(org.bouncycastle.util.encoders.Hex.encode(tsToken.getPreviousHash())) + "</PREVIOUS>");
                xmlData.append("<CURRENT>" + new String(org.bouncycastle.util.encoders.Hex.encode(tsToken.getCurrentHash())) + "</CURRENT>");
                xmlData.append("<NEXT>" + new String(org.bouncycastle.util.encoders.Hex.encode(tsToken.getNextHash())) + "</NEXT>");
                xmlData.append("</HASH>");
                String localDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp());
                TimeZone tz = TimeZone.getTimeZone("Etc/UTC");
                String utcDate = DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss", tsToken.getTimestamp(), tz);
                xmlData.append("<TIME_UTC>" + utcDate + "</TIME_UTC>");
                xmlData.append("<TIME_LOCAL>");
                xmlData.append("<TIME>" + localDate + "</TIME>");
                xmlData.append("<ZONE>" + StringEscapeUtils.escapeXml(TimeZone.getDefault().getDisplayName()) + "</ZONE>");
                xmlData.append("</TIME_LOCAL>");    
                  
                //Verificar el Timestamp
                boolean integrity = tsToken.verify();
                xmlData.append("<STATUS ");
                xmlData.append("INTEGRITY=\"");
                if(integrity) {
                    xmlData.append("TRUE");
                } else {
                    xmlData.append("FALSE");
                }
                xmlData.append("\" ");
                xmlData.append("IDENTITY=\"");
                
                boolean identity = false;
                CertificateStatus tsTokenStatus = null;
                // The token's own time is the reference, so an embedded status is used only if it
                // was issued after the timestamp.
                tsTokenStatus = getStatusForSignChain(tsToken.getTimestamp(), tsToken);
                
                // A null status means no usable embedded status and no OCSP answer, which is
                // reported as ERROR.
                if(tsTokenStatus == null) {
                    xmlData.append("ERROR");
                } else {
                    if(tsTokenStatus instanceof GoodStatus) {
                        identity = true;
                        xmlData.append("TRUE");
                    } else if (tsTokenStatus instanceof RevokedStatus) {
                        // A revoked timestamp certificate still counts only when the reason is
                        // cessationOfOperation and the revocation is strictly later than the
                        // token's time; any other reason, or an earlier revocation, gives FALSE.
                        RevokedStatus revStatus = (RevokedStatus) tsTokenStatus;
                        // 5 = cessationOfOperation
                        if((revStatus.getRevocationReason() == CRLReason.cessationOfOperation) && revStatus.getRevocationTime().after(tsToken.getTimestamp())) {
                            identity = true;
                            xmlData.append("TRUE");                         
                        } else {
                            xmlData.append("FALSE");
                        }
                    } else {
                        xmlData.append("UNKNOWN");
                    }
                }
                
                xmlData.append("\"/>");
                xmlData.append("</TIMESTAMP>");
                
                // Date.after is strict, so a token equal to the current best never replaces it;
                // only tokens that passed both checks can move the date earlier.
                if(identity && integrity && (bestTimestampDate.after(tsToken.getTimestamp()))) {
                    bestTimestampDate = tsToken.getTimestamp();
                }
            }
            xmlData.append("</TIMESTAMPS>");
            xmlData.append("<STATUS ");
            xmlData.append("INTEGRITY=\"");
            if(signChain.verify()) {
                xmlData.append("TRUE");
            } else {
                xmlData.append("FALSE");
            }
            xmlData.append("\" ");
            xmlData.append("IDENTITY=\"");
            
            boolean expired = false;
            boolean notYetValid = false;
            // Validity is checked at the chosen date: expired gives EXPIRED, not yet valid gives
            // FALSE, and a revocation lookup happens only when the certificate was within its
            // validity period.
            try {
                signChain.getMainCertificate().checkValidity(bestTimestampDate);
            } catch(CertificateNotYetValidException ex1) {
                notYetValid = true;
            } catch (CertificateExpiredException ex) {
                expired = true;
            }
            
            if(expired) {
                xmlData.append("EXPIRED");
            } else if(notYetValid) {
                xmlData.append("FALSE");
            } else {
            
                CertificateStatus signChainStatus = null;
                signChainStatus = getStatusForSignChain(bestTimestampDate, signChain);
                
                if(signChainStatus == null) {
                    xmlData.append("ERROR");
                } else {
                    if(signChainStatus instanceof GoodStatus) {
                        xmlData.append("TRUE");
                    } else if (signChainStatus instanceof RevokedStatus) {
                        RevokedStatus revStatus = (RevokedStatus) signChainStatus;
                        // For the signer, any revocation reason is accepted as long as the
                        // revocation falls strictly after the reference date; for example, a
                        // timestamp at 10:00 with revocation at 12:00 gives TRUE, and revocation
                        // at 09:00 gives FALSE.
                        if(revStatus.getRevocationTime().after(bestTimestampDate)) {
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
        
        writeSignedContentXML(signedData.getSignedContent(), xmlData);        
        
        xmlData.append("<SIGNATURE_FORMAT>" + signedData.getSignatureFormatName() + "</SIGNATURE_FORMAT>");
        xmlData.append("<ENVELOPE_FORMAT>" + signedData.getEnvelopeFormatName() + "</ENVELOPE_FORMAT>");
        xmlData.append("</VERIFICATION>");
        // The XML is encoded as UTF-8, transformed with the cached verification stylesheet, and
        // the caller's stream is closed afterwards.
        InputStream xmlInput = new ByteArrayInputStream(xmlData.toString().getBytes("UTF-8")); 
        InputStream xslInput = getVerificationXSL(xsl);
        Map xslTransParams = getXSLTransformParams();
        XmlUtils.transform(xmlInput, xslInput, htmlStream, null, xslTransParams);
        htmlStream.close();
    }  
    
    
    /**
     * Produces one stylesheet parameter, base_path, taken from xsl.param.base_path and made
     * absolute unless xsl.param.base_path.keeprelative is "true". Any error while reading the flag
     * means absolute. A Hashtable rejects null values, so the path must resolve to a non-null
     * string.
     */
    private java.util.Map getXSLTransformParams() {
        
        final String PARAM_NAME = "base_path";
        final String PATH_PROP_NAME = "xsl.param." + PARAM_NAME;
        final String RELATIVE_PROP_NAME = PATH_PROP_NAME + ".keeprelative";
        
        java.util.Hashtable params = new java.util.Hashtable();
        
        boolean keepRelative = false;
        try {
            keepRelative = Boolean.valueOf(getStringProp(RELATIVE_PROP_NAME)).booleanValue();
        } catch(Exception e) { keepRelative = false; }
        
        String xslBasePath = getStringProp(PATH_PROP_NAME);
        
        if(!keepRelative) {
            xslBasePath = ResourceUtils.getAbsolutePath(xslBasePath);
        }
        
        params.put(PARAM_NAME, xslBasePath);
        
        return params;
        
    }    
    
    /**
     * Orders timestamp tokens by their time, earliest first, for the sort in doVerifyToHTML.
     */
    class TimestampTokenComparator implements java.util.Comparator {
        
        public int compare(Object o1, Object o2) {
            TimestampTokenCertificateChain tsToken1 = (TimestampTokenCertificateChain) o1;
            TimestampTokenCertificateChain tsToken2 = (TimestampTokenCertificateChain) o2;
            return tsToken1.getTimestamp().compareTo(tsToken2.getTimestamp());
        }    
        
        public boolean equals(Object obj) {
            return false;
        }
    }    
}
