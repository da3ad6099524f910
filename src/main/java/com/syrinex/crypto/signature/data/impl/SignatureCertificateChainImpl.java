/*
 * Wraps one CMS signer's SignerInformation together with its certificate chain. It verifies the
 * signature and reads the digest, algorithms and software attribute values. It also reads and
 * appends unsigned attributes: revocation values and references built from OCSP responses, and
 * timestamp tokens. Every change goes through BouncyCastle's replaceUnsignedAttributes, which
 * yields a new SignerInformation that is stored back into signerInfo. Each later read or add
 * therefore sees the earlier additions. Most failures are rethrown as IllegalStateException
 * through buildIllegalStateException.
 */
package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.impl.OCSPResponseCertificateChainImpl;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.TimestampTokenCertificateChainImpl;

import java.io.IOException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TimeStampToken;

public class SignatureCertificateChainImpl extends CertificateChainImpl implements
SignatureCertificateChain {
	
	/**
	 * Provider name passed to SignerInformation.verify, so the BouncyCastle provider must be
	 * registered under "BC".
	 */
	private static final String PROVIDER = "BC";
    
	/**
	 * Reassigned by every method that changes unsigned attributes, since a SignerInformation is
	 * replaced rather than edited.
	 */
	protected SignerInformation signerInfo;
	
	public SignatureCertificateChainImpl(X509Certificate[] signerCertChain,
			SignerInformation signerInfo) {
		super(signerCertChain);
		this.signerInfo = signerInfo;
	}
	
	// implements SignatureCertificateChain
	public boolean verify() {
		// Verifies with the public key of the main certificate. A CMSException whose cause is a
		// SignatureException means the signature did not match and yields false. Any other failure
		// is rethrown as IllegalStateException.
		try {
			return signerInfo.verify(getMainCertificate().getPublicKey(),
									 PROVIDER);
		}
		catch (CMSException cmsEx) {
			if (cmsEx.getUnderlyingException() != null
				&&
				cmsEx.getUnderlyingException() instanceof SignatureException) {
				return false;
			}
			else {
				throw buildIllegalStateException(cmsEx);
			}
		}
		catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}
	
	// implements SignatureCertificateChain
	public CertificateStatusCertificateChain[] getMainCertificateStatusAttribute() {
		// Looks up status entries for this chain's own main certificate.
		return getCertificateStatusAttribute(this);
	}

	// implements SignatureCertificateChain
	public CertificateStatusCertificateChain[] getCertificateStatusAttribute(CertificateChain certChain) {
		// Reads the revocation-values attribute, taking its first value as a sequence of tagged
		// entries. Only tag 1 (OCSP values) is read; other tags are skipped. Each OCSP response is
		// kept only when getStatus returns non-null for certChain. With no attribute, the result
		// is an empty array.
		try {
			List certStatusCertChainList = new LinkedList();
			
			Attribute certStatusAttr = SignatureUtils.getCompleteRevocationValuesAttribute(signerInfo);
			if (certStatusAttr != null) {
				ASN1Sequence revValuesSeq =
					ASN1Sequence.getInstance(certStatusAttr.getAttrValues().getObjectAt(0));
				
				Enumeration revValuesEnum = revValuesSeq.getObjects();
				while (revValuesEnum.hasMoreElements()) {
					// Every element is cast to a tagged object; any other element type throws
					// ClassCastException, which the outer catch turns into IllegalStateException.
					ASN1TaggedObject revValue = 
						(ASN1TaggedObject) revValuesEnum.nextElement();
					
					if (revValue.getTagNo() == 1) {
						// OCSPValues
						
						ASN1Sequence ocspValues =
							ASN1Sequence.getInstance(revValue.getObject());

						Enumeration ocspValuesEnum = ocspValues.getObjects();
						while (ocspValuesEnum.hasMoreElements()) {
							BasicOCSPResponse ocspResponse = new BasicOCSPResponse(
									(ASN1Sequence) ocspValuesEnum.nextElement());
							BasicOCSPResp ocspResp = new BasicOCSPResp(ocspResponse);
							OCSPResponseCertificateChain ocspRespCertChain = 
								new OCSPResponseCertificateChainImpl(ocspResp);
							
							if (ocspRespCertChain.getStatus(certChain) != null) {
								certStatusCertChainList.add(ocspRespCertChain);
							}
						}
					}
				}
			}

			// Sized from the list, so a chain with no matching responses gets a zero-length array,
			// never null.
			CertificateStatusCertificateChain[] result = new CertificateStatusCertificateChain[certStatusCertChainList.size()];
			certStatusCertChainList.toArray(result);
			
			return result;
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}	
	
	/**
	 * Builds a replacement revocation-refs attribute that sits in its own slot of a sequence
	 * indexed by chain position. The new entry goes in the slot of the certificate the status
	 * belongs to, and existing slots are kept. Nothing is stored here;
	 * addCertificateStatusAttribute puts the result into the table.
	 */
	protected Attribute addCertificateStatusRefAttribute(CertificateStatusCertificateChain certStatusCertChain) {
		Attribute certStatusRefAttr = SignatureUtils.getCompleteRevocationRefsAttribute(signerInfo);
		
		ASN1Sequence crls = null;
		ASN1Sequence ocspResponses = null;
		ASN1Sequence otherRevRefs = null;
		CertificateChain certChain;
		
		// Posición en la cadena del certificado al que se refiere la información de estado
		int position = -1;
		// Only length-1 positions are tried, so the last certificate in the chain is never
		// matched. Example: a chain of 3 checks positions 0 and 1, walking to the issuer chain
		// after each miss.
		int maxSize = getMainCertificateChain().length-1;
		certChain = this;
		for (int i = 0; i < maxSize; i++) {
			if (certStatusCertChain.getStatus(certChain) != null) {
				position = i;
				break;
			}
			certChain = certChain.getIssuerCertificateChain();
		}
		if (position == -1) {
			throw new IllegalStateException("Error añadiendo información de estado para un certificado que no pertenece a la cadena de certificación");
		}
		
		
		
		// Starts empty so that the size checks below see 0 when no refs attribute exists yet.
		ASN1Sequence completeRevocationRefs = 
			new DERSequence();
		if (certStatusRefAttr != null) {
			completeRevocationRefs = 
				ASN1Sequence.getInstance(certStatusRefAttr.getAttrValues().getObjectAt(0));

			// Only when a slot for this position already exists are its earlier CRL, OCSP and
			// other refs pulled out to be merged.
			if (completeRevocationRefs.size() > position) {
				// Entonces existen datos de otros certificados, tengo que recuperar las CRLs y OCSP usadas
				// antes
				ASN1Sequence crlOcspRef = 
					ASN1Sequence.getInstance(completeRevocationRefs.getObjectAt(position));			
								
				Enumeration crlOcspRefEnum = crlOcspRef.getObjects();
				while (crlOcspRefEnum.hasMoreElements()) {
					ASN1TaggedObject crlOcspRefTagged = 
						(ASN1TaggedObject) crlOcspRefEnum.nextElement();
					
					// Each entry's inner object is parsed as a sequence. For tags 0 and 1, its
					// first element holds the CRL or OCSP id list, while tag 2 is kept whole.
					// Other tags are ignored because the switch has no default.
					ASN1Sequence crlOcspSeq =
						ASN1Sequence.getInstance(crlOcspRefTagged.getObject());

					switch (crlOcspRefTagged.getTagNo()) {
					case 0:
						// CRLListID
						ASN1Sequence crlListID = 
							crlOcspSeq;
						
						crls = ASN1Sequence.getInstance(crlListID.getObjectAt(0));
						
						break;
					case 1:
						// OcspListID
						ASN1Sequence ocspListID = 
							crlOcspSeq;
						
						ocspResponses = ASN1Sequence.getInstance(ocspListID.getObjectAt(0));
						
						break;
					case 2:
						// otherRevRefs
						otherRevRefs = crlOcspSeq;
						
						break;
					}
				}
			}
		}
		
		// Only an OCSP status adds a new reference; other status types keep whatever ocspResponses
		// already held.
		if (certStatusCertChain instanceof OCSPResponseCertificateChain) {
			OCSPResponseCertificateChain ocspRespCertChain =
				(OCSPResponseCertificateChain) certStatusCertChain;
			
			// Se vuelve a parsear la codificación para obtener el BasicOCSPResponse
			
			BasicOCSPResponse basicOCSPResp = null;
			try {
				// Decodes the response again to reach its responder ID and producedAt time for the
				// identifier.
				ASN1InputStream asn1Input = new ASN1InputStream(ocspRespCertChain.getEncoded());
				basicOCSPResp = BasicOCSPResponse.getInstance(asn1Input.readObject());
			} catch (IOException ioEx) {
				throw buildIllegalStateException(ioEx);
			}
			
			// The identifier is the sequence (responderID, producedAt), wrapped in a one-element
			// sequence and appended after any earlier OCSP ids of this slot.
			DEREncodableVector ocspIdentifierVector = new DEREncodableVector();
			ocspIdentifierVector.add(basicOCSPResp.getTbsResponseData().getResponderID());
			ocspIdentifierVector.add(basicOCSPResp.getTbsResponseData().getProducedAt());
			
			DERSequence ocspIdentifierID = new DERSequence(ocspIdentifierVector);
			
			DEREncodableVector ocspResponsesIDVector = new DEREncodableVector();
			ocspResponsesIDVector.add(ocspIdentifierID);
			
			DERSequence ocspResponsesID = new DERSequence(ocspResponsesIDVector);
					
			DEREncodableVector ocspResponsesVector = new DEREncodableVector();
			if (ocspResponses != null) {
				// Recuperar lo anterior
				Enumeration ocspResponsesEnum = 
					ocspResponses.getObjects();
				while (ocspResponsesEnum.hasMoreElements()) {
					DEREncodable currentOcspRespId = (DEREncodable) ocspResponsesEnum.nextElement();
					ocspResponsesVector.add(currentOcspRespId);
				}
			}
			// Añadir lo actual
			ocspResponsesVector.add(ocspResponsesID);
			ocspResponses = new DERSequence(ocspResponsesVector);
		}
		
		// Each list is wrapped in a one-element sequence, matching how getObjectAt(0) unwrapped it
		// when reading.
		DERSequence ocspListID = null;
		if (ocspResponses != null) {
			DEREncodableVector ocspListIDVector = new DEREncodableVector();
			ocspListIDVector.add(ocspResponses);
			ocspListID = new DERSequence(ocspListIDVector);
		}
		
		DERSequence crlListID = null;
		if (crls != null) {
			DEREncodableVector crlListIDVector = new DEREncodableVector();
			crlListIDVector.add(crls);
			crlListID = new DERSequence(crlListIDVector);
		}
		
		// Explicit tags 0, 1 and 2 keep a fixed order, and parts that are absent are left out.
		DEREncodableVector crlOcspRefVector = new DEREncodableVector();
		if (crlListID != null) {
			crlOcspRefVector.add(new DERTaggedObject(true, 0, crlListID));
		}
		if (ocspListID != null) {
			crlOcspRefVector.add(new DERTaggedObject(true, 1, ocspListID));
		}
		if (otherRevRefs != null) {
			crlOcspRefVector.add(new DERTaggedObject(true, 2, otherRevRefs));
		}
		
		DERSequence crlOCSPRef = new DERSequence(crlOcspRefVector);
		
		// Slots before the position are copied or padded with empty sequences. Example: existing
		// size 1 and position 2 gives [old0, empty, new]. The slot at the position is replaced,
		// and later slots are copied unchanged.
		DEREncodableVector completeRevocationRefsVector = new DEREncodableVector();
		
		// Pongo los datos anteriores
		for (int i = 0; i < position; i++) {
			if (completeRevocationRefs.size() > i) {
				completeRevocationRefsVector.add(completeRevocationRefs.getObjectAt(i));
			} else {
				completeRevocationRefsVector.add(new DERSequence());
			}
		}
		
		// Pongo los nuestros
		completeRevocationRefsVector.add(crlOCSPRef);
		
		// Pongo los posteriores
		for (int i = position+1; i < completeRevocationRefs.size(); i++) {
			completeRevocationRefsVector.add(completeRevocationRefs.getObjectAt(i));
		}
		
		DERSequence newCompleteRevocationRefs = new DERSequence(completeRevocationRefsVector);
		
		// The attribute value set holds one element, the whole refs sequence.
		DERSet derSetCrlOcspAttr = new DERSet(newCompleteRevocationRefs);
		
		return new Attribute(SignatureUtils.id_aa_ets_revocationRefs,
				derSetCrlOcspAttr);
	}

	/**
	 * Builds a replacement revocation-values attribute, a single flat list per tag with no
	 * per-certificate slots. Existing CRL, OCSP and other values are parsed and carried over. An
	 * unknown tag throws IllegalStateException, unlike the refs method, which skips unknown tags.
	 */
	protected Attribute addCertificateStatusValueAttribute(CertificateStatusCertificateChain certStatusCertChain) {
		Attribute certStatusAttr = SignatureUtils.getCompleteRevocationValuesAttribute(signerInfo);

		ASN1Sequence crlValues = null;
		ASN1Sequence ocspValues = null;
		ASN1Sequence otherRevValues = null;

		if (certStatusAttr != null) {
			ASN1Sequence revValuesSeq =
				ASN1Sequence.getInstance(certStatusAttr.getAttrValues().getObjectAt(0));

			Enumeration revValuesEnum = revValuesSeq.getObjects();
			while (revValuesEnum.hasMoreElements()) {
				ASN1TaggedObject revValue =
					(ASN1TaggedObject) revValuesEnum.nextElement();

				ASN1Sequence revValueSeq = 
					ASN1Sequence.getInstance(revValue.getObject());

				switch (revValue.getTagNo()) {
					case 0:
						crlValues = revValueSeq;
						break;
					case 1:
						ocspValues = revValueSeq;
						break;
					case 2:
						otherRevValues = revValueSeq;
						break;
					default:
						throw new IllegalStateException("Atributo con revocation values incorrecto");
				}
			}
		}
		// An OCSP status is appended after the existing OCSP values; other status types leave the
		// values unchanged.
		if (certStatusCertChain instanceof OCSPResponseCertificateChain) {
			// Empiezo con los anteriores, si los hay...
			DEREncodableVector ocspValsVector = new DEREncodableVector();
			if (ocspValues != null) {
				Enumeration ocspValsEnum = ocspValues.getObjects();
				while (ocspValsEnum.hasMoreElements()) {
					DEREncodable lastOcspVal = 
						(DEREncodable) ocspValsEnum.nextElement();
					ocspValsVector.add(lastOcspVal);
				}
			}

			// Se vuelve a parsear la codificación para obtener el BasicOCSPResponse
			try {
				ASN1InputStream asn1Input;
				asn1Input = new ASN1InputStream(
						certStatusCertChain.getEncoded());

				// Stores the decoded ASN.1 object of the encoding, not the raw bytes.
				ocspValsVector.add(asn1Input.readObject());
			} catch (IOException ioEx) {
				throw buildIllegalStateException(ioEx);
			}
			
			ocspValues = new DERSequence(ocspValsVector);
		}
		
		// Rebuilt in tag order 0, 1, 2 with explicit tags; empty categories are left out.
		DEREncodableVector revocationValuesVector = new DEREncodableVector();
		if (crlValues != null) {
			revocationValuesVector.add(new DERTaggedObject(true, 0, crlValues));
		}
		if (ocspValues != null) {
			revocationValuesVector.add(new DERTaggedObject(true, 1, ocspValues));
		}
		if (otherRevValues != null) {
			revocationValuesVector.add(new DERTaggedObject(true, 2, otherRevValues));
		}
		
		DERSequence revocationValues = new DERSequence(revocationValuesVector);
		
		DERSet derSetRevocationValues = new DERSet(revocationValues);
		
		return new Attribute(SignatureUtils.id_aa_ets_revocationValues,
				derSetRevocationValues);
	}


	

	/**
	 * Besides printing the remaining keys, this drops the revocation refs and values and two fixed
	 * identifiers from the unsigned attributes, and replaces signerInfo with the reduced table.
	 */
	public void printAttrTableSignature() {
		AttributeTable attrTable = getUnsignedAttributeTable();
		Hashtable unsignedAttrs = attrTable.toHashtable();
		
		unsignedAttrs.remove(SignatureUtils.id_aa_ets_revocationRefs);
		unsignedAttrs.remove(SignatureUtils.id_aa_ets_revocationValues);
		unsignedAttrs.remove(new DERObjectIdentifier("1.3.6.1.4.1.18332.7.1"));
		unsignedAttrs.remove(new DERObjectIdentifier("1.3.6.1.4.1.18332.7"));
		
		Iterator keysIt = unsignedAttrs.keySet().iterator();
		while (keysIt.hasNext()) {
			System.out.println("Key:" + keysIt.next());
		}
		
		AttributeTable newAttrs = new AttributeTable(unsignedAttrs);

		signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo,
				newAttrs);

	}
	
	/**
	 * Only prints the unsigned attribute types; signerInfo is not changed.
	 */
	public void printAttrTable() {
		AttributeTable attrTable = getUnsignedAttributeTable();
		Hashtable unsignedAttrs = attrTable.toHashtable();
		
		Iterator keysIt = unsignedAttrs.keySet().iterator();
		while (keysIt.hasNext()) {
			System.out.println("Key:" + keysIt.next());
		}
	}
	
	
	/**
	 * Like printAttrTableSignature, but it also drops the certificate values and certificate refs
	 * before replacing signerInfo.
	 */
	public void printAttrTableTS() {
		AttributeTable attrTable = getUnsignedAttributeTable();
		Hashtable unsignedAttrs = attrTable.toHashtable();
		
		unsignedAttrs.remove(SignatureUtils.id_aa_ets_revocationRefs);
		unsignedAttrs.remove(SignatureUtils.id_aa_ets_revocationValues);
		unsignedAttrs.remove(SignatureUtils.id_aa_ets_certificateValues);
		unsignedAttrs.remove(SignatureUtils.id_aa_ets_certificateRefs);
		unsignedAttrs.remove(new DERObjectIdentifier("1.3.6.1.4.1.18332.7.1"));
		unsignedAttrs.remove(new DERObjectIdentifier("1.3.6.1.4.1.18332.7"));
		
		Iterator keysIt = unsignedAttrs.keySet().iterator();
		while (keysIt.hasNext()) {
			System.out.println("Key:" + keysIt.next());
		}
		
		AttributeTable newAttrs = new AttributeTable(unsignedAttrs);

		signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo,
				newAttrs);

	}
	
	/**
	 * Borra el TimeStampToken
	 */
	public void removeTSToken(){
		AttributeTable attrTable = getUnsignedAttributeTable();
		
		Hashtable unsignedAttrs = attrTable.toHashtable();
		// The hashtable is keyed by attribute type, so one remove drops every timestamp token
		// attribute at once.
		unsignedAttrs.remove(SignatureUtils.id_aa_timeStampToken);
		AttributeTable newAttrs = new AttributeTable(unsignedAttrs);

		signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo,
				newAttrs);
	
	}
	
	public void updateTSToken() {
	}
	
	// implements SignatureCertificateChain
	public void addCertificateStatusAttribute(CertificateStatusCertificateChain certStatusCertChain) {
		// Primero el atributo values
		Attribute revValues = addCertificateStatusValueAttribute(certStatusCertChain);
				
		// Luego el atributo references
		Attribute revRefs = addCertificateStatusRefAttribute(certStatusCertChain);
		
		// Finalmente los agreagamos con los datos que ya hubiera
		AttributeTable unsignedAttrTable = getUnsignedAttributeTable();
		// Both attributes were built from the same signerInfo. put then replaces any existing
		// revocation values and refs with the merged versions instead of adding duplicates.
		Hashtable unsignedAttrs = unsignedAttrTable.toHashtable();
		unsignedAttrs.put(revValues.getAttrType(), revValues);
		unsignedAttrs.put(revRefs.getAttrType(), revRefs);

		AttributeTable newAttrs = new AttributeTable(unsignedAttrs);

		signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo,
				newAttrs);
	}

	protected AttributeTable getUnsignedAttributeTable() {
		// A signer with no unsigned attributes gets an empty table, so callers can always call
		// toHashtable and getAll.
		AttributeTable unsignedAttrTable = signerInfo.getUnsignedAttributes();
		if (unsignedAttrTable == null) {
			unsignedAttrTable = new AttributeTable(new Hashtable());
		}
		return unsignedAttrTable;
	}
	
	// implements SignatureCertificateChain
	public TimestampTokenCertificateChain[] getTimestampTokenAttributes() {
		try {
			List tsTokenCertChains = new LinkedList();
			
			// Each timestamp attribute's first value is decoded as ContentInfo, then as
			// CMSSignedData, then as a TimeStampToken. Any decoding failure becomes
			// IllegalStateException.
			Attribute[] tsTokenAttrs = SignatureUtils.getTSTokenAttributes(signerInfo);
			for (int i = 0; i < tsTokenAttrs.length; i++) {
				Attribute tsTokenAttr = tsTokenAttrs[i];
				
				ContentInfo tsContentInfo = 
					ContentInfo.getInstance(tsTokenAttr.getAttrValues().getObjectAt(0));
				
				TimeStampToken tsToken = new TimeStampToken(new CMSSignedData(tsContentInfo));
				
				tsTokenCertChains.add(
						new TimestampTokenCertificateChainImpl(tsToken));
			}
			
			TimestampTokenCertificateChain[] result = new TimestampTokenCertificateChain[tsTokenCertChains.size()];
			tsTokenCertChains.toArray(result);
			
			return result;
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}	
	
	// implements SignatureCertificateChain
	public void addTimestampTokenAttribute(TimestampTokenCertificateChain tsTokenCertChain) {
		try {
			Attribute tsTokenAttr = SignatureUtils.buildTSTokenAttribute(tsTokenCertChain.getEncoded());

			AttributeTable unsignedAttrTable = getUnsignedAttributeTable();
			Hashtable unsignedAttrs = unsignedAttrTable.toHashtable();
			
			// getAll collects every existing token of this type, so earlier timestamps are kept
			// and the new one goes last.
			ASN1EncodableVector tsTokens = unsignedAttrTable.getAll(tsTokenAttr.getAttrType());
			Vector tsTokenAttrs  = new Vector(tsTokens.size());
			for (int i = 0; i < tsTokens.size(); i++) {
				tsTokenAttrs.add(tsTokens.get(i));
			}

			tsTokenAttrs.add(tsTokenAttr);
		
			// Storing a Vector under one key lets the table hold several attributes of the same
			// type.
			unsignedAttrs.put(tsTokenAttr.getAttrType(), tsTokenAttrs); 
			
			AttributeTable newAttrs = new AttributeTable(unsignedAttrs);
			
			signerInfo = SignerInformation.replaceUnsignedAttributes(signerInfo,
					newAttrs);
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}
	
	// implements SignatureCertificateChain
	public byte[] getSignature() {
		return signerInfo.getSignature();
	}

	// implements SignatureCertificateChain
	public byte[] getContentDigest() {
		// Se verifica la firma antes de leer el digest del contenido
		verify();
		
		// verify() runs first. Only an exception from it stops the read, because its boolean
		// result is not checked.
		return signerInfo.getContentDigest();
	}
	
	// implements SignatureCertificateChain
	public String getDigestAlgorithmOID() {
		return signerInfo.getDigestAlgOID();
	}
	
	// implements SignatureCertificateChain
	public String getEncryptionAlgorithmOID() {
		return signerInfo.getEncryptionAlgOID();
	}

	/**
	 * Takes the software attribute's first value as a sequence and returns its UTF8 string at
	 * indexValue, which is 0 to 3 for the getters below. Returns null when the attribute is
	 * absent.
	 */
	private String getSoftwareValue(int indexValue) {
		Attribute softAttrib = SignatureUtils.getSoftwareAttribute(signerInfo);
		if (softAttrib != null) {
			// Es una secuencia
			DERSequence derSeq = (DERSequence) softAttrib.getAttrValues().getObjectAt(0);
			return ((DERUTF8String) derSeq.getObjectAt(indexValue)).getString();
		}
		return null;
	}
	
	public String getSoftwareVendor() {
		return getSoftwareValue(0);
	}

	public String getSoftwareCode() {
		return getSoftwareValue(1);
	}
	
	public String getLibraryVendor() {
		return getSoftwareValue(2);
	}
	
	public String getLibraryName() {
		return getSoftwareValue(3);
	}

	public SignerInformation getSignerInformation() {
		// The add and remove methods replace signerInfo, so a reference taken earlier does not
		// show later changes.
		return signerInfo;
	}
}
