/*
 * Declares an abstract enrollment server on top of a certificate store server, where every public
 * operation is a logging wrapper around a protected abstract hook that a subclass implements. Each
 * wrapper logs entry with its arguments (passwords replaced by placeholders), calls its matching
 * do* hook, and lets a fixed set of checked exceptions pass through. Most wrappers turn any other
 * failure into SevereException; the renewal wrappers turn it into IllegalStateException instead,
 * and each wrapper logs exit in a finally block. By their signatures the types chain together: a
 * SelfSignedCertificateChain is what a certification request is built from, a response yields a
 * TemporalPrivateKeyCertificateChain, and accepting that yields a PrivateKeyCertificateChain.
 */
package com.syrinex.crypto.certificate.enrollment.server;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.RemoteSevereException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Map;

/**
 * A concrete subclass must implement every do* hook below; the public methods that satisfy
 * CertificateStoreEnrollmentService only add logging and exception translation, so all real store
 * and CA work lives in the hooks.
 */
public abstract class CertificateStoreEnrollmentServer extends CertificateStoreServerImpl implements CertificateStoreEnrollmentService {

    /**
     * Store-opening constructor whose key, provider, store, certificate and I/O exceptions are
     * declared and reach the caller unchanged from the superclass constructor.
     */
    public CertificateStoreEnrollmentServer(String password,
            String storeFileName,
            String storeType,
            String provider) throws UnrecoverableKeyException ,
            			NoSuchProviderException ,
            			KeyStoreException ,
            			CertificateException ,
            			NoSuchAlgorithmException ,
            			IOException {
    	super(password, storeFileName, storeType, provider);
    }

    /**
     * Lighter constructor that declares no checked exceptions; only the password and store file
     * name are forwarded.
     */
    public CertificateStoreEnrollmentServer(String password,String storeFileName) {
    	super(password,storeFileName);
    }    
   
    /**
     * Overload taking an int type; the boolean overload below has the same string parameters, so
     * the static type of the last argument picks which hook runs.
     */
    public SelfSignedCertificateChain createSelfSignedCertificateChain(
    		      String fileNameEncrypt, 
                      String passworddecrypt,
                      String password,
                      int type)
		throws FileNotFoundException, IOException, BadFormatException, SevereException {

		    String methodName = "createSelfSignedCertificateChain";
			// Both passwords are logged as asterisks, and the int is boxed so it can sit in the
			// Object array.
			Object[] params = {fileNameEncrypt, "*****", "*****", new Integer(type)};
        getLogger().entering(this.getClass().getName(), methodName, params);
		// Starts as null so the finally block can still log an exit when the hook throws before
		// assigning it.
		SelfSignedCertificateChain result = null;
        try {
        	result = doCreateSelfSignedCertificateChain(fileNameEncrypt, passworddecrypt, password, type);
        }
        catch (FileNotFoundException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch (BadFormatException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	getLogger().exiting(this.getClass().getName(), methodName, result);
        }
		return result;

    }

    /**
     * Hook for the int-typed overload; it may throw anything, and the wrapper decides what reaches
     * the caller.
     */
    protected abstract SelfSignedCertificateChain doCreateSelfSignedCertificateChain(
    					  String fileNameEncrypt, 
                          String passworddecrypt,
                          String password,
                          int type)
	throws FileNotFoundException, IOException, BadFormatException, Exception;
                          
    /**
     * Single-password overload; the same pass-through and wrapping rules apply as in the
     * four-argument versions.
     */
    public SelfSignedCertificateChain createSelfSignedCertificateChain(
    					  String fileName, 
                          String password,
                          boolean recognized)
	throws FileNotFoundException, IOException, BadFormatException, SevereException {
		    
		    String methodName = "createSelfSignedCertificateChain";
			// The one password is masked, and recognized is boxed for the log parameters.
			Object[] params = {fileName, "*****", new Boolean(recognized)};
            getLogger().entering(this.getClass().getName(), methodName, params);
		SelfSignedCertificateChain result = null;
        try {
        	result = doCreateSelfSignedCertificateChain(fileName, password, recognized);
        }
        catch (FileNotFoundException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch (BadFormatException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	getLogger().exiting(this.getClass().getName(), methodName, result);
        }
		return result;
	}

    protected abstract SelfSignedCertificateChain doCreateSelfSignedCertificateChain(
    					  String fileName, 
                          String password,
                          boolean recognized)
	throws FileNotFoundException, IOException, BadFormatException, Exception;
                          
    /**
     * Boolean counterpart of the int overload above, with identical logging and exception
     * translation.
     */
    public SelfSignedCertificateChain createSelfSignedCertificateChain(
    					  String fileNameEncrypt, 
                          String passworddecrypt,
                          String password,
                          boolean recognized)
	throws FileNotFoundException, IOException, BadFormatException, SevereException {

		    String methodName = "createSelfSignedCertificateChain";
			// Both passwords are masked here as well.
			Object[] params = {fileNameEncrypt, "*****", "*****", new Boolean(recognized)};
        getLogger().entering(this.getClass().getName(), methodName, params);
		SelfSignedCertificateChain result = null;
        try {
        	result = doCreateSelfSignedCertificateChain(fileNameEncrypt, passworddecrypt, password, recognized);                   
        }
        catch (FileNotFoundException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch (BadFormatException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	getLogger().exiting(this.getClass().getName(), methodName, result);
        }
		return result;

    }

    /**
     * Hook for the four-argument boolean overload.
     */
    protected abstract SelfSignedCertificateChain doCreateSelfSignedCertificateChain(
    					  String fileNameEncrypt, 
                          String passworddecrypt,
                          String password,
                          boolean recognized)
	throws FileNotFoundException, IOException, BadFormatException, Exception;
                          
    /**
     * Builds a chain from a key size plus ordered subject and extension data; because only
     * SevereException is declared, every exception the hook throws is wrapped.
     */
    public SelfSignedCertificateChain createSelfSignedCertificateChain(
    					  int keySize,
                          List subjectOrder,
                          Map subjectValues,
                          List extensionOrder,
                          Map extensionValues,
                          char[] password)
    throws SevereException {
    	
    	String methodName = "createSelfSignedCertificateChain";
		// The characters of the literal "password" are logged in place of the caller's array, so
		// the real password is never handed to the logger.
		Object[] params = {new Integer(keySize), subjectOrder, subjectValues, extensionOrder, extensionValues, "password".toCharArray()};
        getLogger().entering(this.getClass().getName(), methodName, params);
		SelfSignedCertificateChain result = null;
        try {
        	// The caller's password array is passed to the hook as is; this wrapper neither copies
        	// nor clears it.
        	result = doCreateSelfSignedCertificateChain(keySize, subjectOrder, subjectValues, extensionOrder, extensionValues, password);
        }
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	getLogger().exiting(this.getClass().getName(), methodName, result);
        }
		return result;
    }

    /**
     * Hook for the key-size overload; the two lists presumably give the order in which the map
     * entries are applied, but that is up to the implementation.
     */
    protected abstract SelfSignedCertificateChain doCreateSelfSignedCertificateChain(
    					  int keySize,
                          List subjectOrder,
                          Map subjectValues,
                          List extensionOrder,
                          Map extensionValues,
                          char[] password)
    throws Exception;

    /**
     * Submits a request built from a self-signed chain, together with three question-and-answer
     * pairs passed positionally to the hook; it returns nothing, so success is signalled only by
     * not throwing.
     */
    public void sendCertificationRequestToCA(SelfSignedCertificateChain selfSignedCertificateChain,
                                              String password, 
                                              String filename,
                                              String serverPassword,
                                              String preg1, 
                                              String resp1, 
                                              String preg2, 
                                              String resp2, 
                                              String preg3, 
                                              String resp3 )
    throws UnrecoverableKeyException ,
		   IOException ,
		   RemoteSevereException ,
		   SevereException {
    	
    	String methodName = "sendCertificationRequestToCA";
		// The two passwords are replaced by their parameter names in the logged array; the other
		// arguments are logged as given.
		Object[] params = {selfSignedCertificateChain, "password", filename, "serverPassword", preg1, resp1, preg2, resp2, preg3, resp3};
        getLogger().entering(this.getClass().getName(), methodName, params);
		try {
			doSendCertificationRequestToCA(selfSignedCertificateChain, password, filename, serverPassword, preg1, resp1, preg2, resp2, preg3, resp3);
		}
		catch(UnrecoverableKeyException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		}
		catch(IOException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		}
		catch(RemoteSevereException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		}
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	// The void exiting overload is used because there is no result to record.
        	getLogger().exiting(this.getClass().getName(), methodName);
        }
    }

    protected abstract void doSendCertificationRequestToCA(SelfSignedCertificateChain selfSignedCertificateChain,
    								  String password, 
                                      String filename,
                                      String serverPassword,
                                      String preg1, 
                                      String resp1, 
                                      String preg2, 
                                      String resp2, 
                                      String preg3, 
                                      String resp3 )
    throws UnrecoverableKeyException ,
		   IOException ,
		   RemoteSevereException ,
		   Exception;

    /**
     * Writes a request for the chain to the given stream; the wrapper neither flushes nor closes
     * it, so the caller keeps ownership of the stream.
     */
    public void saveCertificationRequest(SelfSignedCertificateChain selfSignedCertificateChain,
                                              char[] password, 
                                              OutputStream pkcs10Request)
    throws UnrecoverableKeyException,
		   SevereException {
    	
    	String methodName = "saveCertificationRequest";
		// The char array password is logged as the word "password", not as its contents.
		Object[] params = {selfSignedCertificateChain, "password", pkcs10Request};
        getLogger().entering(this.getClass().getName(), methodName, params);
		try {
			doSaveCertificationRequest(selfSignedCertificateChain, password, pkcs10Request);
		}
		catch(UnrecoverableKeyException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		}
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	getLogger().exiting(this.getClass().getName(), methodName);
        }
    }

    /**
     * Hook that produces the request bytes on the stream.
     */
    protected abstract void doSaveCertificationRequest(SelfSignedCertificateChain selfSignedCertificateChain,
									    		char[] password, 
									    		OutputStream pkcs10Request)
    throws UnrecoverableKeyException,
		   Exception;
    
    /**
     * Reads a response from the caller's stream for an existing private key chain and returns a
     * temporal chain; the stream is handed to the hook and not closed here.
     */
    public TemporalPrivateKeyCertificateChain readCertificationResponse(PrivateKeyCertificateChain privKeyCertChain,
									                  InputStream pkcs7Response)
    throws BadFormatException,
		   SevereException {

    	String methodName = "readCertificationResponse";
		Object[] params = {privKeyCertChain, pkcs7Response};
        getLogger().entering(this.getClass().getName(), methodName, params);
		TemporalPrivateKeyCertificateChain result = null;
        try {
        	result = doReadCertificationResponse(privKeyCertChain, pkcs7Response);
        }
        catch (BadFormatException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	getLogger().exiting(this.getClass().getName(), methodName, result);
        }
		return result;
    }

    /**
     * Hook that parses the response; it may return null, and the wrapper passes that on unchanged.
     */
    protected abstract TemporalPrivateKeyCertificateChain doReadCertificationResponse(PrivateKeyCertificateChain privKeyCertChain,
										                  InputStream pkcs7Response)
    throws BadFormatException,
		   Exception;


    /**
     * Fetches the response from the CA instead of from a stream, so IOException and
     * RemoteSevereException join BadFormatException as pass-through types.
     */
    public TemporalPrivateKeyCertificateChain lookForCertificationResponseInCA(PrivateKeyCertificateChain privKeyCertChain)
	throws IOException ,
		   RemoteSevereException ,
		   BadFormatException ,
		   SevereException {

    	String methodName = "lookForCertificationResponseInCA";
        // With only one argument, the chain is passed straight to entering without building an
        // array.
        getLogger().entering(this.getClass().getName(), methodName, privKeyCertChain);
		TemporalPrivateKeyCertificateChain result = null;
        try {
        	result = doLookForCertificationResponseInCA(privKeyCertChain);
        }
        catch(IOException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch(RemoteSevereException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch(BadFormatException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	getLogger().exiting(this.getClass().getName(), methodName, result);
        }
		return result;
    }

    /**
     * Hook for the CA lookup variant.
     */
    protected abstract TemporalPrivateKeyCertificateChain doLookForCertificationResponseInCA(PrivateKeyCertificateChain privKeyCertChain)
	throws IOException ,
		   RemoteSevereException ,
		   BadFormatException ,
		   Exception;

	
    /**
     * Turns a temporal chain into a final private key chain, given a password, which is masked in
     * the log.
     */
    public PrivateKeyCertificateChain acceptTemporalPrivateKeyCertificateChain(TemporalPrivateKeyCertificateChain tempPrivKeyCertificateChain,
															  String password)
	throws UnrecoverableKeyException ,
		   SevereException {
		   
    	String methodName = "acceptTemporalPrivateKeyCertificateChain";
		Object[] params = {tempPrivKeyCertificateChain, "password"};
        getLogger().entering(this.getClass().getName(), methodName, params);
		PrivateKeyCertificateChain result = null;
        try {
        	result = doAcceptTemporalPrivateKeyCertificateChain(tempPrivKeyCertificateChain, password);
        }
        catch(UnrecoverableKeyException ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw ex;
        }
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	getLogger().exiting(this.getClass().getName(), methodName, result);
        }
		return result;
	}

    /**
     * Hook that performs the acceptance.
     */
    protected abstract PrivateKeyCertificateChain doAcceptTemporalPrivateKeyCertificateChain(TemporalPrivateKeyCertificateChain tempPrivKeyCertificateChain,
											                                                      String password)
	throws UnrecoverableKeyException ,
		   Exception;
               
    /**
     * Lists self-signed chains; whether the result is empty or null when there are none is decided
     * by the hook, and the wrapper returns it unchanged.
     */
    public SelfSignedCertificateChain[] getSelfSignedCertificateChains()
    throws SevereException {
    	
    	String methodName = "getSelfSignedCertificateChains";
        getLogger().entering(this.getClass().getName(), methodName);
		SelfSignedCertificateChain[] result = null;
        try {
        	// Any failure, checked or not, becomes SevereException.
        	result = doGetSelfSignedCertificateChains();
        }
        catch (Exception ex) {
        	getLogger().throwing(this.getClass().getName(), methodName, ex);
        	throw new SevereException(ex);
        }
        finally {
        	getLogger().exiting(this.getClass().getName(), methodName, result);
        }
		return result;
    }
    
    protected abstract SelfSignedCertificateChain[] doGetSelfSignedCertificateChains()
    throws Exception;
	
	/**
	 * Renewal differs from the other wrappers: it declares no SevereException, so unexpected
	 * failures are rethrown as an unchecked IllegalStateException.
	 */
	public SelfSignedCertificateChain renewCertificateChain(PrivateKeyCertificateChain privKeyCertChain, char[] password,
			char[] newPassword, String[] attachedFiles, int type)
			throws IOException, RemoteSevereException, UnrecoverableKeyException {
		
		   String methodName = "renewCertificateChain";
		   // Both char array passwords are logged only by name; the type is boxed.
		   Object[] params = {privKeyCertChain, "password", "newPassword", attachedFiles, new Integer(type)};
	       getLogger().entering(this.getClass().getName(), methodName, params);
		   SelfSignedCertificateChain result = null;
	       try {
	    	   result = doRenewCertificateChain(privKeyCertChain, password, newPassword, attachedFiles, type);
	       }
		   catch (UnrecoverableKeyException ex) {
			   throw ex;
		   }
		   catch (IOException ex) {
			   throw ex;
		   }
		   catch (RemoteSevereException ex) {
			   throw ex;
		   }
		   catch (Exception ex) {
			   // The IllegalStateException is built from the caught exception by
			   // buildIllegalStateException; it is the built exception, not the original, that is
			   // logged and thrown.
			   IllegalStateException illEx = buildIllegalStateException(ex);
			   getLogger().throwing(this.getClass().getName(), methodName, illEx);
			   throw illEx;
		   }
	       finally {
	    	   getLogger().exiting(this.getClass().getName(), methodName, result);
	       }
		   return result;
	}
	
	/**
	 * Hook for renewal selected by an int type.
	 */
	protected abstract SelfSignedCertificateChain doRenewCertificateChain(PrivateKeyCertificateChain privKeyCertChain, char[] password,
			char[] newPassword, String[] attachedFiles, int type)
			throws Exception;
	
	/**
	 * Same renewal flow, but the last argument is a pseudonym string instead of an int type, which
	 * selects the second hook.
	 */
	public SelfSignedCertificateChain renewCertificateChain(PrivateKeyCertificateChain privKeyCertChain, char[] password,
			char[] newPassword, String[] attachedFiles, String pseudonym)
			throws IOException, RemoteSevereException, UnrecoverableKeyException {
		
		   String methodName = "renewCertificateChain";
		   // The pseudonym is logged as given; the passwords are logged by name only.
		   Object[] params = {privKeyCertChain, "password", "newPassword", attachedFiles, pseudonym};
	       getLogger().entering(this.getClass().getName(), methodName, params);
		   SelfSignedCertificateChain result = null;
	       try {
	    	   result = doRenewCertificateChain(privKeyCertChain, password, newPassword, attachedFiles, pseudonym);
	       }
		   catch (UnrecoverableKeyException ex) {
			   throw ex;
		   }
		   catch (IOException ex) {
			   throw ex;
		   }
		   catch (RemoteSevereException ex) {
			   throw ex;
		   }
		   catch (Exception ex) {
			   // Same translation as the int variant: unexpected failures leave as
			   // IllegalStateException.
			   IllegalStateException illEx = buildIllegalStateException(ex);
			   getLogger().throwing(this.getClass().getName(), methodName, illEx);
			   throw illEx;
		   }
	       finally {
	    	   getLogger().exiting(this.getClass().getName(), methodName, result);
	       }
		   return result;
	}
	
	/**
	 * Hook for renewal selected by pseudonym.
	 */
	protected abstract SelfSignedCertificateChain doRenewCertificateChain(PrivateKeyCertificateChain privKeyCertChain, char[] password,
			char[] newPassword, String[] attachedFiles, String pseudonym)
			throws Exception;
	
}
