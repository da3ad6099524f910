package com.syrinex.crypto.certificate;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.exception.BadFormatException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Certificate management: presentation and transport of certificate chains.
 */
public interface CertificateService {

    /**
     * Exports a certificate chain to HTML syntax.
     * 
     * @param certChain The chain to export.
     * @param htmlStream The stream where the HTML is written.
     * @throws IOException
     * @throws BadFormatException If a certificate of the chain cannot be read.
     */
    public void exportToHTML(CertificateChain certChain, OutputStream htmlStream)
                    throws IOException, BadFormatException;

    /**
     * Writes the certificate chain in its encoded form (PKCS#7, .p7b).
     * 
     * @param certChain The chain to write.
     * @param out The stream where the chain is written; it is left open.
     * @throws IOException
     */
    public void writeCertificateChain(CertificateChain certChain, OutputStream out)
                    throws IOException;
}
