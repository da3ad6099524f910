/*
 * Declares the contract for signing a document read from an InputStream and writing the result to
 * an OutputStream, in an output format selected by an int code. The signing key comes from one of
 * two places: a certificate store opened with the given passwords, optionally with an explicit
 * store type and provider, or a PrivateKeyCertificateChain the caller already holds.
 * getContentType takes the same format codes and returns a content type string for the written
 * output.
 */
package com.syrinex.crypto.web.signed;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SignatureWebService {
    String NAME = "SignatureWebService";
    /**
     * Output format codes passed as formatOut to the signing methods and to getContentType. They
     * are plain ints, so the signatures accept any other value too and leave its handling to the
     * implementation.
     */
    int OUT_SMIME = 0;
    int OUT_HTML  = 1;
    int OUT_CMS = 2;
    int OUT_P7S = 3;

      public void initVendor(String vendorName,String softCode);

      public String getContentType(int formatOut) throws IOException, SevereException;

      public int signedDocumentByExternaStore(InputStream iStream, String signedfilename,
                                       String thepasswordStore, String thestorecertificate,
                                       String thePasswordCertificate, String storeType,
                                       String provider, int formatOut, OutputStream oStream) throws
        IOException, SevereException;

    /**
     * Same parameters as the nine-argument signedDocumentByExternaStore; the two differ only in
     * the single-signature behaviour an implementation gives this one.
     */
    public int singleSignedDocumentByExternaStore(InputStream iStream,
                                                  String signedfilename,
                                                  String thepasswordStore,
                                                  String thestorecertificate,
                                                  String thePasswordCertificate,
                                                  String storeType,
                                                  String provider,
                                                  int formatOut,
                                                  OutputStream oStream) throws
        IOException, SevereException;

      /**
       * Overload without storeType and provider, so the implementation has to choose those itself.
       */
      public int signedDocumentByExternaStore(InputStream iStream, String signedfilename,
                                         String thepasswordStore,
                                         String thestorecertificate,
                                         String thePasswordCertificate, int formatOut,
                                         OutputStream oStream) throws IOException,
        SevereException;
    public int signedDocument(InputStream iStream , String signedfilename, PrivateKeyCertificateChain privKeyCertChain, String thePasswordCertificate,  int formatOut, OutputStream oStream) throws IOException, SevereException;
    public int singleSignedDocument(InputStream iStream , String signedfilename, PrivateKeyCertificateChain privKeyCertChain,  String thePasswordCertificate,int formatOut,OutputStream oStream) throws IOException, SevereException;
}
