/*
 * A template base for the signature service. Every signing method and getContentType logs entry,
 * delegates to an abstract do-prefixed hook with the same arguments, logs any exception, and logs
 * exit in a finally block. These methods share one exception rule: an IOException is rethrown
 * unchanged, and any other Exception, unchecked ones included, is wrapped in a new
 * SevereException. initVendor follows a different rule and is documented on its own. Subclasses
 * supply the signing and content-type logic. This class keeps no state of its own and uses the
 * logger returned by the inherited getLogger.
 */
package com.syrinex.crypto.web.signed.server;

import com.pelravex.common.GenericBase;
import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.web.signed.SignatureWebService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SignatureWebServer extends GenericBase implements SignatureWebService {


        /**
         * Nothing is caught or wrapped here, so whatever doinitVendor throws reaches the caller as
         * it is; the exit is logged either way.
         */
        public void initVendor(String vendorName,String SoftCode) {
            String methodName = "initVendor";
            getLogger().entering(getClass().getName(), methodName,"");
            try {
              doinitVendor(vendorName,SoftCode);
            }
            finally {
              getLogger().exiting(getClass().getName(), methodName);
            }
        }

        /**
         * The hook called by initVendor, where a subclass records or applies the vendor name and
         * code.
         */
        public abstract void doinitVendor(String vendorName, String SoftCode);

        public String getContentType(int formatOut) throws
          IOException, SevereException {
          String methodName = "getContentType";
          getLogger().entering(getClass().getName(), methodName,"");
          // Starts empty so the variable is assigned on every path. It is returned only when
          // dogetContentType completes normally, because every catch branch throws.
          String result = "";
          try {
            result = dogetContentType(formatOut);
          }
          catch (IOException ex) {
            // The IOException is logged and rethrown as the same object, so callers can still
            // catch it by its own type.
            getLogger().throwing(getClass().getName(), methodName, ex);
            throw ex;
          }
          catch (Exception ex) {
            // Everything else, runtime exceptions included, is logged and wrapped in a new
            // SevereException that takes the original as its argument. Errors are not caught; they
            // pass through with only the exit logged.
            getLogger().throwing(getClass().getName(), methodName, ex);
            throw new SevereException(ex);
          }
          finally {
            // Runs on success and on both throw paths, so every entering record gets a matching
            // exiting record.
            getLogger().exiting(getClass().getName(), methodName);
          }

          return result;
        }


/**
 * The hook for getContentType. It receives formatOut unchanged, because the wrapper does no range
 * check.
 */
public abstract String dogetContentType(int formatOut) throws  IOException, SevereException;


        public int signedDocumentByExternaStore(InputStream iStream, String signedfilename,
                                          String thepasswordStore,
                                          String thestorecertificate,
                                          String thePasswordCertificate,
                                          String storeType, String provider,
                                          int formatOut, OutputStream oStream) throws
          IOException, SevereException {
            String methodName = "signedDocumentByExternaStore";
            getLogger().entering(getClass().getName(), methodName,"");
          // The -1 is never returned. Either the hook's result replaces it, or the method leaves
          // by throwing.
          int result = -1;

          try {
            // Passes all nine arguments through unchanged. The wrapper neither opens nor closes
            // either stream, so the caller still owns both.
            result = dosignedDocumentByExternaStore(iStream,signedfilename,thepasswordStore,thestorecertificate,thePasswordCertificate,storeType,provider,formatOut,oStream);
          }
          catch (IOException ex) {
            getLogger().throwing(getClass().getName(), methodName, ex);
            throw ex;
          }
          catch (Exception ex) {
            getLogger().throwing(getClass().getName(), methodName, ex);
            throw new SevereException(ex);
          }
          finally {
            getLogger().exiting(getClass().getName(), methodName);
          }

            return result;
        }

    /**
     * The hook for nine-argument store-based signing. The int it returns reaches the caller
     * unchanged.
     */
    public abstract int dosignedDocumentByExternaStore(InputStream iStream,
                                                       String signedfilename,
                                                       String thepasswordStore,
                                                       String thestorecertificate,
                                                       String
                                                       thePasswordCertificate,
                                                       String storeType,
                                                       String provider,
                                                       int formatOut,
                                                       OutputStream oStream) throws
        IOException, SevereException;


    /**
     * Same wrapper pattern as signedDocumentByExternaStore, but it delegates the same nine
     * arguments to the single-signature hook.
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
        IOException, SevereException {
        String methodName = "singleSignedDocumentByExternaStore";
        getLogger().entering(getClass().getName(), methodName, "");
        int result = -1;

        try {
            result = dosingleSignedDocumentByExternaStore(iStream,
                signedfilename,
                thepasswordStore, thestorecertificate, thePasswordCertificate,
                storeType, provider, formatOut, oStream);
        } catch (IOException ex) {
            getLogger().throwing(getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            getLogger().throwing(getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }

        return result;
    }

    /**
     * The hook for the store-based single-signature path, with the same parameters and exception
     * handling as dosignedDocumentByExternaStore.
     */
    public abstract int dosingleSignedDocumentByExternaStore(InputStream iStream,
                                                       String signedfilename,
                                                       String thepasswordStore,
                                                       String thestorecertificate,
                                                       String
                                                       thePasswordCertificate,
                                                       String storeType,
                                                       String provider,
                                                       int formatOut,
                                                       OutputStream oStream) throws
        IOException, SevereException;


    /**
     * The seven-argument overload wraps the call the same way but takes no storeType or provider,
     * so the subclass hook has to decide them.
     */
    public int signedDocumentByExternaStore(InputStream iStream,
                                             String signedfilename,
                                             String thepasswordStore,
                                             String thestorecertificate,
                                             String thePasswordCertificate,
                                             int formatOut,
                                             OutputStream oStream) throws
        IOException, SevereException {
            // Uses the same logged method name as the nine-argument overload, so entries in the
            // log do not tell the two overloads apart.
            String methodName = "signedDocumentByExternaStore";
            getLogger().entering(getClass().getName(), methodName,"");
          int result = -1;
        try {
            result = dosignedDocumentByExternaStore(iStream,
                                                     signedfilename,
                                                     thepasswordStore,
                                                     thestorecertificate,
                                                     thePasswordCertificate,
                                                     formatOut,
                                                     oStream);
        } catch (IOException ex) {
            getLogger().throwing(getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            getLogger().throwing(getClass().getName(), methodName, ex);
            throw new SevereException(ex);
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }

        return result;
    }

    /**
     * The hook that matches the seven-argument public method. Java picks it over the nine-argument
     * hook by argument count and types.
     */
    public abstract int dosignedDocumentByExternaStore(InputStream iStream,
                                                       String signedfilename,
                                                       String thepasswordStore,
                                                       String
                                                       thestorecertificate,
                                                       String
                                                       thePasswordCertificate,
                                                       int formatOut,
                                                       OutputStream oStream) throws
        IOException, SevereException;


      /**
       * Wrapper for signing with a key chain the caller already holds. This class opens no
       * certificate store on this path.
       */
      public int signedDocument(InputStream iStream, String signedfilename,
                                PrivateKeyCertificateChain privKeyCertChain,
                                String thePasswordCertificate, int formatOut, OutputStream oStream) throws
        IOException, SevereException {
            String methodName = "signedDocument";
            getLogger().entering(getClass().getName(), methodName,"");
            int result = -1;
            try {
              result = dosignedDocument(iStream, signedfilename, privKeyCertChain,
                                     thePasswordCertificate, formatOut, oStream);
            }
            catch (IOException ex) {
            getLogger().throwing(getClass().getName(), methodName, ex);
              throw ex;
            }
            catch (Exception ex) {
            getLogger().throwing(getClass().getName(), methodName, ex);
              throw new SevereException(ex);
            }
            finally {
              getLogger().exiting(getClass().getName(), methodName);
            }

            return result;
        }

    /**
     * The hook for signing with a supplied chain. A subclass's store-based hooks can route here
     * once they have loaded a chain.
     */
    public abstract int dosignedDocument(InputStream iStream,
                                         String signedfilename,
                                         PrivateKeyCertificateChain
                                         privKeyCertChain,
                                         String thePasswordCertificate,
                                         int formatOut, OutputStream oStream) throws
        IOException, SevereException;


    /**
     * Same wrapper for the single-signature variant that takes a supplied chain.
     */
    public int singleSignedDocument(InputStream iStream, String signedfilename,
                                      PrivateKeyCertificateChain privKeyCertChain,
                                      String thePasswordCertificate, int formatOut, OutputStream oStream) throws
          IOException, SevereException {
        String methodName = "singleSignedDocument";
        getLogger().entering(getClass().getName(), methodName,"");
        int result = -1;
        try {
            result = dosingleSignedDocument( iStream,  signedfilename,
                                            privKeyCertChain,
                                           thePasswordCertificate,  formatOut,  oStream);
                  }
          catch (IOException ex) {
          getLogger().throwing(getClass().getName(), methodName, ex);
            throw ex;
          }
          catch (Exception ex) {
          getLogger().throwing(getClass().getName(), methodName, ex);
            throw new SevereException(ex);
          }
          finally {
            getLogger().exiting(getClass().getName(), methodName);
          }

          return result;
      }
    /**
     * The hook for single signing with a supplied chain. The status it returns is passed back
     * through singleSignedDocument unchanged.
     */
    public abstract int dosingleSignedDocument(InputStream iStream,
                                         String signedfilename,
                                         PrivateKeyCertificateChain
                                         privKeyCertChain,
                                         String thePasswordCertificate,
                                         int formatOut, OutputStream oStream) throws
        IOException, SevereException;
}
