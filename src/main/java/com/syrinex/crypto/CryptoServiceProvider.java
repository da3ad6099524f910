/*
 * Static entry point that hands out the library's services. Its static initializer registers the
 * BouncyCastle provider if it is absent, so that the "BC" key stores used by the store services
 * can be opened. Most getters build a new object per call, while the CA store and OCSP getters
 * delegate to their classes' own accessors. Certificate stores can also be found on drives: each
 * drive is probed for a fixed store file, and its password is read from an executable on that
 * drive with a configured suffix appended.
 */
package com.syrinex.crypto;

import com.pelravex.utils.ResourceUtils;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.server.CertificateServerImpl;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.cipher.CipherService;
import com.syrinex.crypto.cipher.server.CipherServerImpl;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.server.TimestampServerImpl;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoServiceProvider {
	static {
		try { 
			// Checking by provider name avoids registering a second instance; a failure is only
			// printed, so later "BC" lookups fail instead.
			if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
    			Security.addProvider(new BouncyCastleProvider());
		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
     * Factory method. Gives you the CertificateService
     * 
     * @return the CertificateService
     */
    public static CertificateService getCertificateService () {
        return new CertificateServerImpl();
    }
    
    
    /**
     * Factory method. Gives you the CipherService
     * 
     * @return the CipherService
     */
    public static CipherService getCipherService () {
    	return new CipherServerImpl();
    }
    
    
    /**
     * Factory method. Gives you the SignatureService
     * 
     * @return the SignatureService
     */
    public static SignatureService getSignatureService (String vendor, String softwareCode) throws ServiceNotAvailableException{
    	return buildSignatureService(vendor, softwareCode);
    }
    
    /**
     * Being static, this is not overridden, so getSignatureService always calls this class's
     * version.
     */
    protected static SignatureService buildSignatureService (String vendor, String softwareCode) throws ServiceNotAvailableException{
    	return new SignatureServerImpl(vendor, softwareCode);
    }
    
    
    /**
     * Factory method. Gives you the TimestampService
     * 
     * @return the TimestampService
     */
    public static TimestampService getTimestampService (String partnerName, String serviceName) throws ServiceNotAvailableException{
    	return new TimestampServerImpl(partnerName, serviceName);
    }
    
    
    /**
     * Factory method.
     * Gives you an instance of the implementator of the interface CertificateStoreService
	 * for the given store file and password.
     * @return The object implemented this interface
	 * @throws UnrecoverableKeyException
	 * @throws IOException
     */
    public static CertificateStoreService getCertificateStoreService (String storePassword, String storeFileName)  throws UnrecoverableKeyException, IOException {
    	try {
    		// Any GeneralSecurityException from the constructor, including its subclass
    		// UnrecoverableKeyException, is printed and becomes a null return that callers must
    		// check; IOException still propagates.
    		return new CertificateStoreServerImpl (storePassword, storeFileName, 
    				"UBER", 
    				"BC");
    	}catch (GeneralSecurityException ex) {
    		ex.printStackTrace();
    		return null;
    	}
    }

    /**
     * Holds the absolute paths of roots found not to exist, for the life of the class, so later
     * scans skip them and a drive that appears later is never rechecked.
     */
    private static HashSet missingRoots = new HashSet();

    public static CertificateStoreService[] detectCertificateStores () {
    	File[] roots = File.listRoots();
    	List certStoreSrvList = new LinkedList();
    	for (int i=0; i<roots.length; i++) {
    		// Roots whose path starts with A or B are skipped, as are roots recorded as missing;
    		// with roots A:\, C:\ and D:\, only C:\ and D:\ are probed.
    		if (!roots[i].getAbsolutePath().startsWith("A") && !roots[i].getAbsolutePath().startsWith("B") && !missingRoots.contains(roots[i].getAbsolutePath())) {
	    		if (!roots[i].exists())
	    			missingRoots.add(roots[i].getAbsolutePath());
    			else {
		    		// A root path already ends with a separator, so C:\ gives
		    		// C:\PlugAndSign/jre/bin/appmgmts.dll.
		    		File storeFile = new File(roots[i].getAbsolutePath() + "PlugAndSign/jre/bin/appmgmts.dll");
		    		if (storeFile.exists()) {
			    		// The first character of the root path serves as the drive letter; a null
			    		// key from getDriveKey is passed on as is.
			    		certStoreSrvList.add(new CertificateStoreServerImpl (getDriveKey(roots[i].getAbsolutePath().substring(0,1)), storeFile.getAbsolutePath()));
			    	}
		    	}
		    }
    	}
    	CertificateStoreService[] result = new CertificateStoreService[certStoreSrvList.size()];
    	certStoreSrvList.toArray(result);
		return result;
    }
    
    public static CertificateStoreService[] detectCertificateStores (char[] drives) {
    	List certStoreSrvList = new LinkedList();
    	// A zero char ends the scan early, so {'E','F',0,'G'} checks only E and F.
    	for (int i=0; i<drives.length && drives[i]!=0; i++) {
    		// Here the letter is joined with ":/", so 'E' gives
    		// E:/PlugAndSign/jre/bin/appmgmts.dll.
    		File storeFile = new File(drives[i] + ":/PlugAndSign/jre/bin/appmgmts.dll");
    		if (storeFile.exists()) {
    			certStoreSrvList.add(new CertificateStoreServerImpl (getDriveKey(""+drives[i]), storeFile.getAbsolutePath())); 
    		}
    	}
    	CertificateStoreService[] result = new CertificateStoreService[certStoreSrvList.size()];
    	certStoreSrvList.toArray(result);
		return result;
    }

    
    /**
     * Factory method.
     * Gives you an instance of the implementator of the interface CACertificateStoreService
     * 
     * @return The object implemented this interface
     */
    public static CACertificateStoreService getCACertificateStoreService () {
    	return CACertificateStoreServerImpl.getCACertificateStoreService();
    }

    
    /**
     * Factory method.
     * Gives you an instance of the implementator of the interface OCSPService
     * 
     * @return The object implemented this interface
     */
    public static OCSPService getOCSPService () {
    	return OCSPServerImpl.getOCSPService();
    }
    
    private static String getDriveKey (String drive) {
    
	    //CPL para sacar la clave del acombragado
    	try {
		    String exeName = drive+":/PlugAndSign/jre/bin/jpicpl16.exe";
		    // The helper executable on the same drive receives the drive letter as its only
		    // argument.
		    exeName = exeName + " "+drive;
		    Process proc = Runtime.getRuntime().exec(exeName);
		    byte[] out = new byte[20];
		    // Only one read of at most 20 bytes is taken, decoded with the platform charset. If
		    // the stream ends at once, read is -1 and the String constructor throws, which the
		    // catch logs and turns into a null key.
		    int read = proc.getInputStream().read(out);
			String readStr = new String(out, 0, read);
			// The suffix comes from the library properties under "store.password.suffix".
			return readStr + ResourceUtils.getProperties().getString("store.password.suffix");
    	}catch (Exception ex) {
    		ResourceUtils.getLogger().severe(ex.getMessage());
    		return null;
    	}
    }

}
