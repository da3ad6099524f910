package com.syrinex.crypto.certificate.util;

import com.pelravex.utils.DateTimeUtils;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Reads subject fields and usages of X.509 certificates and writes certificate chains as XML.
 */
public class CertificateUtil {

    /**
     * Appends the chain as XML: a CERTIFICATE_CHAIN element with one CERTIFICATE element per
     * certificate (main certificate first) holding SUBJECT, COMMON_NAME, ISSUER, SERIAL_NUMBER
     * (hexadecimal), NOT_BEFORE and NOT_AFTER (yyyy/MM/dd HH:mm:ss).
     * 
     * @param chain The certificates.
     * @param xmlData The buffer the XML is appended to.
     */
    public static void exportCertificateChainToXML(X509Certificate[] chain, StringBuffer xmlData) {
        xmlData.append("<CERTIFICATE_CHAIN>");
        for (int i = 0; i < chain.length; i++) {
            X509Certificate cert = chain[i];
            xmlData.append("<CERTIFICATE>");
            appendElement(xmlData, "SUBJECT", cert.getSubjectX500Principal().toString());
            appendElement(xmlData, "COMMON_NAME", getSubjectCommonName(cert));
            appendElement(xmlData, "ISSUER", cert.getIssuerX500Principal().toString());
            appendElement(xmlData, "SERIAL_NUMBER", cert.getSerialNumber().toString(16));
            appendElement(xmlData, "NOT_BEFORE", DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
                            cert.getNotBefore()));
            appendElement(xmlData, "NOT_AFTER", DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
                            cert.getNotAfter()));
            xmlData.append("</CERTIFICATE>");
        }
        xmlData.append("</CERTIFICATE_CHAIN>");
    }

    private static void appendElement(StringBuffer xmlData, String name, String value) {
        xmlData.append("<" + name + ">");
        if (value != null) {
            xmlData.append(StringEscapeUtils.escapeXml(value));
        }
        xmlData.append("</" + name + ">");
    }

    /**
     * Gives the first value of a subject attribute.
     * 
     * @param cert The certificate.
     * @param oid The attribute type, e.g. "2.5.4.3" for the common name.
     * @return The value, or null if the subject has no such attribute.
     */
    public static String getSubjectOIDValue(X509Certificate cert, String oid) {
        try {
            Vector values = PrincipalUtil.getSubjectX509Principal(cert).getValues(
                            new DERObjectIdentifier(oid));
            return values.isEmpty() ? null : (String) values.get(0);
        } catch (CertificateEncodingException ex) {
            IllegalStateException illEx = new IllegalStateException();
            illEx.initCause(ex);
            throw illEx;
        }
    }

    public static String getSubjectCommonName(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.CN.getId());
    }

    public static String getSubjectCountry(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.C.getId());
    }

    public static String getSubjectSurname(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.SURNAME.getId());
    }

    public static String getSubjectGivenName(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.GIVENNAME.getId());
    }

    public static String getSubjectSerialNumber(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.SERIALNUMBER.getId());
    }

    public static String getSubjectEmail(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.EmailAddress.getId());
    }

    public static String getSubjectOrganizationalUnit(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.OU.getId());
    }

    public static String getSubjectOrganization(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.O.getId());
    }

    public static String getSubjectLocality(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.L.getId());
    }

    public static String getSubjectProvince(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.ST.getId());
    }

    public static String getSubjectTitle(X509Certificate cert) {
        return getSubjectOIDValue(cert, X509Name.T.getId());
    }

    public static boolean isValidForTimestamping(X509Certificate cert) {
        return hasExtendedKeyUsage(cert, KeyPurposeId.id_kp_timeStamping);
    }

    public static boolean isValidForCodeSigning(X509Certificate cert) {
        return hasExtendedKeyUsage(cert, KeyPurposeId.id_kp_codeSigning);
    }

    public static boolean isValidForOCSPSigning(X509Certificate cert) {
        return hasExtendedKeyUsage(cert, KeyPurposeId.id_kp_OCSPSigning);
    }

    private static boolean hasExtendedKeyUsage(X509Certificate cert, KeyPurposeId usage) {
        try {
            List usages = cert.getExtendedKeyUsage();
            return usages != null && usages.contains(usage.getId());
        } catch (CertificateParsingException ex) {
            return false;
        }
    }

    /**
     * Gives the value of an extension as text: the string for a string value, else the ASN.1
     * text form.
     * 
     * @return The value, or null if the certificate has no such extension.
     */
    public static String getExtensionForOIDAsString(X509Certificate cert, String oid) {
        byte[] extValue = cert.getExtensionValue(oid);
        if (extValue == null) {
            return null;
        }
        try {
            ASN1Object value = X509ExtensionUtil.fromExtensionValue(extValue);
            return value instanceof DERString ? ((DERString) value).getString() : value.toString();
        } catch (IOException ex) {
            return null;
        }
    }
}
