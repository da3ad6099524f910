package com.syrinex.crypto.signature.pdf;

import com.pelravex.utils.ResourceUtils;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PRAcroForm;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * Signs PDF files with iText's stamper, using a private key from the first detected certificate
 * store or one passed in by the caller. Progress is printed to standard output.
 */
public class SignaturePDF {
 
   
    /**
     * Runs SignedPDF2 with fixed input and output paths and a fixed key password.
     */
    public static void main(String[] args) throws Exception {
        SignaturePDF testpdf = new  SignaturePDF();       
        String documentoAFirmar="E:\\doc_13949733_1_copia.pdf"; 
        String documentoFirmado="E:\\doc_13949733_1_copiaSigned2.pdf"; 
        testpdf.SignedPDF2(documentoAFirmar, documentoFirmado, "12341234");
    }
    /**
     * Takes the fifth chain (index 4) of the first store, so that store must hold at least five
     * chains or an ArrayIndexOutOfBoundsException escapes. With no store detected, nothing is
     * written. Signing failures reach the caller.
     */
    public void SignedPDF2(String filenametoSig,String filenameSigned,String psw) throws Exception {
        CertificateStoreService[] cStores = CryptoService.detectCertificateStoreServices();                
        if (cStores.length > 0) {
            PrivateKeyCertificateChain[] privateKeys = cStores[0].getPrivateKeyCertificateChains();
            int idCert=4;
            PrivateKeyCertificateChain privKeyChain = privateKeys[idCert];
            SignedPDF(filenametoSig, filenameSigned, privKeyChain, psw);
        }
           
    }
    
    /**
     * Uses the same key choice as SignedPDF2 but signs inline. Every failure is printed and
     * rethrown, including a wrong password or a missing fifth chain, and the output file may
     * already have been created.
     */
    public void SignedPDF(String filenametoSig, String filenameSigned,String psw) throws Exception {
        try {            
            CertificateStoreService[] cStores = CryptoService.detectCertificateStoreServices();                
            if (cStores.length > 0) {
                PrivateKeyCertificateChain[] privateKeys = cStores[0].getPrivateKeyCertificateChains();
                int idCert = 4;
                PrivateKeyCertificateChain privKeyChain = privateKeys[idCert];
                //Creamos un lector para el documento a firmar
                PdfReader reader = new PdfReader(filenametoSig);
                //creamos un OutputStream para almacenar el nuevo PDF, para a través de el construir el pdfStamper.
                FileOutputStream fout = new FileOutputStream(filenameSigned);
                char versionreader = reader.getPdfVersion();                
                AcroFields af = reader.getAcroFields();                
                PRAcroForm acroForm = reader.getAcroForm();
                ArrayList namessigneds = af.getSignatureNames();    
                // Append mode is used only when the file already holds signatures. The new
                // signature is then added as an incremental update and earlier ones keep their
                // signed bytes. Passing the reader's version keeps the header version unchanged.
                PdfStamper stp = PdfStamper.createSignature(reader, fout, versionreader, null, namessigneds.size() > 0);
                
                System.out.println(" javascript :" +  reader.getJavaScript());
                System.out.println("permision reader :"+ reader.getPermissions());
                System.out.println("getViewerPreferences reader :"+ reader.getViewerPreferences());
                System.out.println("version reader :"+ reader.getPdfVersion());
		
                PrivateKey key = privKeyChain.getPrivateKey(psw.toCharArray());                
                X509Certificate[] chain = privKeyChain.getMainCertificateChain();
                    
                if (acroForm != null && af.getBlankSignatureNames().size() > 0) {
                    ArrayList names = af.getBlankSignatureNames();
                    System.out.println("names.size():"+names.size());
                    // The branch is taken only with an empty signature field, so this fallback to
                    // the signed fields' names is not used.
                    if (names.size()==0) {
                     names = af.getSignatureNames();
                    }
                    // close() signs once with the single appearance object, so when there are
                    // several names only the field set in the last pass is used. A form without
                    // an empty signature field is signed like a document without a form.
                    for (int k = 0; k < names.size(); ++k) {
                        String name = (String) names.get(k);
                        System.out.println("Signature name: " + name);
                        PdfSignatureAppearance sap = stp.getSignatureAppearance();
                        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                        sap.setVisibleSignature(name);
                    }
                    stp.close();
                }
                else {
                    //para firma digital oculta
                    PdfSignatureAppearance sap = stp.getSignatureAppearance();
                    // A document without a form, or whose signature fields are all signed, gets an
                    // invisible signature in a new field.
                    sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                    stp.close();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
		
    /**
     * Gives lowercase hex with exactly two digits per byte. For example, {0x0A, -1} gives "0aff"
     * and an empty array gives "".
     */
    public static String asHex(byte buf[]) {
        StringBuffer strbuf = new StringBuffer(buf.length *2);
        int i;
        for (i = 0; i < buf.length; i++) {
            // The 0xff mask maps negative bytes to 0..255. Values below 16 need the leading zero
            // because Long.toString(5, 16) yields only "5".
            if ((buf[i] & 0xff) < 0x10) {
                strbuf.append("0");
            }     
            strbuf.append(Long.toString(buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }

    /**
     * The signatures from SignatureServerImpl are written to memory only so they can be logged as
     * hex. The PDF itself is signed separately by the stamper with the caller's key. If
     * initSignedData returns null, no output file is created. Failures are logged and rethrown.
     */
    public void SignedPDFTest1(String filenametoSig, String filenameSigned, PrivateKeyCertificateChain privKeyChain, String psw) throws Exception {        
        try {
            
            SignatureServerImpl signServ = new SignatureServerImpl();
            SignedData signedData = signServ.initSignedData(filenametoSig);
            
             //se lee los datos a firmar y se firma
            ByteArrayOutputStream sigOut = new ByteArrayOutputStream();
            if (signedData != null) {
                                  
                signServ.saveSignatures(signedData, sigOut);
            
                PdfReader reader = new PdfReader(filenametoSig);
                FileOutputStream fout = new FileOutputStream(filenameSigned);
                // '\0' keeps the reader's PDF version. Append mode is not requested, so the
                // document is rewritten as a whole rather than appended to.
                PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0');
                PdfSignatureAppearance sap = stp.getSignatureAppearance();
                PrivateKey key = privKeyChain.getPrivateKey(psw.toCharArray());                
                X509Certificate[] chain = privKeyChain.getMainCertificateChain();
                sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                sap.setReason("I'm the author");
                sap.setLocation("Sant Cugat (Barcelona)");
                
                byte[] sigPKCS7 = sigOut.toByteArray();
                 //Se convierte el CMS a HEXA string     
                  String strSigPKCS7 =asHex(sigPKCS7);
                // This is logged at finest level, so the hex appears only when that level is
                // enabled.
                ResourceUtils.getLogger().finest("sig pkcs7->" + strSigPKCS7);
                stp.close();
                fout.flush();
                fout.close();
            } 
        }
        catch (Exception ex) {
            ResourceUtils.getLogger().throwing(
                getClass().getName(), "signedPDF",ex);
            ex.printStackTrace();
            throw ex;
        }
    } 
     
    /**
     * Signs with a caller-supplied chain. chain[0] must exist because its common name becomes the
     * signature reason. Append mode is used only when the file already has signatures, and all
     * failures are printed and rethrown. With no empty signature field, the signature is
     * invisible, in a new field.
     */
    public void SignedPDF(String filenametoSig,String filenameSigned,PrivateKeyCertificateChain privKeyChain,String psw) throws Exception {        
        try {
            PdfReader reader = new PdfReader(filenametoSig);
            FileOutputStream fout = new FileOutputStream(filenameSigned);
            AcroFields af = reader.getAcroFields();
            PRAcroForm acroForm = reader.getAcroForm();
            ArrayList names = af.getSignatureNames();
            PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, names.size() > 0);
            PrivateKey key = privKeyChain.getPrivateKey(psw.toCharArray());                
            X509Certificate[] chain = privKeyChain.getMainCertificateChain();  

            if (acroForm != null && af.getBlankSignatureNames().size() > 0) {   
              
                ArrayList namesBlank = af.getBlankSignatureNames();
                System.out.println("namesBlank.size():"+namesBlank.size());
                if (namesBlank.size()==0) {
                    namesBlank = af.getSignatureNames();            
                } 
                for (int k = 0; k < namesBlank.size(); ++k) {
                    String name = (String) namesBlank.get(k);
                    System.out.println("Signature name: " + name);
                    PdfSignatureAppearance sap = stp.getSignatureAppearance(); 
                    sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                    // 2.5.4.3 = common name
                    sap.setReason(CertificateUtil.getSubjectOIDValue(chain[0], X509Name.CN.getId()));
                    //para mostrar firma visible
                    sap.setVisibleSignature(name);
                }
                stp.close();
            }
            else {
                //para firma digital oculta
                PdfSignatureAppearance sap = stp.getSignatureAppearance();
                sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
                sap.setReason(CertificateUtil.getSubjectOIDValue(chain[0], X509Name.CN.getId()));
                stp.close();
            }  
            fout.flush();
            fout.close();
        }
        catch (Exception ex) {
        ex.printStackTrace();
        throw ex;
        }
    }


    }
