package com.syrinex.crypto.certificate.enrollment.data;

import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;

/**
 * Cadena de certificados recibida de la autoridad de certificaci&oacute;n, unida a la clave
 * privada de la petici&oacute;n, a la espera de ser aceptada en el almac&eacute;n.
 */
public interface TemporalPrivateKeyCertificateChain extends PrivateKeyCertificateChain {

}
