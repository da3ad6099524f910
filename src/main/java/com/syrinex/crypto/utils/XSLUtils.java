package com.syrinex.crypto.utils;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hojas de estilo firmadas (.slc): la hoja XSL es el contenido de un S/MIME firmado con un
 * certificado de firma de código.
 */
public class XSLUtils {

    /**
     * Lee una hoja de estilo firmada.
     *
     * @param signedXSL El S/MIME con la hoja de estilo.
     * @return La hoja de estilo, en un stream que admite reset().
     * @throws IOException Si no se puede leer, o no tiene una firma válida de firma de código.
     */
    public static InputStream getXSL(InputStream signedXSL) throws IOException {
        SignatureService signService = new SignatureServerImpl();
        SignedData signedData;
        try {
            signedData = signService.readSignedData(signedXSL);
        } catch (BadFormatException ex) {
            IOException ioEx = new IOException("La hoja de estilo no es un documento firmado");
            ioEx.initCause(ex);
            throw ioEx;
        }
        // Sólo quedan las firmas verificadas; una de ellas debe ser de firma de código
        SignatureCertificateChain[] signatures = signedData.getSignatures();
        boolean codeSigned = false;
        for (int i = 0; i < signatures.length; i++) {
            codeSigned |= signatures[i].isValidForCodeSigning();
        }
        if (!codeSigned) {
            throw new IOException("La hoja de estilo no tiene una firma de código válida");
        }
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        signService.saveSignedContent(signedData, bOut);
        return new ByteArrayInputStream(bOut.toByteArray());
    }
}
