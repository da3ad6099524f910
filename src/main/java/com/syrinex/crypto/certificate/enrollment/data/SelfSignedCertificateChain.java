package com.syrinex.crypto.certificate.enrollment.data;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;

/**
 * Cadena de certificados autofirmada, con su clave privada, creada para solicitar un
 * certificado a la autoridad de certificaci&oacute;n.
 */
public interface SelfSignedCertificateChain extends PrivateKeyCertificateChain {

}
