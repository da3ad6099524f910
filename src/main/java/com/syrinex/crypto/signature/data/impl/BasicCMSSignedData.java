/*
 * Builds and reads CMS SignedData structures whose content is kept detached in dataToSign, holding
 * the signatures in a list and their certificates in an in-memory BouncyCastle collection store.
 * Each signing path first builds a throwaway one-signer SignedData in addSignerInformation to
 * obtain a SignerInformation. It then may add a timestamp token and OCSP revocation attributes,
 * wraps the result in a certificate chain object, and adds the signer's certificates to certStore
 * and the chain to signatures. buildSignedData merges every stored signer and certificate into one
 * SignedData. The read paths load the content first, replace certStore with the certificates
 * embedded in the parsed data, and keep only the signers that verify.
 */
package com.syrinex.crypto.signature.data.impl;

import com.pelravex.ca.message.cms.CMSHelper;
import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.server.TimestampServerImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.tsp.TimeStampToken;

public abstract class BasicCMSSignedData extends GenericBase implements IOSignedData {
	/**
	 * Proveedor a utilizar por Java Crypto Driver al realizar operaciones
	 * criptográficas con CMS
	 */
	private static final String JCE_PROVIDER = "BC";
	/**
	 * Used both to create the empty starting store and to extract stores from parsed data, so
	 * every CertStore held here is an in-memory collection.
	 */
	private static final String CERT_STORE_TYPE = "Collection";

	

	/**
	 * A BC-specific object containing the encoded data to be signed
	 */
	protected CMSProcessable dataToSign;


	/**
	 * Holds SignatureCertificateChain objects in insertion order; buildSignedData emits signers in
	 * this same order.
	 */
	protected Collection signatures = null;

	/**
	 * Repositorio de certificados que utiliza BouncyCastle. Este almacén es el
	 * que proporciona el certificado que se va a utilizar en la validación de
	 * las firmas de las que consta el SignedData
	 */
	protected CertStore certStore = null;
	/**
	 * MIME-type encoding to use, if it's really MIME.
	 */
	protected String encoding = "";
	/**
	 * OID used to indicate the digest algorithm used
	 */
	protected String digestOID = CMSSignedDataGenerator.DIGEST_SHA256;

	/**
	 * Only affects SignerInformations created after the call; signatures already in the list keep
	 * the digest they were made with.
	 */
	public void SetDigestOID(String digestOID) {
		this.digestOID = digestOID;
	}

	private int contentSize;

	private String defaultVendor;

	private String defaultSoftCode;

	
	/**
	 * Vendor and software code end up in the software attribute of every signer this object
	 * creates. If the BC provider cannot create the empty store, the failure is only printed and
	 * certStore stays null.
	 */
	protected BasicCMSSignedData(String defVendor, String defSoftCode){

		defaultVendor = defVendor;

		defaultSoftCode = defSoftCode;

		signatures = new LinkedList();
		try {
			this.certStore = CertStore.getInstance(CERT_STORE_TYPE, new CollectionCertStoreParameters(new LinkedList()), JCE_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	
	/**
	 * Serializes the whole object into memory through writeTo and wraps the bytes, so the full
	 * encoding is held at once; an IOException becomes an unchecked IllegalStateException.
	 */
	public InputStream getInputStream() {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		try {
			writeTo(bOut);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return new ByteArrayInputStream(bOut.toByteArray());
	}

	
	/**
	 * Carga las firmas contenidas en las SignerInformation pasadas como
	 * parámetro al objeto SignedDataImpl. Las SignerInformations deberán
	 * pertenecer al mismo SignedData. Es necesario que el atributo certStore de
	 * SignedDataImpl ya haya sido inicializado con los certificados necesarios
	 * para validar las firmas.
	 */
	protected void loadSignatures(Collection signerInfos) {
		// Each signer's chain is resolved from certStore, so the store must already hold the
		// embedded certificates. Signers with no resolvable chain are skipped. A signer whose
		// verification throws counts as unverified and is dropped with a warning, never added.
		// Entries are appended to the existing list, not replacing it.
		Iterator signerInfoIt = signerInfos.iterator();

		while (signerInfoIt.hasNext()) {


			SignerInformation signerInfo = (SignerInformation) signerInfoIt.next();

			SignatureCertificateChain signCertChain = getSignatureCertificateChain(signerInfo);

			if (signCertChain == null)
				continue;

			boolean verified = false;

			try {
				// Verification uses only the main certificate of the resolved chain and always the
				// BC provider.
				verified = signerInfo.verify(signCertChain.getMainCertificate(), JCE_PROVIDER);
			} catch (Exception ex) {
				getLogger().log(Level.WARNING, "Unexpected exception verifying a SignerInformation", ex);
			}

			if (verified)
				signatures.add(signCertChain);
			else
				getLogger().log(Level.WARNING, "SignerInformation could not be verified, signature discarded");

		}
	}


	public String getSignatureFormatName() {
		return "CMS";
	}
	/**
	 * Get the vendor name to write in the sofware attribute
	 * 
	 * @return The vendor name
	 */
	protected String getDefaultVendor() {
		return defaultVendor;
	}
	/**
	 * Get the software code to write in the software attribute
	 * 
	 * @return The software code
	 */
	protected String getDefaultSoftCode() {
		return defaultSoftCode;
	}
	/**
	 * Gets the size of the content of this SignedData.
	 * 
	 * @return The size of the content of this SignedData.
	 */
	public int getContentSize() {
		return contentSize;
	}
	/**
	 * Sets the size of the content of this SignedData.
	 * 
	 * @param size
	 *            The size of the content of this SignedData.
	 */
	protected void setContentSize(int size) {
		this.contentSize = size;
	}

	public SignatureCertificateChain addSignature(PrivateKeyCertificateChain privKeyCertChain, String password)
																											throws UnrecoverableKeyException {
		// The String password is turned into a char array and handed to the public overload, which
		// commits the signature.
		return addSimpleSignature(privKeyCertChain, password.toCharArray());
	}

	/**
	 * Permite añadir firmas simples al SignedData.
	 * 
	 * @param privKeyCertChain
	 * @param password
	 */
	public SignatureCertificateChain addSimpleSignature(PrivateKeyCertificateChain privKeyCertChain, char[] password)
																														throws UnrecoverableKeyException {
		// Signing time is the local clock; committing makes the signature visible to getSignatures
		// and buildSignedData.
		SignatureCertificateChain result = addSimpleSignature(privKeyCertChain, password, new Date());
		commitSignature(result);
		return result;
	}

	private SignatureCertificateChain addSimpleSignature(PrivateKeyCertificateChain privKeyCertChain, char[] password,
																	Date signingTime) throws UnrecoverableKeyException {
		// The key is fetched outside the try so UnrecoverableKeyException reaches the caller as
		// itself, while every later failure is wrapped as IllegalStateException.
		PrivateKey privKey = privKeyCertChain.getPrivateKey(password);

		try {
			SignerInformation currSignerInfo = addSignerInformation(privKey, privKeyCertChain.getMainCertificateChain(),
																	privKeyCertChain.getProvider(), signingTime);

			// The chain comes from the key's own certificate chain, not from certStore, because
			// the signer's certificates have not been added to the store yet.
			return getSignatureCertificateChain(currSignerInfo, privKeyCertChain.getMainCertificateChain());

		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * Adds the certificates before appending the chain; both steps happen only here and in the
	 * timestamped path.
	 */
	private void commitSignature(SignatureCertificateChain signature) {
		addCertificatesToStore(signature.getMainCertificateChain());
		signatures.add(signature);
	}

	/**
	 * Obtiene un array con las firmas que tiene el objeto SignedData.
	 * 
	 * @return Un array con las firmas que tiene el SignedData.
	 */
	public SignatureCertificateChain[] getSignatures() {
		// Returns a new array on each call, so changing the array does not change the stored list,
		// though the chain objects are shared.
		SignatureCertificateChain[] result = new SignatureCertificateChain[signatures.size()];
		signatures.toArray(result);
		return result;
	}

	protected SignerInformation addSignerInformation(PrivateKey privKey, X509Certificate[] signingCertChain,
														String provider, Date signingDate) throws NoSuchAlgorithmException,
																							NoSuchProviderException, CMSException,
																							CertificateEncodingException, IOException {
		// Element 0 must be the signing certificate; an empty array throws here, and the public
		// callers wrap that as IllegalStateException.
		X509Certificate signingCert = signingCertChain[0];

		CMSSignedDataGenerator localSignedDataGen = new CMSSignedDataGenerator();

		// Atributos firmados

		Hashtable signedAttribsHash = new Hashtable();

		// Signed attributes are keyed by their OID in the hashtable, so two attributes of the same
		// type would leave only the last one.
		Attribute attribSoft = SignatureUtils.buildSoftwareAttribute(defaultVendor, defaultSoftCode);

		signedAttribsHash.put(attribSoft.getAttrType(), attribSoft);

		Attribute attribSigningCert = SignatureUtils.buildSigningCertAttribute(signingCert);

		signedAttribsHash.put(attribSigningCert.getAttrType(), attribSigningCert);

		// The signing time comes from the argument, so long-term signatures carry the responder's
		// server time rather than the local clock.
		Attribute attribSigningTime = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingDate)));

		signedAttribsHash.put(attribSigningTime.getAttrType(), attribSigningTime);

		AttributeTable signedAttribs = new AttributeTable(signedAttribsHash);

		// Atributos no firmados

		Hashtable unsignedAttribsHash = new Hashtable();

		// The unsigned attributes carry references to and values of the whole signing chain, not
		// just the signing certificate.
		Attribute completeCertRefsAttr = SignatureUtils.buildCompleteCertRefsAttribute(signingCertChain);

		unsignedAttribsHash.put(completeCertRefsAttr.getAttrType(), completeCertRefsAttr);

		Attribute completeCertValuesAttr = SignatureUtils.buildCompleteCertValuesAttribute(signingCertChain);

		unsignedAttribsHash.put(completeCertValuesAttr.getAttrType(), completeCertValuesAttr);

		AttributeTable unsignedAttribs = new AttributeTable(unsignedAttribsHash);

		// Añadimos los atributos ya hecho y generamos temporalmente el nuevo
		// SignedData completo

		localSignedDataGen.addSigner(privKey, signingCert, digestOID, signedAttribs, unsignedAttribs);

		// The content is not encapsulated; this temporary SignedData exists only to produce the
		// single SignerInformation returned below, using the key's own provider for signing.
		CMSSignedData localSignedData = localSignedDataGen.generate(PKCSObjectIdentifiers.data.getId(), dataToSign, false, provider, true);

		// Recuperamos el SignerInformations trás haber realizado la firma.
		return (SignerInformation) localSignedData.getSignerInfos().getSigners().iterator().next();
	}

	/**
	 * Reassembles every stored signer plus every certificate gathered in certStore into one
	 * SignedData; encapsulate decides whether the content bytes are embedded. Any failure is
	 * logged at INFO level and null is returned, so callers must check for null.
	 */
	protected CMSSignedData buildSignedData(boolean encapsulate) {
		try {
			List signerInfos = new LinkedList();

			Iterator signaturesIt = signatures.iterator();

			while (signaturesIt.hasNext()) {
				// Every list entry must be a SignatureCertificateChainImpl; otherwise the cast
				// fails and the whole build returns null.
				SignatureCertificateChainImpl signature = (SignatureCertificateChainImpl) signaturesIt.next();
				signerInfos.add(signature.getSignerInformation());
			}

			SignerInformationStore signerInfoStore = new SignerInformationStore(signerInfos);

			CMSSignedDataGenerator signedDataGen = new CMSSignedDataGenerator();

			signedDataGen.addSigners(signerInfoStore);

			signedDataGen.addCertificatesAndCRLs(certStore);

			return signedDataGen.generate(PKCSObjectIdentifiers.data.getId(), dataToSign, encapsulate, JCE_PROVIDER, true);

		} catch (Exception ex) {
			getLogger().log(Level.INFO, "Unexpected exception building a CMSSignedData", ex);

			return null;
		}
	}

	/**
	 * Permite añadir firmas con sello de tiempo al SignedData. Este método
	 * seleccionará el primer Timestamp Responder que se encuentre y lo usará
	 * para la firma.
	 * 
	 * @param privKeyCertChain
	 * @param password
	 */
	public TimestampedSignatureCertificateChain addTimestampedSignature(PrivateKeyCertificateChain privKeyCertChain,

	String password) throws UnrecoverableKeyException, CommunicationException,
			BadFormatException {
		// Creates a new timestamp service each call and always picks the first responder. An empty
		// responder list throws inside the try, so it reaches the caller wrapped as
		// IllegalStateException. The responder is connected with the signer's own key chain and
		// password and is not disconnected here.
		TimestampResponder tsResp;

		try {
			TimestampService tsService = new TimestampServerImpl(
					getDefaultVendor(), "Timestamp Service");

			TimestampResponder[] tsResps = tsService.getResponders();

			if (tsResps.length == 0)
				throw new IllegalStateException(
						"No hay ningún servidor de sello de tiempo disponible");

			tsResp = tsResps[0];

			tsResp.connect(privKeyCertChain, password.toCharArray());

		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}

		return addTimestampedSignature(privKeyCertChain, password, tsResp);
	}

	/**
	 * Permite añadir firmas con sello de tiempo al SignedData
	 * 
	 * @param privKeyCertChain
	 * @param password
	 * @param tsResponder
	 */
	public TimestampedSignatureCertificateChain addTimestampedSignature(PrivateKeyCertificateChain privKeyCertChain,
																		String password, TimestampResponder tsResponder)
																														throws UnrecoverableKeyException,
																														CommunicationException, BadFormatException {
		// Signs with the local time, timestamps the signature, checks the signer's certificate
		// status by OCSP, and appends the revocation references, revocation values and timestamp
		// token as unsigned attributes before storing the signature.
		PrivateKey privKey = privKeyCertChain.getPrivateKey(password.toCharArray());

		SignerInformation currSignerInfo = null;

		try {
			currSignerInfo = addSignerInformation(privKey, privKeyCertChain.getMainCertificateChain(),
													privKeyCertChain.getProvider(), new Date());

			// The token is requested over the raw signature bytes of the signer just created.
			TimestampTokenCertificateChain tsTokenCertChain = tsResponder.requestTSToken(currSignerInfo.getSignature());

			byte[] tsToken = tsTokenCertChain.getEncoded();

			Attribute tsTokenAttr = SignatureUtils.buildTSTokenAttribute(tsToken);

			OCSPService ocspService = OCSPServerImpl.getOCSPService();

			CertificateChain[] certsToCheck = new CertificateChain[1];

			certsToCheck[0] = privKeyCertChain;

			// Only the signer's own chain is checked, and the same chain and password authenticate
			// the OCSP request.
			OCSPResponseCertificateChain ocspRespCertChain = ocspService.checkCertificatesStatus(certsToCheck, privKeyCertChain, password.toCharArray());

			// Deserializamos...
			ASN1InputStream asn1Input = new ASN1InputStream(ocspRespCertChain
					.getEncoded());
			// The encoded response is decoded again into the BouncyCastle types that the
			// SignatureUtils attribute builders take.
			BasicOCSPResponse basicOCSPResponse = BasicOCSPResponse
					.getInstance(asn1Input.readObject());

			BasicOCSPResp basicOCSPResp = new BasicOCSPResp(basicOCSPResponse);

			Attribute completeRevRefsAttr = SignatureUtils
					.buildCompleteRevocationRefsAttribute(basicOCSPResp);

			Attribute completeRevValuesAttr = SignatureUtils
					.buildCompleteRevocationValuesAttribute(basicOCSPResp);

			List newAttrsList = new LinkedList();

			newAttrsList.add(completeRevRefsAttr);

			newAttrsList.add(completeRevValuesAttr);

			newAttrsList.add(tsTokenAttr);

			// Merges the three new attributes with the certificate references and values already
			// present as unsigned attributes.
			AttributeTable newAttrs = CMSHelper.addAttributes(
					currSignerInfo.getUnsignedAttributes(), newAttrsList);

			// This yields a new SignerInformation; the signature bytes are unchanged because
			// unsigned attributes are not covered by the signature, so the timestamp still matches
			// them.
			SignerInformation realSignerInfo = SignerInformation
					.replaceUnsignedAttributes(currSignerInfo, newAttrs);

			// Must come before the lookup below, which resolves the signer's chain from certStore
			// by signer id and would otherwise find nothing.
			addCertificatesToStore(privKeyCertChain.getMainCertificateChain());

			// The token attribute added above makes the lookup build a timestamped chain, which
			// this cast relies on.
			TimestampedSignatureCertificateChain result = (TimestampedSignatureCertificateChain) getSignatureCertificateChain(realSignerInfo);

			signatures.add(result);

			return result;

		} catch (CommunicationException ex) {
			throw ex;
		} catch (BadFormatException ex) {
			throw ex;
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}

	}

	/**
	 * Tries the service's responders in order until one yields a long-term signature.
	 * UnrecoverableKeyException and AuthorizationException leave the inner loop at once; any other
	 * failure is logged and the next responder is tried. If the loop ends without a result, the
	 * thrown CommunicationException lands in the outer catch, which falls back to a simple
	 * signature.
	 */
	public SignatureCertificateChain addLongTermSignature(PrivateKeyCertificateChain privKeyCertChain,
																char[] password, TimestampService tsService)
																										throws UnrecoverableKeyException,
																										CommunicationException,
																										AuthorizationException {
		try {
			TimestampResponder[] tsResponders = tsService.getResponders();

			// Probamos los responders hasta que uno funcione
			for (int i = 0; i < tsResponders.length; ++i) {
				TimestampResponder tsResponder = tsResponders[i];

				try {
					tsResponder.connect(privKeyCertChain, password);

					// On failure this call throws before committing anything, so moving on to the
					// next responder leaves no partial signature in the list or the store.
					return addLongTermSignature(privKeyCertChain, password, tsResponder);
				} catch (UnrecoverableKeyException ex) {
					throw ex;
				} catch (AuthorizationException ex) {
					throw ex;
				} catch (Exception ex) {
					getLogger().log(Level.INFO, "Error al realizar firma de larga duración", ex);
				} finally {
					// Runs on success too, so every responder tried is disconnected before this
					// method returns.
					if (tsResponder.isConnected())
						tsResponder.disconnect();
				}
			}

			// Ninguno ha ido bien. Abortamos intento de firma avanzada
			throw new CommunicationException("No TimestampResponders available");
		} catch (Throwable t) {
			// Any failure raised by the loop ends here, including the one thrown when no responder
			// worked.
			getLogger().log(Level.INFO, "Error al realizar firma de larga duración, retornando firma simple", t);

			try {
				// A null responder takes the simple-signature path, which stores the signature
				// immediately; if that throws BadFormatException the method returns null.
				return addLongTermSignature(privKeyCertChain, password, (TimestampResponder) null);
			} catch (BadFormatException bfe) {
				// Sin firma que retornar
			}
		}

		return null;
	}

	
	/**
	 * Permite añadir firmas avanzadas a un SignedData. Si el argumento
	 * tsResponder es nulo, se añadirá una firma simple.
	 * 
	 * @param privKeyCertChain
	 * @param password
	 * @param tsResponder
	 */
	public SignatureCertificateChain addLongTermSignature(PrivateKeyCertificateChain privKeyCertChain,
															char[] password, TimestampResponder tsResponder)
																											throws UnrecoverableKeyException,
																											CommunicationException,
																											BadFormatException {
		// With a responder, the signature uses the server's time and is not committed yet; without
		// one, the public overload commits it at once.
		SignatureCertificateChain result = null;

		if (tsResponder != null)
			result = addSimpleSignature(privKeyCertChain, password, tsResponder.getServerTime());
		else
			result = addSimpleSignature(privKeyCertChain, password);

		try {
			// The token covers the signature value of the signature just made and is attached as
			// an attribute to the returned chain object.
			TimestampTokenCertificateChain tsTokenCertChain = tsResponder.requestTSToken(result.getSignature());

			result.addTimestampTokenAttribute(tsTokenCertChain);

			// Certificate status attributes are only added for internal key chains. The loop
			// checks one chain per OCSP request and then moves to the issuer's chain, stopping
			// once the current main certificate chain holds a single certificate, so a
			// one-certificate chain gets no check.
			if (privKeyCertChain.isInternal()) {
				OCSPService ocspService = OCSPServerImpl.getOCSPService();

				CertificateChain certToCheck = privKeyCertChain;

				while (certToCheck.getMainCertificateChain().length > 1) {
					CertificateChain[] certsToCheck = new CertificateChain[1];
					certsToCheck[0] = certToCheck;

					// Every request is authenticated with the signer's key chain and password,
					// whichever chain is being checked.
					OCSPResponseCertificateChain ocspRespCertChain = ocspService.checkCertificatesStatus(certsToCheck, privKeyCertChain, password);

					result.addCertificateStatusAttribute(ocspRespCertChain);

					certToCheck = certToCheck.getIssuerCertificateChain();
				}
			}

			// Committed only after the token and status attributes are attached, so a failure
			// above leaves both the list and the store untouched.
			commitSignature(result);

			return result;
		} catch (Throwable t) {
			getLogger().log(Level.INFO, "Error al realizar firma de larga duración, retornando firma simple", t);

			 
			// With a responder the signature is not stored yet, so the failure is thrown and the
			// caller can try another responder. Without one, the simple signature already stored
			// is returned.
			if (tsResponder != null)
				throw new CommunicationException(t);
			return result;
		}
	}

	/**
	 * Copies every certificate already in the store together with the new chain into a fresh
	 * collection store, which replaces certStore. If anything fails, the error is logged and the
	 * previous store stays in place.
	 */
	private void addCertificatesToStore(X509Certificate[] certChain) {
		// Recorremos los certificados de este PrivateKeyCertificateStore
		// y los añadimos al certStore del SignedData

		try {
			// The null selector matches every certificate held in the collection store.
			Collection certStoreCollection = certStore.getCertificates(null);

			for (int i = 0; i < certChain.length; ++i)
				certStoreCollection.add(certChain[i]);

			CollectionCertStoreParameters storeParams = new CollectionCertStoreParameters(certStoreCollection);

			certStore = CertStore.getInstance(CERT_STORE_TYPE, storeParams, JCE_PROVIDER);

		} catch (Exception e) {
			getLogger().log(Level.SEVERE, "Error generating cert store", e);
		}
	}


	/**
	 * Finds the signer's certification chain in certStore by signer id. Any failure is logged and
	 * returns null, which loadSignatures treats as a signer to skip.
	 */
	protected SignatureCertificateChain getSignatureCertificateChain(SignerInformation signerInfo) {
		try {
			X509Certificate[] certificateChain = CMSHelper.getCertificationChain(signerInfo.getSID(), certStore);

			return getSignatureCertificateChain(signerInfo, certificateChain);
		} catch (Exception ex) {
			getLogger().log(Level.WARNING, "Unexpected exception getting a SignatureCertificateStore", ex);

			return null;
		}
	}

	protected SignatureCertificateChain getSignatureCertificateChain(SignerInformation signerInfo,
																		X509Certificate[] certificateChain) {
		try {
			// Only the first timestamp token attribute is used. When one is present, the result
			// also carries the TSA chain, the token's own signer info and its timestamp info;
			// otherwise a plain signature chain is returned.
			Attribute[] tsTokenAttrs = SignatureUtils.getTSTokenAttributes(signerInfo);

			if (tsTokenAttrs.length > 0) {
				Attribute tsTokenAttr = tsTokenAttrs[0];

				ContentInfo tsContentInfo = ContentInfo.getInstance(tsTokenAttr.getAttrValues().getObjectAt(0));

				TimeStampToken tsToken = new TimeStampToken(new CMSSignedData(tsContentInfo));

				X509CertSelector tsTokenSID = tsToken.getSID();

				// The TSA chain is resolved from certificates embedded in the token, not from this
				// object's certStore.
				CertStore tsTokenCertStore = tsToken.getCertificatesAndCRLs(CERT_STORE_TYPE, JCE_PROVIDER);

				X509Certificate[] tsaCertificateChain = CMSHelper.getCertificationChain(tsTokenSID, tsTokenCertStore);

				return new TimestampedSignatureCertificateChainImpl(certificateChain, signerInfo, tsaCertificateChain,
																	tsToken.toCMSSignedData().getSignerInfos().get(tsToken.getSID()),
																	tsToken.getTimeStampInfo());
			}

			return new SignatureCertificateChainImpl(certificateChain, signerInfo);
		} catch (Exception ex) {
			getLogger().log(Level.WARNING, "Unexpected exception getting a SignatureCertificateStore", ex);

			return null;
		}
	}

	/**
	 * The content must be read first because the detached SignedData parser takes dataToSign.
	 * certStore is replaced by the embedded certificates, discarding any gathered earlier, and
	 * only then are signers verified against it. A CMSException caused by an IOException is
	 * rethrown as that IOException, other CMS errors become BadFormatException, and everything
	 * else becomes IllegalStateException.
	 */
	public void readSignedData(Content content, InputStream signatureStream) throws IOException, BadFormatException {
		readContent(content);
		try {
			CMSSignedData signedData = new CMSSignedData(dataToSign, signatureStream);

			certStore = signedData.getCertificatesAndCRLs(CERT_STORE_TYPE, JCE_PROVIDER);

			loadSignatures(signedData.getSignerInfos().getSigners());
		} catch (CMSException ex) {
			if (ex.getUnderlyingException() instanceof IOException)
				throw (IOException) ex.getUnderlyingException();
			else
				throw new BadFormatException(ex);
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * Same sequence as readSignedData, but the content comes from a stream and every CMSException
	 * becomes BadFormatException, with no IOException unwrapping.
	 */
	public void readSignatureFromStreams(InputStream contentStream, String contentName,
	InputStream signatureStream) throws IOException, BadFormatException {
		readContentFromStream(contentStream, contentName);

		try {
			CMSSignedData signedData = new CMSSignedData(dataToSign,
					signatureStream);

			certStore = signedData.getCertificatesAndCRLs(CERT_STORE_TYPE,
					JCE_PROVIDER);

			loadSignatures(signedData.getSignerInfos().getSigners());
		} catch (CMSException ex) {
			throw new BadFormatException(ex);
		} catch (Exception ex) {
			throw buildIllegalStateException(ex);
		}

	}

}
