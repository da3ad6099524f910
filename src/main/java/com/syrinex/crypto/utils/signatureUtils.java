/*
 * Signs and verifies documents through the crypto service provider, reporting outcomes as int
 * codes rather than by throwing. vendorName and softCode select the signature service and must be
 * set through their setters before any signing or verifying call. The timestamped signing methods
 * read the key password from the passwordCertificate field. The ...ByExternaStore methods load the
 * first private key chain from a certificate store, record the store settings in the instance's
 * fields and call a signing method. That method builds SignedData from the input, adds a signature
 * and writes it to the output stream in the requested format. Because settings live in fields, an
 * instance carries the values of its latest call into the next one.
 */
package com.syrinex.crypto.utils;

import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.UnrecoverableKeyException;

public class signatureUtils
{
  /**
   * Codes for formatOut. OUT_SMIME has no case of its own in the switches, so it, like any unknown
   * value, takes the default branch and is written by saveSignedData, the same as OUT_P7S.
   */
  public static final int OUT_SMIME  = 0;
  public static final int OUT_HTML   = 1;
  public static final int OUT_CMS    = 2;
  public static final int OUT_P7S    = 3;
  
  /**
   * vendorName and softCode are read on every service lookup; the store and password fields are
   * overwritten by the ...ByExternaStore methods.
   */
  private String vendorName;
  private String softCode;
  private String storecertificate;
  private String passwordStore;
  private String passwordCertificate;
  
  public signatureUtils()
  {
  }

  /**
   * Each call asks the provider again with the current vendorName and softCode. The signing
   * methods cast the result to SignatureServerImpl, so a different implementation ends in their
   * catch block with code 2.
   */
  public SignatureService getSignatureService() throws ServiceNotAvailableException
  {
	 return CryptoServiceProvider.getSignatureService(vendorName,softCode);                
  }
  
  public PrivateKeyCertificateChain getPrivateKeyCertificateChain(String passwordStore, String storecertificate)
  {
      try
      {		
        	// The store is opened by passing the fixed strings "UBER" and "BC" along with the
        	// password and store, and only the first private key chain is returned. Any exception,
        	// an empty chain array included, is printed and gives null, which callers pass on to
        	// signing unchecked.
        	CertificateStoreService certStoreService = new CertificateStoreServerImpl(passwordStore, storecertificate, "UBER", "BC");
            PrivateKeyCertificateChain[] privateCertChains = certStoreService.getPrivateKeyCertificateChains();
            return privateCertChains[0];
       }
        catch (IOException ex)
        {
          ex.printStackTrace();
          return null;
        }
        catch (UnrecoverableKeyException ex)
        {
            ex.printStackTrace();
            return null;
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          return null;
        }      
  }
  
 public int signedDocumentByExternaStore(InputStream iStream, String signedfilename,String thepasswordStore,String thestorecertificate,OutputStream oStream)
 {
     // The store settings are kept in fields as a side effect. passwordCertificate is not set
     // here, so signedDocument uses whatever value setPaswordCertificate or an earlier call left
     // there.
     passwordStore = thepasswordStore;
     storecertificate = thestorecertificate;
     PrivateKeyCertificateChain privKeyCertChain  = getPrivateKeyCertificateChain(passwordStore,storecertificate);
     return signedDocument(iStream,signedfilename,privKeyCertChain,oStream);     
 }
 public int signedDocumentByExternaStore(InputStream iStream, String signedfilename,String thepasswordStore,String thestorecertificate, int formatOut,OutputStream oStream)
 {
     passwordStore = thepasswordStore;
     storecertificate = thestorecertificate;
     PrivateKeyCertificateChain privKeyCertChain  = getPrivateKeyCertificateChain(passwordStore,storecertificate);
     return signedDocument(iStream,signedfilename,privKeyCertChain,formatOut,oStream);     
 }
 
 /**
  * Unlike the other two, this also sets passwordCertificate and passes that password directly to
  * singleSignedDocument, which signs without a timestamp.
  */
 public int signedSingleDocumentByExternaStore(InputStream iStream, String signedfilename,String thepasswordStore,String thepasswordCertificate,String thestorecertificate, int formatOut,OutputStream oStream) throws IOException
 {
      passwordStore = thepasswordStore;
      storecertificate = thestorecertificate;
      passwordCertificate = thepasswordCertificate;
      PrivateKeyCertificateChain privKeyCertChain  = getPrivateKeyCertificateChain(passwordStore,storecertificate);
      return singleSignedDocument(iStream,signedfilename,privKeyCertChain,thepasswordCertificate,formatOut,oStream);       
 }
 /**
  * Adds a timestamped signature and always writes HTML. Returns 0 when written, 1 when no
  * timestamp responder is listed, 3 when the key password is rejected, and 2 for any other
  * failure. Code 2 includes the communication and format errors the inner block rethrows into the
  * outer catch.
  */
 public int signedDocument(InputStream iStream, String signedfilename,PrivateKeyCertificateChain privKeyCertChain,  OutputStream oStream)
 {
    try
    {
    	
        SignatureServerImpl signService = (SignatureServerImpl)getSignatureService();
        
        TimestampService tsService = CryptoServiceProvider.getTimestampService(vendorName,"Timestamp Service");
        TimestampResponder[] tsResps = tsService.getResponders();
        if (tsResps.length == 0)
        {
          System.out.println("No hay ningún servidor de sello de tiempo disponible");
          return 1;
        }
        
        TimestampResponder tsResp = tsResps[0]; // Seleccionaremos simplemente el primero de la lista
        SignedData signedData = signService.initSignedData(iStream, signedfilename);
        
        // The password comes from the field; if it was never set, toCharArray throws
        // NullPointerException, which reaches the outer catch as code 2 after disconnect has run.
        String password = this.passwordCertificate;
        
        try
        {
          // Conectar con el servidor de sello de tiempo; avisa si el usuario no está suscrito al servicio.
          try
          {
            tsResp.connect(privKeyCertChain, password.toCharArray());
          }
          catch (AuthorizationException ex)
          {
            // An AuthorizationException from connect is only printed; signing still goes ahead
            // with the same responder.
            System.out.println("El usuario no está suscrito al servicio de sello de tiempo o su suscripción está inactiva");
          }
          // Calcular la firma
          signedData.addTimestampedSignature(privKeyCertChain, password, tsResp);
        }
        catch (UnrecoverableKeyException unrecKeyEx) // Podría ser un error de password mal (incorrecto)
        {
          System.out.println("Password incorrecto!!!");
          return 3;
        }
        catch (CommunicationException commEx) // Error al tratar de conectar con el timestamp
        {
          System.out.println("Se ha producido un error en la comunicación con el servidor de sello de tiempo");
          throw commEx;
        }
        catch (BadFormatException basicTSPEx)
        {
          System.out.println("El servidor de sello de tiempo ha devuelto un sello inválido");
          throw basicTSPEx;
        }
        finally
        {
          tsResp.disconnect(); // Desconectar de manera ordenada, también si la firma falla
        }

        signService.exportToHTMLDoc(signedData, oStream);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return 2;
    }
    return 0;
 }
 
 /**
  * Only the first signature is checked: 1 if it verifies, 0 if it does not, 2 if anything throws,
  * such as data with no signatures making index 0 out of range. The signed stream comes first here
  * but is passed last to readSignedData, after the original stream and its name.
  */
 public int verifyExternal(InputStream iStreamSigned, InputStream iStreamOriginal, String filenameOrigin)
 {
   try
   {
      SignatureServerImpl signService = (SignatureServerImpl)getSignatureService();   
   // Cargar los datos firmados junto con los originales
       SignedData signedData = signService.readSignedData(iStreamOriginal, filenameOrigin, iStreamSigned);         
       SignatureCertificateChain signature = signedData.getSignatures()[0];
       boolean response = signature.verify();
       if(!response )//si la verificación es incorrecta
       {
            return 0;
       }
       else // si la firma es correcta
       {
           return 1;
       }
   }
   catch(Exception ex)
   {
     return 2;
   }
 }
 
  /**
   * Same service lookup, responder choice, signing steps and return codes as the HTML-only
   * signedDocument; only the output step differs.
   */
  public int signedDocument(InputStream iStream, String signedfilename,PrivateKeyCertificateChain privKeyCertChain, int formatOut, OutputStream oStream)
 {
    try
    {
        SignatureServerImpl signService = (SignatureServerImpl)getSignatureService();
    
        TimestampService tsService = CryptoServiceProvider.getTimestampService(vendorName,"Timestamp Service");
        TimestampResponder[] tsResps = tsService.getResponders();
        if (tsResps.length == 0)
        {
          System.out.println("No hay ningún servidor de sello de tiempo disponible");
          return 1;
        }
        
        TimestampResponder tsResp = tsResps[0]; // Seleccionaremos simplemente el primero de la lista
        SignedData signedData = signService.initSignedData(iStream, signedfilename);
        
        String password = this.passwordCertificate;
        
        try
        {
          // Conectar con el servidor de sello de tiempo; avisa si el usuario no está suscrito al servicio.
          try
          {
            tsResp.connect(privKeyCertChain, password.toCharArray());
          }
          catch (AuthorizationException ex)
          {
            System.out.println("El usuario no está suscrito al servicio de sello de tiempo o su suscripción está inactiva");
          }
          // Calcular la firma
          signedData.addTimestampedSignature(privKeyCertChain, password, tsResp);
        }
        catch (UnrecoverableKeyException unrecKeyEx) // Podría ser un error de password mal (incorrecto)
        {
          System.out.println("Password incorrecto!!!");
          return 3;
        }
        catch (CommunicationException commEx) // Error al tratar de conectar con el timestamp
        {
          System.out.println("Se ha producido un error en la comunicación con el servidor de sello de tiempo");
          throw commEx;
        }
        catch (BadFormatException basicTSPEx)
        {
          System.out.println("El servidor de sello de tiempo ha devuelto un sello inválido");
          throw basicTSPEx;
        }
        finally
        {
          tsResp.disconnect(); // Desconectar de manera ordenada, también si la firma falla
        }
        // OUT_HTML exports HTML, OUT_CMS uses saveSignatures, and anything else uses
        // saveSignedData. For example, formatOut 0 (OUT_SMIME) matches no case and is written like
        // 3 (OUT_P7S).
        switch(formatOut)
        {
          case OUT_HTML:
              signService.exportToHTMLDoc(signedData, oStream);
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
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return 2;
    }
    return 0;

 }
 
 /**
  * Signs with the given password and no timestamp service. Returns 0 when written, 3 when the key
  * password is rejected and 2 for any other failure. IOException is declared, but the outer catch
  * handles every Exception, so such failures also come back as 2.
  */
 public int singleSignedDocument(InputStream iStream, String signedfilename,PrivateKeyCertificateChain privKeyCertChain, String thePasswordCertificate, int formatOut, OutputStream oStream) throws IOException 
 {
    try
    {
        SignatureServerImpl signService = (SignatureServerImpl)getSignatureService();               
        SignedData signedData = signService.initSignedData(iStream, signedfilename);
        try
        {                    
            signedData.addSignature(privKeyCertChain, thePasswordCertificate);
        }
        catch (UnrecoverableKeyException unrecKeyEx) // Podría ser un error de password mal (incorrecto)
        {
          System.out.println("Password incorrecto!!!");
          return 3;
        }
        
       // Same format choice as signedDocument: OUT_SMIME and unknown codes fall to saveSignedData.
       switch(formatOut)
        {
          case OUT_HTML:
              signService.exportToHTMLDoc(signedData, oStream);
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
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      return 2;
    }
    return 0;
 }


	public String getVendorName()
	{
		return vendorName;
	}


	public void setVendorName(String vendorName)
	{
		this.vendorName = vendorName;
	}


	public String getSoftCode()
	{
		return softCode;
	}


	public void setSoftCode(String softCode)
	{
		this.softCode = softCode;
	}


	public String getStorecertificate()
	{
		return storecertificate;
	}


	public void setStorecertificate(String storecertificate)
	{
		this.storecertificate = storecertificate;
	}


	public String getPasswordStore()
	{
		return passwordStore;
	}


	public void setPasswordStore(String passwordStore)
	{
		this.passwordStore = passwordStore;
	}


	public String getPaswordCertificate()
	{
		return passwordCertificate;
	}


	/**
	 * Sets the key password that both timestamped signedDocument methods read from the field;
	 * signedSingleDocumentByExternaStore also overwrites it.
	 */
	public void setPaswordCertificate(String paswordCertificate)
	{
		this.passwordCertificate = paswordCertificate;
	} 
}
