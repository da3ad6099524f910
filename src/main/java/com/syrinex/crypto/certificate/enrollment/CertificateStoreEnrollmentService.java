package com.syrinex.crypto.certificate.enrollment;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.RemoteSevereException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.UnrecoverableKeyException;
import java.util.List;
import java.util.Map;

public interface CertificateStoreEnrollmentService {

    public final static String NAME = "CertificateStoreEnrollmentService";

    /**
     * Certificate type codes 0 to 3; each must stay distinct.
     */
    public final static int EXPORTABLE = 0;
    public final static int QUALIFIED = 1;
    public final static int CATCERT_4 = 2;
    public final static int PSEUDONYM = 3;

    // Self signed
    public SelfSignedCertificateChain createSelfSignedCertificateChain(String fileName,
                    String password, boolean qualified) throws FileNotFoundException, IOException,
                    BadFormatException, SevereException;

    /**
     * These overloads read the subject and extensions from a signed request file, plain or
     * encrypted with passworddecrypt; password protects the new private key, and the qualified
     * flag or the type code sets the kind of certificate.
     */
    public SelfSignedCertificateChain createSelfSignedCertificateChain(String fileNameEncrypt,
                    String passworddecrypt, String password, boolean qualified) throws FileNotFoundException,
                    IOException, BadFormatException, SevereException;

    public SelfSignedCertificateChain createSelfSignedCertificateChain(String fileNameEncrypt,
                    String passworddecrypt, String password, int type) throws FileNotFoundException,
                    IOException, BadFormatException, SevereException;

    /**
     * Fully specified variant: the caller supplies the key size, the subject attributes and the
     * extensions (each as an ordered list of OIDs and a map of values) and the private key password.
     */
    public SelfSignedCertificateChain createSelfSignedCertificateChain(int keySize,
                    List subjectOrder, Map subjectValues, List extensionOrder, Map extensionValues, char[] password)
                    throws SevereException;

    // Requests
    public void sendCertificationRequestToCA(SelfSignedCertificateChain certChain,
                    String password, String filename, String serverPassword,
                    String preg1, String resp1, String preg2, String resp2,
                    String preg3, String resp3) throws UnrecoverableKeyException, IOException,
                    RemoteSevereException, SevereException;

    /**
     * Needs the private key password, so a wrong one surfaces as UnrecoverableKeyException.
     */
    public void saveCertificationRequest(SelfSignedCertificateChain certChain, char[] privKeyPass,
                    OutputStream out) throws UnrecoverableKeyException, SevereException;

    // Retreive responses
    public TemporalPrivateKeyCertificateChain readCertificationResponse(
                    PrivateKeyCertificateChain requestCertChain, InputStream certFile)
                    throws BadFormatException, SevereException;
    
    // Retreive responses
    public TemporalPrivateKeyCertificateChain lookForCertificationResponseInCA(
                    PrivateKeyCertificateChain requestCertChain) throws IOException,
                    RemoteSevereException, BadFormatException, SevereException;
    
    
    /**
     * Turns a received temporal chain into a private key chain; a password that does not unlock
     * the key raises UnrecoverableKeyException.
     */
    public PrivateKeyCertificateChain acceptTemporalPrivateKeyCertificateChain(
                    TemporalPrivateKeyCertificateChain tempCertChain, String userPassword) throws UnrecoverableKeyException, SevereException;

    public SelfSignedCertificateChain[] getSelfSignedCertificateChains() throws SevereException;

    /**
     * The renewal overloads differ in their last argument: a certificate type code, or a
     * pseudonym for the new subject. The attached files are signed and sent with the request.
     */
    public SelfSignedCertificateChain renewCertificateChain(
                    PrivateKeyCertificateChain requestCertChain, char[] password,
                    char[] newPassword, String[] attachedFiles, int type) throws IOException,
                    RemoteSevereException, UnrecoverableKeyException;

    public SelfSignedCertificateChain renewCertificateChain(
                    PrivateKeyCertificateChain requestCertChain, char[] password, char[] newPassword, String[] attachedFiles, String pseudonym)
                    throws IOException, RemoteSevereException, UnrecoverableKeyException;

}
