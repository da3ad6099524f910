/*
 * Holds a CMS signature whose signed content is kept in memory as a byte array. Content enters
 * through readContent, through readContentFromStream or by parsing a whole signature in
 * readSignatureFromStream, and each of these paths also records the content length through
 * setContentSize. Parsing also fills certStore and hands the signer infos to loadSignatures, both
 * inherited from BasicCMSSignedData. Output is either the raw content bytes or a CMS structure
 * rebuilt by buildSignedData, with writeTo passing true and writeSignaturesTo passing false.
 */
package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.impl.CMSContentImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;

/** Signed data implementation for CMS 
 * <p>
 * The signed content is stored in the CMS signature as CMSProcessableByteArray content.
 */
public class SignedDataCMS extends BasicCMSSignedData {

    int size;

    /**
     * Creates a new instance of SignedDataCMS
     * @param defVendor  Default Signature vendor
     * @param defSoftCode Default Software Code
     */
    public SignedDataCMS(String defVendor, String defSoftCode) {
        super(defVendor, defSoftCode);
    }
    public String getEnvelopeFormatName() {
        return "CMS";
    }
    public String getContentFileName() {
        return null;
    }
    public Content getSignedContent() {
        return new CMSContentImpl((CMSProcessableByteArray)dataToSign);
    }
    /**
     * Accepts only CMSContentImpl; any other Content implementation fails the cast with a
     * ClassCastException.
     */
    public void readContent(Content signedContent) {
        CMSContentImpl cmsSignedContent = (CMSContentImpl)signedContent;
        dataToSign = cmsSignedContent.getCMSProcesableByteArray();
        setContentSize(cmsSignedContent.getBytes().length);
    }
    public void readContentFromStream(InputStream contentStream, String contentName)
    throws IOException {
        // Reads the whole stream into memory; contentName is not used.
        byte[] data = IOUtils.toByteArray(contentStream);
        dataToSign = new CMSProcessableByteArray(data);
        setContentSize(data.length);
    }
    public void readSignatureFromStream(InputStream signatureStream)
    throws IOException, BadFormatException {
        try {
            CMSSignedData signedData = new CMSSignedData(signatureStream);
            dataToSign = signedData.getSignedContent();
            // A detached signature carries no content, so its signers cannot be checked here.
            if (dataToSign == null) {
                throw new BadFormatException("La firma CMS no contiene los datos firmados");
            }
            // The content size comes from the byte array behind the parsed content, and it is
            // recorded before certificates and signers are loaded.
            setContentSize(((byte[])dataToSign.getContent()).length);
        try {
            // Needs the provider registered as "BC". A missing provider or algorithm is rethrown
            // as the exception buildIllegalStateException builds, while a CMSException here falls
            // through to the outer catch and becomes a BadFormatException.
            certStore = signedData.getCertificatesAndCRLs("Collection","BC");
        } catch (GeneralSecurityException ex) {
            throw buildIllegalStateException(ex);
        }
        loadSignatures(signedData.getSignerInfos().getSigners());
        } catch (CMSException cmsEx) {
            throw new BadFormatException(cmsEx);
        }
    }
   public void writeRawSignedContentTo(OutputStream out)
    throws IOException {
        try {
            // Writes exactly the bytes held as content, with no CMS wrapping.
            IOUtils.write((byte[])dataToSign.getContent(),out);
        } catch (IOException ioEx) {
            throw ioEx;
        }

    }
    public void writeSignedContentTo(OutputStream out)
    throws IOException {
        writeRawSignedContentTo(out);
    }
    public void writeTo(OutputStream out)
    throws IOException {
        try {
            CMSSignedData cmsSignedData = buildSignedData(true);
            IOUtils.write(cmsSignedData.getEncoded(),out);
        } catch (IOException ioEx) {
            throw ioEx;
        }
    }
    public void writeSignaturesTo(OutputStream out)
    throws IOException {
        try {
            CMSSignedData cmsSignedData = buildSignedData(false);
            IOUtils.write(cmsSignedData.getEncoded(),out);
        } catch (IOException ioEx) {
            throw ioEx;
        }

    }


}
