package com.syrinex.crypto.signature.data.impl;

import com.pelravex.utils.html.ParseHTML;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.LinkedList;

import javax.xml.transform.TransformerException;

public class SignedDataHTMLSMIME extends SignedDataSMIME {
    /** OID usado para insertar el XML firmado en formato S/MIME */
    public static String OIDSLC = "1.3.6.1.4.1.18332.28.1";
    /** OID usado para insertar el CMS Original en formato P7S */
    public static String OIDP7S = "1.3.6.1.4.1.18332.28.2";
    /** almacena la representación en P7S de la firma */
    protected ByteArrayOutputStream bOutp7s = null;
    /** Documento original */
    String originalreport = null;


    public SignedDataHTMLSMIME(String defVendor, String defSoftCode) {
        super(defVendor, defSoftCode);
    }

    public String getEnvelopeFormatName() {
        return "HTML - S/MIME";
    }

    /**
     * Devuelve el P7S asociado.
     */
    public InputStream getP7sReport() {
        InputStream bResult = null;

        // Null until this instance has read a document carrying the SLC meta.
        if (bOutp7s != null) {

            // Each call returns a fresh stream over a copy of the buffer, so callers can read it
            // independently.
            bResult = new ByteArrayInputStream(bOutp7s.toByteArray());

        }

        return bResult;
    }

    /**
     * Devuelve el documento original asociado.
     */
    public InputStream getOriginalReport() {
        InputStream bResult = null;
        if (originalreport != null) {
            // getBytes uses the platform default charset, so the bytes can differ between
            // machines.
            bResult = new ByteArrayInputStream(originalreport.getBytes());
        }
        return bResult;
    }


    /**
     * Lee los datos de la firma a partir de un documento HTML
     * que contiene la firma S/MIME en un meta.
     *
     *
     * Construye la estructura de datos para la firma leida.
     * 
     *
     * @param signatureStream documento HTML con los datos de la firma
     *
     * @throws IOException en caso de problemas en el acceso a los datos
     */
    public void readSignatureFromStream(InputStream signatureStream)
            throws IOException, BadFormatException {
        ParseHTML parsehtml = null;
        try {
            // Any Throwable from the parser, including Errors, is logged and turned into
            // BadFormatException.
            parsehtml = new ParseHTML(signatureStream);
        } catch (Throwable ex) {
            getLogger().throwing("ParserHTML", "parse signature", ex);
            throw new BadFormatException(ex);
        }

        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // The SLC meta is required. Its decoded content is the S/MIME signature handed to the
        // superclass.
        boolean resultado = parsehtml.searchMetaContentBase64(OIDSLC, bOut);
        if (resultado) {
            ByteArrayInputStream bInput = new ByteArrayInputStream(bOut.toByteArray());
        
            super.readSignatureFromStream(bInput);

            //extraemos el original           
            bOutp7s = new ByteArrayOutputStream();
            // An empty buffer stays when the meta is absent.
            resultado = parsehtml.searchMetaContentBase64(OIDP7S, bOutp7s);
            // The original report is only read when the P7S meta exists. Otherwise originalreport
            // keeps its earlier value.
            if (resultado) {
                Collection collectionSearch = new LinkedList();
                collectionSearch.add(OIDP7S);
                collectionSearch.add(OIDSLC);
                originalreport = parsehtml.extractmetasearchMeta(collectionSearch);
             }
        } else {
            throw new BadFormatException("Documento no valido");
        }
    }


    /**
     * Escribe la firma como documento HTML, con el CMS codificado
     * y los datos de la firma exportados a XML.
     *
     * @param out stream de salida
     *
     * @throws IOException en caso de problemas con el stream
     */
    public void writeTo(OutputStream out) throws IOException {
        try {
            SignatureServerImpl signServer = new SignatureServerImpl();
            StringBuffer xmlData = new StringBuffer();
            
            xmlData.append("<CMS_SIGNATURE>");
            
            xmlData.append("<BINARY_DATA>");
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // The S/MIME form from the superclass is encoded first into BINARY_DATA. The XML
            // export of the signature data follows inside the same root element.
            super.writeTo(bOut);
            signServer.writeEncoded(bOut.toByteArray(), xmlData);
            xmlData.append("</BINARY_DATA>");
            
            signServer.exportToXML(this, xmlData);
            
            xmlData.append("</CMS_SIGNATURE>");
            
            // Llamar al método de transformación
            signServer.transformToHTMLDoc(xmlData, out);
        }
        catch (ParseException ex) {
            // Parse and transform failures come out as unchecked exceptions, since writeTo only
            // declares IOException.
            throw buildIllegalStateException(ex);
        }
        catch (TransformerException ex) {
            throw buildIllegalStateException(ex);
        }
    }
}
