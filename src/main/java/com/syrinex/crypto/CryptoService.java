package com.syrinex.crypto;

import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.ServiceUtils;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.server.CertificateStoreEnrollmentServerImpl;
import com.syrinex.crypto.certificate.server.CertificateServerImpl;
import com.syrinex.crypto.certificate.server.CertificateStoreServerImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.cipher.CipherService;
import com.syrinex.crypto.cipher.server.CipherServerImpl;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.CMSContentService;
import com.syrinex.crypto.signature.content.HTMLMIMEContentService;
import com.syrinex.crypto.signature.content.MIMEContentService;
import com.syrinex.crypto.signature.content.server.CMSContentServerImpl;
import com.syrinex.crypto.signature.content.server.HTMLMIMEContentServerImpl;
import com.syrinex.crypto.signature.content.server.MIMEContentServerImpl;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.server.TimestampServerImpl;
import com.syrinex.crypto.transport.TransportSignatureService;
import com.syrinex.crypto.transport.server.TransportSignatureServerImpl;
import com.syrinex.crypto.web.authentication.WebAuthenticationService;
import com.syrinex.crypto.web.identification.WebIdentificationService;
import com.syrinex.crypto.web.signature.WebSignatureService;

import java.io.File;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * 
 * Access point to the CryptoService functionality. It is possible to
 * access all the capabilities of each kind of service (Certificate
 * management, digital signature, authentication, data encryption ...).
 * This single access point has been provided to offer a facade to
 * simplify the usage of the CryptoService capabilities.
 * */
public class CryptoService {
	
	/**
	 * Roots once found missing; never cleared, so such a drive is not probed again while the class
	 * stays loaded.
	 */
	private static HashSet skippedDrives;
	
	static {
		// Registered once per class load. A failure is only printed, so later lookups of the "BC"
		// provider depend on this succeeding.
		try {
			Security.addProvider(new BouncyCastleProvider());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		skippedDrives= new HashSet();
	}
	
	/**
	 * Provides Certificate Management capabilities.
	 * 
	 * @return A CertificateService object.
	 * */
	public static CertificateService getCertificateService() {
		// A new instance on every call, unlike the getters below that delegate to static
		// accessors.
		return new CertificateServerImpl();
	}
	public static CACertificateStoreService getCACertificateStoreService() {
		return CACertificateStoreServerImpl.getCACertificateStoreService();
	}
	public static OCSPService getOCSPService() {
		return OCSPServerImpl.getOCSPService();
	}

	/**
	 * Provides Ciphering capabilities.
	 * 
	 * @return A CipherService object to help with data encryption.
	 * */
	public static CipherService getCipherService() {
		return new CipherServerImpl();
	}
	
	/**
	 * Gives access to a CertificateStoreService of the given type, which
	 * contents will be loaded from the file passed as second parameter.
	 * 
	 * @param storePassword String with the CertificateStore password.
	 * @param storeFileName String with the CertificateStore store file path.
	 * @param storeType String with the CertificateStore type.
	 * @return A CertificateStoreService for accessing the contents and modify them
	 *   if permitted by the CertificateStore.
	 * */
	public static CertificateStoreService getCertificateStoreService(
			String storePassword, String storeFileName, String storeType) throws Exception {
			
		// Needs the BouncyCastle provider registered in the static block.
		return new CertificateStoreServerImpl(storePassword,storeFileName,
				storeType, "BC"); // BC is BouncyCastle provider name
	}

	/**
	 * Implemented in native code, so the native library must be loaded before the first call.
	 */
	public static native String getSerialNumForDrive(String drive);

	/**
	 * Returns the PlugAndSign local certificate store, importing and then deleting
	 * the pending key file if one is present.
	 * */
	public static CertificateStoreService getLocalCertificateStoreService() {
		// The store password is the local drive serial; if that read fails, null is passed.
		String storePath = ResourceUtils.getAbsolutePath("jre/bin/appmgmts.dll");
		
		CertificateStoreService result = new CertificateStoreEnrollmentServerImpl(readLocalDriveSerial(), storePath);

		// A pending key file is imported into the local store and then deleted.
		String pfxPath = ResourceUtils.getAbsolutePath("jre/data/claves.bks");
		File file = new File(pfxPath);
		if(file.exists()) {
			try {
				CertificateStoreService pfxStore = new CertificateStoreServerImpl(ResourceUtils.getProperties().getString("pending.store.password"),
					pfxPath,
					"BKS", "BC"); // BC is BouncyCastle provider name
				PrivateKeyCertificateChain[] privKeyChains = pfxStore.getPrivateKeyCertificateChains();
				for(int i=0;i<privKeyChains.length; i++) {
					result.addPrivateKeyCertificateChain(privKeyChains[i],ResourceUtils.getProperties().getString("pending.key.password").toCharArray());
				}
				// Reached only after every chain was added, so an import error leaves the file for
				// the next call to retry.
				file.delete();
			} catch(Exception ex) {
				ex.printStackTrace();
				// On any import error the caller gets null, not the partly filled store.
				return null;
			}
		}
		
		return result;
	}

	static PrivateKeyCertificateChain raKey;
	public static PrivateKeyCertificateChain getARKey() {
		try {
			// Loaded lazily and cached. A failure leaves raKey null, so the next call tries again.
			// There is no locking, so concurrent first calls may each load it.
			if(raKey==null) {
				// A relative name, resolved against this class's package.
				InputStream is = CryptoService.class.getResourceAsStream("ra.ks");
				KeyStore raKeyStore = KeyStore.getInstance("JKS");
				raKeyStore.load(is,ResourceUtils.getProperties().getString("ra.ks.password").toCharArray());
				raKey = new PrivateKeyCertificateChainImpl(raKeyStore,"ar manager",null);
			}
			return raKey;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static CertificateStoreService[] detectCertificateStoreServices() {
		File[] roots = File.listRoots();
		List certStoreSrvList = new LinkedList();		
		for(int i=0; i<roots.length; i++) {
			// Roots beginning with A or B are never probed, nor roots already recorded as missing.
			if(!roots[i].getAbsolutePath().startsWith("A")
			   && !roots[i].getAbsolutePath().startsWith("B")
			   && !skippedDrives.contains(roots[i].getAbsolutePath())) {
			   // A missing root is remembered so later scans skip it.
			   if(!roots[i].exists()) {
			   	skippedDrives.add(roots[i].getAbsolutePath());
				continue;
			   }	
				// For root "E:\" this gives "E:\PlugAndSign/jre/bin/appmgmts.dll".
				File storeFile = new File(roots[i].getAbsolutePath()
					+"PlugAndSign/"
					+"jre/bin/appmgmts.dll");
						
				if(storeFile.exists()) {
					// substring(0,1) keeps only the drive letter, e.g. "E" from "E:\".
					certStoreSrvList.add(
						new CertificateStoreEnrollmentServerImpl(
							readDriveSerial(roots[i].getAbsolutePath()
								.substring(0,1)),
							storeFile.getAbsolutePath()));
				}
				
			}
		}
		// An empty array, never null, when no store is found.
		CertificateStoreService[] result = new CertificateStoreService[certStoreSrvList.size()];
		certStoreSrvList.toArray(result);
		return result;
	}
	
	/**
	 * Runs the drive's serial reader executable and builds the store password from its output.
	 * */
	private static String readDriveSerial(String drive) {
		// For drive "E" the command is "E:/PlugAndSign/jre/bin/jpicpl16.exe E".
		String exeName = drive+":/PlugAndSign/jre/bin/jpicpl16.exe";
		exeName += " "+drive;
		try {
		Process proc = Runtime.getRuntime().exec(exeName);
		byte[] out = new byte[20];
		// A single read of at most 20 bytes; anything beyond that or arriving later is ignored. If
		// the process writes nothing, read returns -1, the String constructor throws, and null is
		// returned.
		int read = proc.getInputStream().read(out);
		// Decoded with the platform default charset.
		String readStr = new String(out, 0,read);
		// The password is the serial text followed by the suffix of the setting store.password.suffix.
		return readStr+ResourceUtils.getProperties().getString("store.password.suffix");
		} catch(Exception ex) {
			// Any failure is only logged; the caller receives null.
			ResourceUtils.getLogger().severe(ex.getMessage());
		}
		return null;
			
	}
	
	private static String readLocalDriveSerial() {
		// Only the first character of the install path is used, e.g. "C:\app\jre\bin" gives "C".
		String drive = ResourceUtils.getAbsolutePath("jre\\bin");
		return readDriveSerial(drive.substring(0,1));
	}
	
	/**
	 * TimeStamp Service factory method.
	 * @param partnerName String with the partner name. 
	 * @param serviceName String with the service name.
	 * */
	public static TimestampService getTimestampService(String partnerName, String serviceName)
		throws ServiceNotAvailableException {
		return new TimestampServerImpl(partnerName,serviceName);
	}
	
	/**
	 * Provides signature capabilities.
	 * 
	 * @return A SignatureService object to help digitally sign.
	 * */
	public static SignatureService getSignatureService() {
		return (SignatureService) ServiceUtils.getService("SignatureService");
	}

	/**
	 * Provides signature capabilities.
	 * 
	 * @param vendor->The third vendor name that uses this signature scheme.
	 * @param softwareCode->A code that will identify the software used to
	 * 		perform all signature processes.
	 * 
	 * @return A SignatureService object to help digitally sign.
	 * */
	public static SignatureService getSignatureService(String vendor, String softwareCode)
		throws ServiceNotAvailableException {
		return new SignatureServerImpl(vendor,softwareCode);
	}

	/**
	 * Authentication Service factory method.
	 * */
	public static WebAuthenticationService getWebAuthenticationService() {
		return (WebAuthenticationService) ServiceUtils.getService("WebAuthenticationService");
	}
	
	/**
	 * Identification Service factory method.
	 * */
	public static WebIdentificationService getWebIdentificationService() {
		return (WebIdentificationService) ServiceUtils.getService("WebIdentificationService");
	}
	
	/**
	 * Returns the default Web Signature service.
	 * @return WebSignatureService->The default web signature service.
	 * @see com.syrinex.crypto.web.signature.WebSignatureService
	 * */
	public static WebSignatureService getWebSignatureService() {
		return (WebSignatureService) ServiceUtils.getService("WebSignatureService");
	}
	
	/**
	 * Transport Signature Service factory method.
	 * @param signService SignatureService needed to perform signatures.
	 * @return TransportSignatureService->A service implementation to build Transport Signatures.
	 * @see com.syrinex.crypto.transport.TransportSignatureService
	 * @see com.syrinex.crypto.signature.SignatureService
	 * */
	public static TransportSignatureService getTransportSignatureService(
			SignatureService signService) {
		return new TransportSignatureServerImpl(signService);
	}
	
	/**
	 * This method will set the proxy host and port used to connect with
	 * external servers.
	 * */	
	public static void setProxyHost(String url, int port) {
		// System properties are JVM-wide, so every later HTTP connection in the process uses this
		// proxy. The port is stored as a decimal string.
		System.setProperty("http.proxyHost", url);
		System.setProperty("http.proxyPort", port+"");
	}

	/**
	 * This method will set the proxy authentication needed to connect with
	 * external servers. 
	 * */
	public static void setProxyAuthentication(String userName, String password) {
		// Replaces the process-wide default Authenticator. A null password throws
		// NullPointerException here.
		Authenticator.setDefault(new HttpAuthenticateProxy(userName,password.toCharArray()));
	}
	
	/**
	 * This method will provide CMS content capabilities.
	 * @return CMSContentService->Object that will help managing CMS structures. 
	 * */	
	public static CMSContentService getCMSContentService() {
		return CMSContentServerImpl.getCMSContentService();
	}

	/**
	 * This method will provide MIME content capabilities.
	 * @return MIMEContentService->Object that will help managing MIME structures. 
	 * */	
	public static MIMEContentService getMIMEContentService() {
		return MIMEContentServerImpl.getMIMEContentService();
	}
	
	public static HTMLMIMEContentService getHTMLMIMEContentService() {
		return HTMLMIMEContentServerImpl.getHTMLMIMEContentService();
	}

	/**
	 * Returns the credentials only when a proxy asks for them; a server that asks gets none.
	 */
	public static class HttpAuthenticateProxy extends Authenticator {
		String userName;
		char[] password;
		/**
		 * Keeps the array it is given, not a copy.
		 */
		HttpAuthenticateProxy(String userName, char[] password) {
			super();
			this.userName = userName;
			this.password = password;
		}
		protected PasswordAuthentication getPasswordAuthentication() {
			return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(userName,password) : null;
		}
	}
	
}
