/*
 * Implements the signing hooks on top of the signature and timestamp services. The store-based
 * hooks load a key chain through CertificateStoreServerImpl and hand it to dosignedDocument or
 * dosingleSignedDocument, so all signing runs through those two methods. dosignedDocument adds a
 * timestamped signature using the first timestamp responder. dosingleSignedDocument adds a plain
 * signature. Both then write the SignedData to oStream in the format that formatOut selects. Until
 * doinitVendor runs, the vendor fields are null for every service lookup.
 */
package com.syrinex.crypto.web.signed.server;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.UnrecoverableKeyException;

/**
 * Looks up its signature and timestamp services through CryptoServiceProvider, keyed by the
 * vendor set in doinitVendor. Status codes: 0 result written, 1 no timestamp responder available,
 * 3 key password rejected.
 */
public class SignatureWebServerImpl extends SignatureWebServer
{

    /**
     * Set by doinitVendor. vendorName keys both the signature lookup and the timestamp lookup,
     * while softCode is used only for the signature lookup.
     */
    private String vendorName;
    private String softCode;
    /**
     * Every store-based call overwrites these fields, so they hold the last call's values and are
     * instance state shared by all callers of this object.
     */
    private String storeCertificate;
    private String passwordStore;
    private String certificatePassword;

    public SignatureService getSignatureService() throws
        ServiceNotAvailableException {
        // A fresh lookup on every call. The signing methods cast the result to
        // SignatureServerImpl, so any other implementation type ends in a ClassCastException,
        // which their catch wraps in SevereException.
        return  CryptoServiceProvider.getSignatureService(vendorName,softCode);
    }

    /**
     * Opens the store and returns its first private-key chain. It returns null on any failure: an
     * IOException, an UnrecoverableKeyException, an empty chain array (index 0 then throws), or
     * any other Exception. The stack trace is printed and the null goes on to the signing step
     * instead of an exception from here.
     */
    public PrivateKeyCertificateChain getPrivateKeyCertificateChain(String passwordStore,
            String storecertificate,
            String storeType,
            String provider) {
        try {
            CertificateStoreService certStoreService = new CertificateStoreServerImpl(passwordStore,
                                               storecertificate,
                                               storeType,
                                               provider);

            PrivateKeyCertificateChain[] privateCertChains =
                    certStoreService.getPrivateKeyCertificateChains();

            // Only the first chain is used, so a store holding two keys never yields the second.
            return privateCertChains[0];

        } catch (IOException ex) {
            ex.printStackTrace();
         return null;
        }
        catch(UnrecoverableKeyException ex) {
            ex.printStackTrace();
            return null;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }



    public void doinitVendor(String vendorName,String SoftCode) {
        this.vendorName = vendorName;
        this.softCode = SoftCode;
    }

    public int dosignedDocumentByExternaStore(InputStream iStream, String signedfilename,
                                      String thepasswordStore,
                                      String thestorecertificate,
                                      String thePasswordCertificate,
                                      String storeType, String provider,
                                      int formatOut, OutputStream oStream) throws
      IOException, SevereException {
        // Written to the shared fields first, and the lookup on the next line reads them back.
        passwordStore = thepasswordStore;
        storeCertificate = thestorecertificate;
        PrivateKeyCertificateChain privKeyCertChain =  getPrivateKeyCertificateChain(passwordStore,storeCertificate,storeType,provider);

        // Passes the loaded chain, which may be null, to the timestamped signing path. That path's
        // status code and exceptions come back unchanged.
        return dosignedDocument(iStream,signedfilename,privKeyCertChain,thePasswordCertificate,formatOut,oStream);

}

    public int dosignedDocumentByExternaStore(InputStream iStream,
                                      String signedfilename,
                                      String thepasswordStore,
                                      String thestorecertificate,
                                      String thePasswordCertificate,
                                      int formatOut,
                                      OutputStream oStream) throws
      IOException,
      SevereException {
      passwordStore = thepasswordStore;
      storeCertificate = thestorecertificate;
      // Store type and provider are fixed here to "UBER" and "BC", whereas the nine-argument
      // overload takes them from the caller.
      PrivateKeyCertificateChain privKeyCertChain =
          getPrivateKeyCertificateChain(passwordStore, storeCertificate,"UBER","BC");

      return dosignedDocument(iStream, signedfilename, privKeyCertChain,
                              thePasswordCertificate, formatOut, oStream);

  }

  public int dosignedDocument(InputStream iStream, String signedfilename, PrivateKeyCertificateChain privKeyCertChain, String thePasswordCertificate, int formatOut, OutputStream oStream) throws IOException, SevereException {
      try {
          SignatureServerImpl signService =
              (SignatureServerImpl) getSignatureService ();

          // The timestamp lookup uses vendorName with a fixed service name and does not pass
          // softCode.
          TimestampService tsService =
                        CryptoServiceProvider.getTimestampService(vendorName,
                                "Timestamp Service");
        //Obtiene un responder del servicio de sello de tiempo
        TimestampResponder[] tsResps = tsService.getResponders();
        // With no responders the method prints a message and returns 1 before anything is read
        // from iStream or written to oStream.
        if(tsResps.length == 0) {
          System.out.println("No hay ningún servidor de sello de tiempo disponible");
          return 1;
        }

        // Only the first responder is used; the others are never tried.
        TimestampResponder tsResp = tsResps[0];

    //Añade una firma al documento
        SignedData signedData = signService.initSignedData(iStream,signedfilename);

    String password = thePasswordCertificate;
      try {
        //Nos conectamos al servicio de sello de tiempo
        try {
          // If thePasswordCertificate is null, toCharArray throws NullPointerException. None of
          // the inner catches handle it, so it reaches the outer catch and becomes a
          // SevereException after the responder is disconnected.
          tsResp.connect(privKeyCertChain,password.toCharArray());
        }
        catch(AuthorizationException ex) {
          // A rejected subscription is only printed. Execution continues to
          // addTimestampedSignature with the same responder.
          System.out.println("El usuario no está suscrito al servicio " +
                             "de sello de tiempo o su suscripción está inactiva");
        }

        signedData.addTimestampedSignature(privKeyCertChain,
                                           password,
                                           tsResp);
      }
      catch(UnrecoverableKeyException unrecKeyEx) {
        // Returns 3 only after the finally block has disconnected the responder, and nothing has
        // been written to oStream.
        System.out.println("Password incorrecto!!!");
        return 3;
      }
      catch(CommunicationException commEx) {
        System.out.println("Se ha producido un error en la comunicación " +
                           "con el servidor de sello de tiempo");
        // Rethrown here but caught again by the outer catch of Exception, so the caller receives a
        // SevereException rather than a CommunicationException. The same holds for
        // BadFormatException below.
        throw commEx;
      }
      catch(BadFormatException badFormatEx) {
        System.out.println("El servidor de sello de tiempo ha devuelto un " +
                           "sello inválido");
        throw badFormatEx;
      }
      finally {
        // The responder is disconnected whether signing succeeds or fails.
        tsResp.disconnect();
      }

      //Salva el resultado en el formato de salida pedido
      switch (formatOut) {
        // OUT_P7S and every unlisted code, OUT_SMIME included, are written by saveSignedData. Only
        // OUT_HTML and OUT_CMS produce different output.
        case OUT_HTML : signService.exportToHTMLDoc(signedData,oStream);;break;
        case OUT_CMS : signService.saveSignatures(signedData, oStream);break;
        case OUT_P7S : signService.saveSignedData(signedData, oStream);break;
        default : signService.saveSignedData(signedData, oStream);break;
      }
      return 0;
    } catch (Exception ex) {
      ex.printStackTrace();
      // Apart from the status-code returns, every failure reaches the caller as SevereException.
      // The original trace is printed first; fillInStackTrace then resets the trace of ex to this
      // point before it is wrapped.
      throw new SevereException(ex.fillInStackTrace());
    }

  }

    public String dogetContentType(int formatOut) throws
        IOException, SevereException {
      String result = "";

        // Only OUT_HTML and OUT_CMS get their own types. For example, formatOut 0 (OUT_SMIME), 3
        // (OUT_P7S) and 7 all return "multipart/signed".
        switch (formatOut) {
            case OUT_HTML : result = "text/html";  break;
            case OUT_CMS: result = "application/pkcs7-signature"; break;
            default: result = "multipart/signed";  break;
          }
      return result;
    }



  public int dosingleSignedDocument(InputStream iStream, String signedfilename,
                                    PrivateKeyCertificateChain privKeyCertChain,
                                    String thePasswordCertificate,
                                    int formatOut, OutputStream oStream) throws
        IOException, SevereException {
    try {
      SignatureServerImpl signService = (SignatureServerImpl) getSignatureService
          ();

      //Añade una firma al documento
      SignedData signedData = signService.initSignedData(iStream,
          signedfilename);

      try {
        // Adds a signature without contacting any timestamp service, so status 1 never occurs on
        // this path. A wrong password returns 3 with nothing written.
        signedData.addSignature(privKeyCertChain,
                                thePasswordCertificate);
      } catch (UnrecoverableKeyException unrecKeyEx) {
        System.out.println("Password incorrecto!!!");
        return 3;
      }


      //Salva el resultado en el formato de salida pedido
      switch (formatOut) {
        case OUT_HTML:
          signService.exportToHTMLDoc(signedData, oStream);
          ;
          break;
        case OUT_CMS:
          signService.saveSignatures(signedData, oStream);
          break;
        case OUT_P7S:
          signService.saveSignedData(signedData, oStream);
          break;
        default:
          signService.saveSignedData(signedData, oStream);
          break;
      }
      return 0;
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new SevereException(ex.fillInStackTrace());
    }
  }


        /**
         * Loads the chain the same way as the nine-argument store-based hook, including the shared
         * field writes, then signs without a timestamp.
         */
        public int dosingleSignedDocumentByExternaStore(InputStream iStream, String signedfilename,
                                          String thepasswordStore,
                                          String thestorecertificate,
                                          String thePasswordCertificate,
                                          String storeType, String provider,
                                          int formatOut, OutputStream oStream) throws
          IOException, SevereException {
            passwordStore = thepasswordStore;
            storeCertificate = thestorecertificate;
            PrivateKeyCertificateChain privKeyCertChain =  getPrivateKeyCertificateChain(passwordStore,storeCertificate,storeType,provider);

            return dosingleSignedDocument(iStream,signedfilename,privKeyCertChain,thePasswordCertificate,formatOut,oStream);
         }
}
