package com.syrinex.crypto.signature.data.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.OtherCertID;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.ocsp.BasicOCSPResp;

/**
 * Static builders and lookups for the CMS attributes of the signature's audit trail. Each
 * attribute value is wrapped in a one-element DER SET, because an attribute carries a set of
 * values.
 */
public class SignatureUtils {
    /** Object Identifier to timeStampToken attribute.
     * <p>
     */
    public static final DERObjectIdentifier id_aa_timeStampToken = new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14");
    /** Object Identifier to completeCertificateRef attribute. 
     * <p>
     */
    public static final DERObjectIdentifier id_aa_ets_certificateRefs =
        new DERObjectIdentifier("1.2.840.113549.1.9.16.2.21");

    /** Object Identifier to competeRevocationRef attribute.
     * <p>
     */
    public static final DERObjectIdentifier id_aa_ets_revocationRefs =
        new DERObjectIdentifier("1.2.840.113549.1.9.16.2.22");

    /** Object Identifier to completeCertificateValues attribute.
     * <p>
     */
    public static final DERObjectIdentifier id_aa_ets_certificateValues =
        new DERObjectIdentifier("1.2.840.113549.1.9.16.2.23");
  
    /** Object Identifier to competeRevocationValues attribute
     * <p>
     */
    public static final DERObjectIdentifier id_aa_ets_revocationValues =
        new DERObjectIdentifier("1.2.840.113549.1.9.16.2.24");


    public static final DERObjectIdentifier id_Software = new DERObjectIdentifier("1.3.6.1.4.1.18332.44.1");



    /** Crea el audit trail relativo a Referencias de la cadena ce certificados de la jerarquía utilizada
     * para construir la firma (id_aa_ets_certificateRefs) 
     * <p>
     * Se omite el primer certificado que normalmente es el certificado del firmante.
     * @param  certChain cadena de certificados
     * @return el atributo a añadir
     * @throws CertificateEncodingException 
     * @throws NoSuchAlgorithmException 
     */
    public static Attribute buildCompleteCertRefsAttribute(X509Certificate[] certChain) throws CertificateEncodingException,
    NoSuchAlgorithmException {
        // Index 0 is skipped, so callers must put the signer's certificate first. A chain of
        // length 0 or 1 gives an attribute holding an empty SEQUENCE instead of failing. A null
        // array throws NullPointerException at certChain.length.
        DEREncodableVector completeCertRefsVector = new DEREncodableVector();
        // El primer certificado es el del firmante, estrictamente no es necesario que este certificado forme parte de
        // las referencias
        for (int i = 1; i < certChain.length; i++) {
            GeneralName genName = new GeneralName(PrincipalUtil.getIssuerX509Principal(certChain[i]));
            GeneralNames genNames = new GeneralNames(genName);
            IssuerSerial issuerSerial = new IssuerSerial( genNames, new DERInteger(certChain[i].getSerialNumber()) );
            // The algorithm identifier must name the same hash that computes the digest below.
            // Changing one without the other produces references whose hashes don't match their
            // stated algorithm. The digest covers the full DER encoding of the certificate.
            OtherCertID otherCertId = new OtherCertID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1),
                                                      MessageDigest.getInstance("SHA-1").digest(certChain[i].getEncoded()),
                                                      issuerSerial);
            completeCertRefsVector.add(otherCertId);
        }
        DERSequence completeCertRefs = new DERSequence(completeCertRefsVector);
        // The SEQUENCE of references becomes the attribute's single value.
        DERSet derSetCompleteCertRefs = new DERSet(completeCertRefs);
        // Ahora creamos el atributo que tendrá implícito el código DER
        return new Attribute(id_aa_ets_certificateRefs, derSetCompleteCertRefs);
    }


    /** Crea el audit trail relativo a los valores codificados de los certificados de la jerarquía utilizada
     * para construir la firma (id_aa_ets_certificateValues)
     * <p>
     * @param certChain cadena de certificados
     * @return el atributo a añadir
     * @throws CertificateEncodingException 
     * @throws IOException 
     */
    public static Attribute buildCompleteCertValuesAttribute(X509Certificate[] certChain)
        throws CertificateEncodingException, IOException {
        // This skips index 0 the same way buildCompleteCertRefsAttribute does. Given the same
        // chain, both attributes list the same certificates in the same order.
        DEREncodableVector completeCertValuesVector = new DEREncodableVector();
        // El primer certificado es el del firmante, estrictamente no es necesario que este certificado forme parte de
        // los valores
        for(int i=1; i<certChain.length; i++) {
            X509Certificate currentCert = certChain[i];
            // The certificate is reparsed from its encoding so the sequence embeds its ASN.1
            // structure rather than raw bytes. Only the first object of the encoding is read.
            ASN1InputStream aIn = new ASN1InputStream(currentCert.getEncoded());
            completeCertValuesVector.add(aIn.readObject());
        }
        DERSequence completeCertValues = new DERSequence(completeCertValuesVector);
        DERSet derSetCompleteCertValues = new DERSet(completeCertValues);
        // Ahora creamos el atributo que tendrá implícito el código DER
        return new Attribute(id_aa_ets_certificateValues, derSetCompleteCertValues);
    }

    /** Build the CrlOCSPREF asn1 structure
     * <p>
     * @param basicOCSPResp Respuesta OCSP
     * @return La estructura de la refencia
     */
    private static DERSequence buildCrlOcspRef(BasicOCSPResp basicOCSPResp) {
        // Ahora creo el OcspListID
        DEREncodableVector ocspIdentifierVector = new DEREncodableVector();
        // Four nested sequences are built here. The inner SEQUENCE holds responder id then
        // producedAt, in that fixed order. It is wrapped once per level up to the list id, which
        // then goes under explicit context tag 1. Each reference covers exactly one response.
        ocspIdentifierVector.add(basicOCSPResp.getResponderId().toASN1Object());
        ocspIdentifierVector.add(new DERGeneralizedTime(basicOCSPResp.getProducedAt()));
        DERSequence ocspIdentifierID = new DERSequence(ocspIdentifierVector);
        DEREncodableVector ocspResponsesIDVector = new DEREncodableVector();
        ocspResponsesIDVector.add(ocspIdentifierID);
        DERSequence ocspResponsesID = new DERSequence(ocspResponsesIDVector);
        DEREncodableVector ocspResponsesVector = new DEREncodableVector();
        ocspResponsesVector.add(ocspResponsesID);
        DERSequence ocspResponses = new DERSequence(ocspResponsesVector);
        DEREncodableVector ocspListIDVector = new DEREncodableVector();
        ocspListIDVector.add(ocspResponses);
        DERSequence ocspListID = new DERSequence(ocspListIDVector);
        DEREncodableVector crlOcspRefVector = new DEREncodableVector();
        // The tag number and the explicit flag are part of the encoded bytes. Changing either
        // yields a different structure for any parser of this attribute.
        crlOcspRefVector.add(new DERTaggedObject(true, 1, ocspListID));
        DERSequence crlOCSPRef = new DERSequence(crlOcspRefVector);
        return crlOCSPRef;
    }


    /** Crea el audit trail relativo a Referencias de las respuestas OCSP asociadas a la firma (id_aa_ets_revocationRefs)
     * <p>
     * @param basicOCSPResps Respuestas OCSP
     * @return el atributo a añadir
     */
    public static Attribute buildCompleteRevocationRefsAttribute(BasicOCSPResp[] basicOCSPResps) {
        DEREncodableVector completeRevocationRefsVector = new DEREncodableVector(); 
        // One reference is added per response, in array order. An empty array gives an empty
        // SEQUENCE, and a null element throws NullPointerException inside buildCrlOcspRef.
        for(int i=0;i<basicOCSPResps.length; i++) {
            DERSequence crlOCSPRef = buildCrlOcspRef(basicOCSPResps[i]);
            completeRevocationRefsVector.add(crlOCSPRef);
        }
        DERSequence completeRevocationRefs = new DERSequence(completeRevocationRefsVector);
        DERSet derSetCrlOcspAttr = new DERSet(completeRevocationRefs);
        return new Attribute(id_aa_ets_revocationRefs, derSetCrlOcspAttr);
    }

    /**
     * Produces the same encoding as the array overload called with a one-element array. The steps
     * of buildCrlOcspRef are repeated inline, so any change there must be mirrored here.
     */
    public static Attribute buildCompleteRevocationRefsAttribute(BasicOCSPResp basicOCSPResp) {
	// Ahora creo el OcspListID
	DEREncodableVector ocspIdentifierVector = new DEREncodableVector();
	ocspIdentifierVector.add(basicOCSPResp.getResponderId().toASN1Object());
	ocspIdentifierVector.add(new DERGeneralizedTime(basicOCSPResp.getProducedAt()));
	DERSequence ocspIdentifierID = new DERSequence(ocspIdentifierVector);
	DEREncodableVector ocspResponsesIDVector = new DEREncodableVector();
	ocspResponsesIDVector.add(ocspIdentifierID);
	DERSequence ocspResponsesID = new DERSequence(ocspResponsesIDVector);
	DEREncodableVector ocspResponsesVector = new DEREncodableVector();
	ocspResponsesVector.add(ocspResponsesID);
	DERSequence ocspResponses = new DERSequence(ocspResponsesVector);
	DEREncodableVector ocspListIDVector = new DEREncodableVector();
	ocspListIDVector.add(ocspResponses);
	DERSequence ocspListID = new DERSequence(ocspListIDVector);
	DEREncodableVector crlOcspRefVector = new DEREncodableVector();
	crlOcspRefVector.add(new DERTaggedObject(true, 1, ocspListID));
	DERSequence crlOCSPRef = new DERSequence(crlOcspRefVector);
		DEREncodableVector completeRevocationRefsVector = new DEREncodableVector(); 
	completeRevocationRefsVector.add(crlOCSPRef);
	    DERSequence completeRevocationRefs = new DERSequence(completeRevocationRefsVector);
	    DERSet derSetCrlOcspAttr = new DERSet(completeRevocationRefs);
	    return new Attribute(id_aa_ets_revocationRefs, derSetCrlOcspAttr);
    }


    /** Crea el audit trail relativo a las respuestas OCSP asociadas a la firma (id_aa_ets_revocationValues)
     * <p>
     * @param basicOCSPResps Respuestas OCSP
     * @return el atributo a añadir
     * @throws IOException
     */
    public static Attribute buildCompleteRevocationValuesAttribute(BasicOCSPResp[] basicOCSPResps) throws IOException {
        DEREncodableVector ocspValsVector = new DEREncodableVector(); 
        for(int i=0;i<basicOCSPResps.length; i++) {
            // Each response is reparsed from its encoding so the SEQUENCE holds the response
            // structure itself.
            ASN1InputStream aIn = new ASN1InputStream(basicOCSPResps[i].getEncoded());
            ocspValsVector.add(aIn.readObject());
        }
        DERSequence ocspVals = new DERSequence(ocspValsVector);
        DEREncodableVector revocationValuesVector = new DEREncodableVector();
        // This uses the same explicit tag 1 as the references: the OCSP values sit in that tagged
        // slot of the outer SEQUENCE.
        revocationValuesVector.add(new DERTaggedObject(true, 1, ocspVals));
        DERSequence revocationValues = new DERSequence(revocationValuesVector);
        DERSet derSetRevocationValues = new DERSet(revocationValues);
        return new Attribute(id_aa_ets_revocationValues, derSetRevocationValues);
    }

    /**
     * Same result as the array overload with a single response; keep the two in step.
     */
    public static Attribute buildCompleteRevocationValuesAttribute(BasicOCSPResp basicOCSPResp) throws IOException {
	DEREncodableVector ocspValsVector = new DEREncodableVector(); 
	ASN1InputStream aIn = new ASN1InputStream(basicOCSPResp.getEncoded());
	ocspValsVector.add(aIn.readObject());
	DERSequence ocspVals = new DERSequence(ocspValsVector);
	DEREncodableVector revocationValuesVector = new DEREncodableVector();
	revocationValuesVector.add(new DERTaggedObject(true, 1, ocspVals));
	DERSequence revocationValues = new DERSequence(revocationValuesVector);
	DERSet derSetRevocationValues = new DERSet(revocationValues);
	return new Attribute(id_aa_ets_revocationValues, derSetRevocationValues);
    }


    /** Returns the complete revocation values audit trail attribute with the completeRevocationValues attribute identifier
     * <p>
     * It returns null if this attribute doesn't exists in the SignerInformation passed
     * <p>
     * @param signerInfo the signed information of the signature to validate
     * @return the attribute or null
     */
    public static Attribute getCompleteRevocationValuesAttribute(SignerInformation signerInfo) {
        Attribute result = null;
        // This check is needed because getUnsignedAttributes returns null for a signer with no
        // unsigned attributes.
        if(signerInfo.getUnsignedAttributes()!=null) {
    	    result = signerInfo.getUnsignedAttributes().get(id_aa_ets_revocationValues);
        }
    	return result;
    }

    /** Returns the complete revocation references audit trail attribute with the completeRevocationRef attribute identifier
     * <p>
     * It returns null if this attribute doesn't exists in the SignerInformation passed
     * <p>
     * @param signerInfo the signed information of the signature to validate
     * @return the attribute or null
     */
    public static Attribute getCompleteRevocationRefsAttribute(SignerInformation signerInfo) {
        Attribute result = null;
        if(signerInfo.getUnsignedAttributes()!=null) {
            result = signerInfo.getUnsignedAttributes().get(id_aa_ets_revocationRefs);
        }
    	return result;
    }


    /** Build the time stamp token audit trail attribute.
     * The DER-Encoded built should contain the ASN1 <code>org.bouncycastle.asn1.cms.ContentInfo</code>
     * structure 
     * <p>
     * @param  tsToken Time stamp token (ASN1 DER-Encoded ContentInfo)
     * @return the attribute built
     * @throws IOException
     */
    public static Attribute buildTSTokenAttribute(byte[] tsToken) throws IOException {
        ByteArrayInputStream bIn = new ByteArrayInputStream(tsToken);
        ASN1InputStream aIn = new ASN1InputStream(bIn);
        // Only the first ASN.1 object of tsToken is read, and any bytes after it are ignored. If
        // that object is not a SEQUENCE, the cast throws ClassCastException.
        ContentInfo tsTokenASN1 = new ContentInfo((ASN1Sequence) aIn.readObject());   
        DERSet derSetAttr = new DERSet(tsTokenASN1);
        // Ahora creamos el atributo que tendrá implícito el código DER
        return new Attribute(id_aa_timeStampToken, derSetAttr);
    }

    /** Return all possible time stamp tokens audit trail attributes.
     * <p>
     * The DER-Encoded ASN1 Structures should contain the <code>org.bouncycastle.asn1.cms.ContentInfo</code>
     * structure 
     * <p>
     * It returns an empty array in the case of no attributes are found.
     * <p>
     * @param signerInfo the signed information of the signature to validate
     * @return all attributes
     */
    public static Attribute[] getTSTokenAttributes(SignerInformation signerInfo) {
        if(signerInfo.getUnsignedAttributes()!=null) {
            // A table with unsigned attributes but no time stamp gives an empty vector and so an
            // empty array. This method never returns null.
            ASN1EncodableVector tsTokenAttrs = signerInfo.getUnsignedAttributes().getAll(id_aa_timeStampToken);
            Attribute[] result = new Attribute[tsTokenAttrs.size()];
            for(int i=0; i<tsTokenAttrs.size(); i++) {
                result[i] = (Attribute)tsTokenAttrs.get(i);
            }
            return result;
        } else {
            return new Attribute[0];
        }
    }


    /** Build the signing certificate attribute from the SHA-1 hash, issuer and serial number
     * of the signing certificate (ESSCertID structure)
     * <p>
     * @param  signingCert the signing certificate
     * @return the attribute built
     * @throws CertificateEncodingException
     * @throws NoSuchAlgorithmException
     */
    public static Attribute buildSigningCertAttribute(X509Certificate signingCert) throws CertificateEncodingException, 
    NoSuchAlgorithmException {
        // This uses the same issuer, serial and SHA-1 scheme as buildCompleteCertRefsAttribute.
        // The ESSCertID built here carries no algorithm identifier, so the hash is fixed to SHA-1.
        GeneralName genName = new GeneralName(PrincipalUtil.getIssuerX509Principal(signingCert));
        GeneralNames genNames = new GeneralNames(genName);
        IssuerSerial issuerSerial = new IssuerSerial( genNames, new DERInteger(signingCert.getSerialNumber()) );
        ESSCertID essCertid = new ESSCertID(MessageDigest.getInstance("SHA-1").digest(signingCert.getEncoded()),
                                            issuerSerial);
        return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
                             new DERSet(new SigningCertificate(essCertid)));
    }


    /**
     * The value is one SEQUENCE of four UTF8Strings in fixed order: vendor, softCode, then two
     * constant strings. The elements are untagged, so their meaning comes only from their
     * position.
     */
    public static Attribute buildSoftwareAttribute(String vendor, String softCode) {
	DEREncodableVector derVec = new DEREncodableVector();
	derVec.add(new DERUTF8String(vendor));
	derVec.add(new DERUTF8String(softCode));
	derVec.add(new DERUTF8String("Example Vendor"));
	derVec.add(new DERUTF8String("Example Vendor API v. 3.2"));
	DERSequence derSeq = new DERSequence(derVec);
	DEREncodableVector attrValuesVector = new DEREncodableVector();
	attrValuesVector.add(derSeq);

	return new Attribute(id_Software,
	       new DERSet(attrValuesVector));
    }

    public static Attribute getSoftwareAttribute(SignerInformation signerInfo) {
	Attribute result = null;
	// Looks only in the signed attributes, so the attribute is found only if it was added there.
	// Returns null when it is absent.
	AttributeTable signedAttrs = signerInfo.getSignedAttributes();
	if(signedAttrs!=null) {
	    result = signedAttrs.get(id_Software);
	}
	return result;
    }

}
