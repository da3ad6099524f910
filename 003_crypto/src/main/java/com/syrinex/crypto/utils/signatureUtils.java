package com.syrinex.crypto.utils;

import com.syrinex.business.BusinessServiceProvider;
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

/**
 * Wraps signing and verification behind int status codes; callers never see an exception. The
 * vendor name, soft code and certificate password must be set through the setters before signing.
 */
public class signatureUtils {
	
	/** 
     * Genera una salida en formato S/MIME 
     */ 
    public static final int OUT_SMIME = 0; 
 
    /** 
     * Genera una salida en formato html 
     */ 
    public static final int OUT_HTML = 1; 
 
    /** 
     * Genera una salida en formato CMS 
     */ 
    public static final int OUT_CMS = 2; 
 
    /** 
     * Genera una salida en formato PKCS#7 
     */     public static final int OUT_P7S = 3;
    
    private String vendorName;
	private String softCode;
	private String storecertificate;
	private String passwordStore;
	private String paswordCertificate;
	
	public SignatureService getSignatureService() throws ServiceNotAvailableException {
		
		return BusinessServiceProvider.getSignatureService(vendorName, softCode);
	}
	
	/**
	 * Opens the store as type "UBER" with the "BC" provider and keeps only its first private key
	 * chain. Any failure, including a store with no chains, is printed and yields null.
	 */
	public PrivateKeyCertificateChain getPrivateKeyCertificateChain(String passwordStore, String storecertificate) {  

		try {
			CertificateStoreService certStoreService = new CertificateStoreServerImpl(passwordStore,
				storecertificate,"UBER","BC");
			PrivateKeyCertificateChain[] privateCertChains = certStoreService.getPrivateKeyCertificateChains();
			
			// Tomamos el primero
			return privateCertChains[0];
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		} catch (UnrecoverableKeyException ex) {
			ex.printStackTrace();
			return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}  	
	}

	/**
	 * Firma un documento con la clave privada obtenida de un almacén de certificados externo
	 * y lo exporta en formato html.
	 * @return el resultado de signedDocument
	 */
	public int signedDocumentByExternaStore(InputStream iStream,String signedfilename, String thepasswordStore, String thestorecertificate, OutputStream oStream) {
		
		passwordStore=thepasswordStore;
		storecertificate=thestorecertificate;
		// Overwrites the store fields on every call, so the getters report the last store used. A
		// null chain is passed on unchanged.
		PrivateKeyCertificateChain privKeyCertChain = getPrivateKeyCertificateChain(passwordStore, storecertificate);
		return signedDocument(iStream, signedfilename, privKeyCertChain, oStream);
	}

	public int signedDocumentByExternaStore(InputStream iStream,String signedfilename, String thepasswordStore, String thestorecertificate, int formatOut, OutputStream oStream) {
		passwordStore=thepasswordStore;
		storecertificate=thestorecertificate;
		PrivateKeyCertificateChain privKeyCertChain = getPrivateKeyCertificateChain(passwordStore, storecertificate);
		return signedDocument(iStream, signedfilename, privKeyCertChain, formatOut, oStream);
	}

	
	/** 
	 * Genera un documento firmado digitalmente a partir de un InputStream 
	 * y un nombre associado al mismo y lo exporta al Stream de salida indicado.<br> 
	 * En primer lugar obtiene el servicio de sello de tiempo y su primer responder.<br>
	 * Después firma digitalmente el documento con sello de tiempo.<br>
	 * Finalmente exporta el documento firmado al OutputStream en formato html.
	 * 
	 * 
	 * @param iStream InputStream en el que se suministra el documento a firmar.
	 * @param signedfilename nombre del documento
	 * @param privKeyCertChain clave privada y cadena de certificados de firma
	 * @param oStream La salida será reflejada en este OutputStream 
	 * @return 0 si ha ido bien, 1 si no hay servidor de sello de tiempo, 2 si hay error, 3 si el password es incorrecto.
	 */
	public int signedDocument(InputStream iStream,String signedfilename, PrivateKeyCertificateChain privKeyCertChain, OutputStream oStream) {
		
				
		
		try {
			
			// The cast ties this method to SignatureServerImpl, whose export methods are called
			// below. Any other implementation ends in the generic handler and returns 2.
			SignatureServerImpl signService = (SignatureServerImpl) getSignatureService();
			
			
			//***********Pedir el servicio de timestamp************			
			TimestampService tsService = BusinessServiceProvider.getTimestampService(vendorName, "Timestamp Service");
			
			//***********Pedir el responder del servicio de timestamp
			TimestampResponder[] tsResps = tsService.getResponders();
			// Returns 1 before the input stream is read, so the stream is left unconsumed.
			if (tsResps.length == 0) {
				System.out.println("No hay ningún servidor de sello de tiempo disponible");
				return 1;
			}
			// Only the first responder is ever tried; there is no fallback to the others.
			TimestampResponder tsResp = tsResps[0];
			
			
			
			SignedData signedData = signService.initSignedData(iStream, signedfilename);
			
			//***********Intentamos realizar la firma*********
			boolean firmaCorrecta = false;
			// Uses the paswordCertificate field, not the store password. If it is null,
			// toCharArray throws and the method returns 2.
			String password = paswordCertificate;
			try {
				//***********Intenta conectarse.*********
				try {
					// An authorization failure is only printed, and signing is still attempted
					// with this responder.
					tsResp.connect(privKeyCertChain, password.toCharArray());
				} catch (AuthorizationException ex) {
					System.out.println("El usuario no está suscrito al servicio de sello de tiempo o su suscripción está inactiva");
				}
				//***********Firma*********
				signedData.addTimestampedSignature(privKeyCertChain, password, tsResp);
				//***********Ha salido bien :)*********
				firmaCorrecta = true;
			} catch (UnrecoverableKeyException unrecKeyEx) {
				// Caught here so that a wrong key password returns 3 rather than the generic 2.
				System.out.println("Password incorrecto!!!");
				return 3;
			} catch (CommunicationException commEx) {
				System.out.println("Se ha producido un error en la comunicación con el servidor de sello de tiempo");
				// Rethrown after the message so the outer handler returns 2; finally still
				// disconnects.
				throw commEx;
			} catch (BadFormatException basicTSPEx) {
				System.out.println("El servidor de sello de tiempo ha devuelto un sello inválido");
				throw basicTSPEx;
			} finally {
				//***********Desconectarse, también si la firma falla*********
				tsResp.disconnect();
			}

			// This overload always writes HTML; the overload with formatOut picks another format.
			signService.exportToHTMLDoc(signedData, oStream);			
			
			return 0;
										
			
		}  catch (Exception ex) { 
			ex.printStackTrace();
			return 2;
		} 
	
	}

	/**
	 * Realizar la verificación de una firma 
	 * @return 1 si la firma es válida, 0 si no lo es, 2 si hay error
	 */
	public int verifyExternal(InputStream iStreamSigned,InputStream iStreamOriginal, String  filenameOrigin)
	{
		// Codes differ from the signing methods: here 1 means valid and 0 means invalid.
		try {
			SignatureServerImpl signService = (SignatureServerImpl) getSignatureService();
			SignedData signedData = signService.readSignedData(iStreamOriginal, filenameOrigin, iStreamSigned);
			// Only the first signature is checked. A file with no signatures raises an exception
			// and returns 2.
			SignatureCertificateChain signature = signedData.getSignatures()[0];
			boolean response = signature.verify();
			if (response==false)
				return 0;
		}
		catch (Exception ex) {
			return 2;
		}
		 
		return 1;
	}
	
	
	/**
	 * Same flow as the HTML overload, but the output format comes from formatOut. Return codes are
	 * the same: 0, 1, 2 or 3.
	 */
	public int signedDocument(InputStream iStream,String signedfilename, PrivateKeyCertificateChain privKeyCertChain, int formatOut, OutputStream oStream) {
		
				
		
		try {
			
			SignatureServerImpl signService = (SignatureServerImpl) getSignatureService();
			
			
			//***********Pedir el servicio de timestamp************			
			TimestampService tsService = BusinessServiceProvider.getTimestampService(vendorName, "Timestamp Service");
			
			//***********Pedir el responder del servicio de timestamp
			TimestampResponder[] tsResps = tsService.getResponders();
			if (tsResps.length == 0) {
				System.out.println("No hay ningún servidor de sello de tiempo disponible");
				return 1;
			}
			TimestampResponder tsResp = tsResps[0];
			
			
			
			SignedData signedData = signService.initSignedData(iStream, signedfilename);
			
			//***********Intentamos realizar la firma*********
			boolean firmaCorrecta = false;
			String password = paswordCertificate;
			try {
				//***********Intenta conectarse.*********
				try {
					tsResp.connect(privKeyCertChain, password.toCharArray());
				} catch (AuthorizationException ex) {
					System.out.println("El usuario no está suscrito al servicio de sello de tiempo o su suscripción está inactiva");
				}
				//***********Firma*********
				signedData.addTimestampedSignature(privKeyCertChain, password, tsResp);
				//***********Ha salido bien :)*********
				firmaCorrecta = true;
			} catch (UnrecoverableKeyException unrecKeyEx) {
				System.out.println("Password incorrecto!!!");
				return 3;
			} catch (CommunicationException commEx) {
				System.out.println("Se ha producido un error en la comunicación con el servidor de sello de tiempo");
				throw commEx;
			} catch (BadFormatException basicTSPEx) {
				System.out.println("El servidor de sello de tiempo ha devuelto un sello inválido");
				throw basicTSPEx;
			} finally {
				//***********Desconectarse, también si la firma falla*********
				tsResp.disconnect();
			}

			
			// OUT_SMIME and any unknown value take the default branch and are written exactly as
			// OUT_P7S.
			switch (formatOut) {
				case OUT_HTML: { 
					signService.exportToHTMLDoc(signedData, oStream);
					break; 
				} 
	 
				case OUT_CMS: { 
					signService.saveSignatures(signedData, oStream);
					break; 
				} 
	 
				case OUT_P7S: { 
					signService.saveSignedData(signedData, oStream);
					break; 
				} 
	 
				default: {
					signService.saveSignedData(signedData, oStream);
				} 
			} 
			return 0;
										
			
		}  catch (Exception ex) { 
			ex.printStackTrace();
			return 2;
		} 
	
	}


	/**
	 * Adds a signature without a timestamp, so no timestamp service is needed and 1 is never
	 * returned. The password comes from the parameter, not the field. IOException is declared, but
	 * the catch below turns every exception into 2.
	 */
	public int singleSignedDocument(InputStream iStream,String signedfilename, PrivateKeyCertificateChain privKeyCertChain,
									String thePasswordCertificate, int formatOut, OutputStream oStream)
									throws IOException 
	{
		try {
			
			SignatureServerImpl signService = (SignatureServerImpl) getSignatureService();
			
			
			// The input stream is consumed before the password is checked, so a 3 still leaves it
			// read.
			SignedData signedData = signService.initSignedData(iStream, signedfilename);
			
			//***********Intentamos realizar la firma*********
			boolean firmaCorrecta = false;
			String password = thePasswordCertificate;
			try {
				//***********Firma*********
				signedData.addSignature(privKeyCertChain, password);
				//***********Ha salido bien :)*********
				firmaCorrecta = true;
				
			} catch (UnrecoverableKeyException unrecKeyEx) {
				System.out.println("Password incorrecto!!!");
				return 3;
			} 
			switch (formatOut) {
				case OUT_HTML: { 
					signService.exportToHTMLDoc(signedData, oStream);
					break; 
				} 
	 
				case OUT_CMS: { 
					signService.saveSignatures(signedData, oStream);
					break; 
				} 
	 
				case OUT_P7S: { 
					signService.saveSignedData(signedData, oStream);
					break; 
				} 
	 
				default: {
					signService.saveSignedData(signedData, oStream);
				} 
			} 
			return 0;
									
			
		}  catch (Exception ex) { 
			ex.printStackTrace();
			return 2;
		} 
		
	}

							
	
	
	
	public String getVendorName() {
		return vendorName;
	}
	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}
	public String getSoftCode() {
		return softCode;
	}
	public void setSoftCode(String softCode) {
		this.softCode = softCode;
	}

	public String getStorecertificate() {
		return storecertificate;
	}

	public void setStorecertificate(String storecertificate) {
		this.storecertificate = storecertificate;
	}

	public String getPasswordStore() {
		return passwordStore;
	}

	public void setPasswordStore(String passwordStore) {
		this.passwordStore = passwordStore;
	}

	public String getPaswordCertificate() {
		return paswordCertificate;
	}

	public void setPaswordCertificate(String paswordCertificate) {
		this.paswordCertificate = paswordCertificate;
	}
}
