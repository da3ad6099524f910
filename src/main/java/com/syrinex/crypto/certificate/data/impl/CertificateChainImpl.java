/*
 * Holds an ordered array of X.509 certificates, index 0 being the main certificate, and answers
 * questions about it: subject attributes, CA and key usage flags, validity on a date and
 * revocation status. Revocation goes through the OCSP service, and its project-specific status is
 * mapped to BouncyCastle status objects. The chain can also be written as XML, as HTML through the
 * certificate service, or as CMS/PKCS#7 bytes. Subclasses may fill the protected array after
 * construction.
 */
package com.syrinex.crypto.certificate.data.impl;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.server.CertificateServerImpl;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.GoodStatus;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.RevokedStatus;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.certificate.util.CertificateUtil;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.UnknownStatus;

public class CertificateChainImpl extends GenericBase implements
		CertificateChain {

	/**
	 * Index 0 is the main certificate and each later entry is treated as its issuer chain;
	 * getMainCertificateChain returns this same array, not a copy.
	 */
	protected X509Certificate[] certificateChain;

	public CertificateChainImpl(X509Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
	}

	public void exportToXML(OutputStream xmlStream) throws IOException {
		// The XML declaration is written before the chain data; the bytes are UTF-8 and the stream
		// is closed when done.
		StringBuffer xmlData = new StringBuffer();
		xmlData.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		CertificateUtil.exportCertificateChainToXML(getMainCertificateChain(),
				xmlData);
		xmlStream.write(xmlData.toString().getBytes("UTF-8"));
		xmlStream.close();
	}

	public void exportToHTML(OutputStream htmlStream) throws IOException,
			BadFormatException {
		CertificateService certService = new CertificateServerImpl();
		certService.exportToHTML(this, htmlStream);
	}

	public X509Certificate getMainCertificate() {
		return certificateChain[0];
	}

	public X509Certificate[] getMainCertificateChain() {
		return certificateChain;
	}

	/**
	 * Example: for a chain of three certificates the result is a new chain holding entries 1 and
	 * 2; a one-certificate chain returns this object itself.
	 */
	public CertificateChain getIssuerCertificateChain() {
		if (certificateChain.length == 1) {
			return this;
		}

		X509Certificate[] issuerCertChain = new X509Certificate[certificateChain.length - 1];
		for (int i = 1; i < certificateChain.length; i++) {
			issuerCertChain[i - 1] = certificateChain[i];
		}

		return new CertificateChainImpl(issuerCertChain);
	}

	public CertificateStatus checkMainCertificateStatus() throws BadFormatException,
			ChainValidityException, CommunicationException {
		OCSPService ocspService = OCSPServerImpl.getOCSPService();
		// The OCSP service takes an array of chains, so this chain is wrapped in a one-element
		// array and its status is read back from the response by the same object.
		CertificateChain certsToCheck[] = new CertificateChain[1];
		certsToCheck[0] = this;
		OCSPResponseCertificateChain ocspRespCertChain = ocspService
				.checkCertificatesStatus(certsToCheck);
		com.syrinex.crypto.certificate.status.data.CertificateStatus certStatus = ocspRespCertChain
				.getStatus(this);
		// Good maps to the status package's GoodStatus, revoked keeps its time and reason in a
		// BouncyCastle RevokedStatus, and any other status becomes UnknownStatus.
		if (certStatus instanceof GoodStatus) {
			return new com.syrinex.crypto.certificate.status.GoodStatus();
		} else if (certStatus instanceof RevokedStatus) {
			RevokedStatus revStatus = (RevokedStatus) certStatus;
			return new org.bouncycastle.ocsp.RevokedStatus(
					revStatus.getRevocationTime(),
					revStatus.getRevocationReason());
		} else {
			return new UnknownStatus();
		}
	}

	/**
	 * Builds a CMS SignedData with empty content and no signers, carrying only the chain's
	 * certificates in order; it needs the BC provider, and any failure becomes an
	 * IllegalStateException.
	 */
	public byte[] getEncoded() {
		try {
			CMSSignedDataGenerator cmsGen = new CMSSignedDataGenerator();
			Collection certStoreCollection = new LinkedList();
			for (int i = 0; i < certificateChain.length; i++) {
				certStoreCollection.add(certificateChain[i]);
			}
			CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(
					certStoreCollection);
			CertStore certStore = CertStore.getInstance("Collection",
					storeParams, "BC");
			cmsGen.addCertificatesAndCRLs(certStore);
			CMSSignedData cms = cmsGen.generate(
					new CMSProcessableByteArray(new byte[0]), "BC");
			return cms.getEncoded();

		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * Each subject getter reads one attribute of the main certificate only, never of the issuers.
	 */
	public String getSubjectCommonName() {
		return CertificateUtil.getSubjectCommonName(getMainCertificate());
	}

	public String getSubjectCountry() {
		return CertificateUtil.getSubjectCountry(getMainCertificate());
	}

	public String getSubjectSurname() {
		return CertificateUtil.getSubjectSurname(getMainCertificate());
	}

	public String getSubjectGivenName() {
		return CertificateUtil.getSubjectGivenName(getMainCertificate());
	}

	public String getSubjectSerialNumber() {
		return CertificateUtil
				.getSubjectSerialNumber(getMainCertificate());
	}

	public String getSubjectNIFRepresentante() {
		return CertificateUtil.getSubjectOIDValue(getMainCertificate(),
				"1.3.6.1.4.1.18838.1.1");
	}

	public String getSubjectEmail() {
		return CertificateUtil.getSubjectEmail(getMainCertificate());
	}

	public String getSubjectOrganizationalUnit() {
		return CertificateUtil
				.getSubjectOrganizationalUnit(getMainCertificate());
	}

	public String getSubjectOrganization() {
		return CertificateUtil
				.getSubjectOrganization(getMainCertificate());
	}

	public String getSubjectLocality() {
		return CertificateUtil.getSubjectLocality(getMainCertificate());
	}

	public String getSubjectProvince() {
		return CertificateUtil.getSubjectProvince(getMainCertificate());
	}

	public String getSubjectTitle() {
		return CertificateUtil.getSubjectTitle(getMainCertificate());
	}

	public boolean isRootCA() {
		// Only a CA certificate standing alone in its chain counts as a root.
		if (isCA() && getMainCertificateChain().length == 1) {
			return true;
		}

		return false;
	}

	public boolean isCA() {
		// getBasicConstraints returns -1 when the certificate is not a CA.
		return getMainCertificate().getBasicConstraints() != -1;
	}

	public boolean isValidForTimestamping() {
		return CertificateUtil
				.isValidForTimestamping(getMainCertificate());
	}

	public boolean isValidForCodeSigning() {
		return CertificateUtil.isValidForCodeSigning(getMainCertificate());
	}

	public boolean isValidForOCSPSigning() {
		return CertificateUtil.isValidForOCSPSigning(getMainCertificate());
	}

	public boolean isValidForCRLSigning() {
		// Bit 6 of the X.509 KeyUsage array is cRLSign; a missing extension gives null, and a
		// shorter array counts as false.
		boolean[] usage = getMainCertificate().getKeyUsage();
		if (usage != null && usage.length > 6)
			return getMainCertificate().getKeyUsage()[6];
		return false;
	}

	public boolean isQualified() {
		// True whenever the extension with this OID is present, whatever its value.
		return CertificateUtil.getExtensionForOIDAsString(getMainCertificate(), "1.3.6.1.4.1.18332.41") != null;
	}

	public boolean checkValidity(Date date) {
		// Returns false when the date is before notBefore or after notAfter of the main
		// certificate; issuers are not checked.
		boolean result = true;

		try {
			getMainCertificate().checkValidity(date);
		} catch (CertificateNotYetValidException ex) {
			result = false;
		} catch (CertificateExpiredException ex) {
			result = false;
		}

		return result;
	}
}
