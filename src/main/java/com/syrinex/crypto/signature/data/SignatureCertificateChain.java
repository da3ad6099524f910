package com.syrinex.crypto.signature.data;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;

/**
 * Una firma electrónica junto con la cadena de certificados del firmante.
 *
 */
public interface SignatureCertificateChain extends CertificateChain
{
    /**
     * @return true si la firma corresponde a los datos firmados y al certificado del firmante.
     */
    public boolean verify();

    /**
     * @return El valor de la firma.
     */
    public byte[] getSignature();

    /**
     * @return OID del algoritmo de resumen.
     */
    public String getDigestAlgorithmOID();

    /**
     * @return OID del algoritmo de cifrado de la firma.
     */
    public String getEncryptionAlgorithmOID();

    /**
     * @return Los sellos de tiempo añadidos a la firma.
     */
    public TimestampTokenCertificateChain[] getTimestampTokenAttributes();

    /**
     * Añade un sello de tiempo a la firma.
     */
    public void addTimestampTokenAttribute(TimestampTokenCertificateChain tsTokenCertChain);

    /**
     * @return La información de estado guardada en la firma para el certificado del firmante.
     */
    public CertificateStatusCertificateChain[] getMainCertificateStatusAttribute();

    /**
     * @return La información de estado guardada en la firma para la cadena dada.
     */
    public CertificateStatusCertificateChain[] getCertificateStatusAttribute(CertificateChain certChain);

    /**
     * Añade información de estado de un certificado de la cadena del firmante.
     */
    public void addCertificateStatusAttribute(CertificateStatusCertificateChain certStatusCertChain);

    /**
     * @return Fabricante del software que firmó, o null.
     */
    public String getSoftwareVendor();

    /**
     * @return Código del software que firmó.
     */
    public String getSoftwareCode();

    /**
     * @return Fabricante de la librería de firma.
     */
    public String getLibraryVendor();

    /**
     * @return Nombre de la librería de firma.
     */
    public String getLibraryName();
}
