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

public class SignatureUtils {
    public static final DERObjectIdentifier id_aa_timeStampToken =                 new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14");
    public static final DERObjectIdentifier id_aa_ets_certificateRefs =            new DERObjectIdentifier("1.2.840.113549.1.9.16.2.21");
    public static final DERObjectIdentifier id_aa_ets_revocationRefs =             new DERObjectIdentifier("1.2.840.113549.1.9.16.2.22");
    public static final DERObjectIdentifier id_aa_ets_certificateValues =          new DERObjectIdentifier("1.2.840.113549.1.9.16.2.23");
    public static final DERObjectIdentifier id_aa_ets_revocationValues =           new DERObjectIdentifier("1.2.840.113549.1.9.16.2.24");

    public static final DERObjectIdentifier id_Software =                           new DERObjectIdentifier("1.3.6.1.4.1.18332.44.1");

    /**
     * Crea el atributo completecertrefs con las referencia a los certificados
     * que forman parte de la cadena hasta el certificado raiz.
     *
     *
     * NOTA: la longitud de la cadena de certificados es mayor de 1
     *
     *
     * @param certChain
     * @return
     */
    public static Attribute buildCompleteCertRefsAttribute(X509Certificate[] certChain)
    throws CertificateEncodingException, NoSuchAlgorithmException {
        // Para cada uno de los certificados de la cadena excluyendo
        // el propio del firmante
        DEREncodableVector completeCertRefsVector =
            new DEREncodableVector();

        // Index 0 is the signer's certificate and is skipped, so a chain of length 1 or 0 gives an
        // attribute with an empty sequence.
        for (int i=1; i<certChain.length; i++) {
            // Crear General Name: a partir del nombre del issuer
            GeneralName genName = new GeneralName(
                    PrincipalUtil.getIssuerX509Principal(certChain[i]));

            // Crear General Names: a partir del GeneralName anterior
            GeneralNames genNames = new GeneralNames(genName);

            // Crear IssuerSerial: usa el genNames y el número de serie
            // del certificado
            IssuerSerial issuerSerial =
                new IssuerSerial(genNames,
                             new DERInteger(certChain[i].getSerialNumber()));

            //Calcula/recuperar el hash SHA-1 del certificado actual
            OtherCertID otherCertId =
                new OtherCertID(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1),
                        MessageDigest.getInstance("SHA-1").digest(certChain[i].getEncoded()),
                        issuerSerial);
            // References keep the order of the chain array, from the issuer of the signer upwards.
            completeCertRefsVector.add(otherCertId);
        }

        // Agrupar las referencias a los servicios en una sequencia
        DERSequence completeCertRefs = new DERSequence(completeCertRefsVector);

        // Construir el atributo completecertrefs
        DERSet derSetCompleteCertRefs = new DERSet(completeCertRefs);
        // The attribute value is a SET holding one SEQUENCE with all the references.
        return new Attribute(id_aa_ets_certificateRefs, derSetCompleteCertRefs);
    }

    /**
     * Crea el atributo completecertvalues con los certificados
     * que forman parte de la cadena hasta el certificado raiz.
     *
     *
     * NOTA: la longitud de la cadena de certificados es mayor de 1
     *
     *
     * @param certChain
     * @return
     */
    public static Attribute buildCompleteCertValuesAttribute(X509Certificate[] certChain)
    throws CertificateEncodingException, IOException {
        // Para cada uno de los certificados de la cadena excluyendo
        // el propio del firmante
        DEREncodableVector completeCertValuesVector =
            new DEREncodableVector();

        // Starts at 1 like the refs attribute, so the values line up one to one with the
        // references built for the same chain.
        for (int i=1; i<certChain.length; i++) {
            X509Certificate currentCert = certChain[i];

            // Re-parses the DER encoding so the certificate is embedded as the same bytes it was
            // issued with.
            ASN1InputStream asn1Input =
                new ASN1InputStream(currentCert.getEncoded());
            completeCertValuesVector.add(asn1Input.readObject());
        }

        // Agrupar las referencias a los servicios en una sequencia
        DERSequence completeCertValues = new DERSequence(completeCertValuesVector);

        // Construir el atributo completecertvalues
        DERSet derSetCompleteCertValues = new DERSet(completeCertValues);
        return new Attribute(id_aa_ets_certificateValues, derSetCompleteCertValues);
    }


    /**
     * Builds one reference to an OCSP response from its responder ID and production time only. No
     * hash of the response is included. The result is four nested sequences under explicit tag 1.
     */
    private static DERSequence buildCrlOcspRef(BasicOCSPResp basicOCSPResp) {

        // Crear OData: Parte del OCSPIdentifier
        DEREncodableVector ocspIdentifierVector = new DEREncodableVector();
        // The responder ID is copied in its ASN.1 form, whether it identifies the responder by
        // name or by key hash.
        ocspIdentifierVector.add(basicOCSPResp.getResponderId().toASN1Object());
        // Production time is encoded as GeneralizedTime, so any mismatch with the stored response
        // breaks matching by time.
        ocspIdentifierVector.add(new DERGeneralizedTime(basicOCSPResp.getProducedAt()));
        DERSequence ocspIdentifierID = new DERSequence(ocspIdentifierVector);

        // Crear OData: Parte del OCSPResponsesID
        DEREncodableVector ocspResponsesIDVector = new DEREncodableVector();
        ocspResponsesIDVector.add(ocspIdentifierID);
        DERSequence ocspResponsesID = new DERSequence(ocspResponsesIDVector);

        // Crear OData: Parte del OCSPListID
        DEREncodableVector ocspResponsesVector = new DEREncodableVector();
        ocspResponsesVector.add(ocspResponsesID);
        DERSequence ocspResponses = new DERSequence(ocspResponsesVector);

        // Crear el OData
        DEREncodableVector ocspListIDVector = new DEREncodableVector();
        ocspListIDVector.add(ocspResponses);
        DERSequence ocspListID = new DERSequence(ocspListIDVector);

        // Construir el ocspListResponse
        DEREncodableVector crlOcspRefVector = new DEREncodableVector();
        // Explicit tag 1 picks the OCSP branch of the reference. Changing the tag number changes
        // which field a reader takes it for.
        crlOcspRefVector.add(new DERTaggedObject(true, 1, ocspListID));
        DERSequence crlOCSPRef = new DERSequence(crlOcspRefVector);

        return crlOCSPRef;
    }

    /**
     * Crea el atributo completerefs con las referencia a la respuesta/s OCSP
     * que forman parte de la cadena hasta el certificado raiz.
     *
     *
     *
     * @param basicOCSPResps
     * @return
     */
    public static Attribute buildCompleteRevocationRefsAttribute(BasicOCSPResp[] basicOCSPResps) {
        // Para cada una de las respuestas OCSP de la cadena
        DEREncodableVector completeRevocationRefsVector =
            new DEREncodableVector();

        // One reference per response in array order. An empty array still yields the attribute,
        // with an empty sequence.
        for (int i=0; i<basicOCSPResps.length; i++) {
            DERSequence crlOCSPRef = buildCrlOcspRef(basicOCSPResps[i]);

            completeRevocationRefsVector.add(crlOCSPRef);
        }

        // Agrupar las referencias a las respuestas OCSP en una sequencia
        DERSequence completeRevocationRefs = new DERSequence(completeRevocationRefsVector);

        // Construir el atributo completerefs
        DERSet derSetCrlOcspAttr = new DERSet(completeRevocationRefs);

        return new Attribute(id_aa_ets_revocationRefs, derSetCrlOcspAttr);
    }

    /**
     * Crea el atributo completerefs con las referencia a la respuesta OCSP
     * del certificado del firmante.
     *
     *
     *
     * @param basicOCSPResp
     * @return
     */
    public static Attribute buildCompleteRevocationRefsAttribute(BasicOCSPResp basicOCSPResp) {
        // Ocsp Identifier
        // Responder ID
        DEREncodableVector ocspIdentifierVector = new DEREncodableVector();
        // Repeats buildCrlOcspRef inline. The encoding must stay equal to the array overload
        // called with one element, so both need the same change.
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

        // Construir el ocspListResponse
        DEREncodableVector crlOcspRefVector = new DEREncodableVector();
        crlOcspRefVector.add(new DERTaggedObject(true, 1, ocspListID));
        DERSequence crlOCSPRef = new DERSequence(crlOcspRefVector);

        DEREncodableVector completeRevocationRefsVector =
            new DEREncodableVector();
        completeRevocationRefsVector.add(crlOCSPRef);

        // Agrupar las referencias a las respuestas OCSP en una sequencia
        DERSequence completeRevocationRefs = new DERSequence(completeRevocationRefsVector);

        // Construir el atributo completerefs
        DERSet derSetCrlOcspAttr = new DERSet(completeRevocationRefs);

        return new Attribute(id_aa_ets_revocationRefs, derSetCrlOcspAttr);
    }


    /**
     * Crea el atributo complete revocated values con las respuesta/s OCSP
     * que forman parte de la cadena hasta el certificado raiz.
     *
     *
     * @param basicOCSPResps
     * @return
     */
    public static Attribute buildCompleteRevocationValuesAttribute(BasicOCSPResp[] basicOCSPResps) throws IOException {
            // Each response is re-parsed from its encoding and embedded as is. An empty array
            // still gives a tagged empty sequence.
            DEREncodableVector ocspValsVector = new DEREncodableVector();
        for (int i=0; i<basicOCSPResps.length; i++) {
                ASN1InputStream asn1Input =
                    new ASN1InputStream(basicOCSPResps[i].getEncoded());

                ocspValsVector.add(asn1Input.readObject());
            }
            DERSequence ocspVals = new DERSequence(ocspValsVector);

            DEREncodableVector revocationValuesVector = new DEREncodableVector();
            // Explicit tag 1 marks the list as OCSP values. It must stay consistent with the tag
            // used in the refs attribute.
            revocationValuesVector.add(new DERTaggedObject(true, 1, ocspVals));

            DERSequence revocationValues = new DERSequence(revocationValuesVector);
            DERSet derSetRevocationValues = new DERSet(revocationValues);

            return new Attribute(id_aa_ets_revocationValues, derSetRevocationValues);
    }


    /**
     * Crea el atributo complete revocated values con la respuesta OCSP
     * del certificado del firmante
     *
     *
     * @param basicOCSPResp
     * @return
     */
    public static Attribute buildCompleteRevocationValuesAttribute(BasicOCSPResp basicOCSPResp) throws IOException {
            // Same encoding as the array overload called with a one-element array.
            DEREncodableVector ocspValsVector = new DEREncodableVector();
            ASN1InputStream asn1Input =
                    new ASN1InputStream(basicOCSPResp.getEncoded());

            ocspValsVector.add(asn1Input.readObject());

            DERSequence ocspVals = new DERSequence(ocspValsVector);

            DEREncodableVector revocationValuesVector = new DEREncodableVector();
            revocationValuesVector.add(new DERTaggedObject(true, 1, ocspVals));

            DERSequence revocationValues = new DERSequence(revocationValuesVector);
            DERSet derSetRevocationValues = new DERSet(revocationValues);

            return new Attribute(id_aa_ets_revocationValues, derSetRevocationValues);
    }


    /**
     * Returns null both when there are no unsigned attributes and when this attribute is absent.
     */
    public static Attribute getCompleteRevocationValuesAttribute(SignerInformation signerInfo) {
        Attribute result = null;
        if (signerInfo.getUnsignedAttributes() != null) {
            result =
                signerInfo.getUnsignedAttributes()
                    .get(id_aa_ets_revocationValues);
        }
        return result;
    }


    /**
     * Returns null both when there are no unsigned attributes and when this attribute is absent.
     */
    public static Attribute getCompleteRevocationRefsAttribute(SignerInformation signerInfo) {
        Attribute result = null;
        if (signerInfo.getUnsignedAttributes() != null) {
            result =
                signerInfo.getUnsignedAttributes()
                    .get(id_aa_ets_revocationRefs);
        }
        return result;
    }

    
    /**
     * Crea el atributo timestamptoken correspondiente a un ficticia firma del
     * nodo intermedio para una firma.
     *
     *
     * @param tsToken
     * @return
     */
    public static Attribute buildTSTokenAttribute(byte[] tsToken)
    throws IOException {
        ByteArrayInputStream bIn =
            new ByteArrayInputStream(tsToken);

        ASN1InputStream aIn = new ASN1InputStream(bIn);
        // Only the first object is read, and it must be a SEQUENCE. Any other top-level type fails
        // the cast with ClassCastException.
        ContentInfo tsTokenASN1 = new ContentInfo((ASN1Sequence)aIn.readObject());

        // The token goes in unchanged as the single value of the attribute.
        DERSet derSetAttr = new DERSet(tsTokenASN1);

        return new Attribute(id_aa_timeStampToken, derSetAttr);
    }


    /**
     * Obtiene los atributos que contienen los timestamps de la firma
     * correspondiente al SignerInformation que se pide.
     *
     * En caso de no haber atributos no firmados, se devuelve un array vacio
     */
    public static Attribute[] getTSTokenAttributes(SignerInformation signerInfo) {
        if (signerInfo.getUnsignedAttributes() != null) {
            // A table with no timestamp tokens also gives an empty array here. Order follows the
            // table.
            ASN1EncodableVector tsTokenAttrs = signerInfo.getUnsignedAttributes().getAll(id_aa_timeStampToken);
            Attribute[] result = new Attribute[tsTokenAttrs.size()];
            for (int i=0; i<tsTokenAttrs.size(); i++) {
                result[i] = (Attribute) tsTokenAttrs.get(i);
            }

            return result;
        }
        else {
            return new Attribute[0];
        }
    }
    
    /**
     * Construye el atributo de certificado de firma a partir de los datos del certificado
     * del firmante.
     *
     * @return
     */
    public static Attribute buildSigningCertAttribute(X509Certificate signingCert) 
    throws CertificateEncodingException, NoSuchAlgorithmException {
        // Crear General Name: a partir del nombre del issuer
        GeneralName genName = new GeneralName(
            PrincipalUtil.getIssuerX509Principal(signingCert));

        // Crear General Names: a partir del GeneralName anterior
        GeneralNames genNames = new GeneralNames(genName);

        // Crear IssuerSerial: usa el genNames y el número de serie
        // del certificado
        IssuerSerial issuerSerial =
            new IssuerSerial(genNames,
                new DERInteger(signingCert.getSerialNumber()));

        //Calcula/recuperar el hash SHA-1 del certificado actual
        ESSCertID essCertid =
            new ESSCertID(
                MessageDigest.getInstance("SHA-1").digest(signingCert.getEncoded()), issuerSerial);


        // SigningCertificate carries just this one ESSCertID, with no policies. The hash covers
        // the full DER encoding of the certificate.
        return new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificate,
                        new DERSet(new SigningCertificate(essCertid)));
    }


    /**
     * Construye un atributo con informacion de la plataforma de firma.
     *
     * @return
     */
    public static Attribute buildSoftwareAttribute(String vendor,
                                                   String softCode) {
        // Crear Vector con el contenido del atributo de software
        DEREncodableVector derVec = new DEREncodableVector();
        // The four strings form a positional sequence: vendor and software code first, then two
        // fixed strings. Readers must use the same order.
        derVec.add(new DERUTF8String(vendor));
        derVec.add(new DERUTF8String(softCode));
        derVec.add(new DERUTF8String("Syrinex (Training and Digital Security)"));
        derVec.add(new DERUTF8String("Syrinex SLC API v. 3.2"));

        DERSequence derSeq = new DERSequence(derVec);
        DEREncodableVector attrValuesVector = new DEREncodableVector();
        attrValuesVector.add(derSeq);

        // The value is a SET holding one SEQUENCE of the four strings.
        return new Attribute(id_Software, new DERSet(attrValuesVector));
    }

    /**
     * Devuelve el atributo con informacion de los actores de plataforma de firma
     * @return
     */
    public static Attribute getSoftwareAttribute(SignerInformation signerInfo) {
        Attribute result = null;
        // Looked up among signed attributes, so it is only found when it was added before signing.
        AttributeTable signedAttrs = signerInfo.getSignedAttributes();
        if (signedAttrs != null) {
            result = signedAttrs.get(id_Software);
        }
        return result;
    }
}
