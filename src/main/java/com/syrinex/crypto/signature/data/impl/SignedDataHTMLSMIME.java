/*
 * Reads and writes an S/MIME signature embedded in an HTML page. readSignatureFromStream parses
 * the HTML, decodes the base64 S/MIME signature from the OIDSLC meta tag and passes it to the
 * parent S/MIME reader. It then optionally keeps a second signature from the OIDP7S meta tag,
 * together with report text extracted by the parser, and getP7sReport and getOriginalReport expose
 * these as fresh streams on each call. writeTo goes the other way: it wraps the parent's S/MIME
 * output in an XML document and has SignatureServerImpl turn that into HTML.
 */
package com.syrinex.crypto.signature.data.impl;

import com.pelravex.utils.html.ParseHTML;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.impl.HTMLMIMEContentImpl;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.xml.transform.TransformerException;

public class SignedDataHTMLSMIME extends SignedDataSMIME {
    public static String OIDSLC = "1.3.6.1.4.1.18332.28.1";
    public static String OIDP7S = "1.3.6.1.4.1.18332.28.2";
    /**
     * The report signature from this instance's most recent successful read, which getP7sReport
     * returns.
     */
    protected ByteArrayOutputStream bOutp7s = null;
    String originalreport = null;

    public SignedDataHTMLSMIME(String defVendor, String defSoftCode) {
        super(defVendor, defSoftCode);
    }
    public String getEnvelopeFormatName() {
        return "HTML - S/MIME";
    }

    public InputStream getP7sReport() {
        ByteArrayInputStream bResult = null;
        if(bOutp7s!=null) {
            bResult = new ByteArrayInputStream(bOutp7s.toByteArray());
        }
        return bResult;
    }


    public InputStream getOriginalReport() {
        ByteArrayInputStream bResult = null;
        if(originalreport!=null) {
            // Converts with the platform default charset, so the bytes of non-ASCII text depend on
            // the running JVM.
            bResult = new ByteArrayInputStream(originalreport.getBytes());
        }
        return bResult;
    }
   
    public Content getSignedContent() {
        try {
            // The held content is expected to be a MimeBodyPart; a MessagingException while
            // reading it is rethrown through buildIllegalStateException.
            MimeBodyPart bodyPart = (MimeBodyPart)dataToSign.getContent();
            return new HTMLMIMEContentImpl(bodyPart);
        } catch (MessagingException ex) {
            throw buildIllegalStateException(ex);
        }
    }
    public void readSignatureFromStream(InputStream signatureStream)
    throws IOException, BadFormatException {
        ParseHTML parsehtml = null;
        try  {
            parsehtml = new ParseHTML(signatureStream);
        } catch (Throwable ex) {
            getLogger().throwing("ParserHTML", "parse signature", ex);
            throw new BadFormatException(ex);
        }
        // The S/MIME signature travels base64-encoded in a meta tag identified by OIDSLC
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        boolean resultado = parsehtml.searchMetaContentBase64(OIDSLC, bOut);
        if(resultado) {
            ByteArrayInputStream bInput = new ByteArrayInputStream(bOut.toByteArray());
            super.readSignatureFromStream(bInput);
            // Replaced only after the parent has accepted the S/MIME signature. When the OIDP7S
            // tag is missing, this buffer stays empty, so getP7sReport returns a zero-length
            // stream rather than null.
            bOutp7s = new ByteArrayOutputStream();
            resultado = parsehtml.searchMetaContentBase64(OIDP7S,bOutp7s);
            if(resultado) {
                Collection collectionSearch = new LinkedList();
                collectionSearch.add(OIDP7S);
                collectionSearch.add(OIDSLC);
                originalreport = parsehtml.extractmetasearchMeta(collectionSearch);
            }
            
        } else {
            throw new BadFormatException("Documento no valido");
        }

    }
    public void writeTo(OutputStream out)
    throws IOException {
        try {
            SignatureServerImpl signServer = new SignatureServerImpl();
            StringBuffer xmlData = new StringBuffer();
            xmlData.append("<CMS_SIGNATURE>");
            xmlData.append("<BINARY_DATA>");
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // The parent's complete S/MIME output goes into the BINARY_DATA element through
            // writeEncoded, and exportToXML then appends its XML for this instance inside the same
            // CMS_SIGNATURE root.
            super.writeTo(bOut);
            signServer.writeEncoded(bOut.toByteArray(), xmlData);
            xmlData.append("</BINARY_DATA>");
            signServer.exportToXML(this, xmlData);
            xmlData.append("</CMS_SIGNATURE>");
            signServer.transformToHTMLDoc(xmlData, out);
        } catch (ParseException ex) {
            throw buildIllegalStateException(ex);
        } catch (TransformerException ex) {
            throw buildIllegalStateException(ex);
        } catch (MessagingException ex) {
            throw buildIllegalStateException(ex);
        }

    }

}
