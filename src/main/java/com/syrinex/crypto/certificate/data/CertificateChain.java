package com.syrinex.crypto.certificate.data;

import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.ocsp.CertificateStatus;

/**
 * An X509 Certificate Chain - Hides the complexity of crypto, specially the BC certs.
 */
public interface CertificateChain {
    /**
     * Exports this certificate to XML syntax.
     *
 	 * @param out outputStream The stream where will be written certificate.
	 * @throws IOException
     */
    public void exportToXML (OutputStream out) throws IOException;
 
    /**
     * Exports this certificate to HTML syntax.
     *
 	 * @param out outputStream The stream where will be written certificate.
	 * @throws IOException
	 * @throws BadFormatException
     */
    public void exportToHTML (OutputStream out) throws IOException, BadFormatException;

    /**
     * Exports main certificate.
     *
	 * @return java.security.cert.X509Certificate The certificate hold
     */
    public X509Certificate getMainCertificate ();

    /**
     * Exports the X509 certificate held by this object.
     * NOTE:
     * The certificate is composed by one chain of certificates.
     * 
	 * @return java.security.cert.X509Certificate[] The main certificate chain.
     */
    public X509Certificate[] getMainCertificateChain ();
 
    /**
     * If this certificate chain is not a Root CA, then this method returns the issuers chain.
     *
	 * @return CertificateChain The issuer chain.
     */
    public CertificateChain getIssuerCertificateChain ();

    /**
     * Checks the status of the main certificate (not the next issuers).
     *
	 * @return org.bouncycastle.ocsp.CertificateStatus Status of main certificate.
	 * @throws BadFormatException If received data is corrupted.
	 * @throws ChainValidityException If chain validity fails.
	 * @throws CommunicationException If OSCP is not reachable for any reason.
     */
    public CertificateStatus checkMainCertificateStatus () throws BadFormatException, ChainValidityException, CommunicationException;

    /**
     * Retrieves the encoded form certificate chain.
     *
	 * @return byte[] Byte array.
     */
    public byte[] getEncoded ();
    
    /**
     * Retrieves the Common Name subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectCommonName ();

    /**
     * Retrieves the Country Code subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectCountry ();

    /**
     * Retrieves the Surname subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectSurname ();
    
    /**
     * Retrieves the given name field.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectGivenName ();

    /**
     * Retrieves the Serial Number subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectSerialNumber ();
    
    /**
     * Returns the NIF of the real representative
     * 
     * @return java.lang.String representative NIF
     */
    public String getSubjectNIFRepresentante();    

    /**
     * Retrieves the Email subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectEmail ();

    /**
     * Retrieves the Organizational Unit subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectOrganizationalUnit ();

    /**
     * Retrieves the Organization subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectOrganization ();

	/**
     * Retrieves the Locality subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectLocality ();

	/**
     * Retrieves the Province subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectProvince ();

	/**
     * Retrieves the Title subject attribute.
     *
	 * @return java.lang.String Subject attribute value.
     */
    public String getSubjectTitle ();

    /**
     * Checks if this certificate is a root CA.
     * 
     * @return true If this certificate is a root CA, false in other cases.
     */
    public boolean isRootCA ();
    
    /**
     * Checks if this certificate has the role of CA.
     * 
     * @return true If this certificate has the role of CA, false in other cases.
     */
    public boolean isCA ();

    /**
     * Checks if this certificate is valid for timestamping.
     * 
     * @return true If this certificate is valid for timestamping, false in other cases.
     */
    public boolean isValidForTimestamping ();

    /**
     * Checks if this certificate is valid for code singing.
     * 
     * @return true If this certificate is valid for code signing, false in other cases.
     */
    public boolean isValidForCodeSigning ();

    /**
     * Checks if this certificate is valid for CRL signing.
     * 
     * @return true If this certificate is valid for CRL signing, false in other cases.
     */
    public boolean isValidForCRLSigning ();
    
    /**
     * Checks if this certificate is valid for OCSP signing.
     * 
     * @return true If this certificate is valid for OCSP signing, false in other cases.
     */
    public boolean isValidForOCSPSigning ();
    
    /**
     * Checks if this certificate is Qualified.
     * 
     * @return true If this certificate is Qualified, false in other cases.
     */
    public boolean isQualified ();

    /**
     * Checks if this certificate is valid regarding its time references (validity).
     * @param time Time to compare.
     * 
     * @return true If the certificate is valid.
     */
    public boolean checkValidity (Date time); 
}
