package com.syrinex.crypto;

import com.pelravex.utils.ResourceUtils;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.CertificateStoreService;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.server.CACertificateStoreServerImpl;
import com.syrinex.crypto.certificate.enrollment.server.CertificateStoreEnrollmentServerImpl;
import com.syrinex.crypto.certificate.server.CertificateServerImpl;
import com.syrinex.crypto.certificate.server.Pkcs11CertificateStoreServerImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.cipher.CipherService;
import com.syrinex.crypto.cipher.server.CipherServerImpl;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.pdf.PDFSignatureService;
import com.syrinex.crypto.pdf.SignedDataToPDFService;
import com.syrinex.crypto.pdf.server.PDFSignatureServerImpl;
import com.syrinex.crypto.pdf.server.SignedDataToPDFServerImpl;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.CMSContentService;
import com.syrinex.crypto.signature.content.DOMContentService;
import com.syrinex.crypto.signature.content.HTMLMIMEContentService;
import com.syrinex.crypto.signature.content.MIMEContentService;
import com.syrinex.crypto.signature.content.server.CMSContentServerImpl;
import com.syrinex.crypto.signature.content.server.DOMContentServerImpl;
import com.syrinex.crypto.signature.content.server.HTMLMIMEContentServerImpl;
import com.syrinex.crypto.signature.content.server.MIMEContentServerImpl;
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
import java.util.Set;
import java.util.logging.Level;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Class implementing a service factory for cryptographic services such as
 * certificate management, signature, data ciphering, etc.
 */
public class CryptoServiceProvider {

  private static Set<String> invalidDrives;

  static {
    try {
      if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME)==null) {
        Security.addProvider(new BouncyCastleProvider());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    invalidDrives = new HashSet<String>();
  }

  /**
   * Gets an instance of {@link CertificateService} that can be used to check
   * certificate chains and to verify the chains' CA certificates revocation
   * status.
   *
   * @return The {@link CertificateService} instance
   */
  public static CertificateService getCertificateService() {
    return new CertificateServerImpl();
  }

  /**
   * Gets an instance of {@link CipherService} that can be used to encipher and
   * decipher data.
   *
   * @return The {@link CipherService} instance
   */
  public static CipherService getCipherService() {
    return new CipherServerImpl();
  }

  /**
   * Gets an instance of {@link SignatureService} that can be used to generate
   * and verify signatures based on PKI.
   *
   * @param vendor The vendor used for identification.
   * @param softwareCode The code used for this product.
   * @return The {@link SignatureService} instance
   * @throws ServiceNotAvailableException
   */
  public static SignatureService getSignatureService(String vendor, String softwareCode)
      throws ServiceNotAvailableException {
    return buildSignatureService(vendor, softwareCode);
  }

  /**
   * Builds a new {@link SignatureService} instance.
   *
   * @param vendor The vendor used for identification.
   * @param softwareCode The code used for this product.
   * @return The new {@link SignatureService} instance
   */
  protected static SignatureService buildSignatureService(String vendor, String softwareCode)
      throws ServiceNotAvailableException {
    return new SignatureServerImpl(vendor, softwareCode);
  }

  /**
   * Gets an instance of {@link TimestampService} that can be used to get 
   * countersignatures from different sources.
   *
   * @return The {@link TimestampService} instance
   */
  public static TimestampService getTimestampService(String partnerName, String serviceName)
      throws ServiceNotAvailableException {
    return new TimestampServerImpl(partnerName, serviceName);
  }
  
  /**
   * Gets an instance of {@link CertificateStoreService} that can be used to
   * access an UBER certificate store.
   *
   * @param password
   * @param storeFileName
   * @return The {@link CertificateStoreService} instance
   * @throws UnrecoverableKeyException
   * @throws IOException
   */
  public static CertificateStoreService getCertificateStoreService(String password,
      String storeFileName) throws UnrecoverableKeyException, IOException {
    try {
      return new CertificateStoreEnrollmentServerImpl(password, storeFileName,
          "UBER",
          "BC");
    } catch (GeneralSecurityException ex) {
      ResourceUtils.getLogger().log(Level.SEVERE, "Error reading UBER store", ex);
    }
    return null;
  }

  /**
   * Gets an instance of {@link CertificateStoreService} that can be used to
   * access a PKCS#12 certificate store.
   *
   * @param password
   * @param storeFileName
   * @return The {@link CertificateStoreService} instance
   * @throws UnrecoverableKeyException
   * @throws IOException
   */
  public static CertificateStoreService getPKCS12CertificateStoreService(String password,
      String storeFileName) throws UnrecoverableKeyException, IOException {
    try {
      return new CertificateStoreEnrollmentServerImpl(
          password, storeFileName,
          "PKCS12",
          "BC");
    } catch (GeneralSecurityException ex) {
      ResourceUtils.getLogger().log(Level.SEVERE, "Error reading PKCS#12 store", ex);
    }
    return null;
  }

  /**
   * Gets an instance of {@link CertificateStoreService} that can be used to
   * access a PKCS#12 certificate store.
   *
   * @param password
   * @param storeFileName
   * @return The {@link CertificateStoreService} instance
   * @throws UnrecoverableKeyException
   * @throws IOException
   */
  public static CertificateStoreService getPKCS12CertificateStoreService(char[] password,
      String storeFileName) throws UnrecoverableKeyException, IOException {
    return getPKCS12CertificateStoreService(new String(password), storeFileName);
  }

  /**
   * Gets an instance of {@link CertificateStoreService} that can be used to
   * access a PKCS#11 certificate store.
   *
   * @param dllName
   * @param pin
   * @return The {@link CertificateStoreService} instance
   * @throws UnrecoverableKeyException
   * @throws IOException
   */
  public static CertificateStoreService getPKCS11CertificateStoreService(
      String dllName, char[] pin)
      throws UnrecoverableKeyException, IOException {
    return getPKCS11CertificateStoreService(dllName, pin, true);
  }
  
  /**
   * Gets an instance of {@link CertificateStoreService} that can be used to
   * access a PKCS#11 certificate store.
   *
   * @param dllName
   * @param pin
   * @param softwareDigest Try to avoid native digest use
   * @return The {@link CertificateStoreService} instance
   * @throws UnrecoverableKeyException
   * @throws IOException
   */
  public static CertificateStoreService getPKCS11CertificateStoreService(
      String dllName, char[] pin, boolean softwareDigest)
      throws UnrecoverableKeyException, IOException {
    try {
      return new Pkcs11CertificateStoreServerImpl(dllName, pin, softwareDigest);
    } catch (UnrecoverableKeyException uke) {
      throw uke;
    } catch (IOException ioe) {
      throw ioe;
    } catch (Exception ex) {
      ResourceUtils.getLogger().log(
          Level.SEVERE,
          "Error getting PKCS#11 implementation",
          ex);
    }
    return null;
  }

  /**
   * Gets the instances of {@link CertificateStoreService} that can be used to
   * access the certificate stores provided by the Plug&Sign Connector on the
   * available drives.
   *
   * @return The {@link CertificateStoreService} instances
   */
  public static CertificateStoreService[] detectCertificateStores() {
    // Collect RootPaths
    File[] roots = File.listRoots();
    List<CertificateStoreService> certStoreSrvList = new LinkedList<CertificateStoreService>();
    for (int i = 0; i < roots.length; i++) {
      if (roots[i].getAbsolutePath().startsWith("A")
              || roots[i].getAbsolutePath().startsWith("B")
              || invalidDrives.contains(roots[i].getAbsolutePath())) {
        // Ignore Floppies and previously rejected drives
        continue;
      }
      // Missing drives are remembered so they are skipped on later detections
      if (!roots[i].exists()) {
        // Adds this drive to invalid drives
        invalidDrives.add(roots[i].getAbsolutePath());
        continue;
      }
      // Check for UBER store presence
      File storeFile = new File(roots[i].getAbsolutePath()
              + "PlugAndSign/jre/bin/appmgmts.dll");
      if (storeFile.exists()) {
        certStoreSrvList.add(new CertificateStoreEnrollmentServerImpl(
                getSerialNum(roots[i].getAbsolutePath().substring(0, 1)),
                storeFile.getAbsolutePath()));
      }
    }
    CertificateStoreService[] result = new CertificateStoreService[certStoreSrvList.size()]; 
    certStoreSrvList.toArray(result);
    return result;
  }

  /**
   * Gets the instances of {@link CertificateStoreService} that can be used to
   * access the certificate stores provided by the Plug&Sign Connector on the
   * given drives.
   *
   * @return The {@link CertificateStoreService} instances
   */
  public static CertificateStoreService[] detectCertificateStores(char[] usbDrives) {
    // Collect RootPaths
    List<CertificateStoreService> certStoreSrvList = new LinkedList<CertificateStoreService>();
    for (int i = 0; i < usbDrives.length && usbDrives[i] != 0; i++) {
      // Check for UBER store presence
      File storeFile = new File(usbDrives[i]
              + ":/PlugAndSign/jre/bin/appmgmts.dll");
      if (storeFile.exists()) {
        certStoreSrvList.add(new CertificateStoreEnrollmentServerImpl(getSerialNum(usbDrives[i]
                + ""),
                storeFile.getAbsolutePath()));
      }
    }
    CertificateStoreService[]  result = new CertificateStoreEnrollmentServerImpl[certStoreSrvList.size()];
    certStoreSrvList.toArray(result);
    return result;
  }

  /**
   * Gets an instance of {@link CACertificateStoreService} that can be used to
   * access a certificate store provided by a trusted Certification Authority.
   *
   * @return The {@link CACertificateStoreService} instance
   */
  public static CACertificateStoreService getCACertificateStoreService() {
    return CACertificateStoreServerImpl.getCACertificateStoreService();
  }

  /**
   * Gets an instance of {@link OCSPService} that can be used to interface with
   * OCSP compatible servers defined in the current runtime configuration.
   *
   * @return The {@link OCSPService} instance
   */
  public static OCSPService getOCSPService() {
    return OCSPServerImpl.getOCSPService();
  }

  /**
   * Gets the serial number of a Plug&Sign device.
   *
   * @return The serial number
   */
  private static String getSerialNum(String drive) {
    try {
      String exeName = drive + ":/PlugAndSign/jre/bin/jpicpl16.exe";
      exeName += " " + drive;
      Process proc = Runtime.getRuntime().exec(exeName);
      byte[] out = new byte[20];
      int read = proc.getInputStream().read(out);
      String readStr = new String(out, 0, read);
      return readStr + ResourceUtils.getProperties().getString("store.password.suffix");
    } catch (Exception ex) {
      ResourceUtils.getLogger().log(Level.SEVERE, "Error getting unit's serial number", ex);
    }
    return null;
  }

  /**
   * Gets an instance of {@link CMSContentService} that can be used to manage
   * signature of documents within a CMS container.
   *
   * @return The {@link CMSContentService} instance
   */
  public static CMSContentService getCMSContentService() {
    return CMSContentServerImpl.getCMSContentService();
  }

  /**
   * Gets an instance of {@link MIMEContentService} that can be used to read
   * signed data from MIME messages.
   *
   * @return The {@link MIMEContentService} instance
   */
  public static MIMEContentService getMIMEContentService() {
    return MIMEContentServerImpl.getMIMEContentService();
  }

  /**
   * Gets an instance of {@link HTMLMIMEContentService} that can be used to
   * read signed data from HTML/MIME messages.
   *
   * @return The {@link HTMLMIMEContentService} instance
   */
  public static HTMLMIMEContentService getHTMLMIMEContentService() {
    return HTMLMIMEContentServerImpl.getHTMLMIMEContentService();
  }

  /**
   * Gets an instance of {@link DOMContentService} that can be used to read
   * signed data from DOM documents.
   *
   * @return The {@link DOMContentService} instance
   */
  public static DOMContentService getDOMContentService() {
    return DOMContentServerImpl.getDOMContentService();
  }

  /**
   * Gets an instance of {@link PDFSignatureService} that can be used to
   * sign PDF (PAdES) files. Relies on default text extraction methods.
   *
   * @param signService A {@link SignatureService} instance used for generating
   *          payload signature data.
   * @return The {@link PDFSignatureService} instance
   */
  public static PDFSignatureService getPDFSignatureService(
      SignatureService signService) {
    return new PDFSignatureServerImpl(signService);
  }

  /**
   * Gets an instance of {@link PDFSignatureService} that can be used to
   * sign PDF (PAdES) files.
   *
   * @param signService A {@link SignatureService} instance used for generating
   *          payload signature data.
   * @param language Information on language used for cursors and text extraction
   *          methods.
   * @return The {@link PDFSignatureService} instance
   */
  public static PDFSignatureService getPDFSignatureService(
      SignatureService signService, String language) {
    return new PDFSignatureServerImpl(signService, language);
  }

  /**
   * Gets an instance of {@link SignedDataToPDFService} that can be used to
   * write signature information to PDF (PAdES) files. Information to be
   * used must already be signed.
   *
   * @param language Information on language used for cursors and text extraction
   *          methods.
   * @return The {@link SignedDataToPDFService} instance
   */
  public static SignedDataToPDFService getSignedDataToPDFService(String language) {
    return new SignedDataToPDFServerImpl(language);
  }

}
