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
    public SelfSignedCertificateChain createSelfSignedCertificateChain(String email,
                    String pseudonym, boolean qualified) throws FileNotFoundException, IOException,
                    BadFormatException, SevereException;

    /**
     * These overloads differ in how the subject is given: by email and pseudonym, by nif and name,
     * or by name, two family names and a type code.
     */
    public SelfSignedCertificateChain createSelfSignedCertificateChain(String nif, String name,
                    String familyName1, boolean qualified) throws FileNotFoundException,
                    IOException, BadFormatException, SevereException;

    public SelfSignedCertificateChain createSelfSignedCertificateChain(String name,
                    String familyName1, String familyName2, int type) throws FileNotFoundException,
                    IOException, BadFormatException, SevereException;

    /**
     * Fully specified variant: the caller supplies subject DN parts, extra data, key usage, a key
     * map and the private key password.
     */
    public SelfSignedCertificateChain createSelfSignedCertificateChain(int kindOfCert,
                    List subjectDN, Map addData, List keyUsage, Map keyMap, char[] userPrivKeyPass)
                    throws SevereException;

    // Requests
    public void sendCertificationRequestToCA(SelfSignedCertificateChain certChain,
                    String enrollmentServiceURLStr, String clientPrivKeyPass, String name,
                    String familyName1, String familyName2, String email, String phone,
                    String nif, String personalId) throws UnrecoverableKeyException, IOException,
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
     * The renewal overloads differ in their last two arguments: scheduled mails with an int code,
     * or CA addresses with a certificate type name.
     */
    public SelfSignedCertificateChain renewCertificateChain(
                    PrivateKeyCertificateChain requestCertChain, char[] caPassword,
                    char[] requestPrivateKeyPass, String[] scheduledMails, int kcRenew) throws IOException,
                    RemoteSevereException, UnrecoverableKeyException;

    public SelfSignedCertificateChain renewCertificateChain(
                    PrivateKeyCertificateChain requestCertChain, char[] caPassword, char[] requestPrivateKeyPass, String[] caAddresses, String certType)
                    throws IOException, RemoteSevereException, UnrecoverableKeyException;

}
