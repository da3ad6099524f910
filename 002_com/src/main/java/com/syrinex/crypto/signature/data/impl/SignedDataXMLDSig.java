/*
 * Signs XML documents with enveloped XML signatures that carry XAdES qualifying properties, and
 * reads such signatures back from XML streams or DOM documents. The signed content is held as a
 * DOM document, and the signatures are kept as a separate list of Apache Santuario XMLSignature
 * objects. When signatures are kept separate, each one is built on a serialized-and-reparsed copy
 * of the content, and writeTo imports them all into a fresh copy at output time. A long-term
 * signature is a simple signature plus a timestamp token and, for internal certificates, an OCSP
 * status attribute. Ids in parsed documents are registered as DOM ID attributes so that "#id"
 * references can resolve.
 */
package com.syrinex.crypto.signature.data.impl;

import com.pelravex.utils.DateTimeUtils;
import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.XmlUtils;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.XmlCertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.server.OCSPServerImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.content.data.DOMContent;
import com.syrinex.crypto.signature.content.data.impl.DOMContentImpl;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.TimestampedSignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.utils.SignatureUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xpath.XPathAPI;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclasses can change how signing works by overriding the protected hooks: cloneDocument,
 * addSignatureElement, addEnvelopedSignatureTransform and getMainURIToSign.
 */
public abstract class SignedDataXMLDSig implements IOSignedData{

	static {
		// Apache Santuario must be initialized once before any XMLSignature or Transforms object
		// is created, so this runs when the class loads.
		Init.init();
	}

	private static final String PREFIX_SEPARATOR = ":";
	private static final String DS_URL = "http://www.w3.org/2000/09/xmldsig#";
	private static final String DS_PREFIX = "ds";
	private static final String XADES_URL = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String XADES_PREFIX = "xades";
	/**
	 * Evaluates to "xmlns:xades", the attribute that declares the XAdES prefix on
	 * QualifyingProperties.
	 */
	private static final String XADES_NS_ATTR = XMLConstants.XMLNS_ATTRIBUTE+
    PREFIX_SEPARATOR+XADES_PREFIX;
	private static final String PATH_SELECTOR = "//";
	private static final String SINGLE_SELECTOR = "[1]";
	/**
	 * Evaluates to "//ds:Signature", which matches every signature element at any depth; the ds
	 * prefix is bound by the namespace context built in the XPath helpers.
	 */
	private static final String SIGNATURE_PATH = PATH_SELECTOR+
		DS_PREFIX+PREFIX_SEPARATOR+Constants._TAG_SIGNATURE;
	/**
	 * Adding "[1]" keeps only the first signature element in document order.
	 */
	private static final String SINGLE_SIGNATURE_PATH =
		SIGNATURE_PATH+SINGLE_SELECTOR;
	private static final String SIGNED_PROPS_ID = "SignedProperties";
	private static final String KEY_INFO_ID = Constants._TAG_KEYINFO;
	/**
	 * Used both as the base URI and as the default main reference URI; in XML Signature an empty
	 * reference URI means the whole document that contains the signature.
	 */
	private static final String BASE_URI = "";

	/**
	 * When true, signatures live apart from the content document and are merged into a copy only
	 * on output; when false, the content document itself is used.
	 */
	private boolean separateSignatureElement = true;

	private DOMContent content;

	/**
	 * The list keeps insertion order, and writeTo and writeSignaturesTo emit the signatures in
	 * that order.
	 */
	private Collection<XMLSignature> signatures = new LinkedList<XMLSignature>();

	/**
	 * Digest used for all three signature references; it does not apply to the SHA-1 certificate
	 * digests written by addCertRef.
	 */
	private String digestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha512";
	private String signatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
	private String policyIdentifier = "http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf";
	/**
	 * This Base64 policy digest is written verbatim into SigPolicyHash and is never computed here,
	 * so it must be kept consistent with policyIdentifier and policyIdentifierAlgorithm.
	 */
	private String policyIdentifierHash = "Ohixl6upD6av8N7pEvDABhEL6hM=";
	private String policyIdentifierAlgorithm = Constants.ALGO_ID_DIGEST_SHA1;
	private String policyIdentifierDescription = "Política de firma electrónica para facturación electrónica con formato Facturae";

	/**
	 * Buffers the full writeTo output in memory; an IOException from writeTo becomes an unchecked
	 * IllegalStateException because this method declares none.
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
	 * The cast fails on any Content that is not a DOMContent. Existing Id attributes are then
	 * registered so that references such as "#SignedProperties..." can be found by id.
	 */
	public void readContent(Content cont) {
		this.content = (DOMContent)cont;
		this.registerAllElementsById(this.content.getDocument());
	}

	/**
	 * I/O errors pass through unchanged; parser configuration and SAX errors are logged and
	 * rethrown as IOException carrying only the message.
	 */
	public void readContentFromStream(InputStream contentStream,
		String contentName) throws IOException {
		try {
			Document document = parseDom(contentStream);

			content = new DOMContentImpl(document);
			registerAllElementsById(content.getDocument());
			return;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			ResourceUtils.getLogger().log(Level.INFO,
					"Could not read content from stream", e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Every failure other than I/O, including XPath and signature-construction errors from
	 * readSignatureFromDocument, is reported as BadFormatException.
	 */
	public void readSignatureFromStream(InputStream signatureStream) throws
		IOException, BadFormatException {
		try {
			Document invoiceDoc = parseDom(signatureStream);

			readSignatureFromDocument(invoiceDoc);

			return;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new BadFormatException(e);
		}
	}

	/**
	 * Reads one detached signature. If content is loaded, the signature is placed inside the
	 * content so that its same-document references resolve against it; otherwise it is built
	 * directly on its own parsed document.
	 */
	public void readSignature(InputStream signatureStream) throws IOException, BadFormatException {
		XMLSignature signature = null;
		try {
			Document signDocument = parseDom(signatureStream);
			
			if (content != null) {
				Document fullDocument;
				if (separateSignatureElement) {
					// Separate mode works on a reparsed copy, so the content document stays free
					// of signature elements.
					fullDocument = getClonedDocument();
				}
				else {
					fullDocument = content.getDocument();				
				}
				
				// The signature root comes from another document, so it must be imported (clone
				// true) before it can be appended to fullDocument's root.
				addSignatureElementToDocument(signDocument.getDocumentElement(),
					fullDocument, true);
			
				// Picks the first ds:Signature in document order, which is the just-appended one
				// only when the content had no earlier signature element.
				signature = new XMLSignature(getSignatureElement(fullDocument),
					BASE_URI);
			}
			else {
				// With no content loaded, references can only resolve within the signature's own
				// document.
				signature = new XMLSignature(
					signDocument.getDocumentElement(), BASE_URI);				
			}			
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new BadFormatException(e);
		}
		finally {
			// Signature construction is the last step in the try, so the signature is added only
			// when reading fully succeeded.
			if (signature != null) {
				signatures.add(signature);
			}			
		}
	}

	/**
	 * Content must be read first, because readSignature merges the signature into the content only
	 * when content is already set.
	 */
	public void readSignedData(Content sContent, InputStream signaturesStream) throws IOException, BadFormatException {
		readContent(sContent);
		readSignature(signaturesStream);
	}

	public void readSignatureFromStreams(InputStream contentStream, String contentName, InputStream signaturesStream) throws IOException, BadFormatException {
		readContentFromStream(contentStream, contentName);
		readSignature(signaturesStream);
	}

	protected void setContent(DOMContent domContent) {
		this.content = domContent;
	}

	/**
	 * Builds an XMLSignature for every ds:Signature in the document. These objects stay bound to
	 * the original document's nodes, while the content becomes a copy without the signature
	 * elements in separate mode, or the original document otherwise.
	 */
	public void readSignatureFromDocument(Document invoiceDoc) throws BadFormatException {
		try {
			NodeList sigElements = getSignatureElements(invoiceDoc);
			for (int i = 0; i < sigElements.getLength(); i++) {
				XMLSignature signature = new XMLSignature(
						(Element) sigElements.item(i), BASE_URI);
				signatures.add(signature);
			}

			// Marking Ids in the original document lets the signatures' "#id" references resolve
			// against the nodes they were built on.
			registerAllElementsById(invoiceDoc);
			if (separateSignatureElement) {
				// Reparsing drops ID registration and produces new nodes, so the signatures above
				// stay attached to invoiceDoc and not to this copy.
				Document clonedDoc = getClonedDocument(invoiceDoc);
				registerAllElementsById(invoiceDoc);
				
				NodeList  clonedSigElements = getSignatureElements(clonedDoc);
				for (int i = 0; i < clonedSigElements.getLength(); i++) {
					Element currentCloned = (Element)clonedSigElements.item(i);
					// Each signature element is detached from its parent in the copy, so the
					// stored content has no signature inside it.
					currentCloned.getParentNode().removeChild(currentCloned);
				}
				invoiceDoc = clonedDoc;				
			}
			
			content = new DOMContentImpl(invoiceDoc);
			return;
		} catch (Exception e) {
			ResourceUtils.getLogger().log(Level.INFO,
				"Could not read signature from document", e);
			throw new BadFormatException(e);
		}
	}

	/**
	 * Serializes each signature element one after another with no wrapping root, so the result is
	 * a single XML document only when there is exactly one signature.
	 */
	public void writeSignaturesTo(OutputStream out) throws IOException {
		for (XMLSignature signature : signatures) {
			try {
				XmlUtils.serializeNode(signature.getElement(), out);
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			} 
		}
	}
	
	public void writeRawSignedContentTo(OutputStream out) throws IOException {
		writeSignedContentTo(out);
	}

	/**
	 * Writes only the content document; in separate mode this output carries no signatures.
	 */
	public void writeSignedContentTo(OutputStream out) throws IOException {
		Document document = content.getDocument();
		try {
			
			XmlUtils.serializeNode(document, out);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * In separate mode every call starts from a fresh copy of the content, imports each stored
	 * signature as the last child of its root, and serializes the result, so repeated calls do not
	 * add signatures twice.
	 */
	public void writeTo(OutputStream out) throws IOException {
		if (separateSignatureElement) {
			try {					
				Document clonedDoc = getClonedDocument();
				for (XMLSignature signature: signatures) {
					addSignatureElementToDocument(signature, clonedDoc, true);
				}
				XmlUtils.serializeNode(clonedDoc, out);
			} catch (Exception e) {
				ResourceUtils.getLogger().log(Level.SEVERE,
					"Could not write signed data", e);
				throw new IOException(e.getMessage());
			}			
		}
		else {
			writeSignedContentTo(out);
		}
	}

	/**
	 * Adapts a TimestampResponder to the retriever form and reports an AuthorizationException as a
	 * CommunicationException.
	 */
	public SignatureCertificateChain addLongTermSignature(PrivateKeyCertificateChain privKeyCertChain, char[] password, TimestampResponder tsResponder) throws UnrecoverableKeyException, CommunicationException, BadFormatException {
		try {
			return addLongTermSignature(privKeyCertChain, password, new TimestampResponderTokenRetriever(tsResponder));
		} catch (AuthorizationException ae) {
			throw new CommunicationException(ae);
		}
	}

	/**
	 * The service retriever keeps the key chain and password, because the token request made
	 * through SignatureUtils also needs them.
	 */
	public SignatureCertificateChain addLongTermSignature(PrivateKeyCertificateChain privKeyCertChain, char[] password, TimestampService tsService) throws UnrecoverableKeyException, CommunicationException, AuthorizationException {
		return addLongTermSignature(privKeyCertChain, password, new TimestampServiceTokenRetriever(privKeyCertChain, password, tsService));
	}

	/**
	 * Makes the simple signature first, then tries to add a timestamp token and, only for internal
	 * key chains, an OCSP status response. Any Throwable in those extra steps is logged and the
	 * simple signature is returned anyway, so a returned chain may lack the timestamp and status
	 * attributes.
	 */
	public SignatureCertificateChain addLongTermSignature(PrivateKeyCertificateChain privKeyCertChain, char[] password, TSTokenRetriever tokenRetriever) throws UnrecoverableKeyException, CommunicationException, AuthorizationException {

		SignatureCertificateChain addedSignature = this.addSimpleSignature(privKeyCertChain, password);

		// Siguiente paso, petición de TimeStamp
		try {
			// The token is requested for the signature already produced, so the timestamp covers
			// the finished signature value.
			TimestampTokenCertificateChain tsToken = tokenRetriever.getToken(addedSignature);
			addedSignature.addTimestampTokenAttribute(tsToken);

			// Si el certificado es local, Petición certificado al servicio OCSP
			if (privKeyCertChain.isInternal()) {				
				OCSPService ocspService = OCSPServerImpl.getOCSPService();
				// Only the signer's own chain is checked, and the key chain and password are
				// passed along with it.
				OCSPResponseCertificateChain ocspRespCertChain = ocspService.checkCertificatesStatus(new CertificateChain[]{privKeyCertChain} , privKeyCertChain, password);
				addedSignature.addCertificateStatusAttribute(ocspRespCertChain);
			}
		} catch (Throwable t) {
			ResourceUtils.getLogger().log(Level.INFO, "Error al realizar firma de larga duración, retornando firma simple", t);
		}

		return addedSignature;
	}

	/**
	 * Creates the signature, keeps it in the signatures list and wraps it in a certificate chain
	 * view. A key-recovery failure is rethrown; any other failure is logged and null is returned,
	 * so callers must check for null.
	 */
	public SignatureCertificateChain addSimpleSignature(
		PrivateKeyCertificateChain privKeyCertChain, char[] password)
		throws UnrecoverableKeyException {

		try {
			XMLSignature signature = createSignature(privKeyCertChain, password);
			signatures.add(signature);
			return getSignatureCertificateChain(signature);
		} catch (UnrecoverableKeyException uke) {
			throw uke;
		} catch (Exception e) {
			ResourceUtils.getLogger().log(Level.SEVERE,
					"Could not generate simple signature", e);
			return null;
		}
	}

	public String getEnvelopeFormatName() {
		return "XMLDSig";
	}
	
	public String getSignatureFormatName() {
		return "XML Signature";
	}	

	/**
	 * One XMLSecurityException while building any chain makes the whole result an empty array
	 * instead of a partial list.
	 */
	public SignatureCertificateChain[] getSignatures() {
		try {
			List<SignatureCertificateChain> chains = new LinkedList<SignatureCertificateChain>();
			for (XMLSignature signature : signatures) {
				SignatureCertificateChain chain = getSignatureCertificateChain(signature);
				chains.add(chain);
			}
			return chains.toArray(new SignatureCertificateChain[0]);
		} catch (XMLSecurityException xse) {
			ResourceUtils.getLogger().log(Level.WARNING,
					"Could not generate signature chains", xse);
			return new SignatureCertificateChain[0];
		}
	}

	public Content getSignedContent() {
		return content;
	}
	
	/**
	 * Converts the String password to a char array and makes a simple signature.
	 */
	public SignatureCertificateChain addSignature(
		PrivateKeyCertificateChain privKeyCertChain, String password)
			throws UnrecoverableKeyException {
		return addSimpleSignature(privKeyCertChain, password.toCharArray());
	}

	public TimestampedSignatureCertificateChain addTimestampedSignature(
		PrivateKeyCertificateChain privKeyCertChain, String password)
			throws UnrecoverableKeyException, CommunicationException,
			BadFormatException {
		throw new UnrecoverableKeyException(
			"Time stamp not supported yet in XML signatures");
	}

	public TimestampedSignatureCertificateChain addTimestampedSignature(
		PrivateKeyCertificateChain privKeyCertChain, String password,
		TimestampResponder tsResponder) throws UnrecoverableKeyException,
			CommunicationException, BadFormatException {

		throw new UnrecoverableKeyException(
			"Time stamp not supported yet in XML signatures");
	}

	/**
	 * DOM-based content keeps neither a file name nor a size, so null and -1 are returned.
	 */
	public String getContentFileName() {
		return null;
	}

	public int getContentSize() {
		return -1;
	}

	/**
	 * Certificates come from the signature's KeyInfo, read by XmlCertificateChain.
	 */
	private SignatureCertificateChain getSignatureCertificateChain(XMLSignature xmlSign)
		throws XMLSecurityException {
		XmlCertificateChain signCerts = new XmlCertificateChain(xmlSign);
		return new XMLSignatureCertificateChainImpl(signCerts.getChain(),
				xmlSign);
	}

	/**
	 * Builds and signs one enveloped signature with three references: the main document, the XAdES
	 * SignedProperties and the KeyInfo. The SignedProperties and KeyInfo are found through
	 * generated Ids.
	 */
	private XMLSignature createSignature(PrivateKeyCertificateChain privKeyCertChain,
		char[] password) throws UnrecoverableKeyException,
			XMLSecurityException, ParserConfigurationException {

		// Ids get the current time in milliseconds appended; with millis 12345 this gives
		// "SignedProperties12345", referenced as "#SignedProperties12345". The two calls can read
		// different milliseconds, so the two suffixes may differ.
		String SIGNED_PROPS_UNID = SIGNED_PROPS_ID+System.currentTimeMillis();
		String SIGNED_PROPS_URI = "#"+SIGNED_PROPS_UNID;
		String KEY_INFO_UNID = KEY_INFO_ID+System.currentTimeMillis();
		String KEY_INFO_URI = "#"+KEY_INFO_UNID;
		String SIGNED_PROPS_TYPE = "http://uri.etsi.org/01903#SignedProperties";		
		
		// The key is recovered before any DOM change, so a wrong password fails without leaving a
		// half-built signature.
		PrivateKey privateKey = privKeyCertChain.getPrivateKey(password);

		Document document;
		// With the default hook a reparsed copy is signed, which leaves the stored content
		// document unchanged.
		if (cloneDocument()) {
			document = getClonedDocument();
		}
		else {
			document = content.getDocument();
		}

		// This sets a static default in the library, so every XMLSignature created afterwards in
		// the JVM uses the "ds" prefix.
		XMLSignature.setDefaultPrefix(DS_URL, DS_PREFIX);
		// SignedInfo is canonicalized with exclusive C14N without comments, while the reference
		// transforms below keep comments.
		XMLSignature xmlSig = new XMLSignature(document, BASE_URI,
				getSignatureAlgorithm(), "http://www.w3.org/2001/10/xml-exc-c14n#");

		// The signature must sit inside the document being signed before the references are added,
		// so same-document URIs resolve and the XPath transform can remove the element from the
		// main digest.
		addSignatureElementToDocument(xmlSig, document, false);

		// Example: a hashCode of 42 and millis 1000 give "A421000"; QualifyingProperties points to
		// this Id through its Target attribute.
		String signatureId = "A"+String.valueOf(xmlSig.hashCode())+String.valueOf(System.currentTimeMillis());
		xmlSig.setId(signatureId);

		// Transformaciones de referencias
		Transforms docTransforms = new Transforms(document);

		// This transform must come before the canonicalization transform, so signature elements
		// are removed before the bytes are digested.
		addEnvelopedSignatureTransform(docTransforms, document);		
		docTransforms.addTransform(
			"http://www.w3.org/2001/10/xml-exc-c14n#WithComments");

		// The SignedProperties and KeyInfo references have no XPath filter, because neither target
		// contains the signature element.
		Transforms subTransforms = new Transforms(document);		
		subTransforms.addTransform(
				"http://www.w3.org/2001/10/xml-exc-c14n#WithComments");

		Transforms spTransforms = new Transforms(document);		
		spTransforms.addTransform("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");

		xmlSig.addDocument(getMainURIToSign(), docTransforms, this.digestAlgorithm);
		// The Type URI marks this reference as pointing at XAdES SignedProperties.
		xmlSig.addDocument(SIGNED_PROPS_URI, spTransforms,
			this.digestAlgorithm, null, SIGNED_PROPS_TYPE);
		xmlSig.addDocument(KEY_INFO_URI, subTransforms, this.digestAlgorithm);

		X509Certificate[] certChain = privKeyCertChain
				.getMainCertificateChain();

		// The signing certificate is assumed to be at index 0 of the main chain, and this call
		// creates the KeyInfo's first X509Data.
		xmlSig.addKeyInfo(certChain[0]);
		xmlSig.getKeyInfo().setId(KEY_INFO_UNID);

		X509Data x509Data = xmlSig.getKeyInfo().itemX509Data(0);
		// The remaining chain certificates, from index 1 on, go into the same X509Data, after the
		// signing certificate.
		for (int i = 1; i < certChain.length; i++) {
			x509Data.addCertificate(certChain[i]);
		}

		// Qualifying properties must be in place before signing, because the SignedProperties
		// reference digests them.
		addQualifyingProperties(privKeyCertChain, xmlSig, signatureId,
				SIGNED_PROPS_UNID);
		// Digests all references and computes the signature value over SignedInfo with the private
		// key.
		xmlSig.sign(privateKey);

		// When the hook returns false, the signed element is detached from the document; it stays
		// reachable through the returned XMLSignature.
		if (! addSignatureElement()) {
			xmlSig.getElement().getParentNode().removeChild(xmlSig.getElement());
		}

		return xmlSig;
	}

	/**
	 * Hook: returning false signs the content document in place, which puts the Signature element
	 * into the stored content.
	 */
	protected boolean cloneDocument() {
		return true;
	}

	protected boolean addSignatureElement() {
		return true;
	}

	/**
	 * Filters the main reference with an XPath transform that drops every ds:Signature element and
	 * its descendants from the node set, making the signature enveloped.
	 */
	protected void addEnvelopedSignatureTransform(Transforms docTransforms,
		Document document) throws XMLSecurityException {		
		XPathContainer xpath = new XPathContainer(document);
		xpath.setXPathNamespaceContext(DS_PREFIX, DS_URL);
		xpath.setXPath(
			"\n" +
			"not(ancestor-or-self::ds:Signature)\n" +
			""
		);

		docTransforms.addTransform(Transforms.TRANSFORM_XPATH,
				xpath.getElementPlusReturns());
	}

	/**
	 * Hook for the main reference URI; the default empty URI covers the whole document.
	 */
	protected String getMainURIToSign() {
		return BASE_URI;
	}
	
	/**
	 * Wraps xades:QualifyingProperties in a ds:Object and appends it to the signature, so it
	 * travels inside the Signature element.
	 */
	private void addQualifyingProperties(PrivateKeyCertificateChain privKeyCertChain,
		XMLSignature xmlSig, String signatureId, String signedPropsId)
		throws XMLSignatureException {
		
		String Q_PROPS_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"QualifyingProperties";
		String TARGET_ATTR = "Target";

		Document document = xmlSig.getDocument();
		ObjectContainer container = new ObjectContainer(document);
		Element qualPropsNode = document.createElementNS(XADES_URL, Q_PROPS_TAG);
		
		// The prefix is declared explicitly on this element so that canonicalized output of the
		// subtree carries the xades namespace binding.
		qualPropsNode.setAttributeNS("http://www.w3.org/2000/xmlns/", XADES_NS_ATTR, XADES_URL);
		qualPropsNode.setAttribute(TARGET_ATTR, "#"+signatureId);
		container.appendChild(qualPropsNode);
		addSignedProperties(privKeyCertChain, document,	qualPropsNode, signedPropsId);

		xmlSig.appendObject(container);
	}

	/**
	 * Builds SignedProperties, then SignedSignatureProperties with SigningTime, SigningCertificate
	 * and SignaturePolicyIdentifier, in that child order.
	 */
	private void addSignedProperties(PrivateKeyCertificateChain privKeyCertChain,
		Document document, Element qualifiedPropsNode, String signedPropsId) {

		String SIGNED_PROPS_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"SignedProperties";
		String SIGNED_SIGN_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"SignedSignatureProperties";
		String SIGN_TIME_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"SigningTime";
		String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

		Element signedPropsNode = document.createElementNS(XADES_URL, SIGNED_PROPS_TAG);
		// The Id matches the "#..." URI of the second reference added in createSignature.
		signedPropsNode.setAttributeNS(null, Constants._ATT_ID, signedPropsId);
		qualifiedPropsNode.appendChild(signedPropsNode);
		// Marks the Id as a DOM ID so the library can resolve the same-document reference during
		// signing.
		registerElementById(signedPropsNode);
		
		Element signedSignatureNode = document.createElementNS(XADES_URL, SIGNED_SIGN_TAG);
		signedPropsNode.appendChild(signedSignatureNode);
		Element signingTimeNode = document.createElementNS(XADES_URL, SIGN_TIME_TAG);

		// The time is formatted in UTC to match the literal 'Z' suffix in the pattern.
		TimeZone tzUTC = TimeZone.getTimeZone("Etc/UTC");
		try {
			signingTimeNode.appendChild(document.createTextNode(DateTimeUtils.getStringDate(DATE_FORMAT, new Date(), tzUTC)));
		} catch (ParseException ex) {
			// A ParseException from the date helper becomes an unchecked exception, which aborts
			// signature creation.
			throw new IllegalStateException(ex);
		}
		signedSignatureNode.appendChild(signingTimeNode);

		addSigningCertificate(privKeyCertChain, document, signedSignatureNode);
		addSignaturePolicy(document, signedSignatureNode);		
	}
	
	/**
	 * Appends a xades:Cert made of a SHA-1 digest of the main certificate's DER encoding and an
	 * IssuerSerial. The issuer name is taken from the subject of the issuer chain's main
	 * certificate, and the serial number is written in decimal.
	 */
	public static void addCertRef(CertificateChain cert, Document document, Element parentNode, String uri) {
		String CERT_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"Cert";
		String CERT_DIGEST_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"CertDigest";
		String DIG_METHOD_TAG = DS_PREFIX+PREFIX_SEPARATOR+"DigestMethod";
		String DIG_VALUE_TAG = DS_PREFIX+PREFIX_SEPARATOR+"DigestValue";
		String ALGORITHM_ATTR = "Algorithm";
		String DIG_ALG_VALUE = Constants.ALGO_ID_DIGEST_SHA1;
		String ISSUER_SERIAL_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"IssuerSerial";
		String SERIAL_NUMBER_TAG = DS_PREFIX+PREFIX_SEPARATOR+"X509SerialNumber";
		String ISSUER_NAME_TAG = DS_PREFIX+PREFIX_SEPARATOR+"X509IssuerName";

		Element certNode = document.createElementNS(XADES_URL, CERT_TAG);
		// The URI attribute is optional and is left out when uri is null.
		if (uri != null) {
			certNode.setAttribute("URI", uri);
		}
		parentNode.appendChild(certNode);

		Element certDigestNode = document.createElementNS(
			XADES_URL, CERT_DIGEST_TAG);
		certNode.appendChild(certDigestNode);

		Element digestMethodNode = document.createElementNS(
			DS_URL, DIG_METHOD_TAG);
		digestMethodNode.setAttribute(ALGORITHM_ATTR, DIG_ALG_VALUE);
		certDigestNode.appendChild(digestMethodNode);

		Element digestValueNode = document.createElementNS(
			DS_URL, DIG_VALUE_TAG);
		String digestValue = null;
		try {
			// Any digest or encoding failure is rethrown as an unchecked exception that keeps only
			// the message.
			digestValue = new String(Base64.encode(
				MessageDigest.getInstance("SHA-1").digest(
				cert.getMainCertificate().getEncoded())));
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage());
		}
		digestValueNode.appendChild(document.createTextNode(digestValue));
		certDigestNode.appendChild(digestValueNode);

		Element issuerSerialNode = document.createElementNS(
			XADES_URL, ISSUER_SERIAL_TAG);
		certNode.appendChild(issuerSerialNode);

		Element issuerNameNode = document.createElementNS(
			DS_URL, ISSUER_NAME_TAG);
		issuerNameNode.appendChild(document.createTextNode(
			cert.getIssuerCertificateChain().getMainCertificate()
			.getSubjectX500Principal().getName()));
		issuerSerialNode.appendChild(issuerNameNode);
  
		Element serialNumberNode = document.createElementNS(
			DS_URL, SERIAL_NUMBER_TAG);
		serialNumberNode.appendChild(document.createTextNode(
			cert.getMainCertificate().getSerialNumber().toString()));
		issuerSerialNode.appendChild(serialNumberNode);		
	}

	/**
	 * The signer is described without a URI, so its Cert element has no URI attribute.
	 */
	private void addSigningCertificate(PrivateKeyCertificateChain privKeyCertChain,
		Document document, Element signedPropsNode) {

		String SIGNING_CERT_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"SigningCertificate";

		Element signingCertNode = document.createElementNS(
			XADES_URL, SIGNING_CERT_TAG);
		signedPropsNode.appendChild(signingCertNode);
		addCertRef(privKeyCertChain, document, signingCertNode, null);
	}

	/**
	 * Writes the configured policy identifier, description, digest algorithm and digest verbatim;
	 * nothing here fetches or hashes the policy document.
	 */
	private void addSignaturePolicy(Document document,
		Element signedPropsNode) {

		String SIGN_POLICY_IDENT_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"SignaturePolicyIdentifier";
		String SIGN_POLICY_ID_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"SignaturePolicyId";
		String SIG_POL_ID_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"SigPolicyId";
		String IDENTIFIER_TAG = XADES_PREFIX+":Identifier";
		String DESCRIPTION_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"Description";
		String SIGN_POL_HASH_TAG = XADES_PREFIX+PREFIX_SEPARATOR+"SigPolicyHash";
		String DIG_METHOD_TAG = DS_PREFIX+PREFIX_SEPARATOR+"DigestMethod";
		String DIG_VALUE_TAG = DS_PREFIX+PREFIX_SEPARATOR+"DigestValue";
		String ALGORITHM_ATTR = "Algorithm";

		String IDENTIFIER_VALUE = getPolicyIdentifier();
		String DESCRIPTION_VALUE = getPolicyIdentifierDescription();
		String DIG_ALG_VALUE = getPolicyIdentifierAlgorithm();
		String HASH_VALUE = getPolicyIdentifierHash();

		Element signaturePolicyIdentifierNode = document.createElementNS(
			XADES_URL, SIGN_POLICY_IDENT_TAG);
		signedPropsNode.appendChild(signaturePolicyIdentifierNode);

		Element signaturePolicyIdNode = document.createElementNS(
			XADES_URL, SIGN_POLICY_ID_TAG);
		signaturePolicyIdentifierNode.appendChild(signaturePolicyIdNode);

		Element sigPolicyIdNode = document.createElementNS(
			XADES_URL, SIG_POL_ID_TAG);
		signaturePolicyIdNode.appendChild(sigPolicyIdNode);

		Element identifierNode = document.createElementNS(
			XADES_URL, IDENTIFIER_TAG);
		identifierNode.appendChild(document.createTextNode(
			IDENTIFIER_VALUE));
		sigPolicyIdNode.appendChild(identifierNode);

		Element descriptionNode = document.createElementNS(
			XADES_URL, DESCRIPTION_TAG);
		descriptionNode.appendChild(document.createTextNode(
			DESCRIPTION_VALUE));
		sigPolicyIdNode.appendChild(descriptionNode);

		Element sigPolicyHashNode = document.createElementNS(
			XADES_URL, SIGN_POL_HASH_TAG);
		signaturePolicyIdNode.appendChild(sigPolicyHashNode);

		Element digestMethodNode = document.createElementNS(
			DS_URL, DIG_METHOD_TAG);
		digestMethodNode.setAttribute(ALGORITHM_ATTR, DIG_ALG_VALUE);
		sigPolicyHashNode.appendChild(digestMethodNode);

		Element digestValueNode = document.createElementNS(
			DS_URL, DIG_VALUE_TAG);
		digestValueNode.appendChild(document.createTextNode(
			HASH_VALUE));
		sigPolicyHashNode.appendChild(digestValueNode);
	}
	
	/**
	 * These setters affect only signatures created after the call; signatures already in the list
	 * keep their values.
	 */
	public void setDigestAlgorithm(String value) {
		this.digestAlgorithm = value;
	}

	public void setSignatureAlgorithm(String value) {
		this.signatureAlgorithm = value;
	}

	public void setPolicyIdentifier(String value) {
		this.policyIdentifier = value;
	}

	public void setPolicyIdentifierAlgorithm(String value) {
		this.policyIdentifierAlgorithm = value;
	}

	public void setPolicyIdentifierHash(String value) {
		this.policyIdentifierHash = value;
	}

	public void setPolicyIdentifierDescription(String value) {
		this.policyIdentifierDescription = value;
	}

	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public String getPolicyIdentifier() {
		return policyIdentifier;
	}

	public String getPolicyIdentifierAlgorithm() {
		return policyIdentifierAlgorithm;
	}

	public String getPolicyIdentifierHash() {
		return policyIdentifierHash;
	}

	public String getPolicyIdentifierDescription() {
		return policyIdentifierDescription;
	}
	
	/**
	 * Copies the current content, so content must be set before any operation that clones.
	 */
	private Document getClonedDocument() throws ParserConfigurationException {
		return getClonedDocument(content.getDocument());		
	}
	
	/**
	 * Produces a deep copy by serializing and reparsing with namespace awareness. The copy has new
	 * nodes and no registered IDs. On an I/O or SAX error the problem is logged and null is
	 * returned.
	 */
	private Document getClonedDocument(Document document) throws ParserConfigurationException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		XMLUtils.outputDOM(document, bOut);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document clonedDoc = null;
		try {
			clonedDoc = factory.newDocumentBuilder().parse(
				new ByteArrayInputStream(bOut.toByteArray()));
		} catch (IOException ex) {
			ResourceUtils.getLogger().log(Level.SEVERE, "Error clonando documento",
				ex);
		} catch (SAXException ex) {
			ResourceUtils.getLogger().log(Level.SEVERE, "Error clonando documento",
				ex);
		}
		
		return clonedDoc;
	}
	
	private void addSignatureElementToDocument(XMLSignature xmlSign,
		Document document, boolean clone) {
		addSignatureElementToDocument(xmlSign.getElement(), document, clone);
	}
	
	/**
	 * With clone false the given node itself is moved under the root; it must already belong to
	 * this document.
	 */
	private void addSignatureElementToDocument(Node signatureElement,
		Document document, boolean clone) {
		if (clone) {
			// A deep import is required when the node belongs to another document, because
			// appendChild rejects foreign nodes.
			signatureElement = document.importNode(signatureElement, true);
		}
		// The signature always becomes the last child of the root element.
		document.getDocumentElement().appendChild(signatureElement);
	}	
	
	/**
	 * Namespace awareness is required, because the ds-prefixed XPath lookups and XMLSignature both
	 * match by namespace URI.
	 */
	private Document parseDom(InputStream input) throws IOException,
	        ParserConfigurationException, SAXException {
        DocumentBuilderFactory docBuilderFact = DocumentBuilderFactory.newInstance();
        docBuilderFact.setNamespaceAware(true);
        // Sin resolución de entidades externas
        docBuilderFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFact.setExpandEntityReferences(false);
        DocumentBuilder docBuilder = docBuilderFact.newDocumentBuilder();
        return docBuilder.parse(input);
    }	

    /**
     * The XPath call needs a namespace context element that binds "ds" to the XML Signature
     * namespace to evaluate the prefixed path.
     */
    private Element getSignatureElement(Document document) throws TransformerException {
        Element nscontext = XMLUtils.createDSctx(
        	document, DS_PREFIX, DS_URL);
        return (Element) XPathAPI.selectSingleNode(
        	document, SINGLE_SIGNATURE_PATH, nscontext);
    }
    
    /**
     * Returns all ds:Signature elements in document order, including nested ones.
     */
    private NodeList getSignatureElements(Document document) throws TransformerException {
        Element nscontext = XMLUtils.createDSctx(document, DS_PREFIX, DS_URL);
        return XPathAPI.selectNodeList(document, SIGNATURE_PATH, nscontext);
    }
    
    /**
     * Only an Id attribute with no namespace is handled.
     */
    protected void registerElementById(Element elementToSign) {
    	// Si no tiene Id se le asigna un UUID
		String existingId = elementToSign.getAttributeNS(null, Constants._ATT_ID);
		if (existingId == null || "".equals(existingId)) {
			elementToSign.setAttributeNS(null, Constants._ATT_ID, UUID.randomUUID().toString());
		}
		// Marking the attribute as an ID is what lets getElementById and "#id" references find
		// this element.
		elementToSign.setIdAttributeNS(null, Constants._ATT_ID, true);		
    }
    
    /**
     * Starts the recursive walk at the root element; the Document node itself carries no Id.
     */
    protected void registerAllElementsById(Document document) {
		Element documentElement = document.getDocumentElement();
		registerElementAndChildrenById(documentElement);
    }
    
    /**
     * Only elements that already have a non-empty Id are marked; unlike registerElementById, no
     * Ids are generated here.
     */
    protected void registerElementAndChildrenById(Element element) {
    	String existingId = element.getAttributeNS(null, Constants._ATT_ID);
    	if (existingId != null && ! "".equals(existingId)) {
    		element.setIdAttributeNS(null, Constants._ATT_ID, true);
    	}

    	NodeList children = element.getChildNodes();
    	for (int i = 0; i < children.getLength(); i++) {
    		Node currentChild = children.item(i);
    		try {
    			// Text, comment and other non-element children fail the cast and are skipped by
    			// the empty catch, so the recursion visits elements only.
    			registerElementAndChildrenById((Element)currentChild);    			
    		} catch (Exception e) {}
    	}
    }
    
    /**
     * Gives addLongTermSignature one path for both timestamp sources: a TimestampService or a
     * TimestampResponder.
     */
    private interface TSTokenRetriever {
		public TimestampTokenCertificateChain getToken(SignatureCertificateChain signChain) throws AuthorizationException, CommunicationException, BadFormatException;
    }

	private class TimestampServiceTokenRetriever implements TSTokenRetriever {

		private PrivateKeyCertificateChain privKeyCertChain;
		private char[] password;
		private TimestampService tsService;

		/**
		 * Keeps the caller's password array reference until the token request runs.
		 */
		public TimestampServiceTokenRetriever (PrivateKeyCertificateChain certChain, char[] pwd, TimestampService service) {
			this.privKeyCertChain = certChain;
			this.password = pwd;
			this.tsService = service;
		}

		/**
		 * The request is sent for the signature value inside the given chain.
		 */
		public TimestampTokenCertificateChain getToken(SignatureCertificateChain signChain) throws AuthorizationException, CommunicationException {
			return SignatureUtils.requestTSToken(signChain.getSignature(), tsService, privKeyCertChain, password);
		}
	}

	private class TimestampResponderTokenRetriever implements TSTokenRetriever {

		private TimestampResponder tsResponder;

		public TimestampResponderTokenRetriever (TimestampResponder responder) {
			this.tsResponder = responder;
		}

		/**
		 * Unlike the service retriever, the responder needs neither the key chain nor the
		 * password.
		 */
		public TimestampTokenCertificateChain getToken(SignatureCertificateChain signChain) throws AuthorizationException, CommunicationException, BadFormatException {
			return tsResponder.requestTSToken(signChain.getSignature());
		}
	}
    
}
