package com.syrinex.crypto.signature.data.impl;

import com.pelravex.utils.DateTimeUtils;
import com.pelravex.utils.ResourceUtils;
import com.syrinex.crypto.CryptoServiceProvider;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.impl.CertificateChainImpl;
import com.syrinex.crypto.certificate.status.data.CertificateStatusCertificateChain;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.impl.OCSPResponseCertificateChainImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampTokenCertificateChain;
import com.syrinex.crypto.signature.timestamp.data.impl.TimestampTokenCertificateChainImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.security.auth.x500.X500Principal;
import javax.xml.transform.TransformerException;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xpath.XPathAPI;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementación de la interfaz SignatureCertificateChain definida para las firmas
 * representadas por la clase XMLSignature.
 * 
 */
public class XMLSignatureCertificateChainImpl extends CertificateChainImpl
		implements SignatureCertificateChain {

	private static final String XADES_URL = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String XADES_PREFIX = "xades";
	private static final String DS_URL = "http://www.w3.org/2000/09/xmldsig#";
	private static final String DS_PREFIX = "ds";
	
	private static final String UNSIGNED_SIGNATURE_PROPERTIES = "UnsignedSignatureProperties";
	private static final String COMPLETE_CERTIFICATE_REFS = "CompleteCertificateRefs";
	private static final String COMPLETE_REVOCATION_REFS = "CompleteRevocationRefs";
	private static final String SIGNATURE_VALUE = "SignatureValue";
	private static final String SIGNATURE_TIME_STAMP = "SignatureTimeStamp";
	private static final String ATTRIBUTE_CERTIFICATE_REFS = "AttributeCertificateRefs";
	private static final String ATTRIBUTE_REVOCATION_REFS = "AttributeRevocationRefs";

	private XMLSignature signature;
	
	private boolean statusInfoAlreadyAdded = false;

	private static ArrayList<String> NODOS_DE_X = null;

	// Caché de 1 elemento.
	private static CertificateStatusCertificateChain lastCertStatusChain = null;
	private static TimestampTokenCertificateChain lastTsToken = null;
	private static byte[] lastDataRefs = null;
	
	/*
	 * Rellenar un ArrayList con los nodos de XAdES [X].
	 */
	static {
		// The position of each name matters. obtenerListadoXADESX2exp counts occurrences by index
		// into this list, so indices 0 to 5 must keep this order, and the count array there needs
		// one slot per entry. The capacity of 2 is only an initial size; the list holds six names.
		NODOS_DE_X = new ArrayList<String>(2);

		NODOS_DE_X.add(SIGNATURE_VALUE);
		NODOS_DE_X.add(SIGNATURE_TIME_STAMP);
		NODOS_DE_X.add(COMPLETE_CERTIFICATE_REFS);
		NODOS_DE_X.add(COMPLETE_REVOCATION_REFS);
		NODOS_DE_X.add(ATTRIBUTE_CERTIFICATE_REFS);
		NODOS_DE_X.add(ATTRIBUTE_REVOCATION_REFS);
	}

	/**
	 * Crea un objeto de la clase XMLSignatureCertificateChainImpl a partir de
	 * la cadena de certificados del firmante y el objeto XMLSignature que
	 * representa toda la firma.
	 * 
	 * @param signerCertChain
	 *            Certificado de firma contenido en la información clave de la
	 *            firma.
	 * 
	 * @param sign
	 *            Objeto XMLSignature representando la firma entera.
	 */
	public XMLSignatureCertificateChainImpl(X509Certificate[] signerCertChain,
			XMLSignature sign) {
		super(signerCertChain);
		this.signature = sign;
	}

	/**
	 * Verifica la firma.
	 * 
	 * @return Indicador de validez de la propia firma.
	 */
	public boolean verify() {
		boolean result;

		try {
			// Checks SignatureValue against the main certificate of this chain; a library error is
			// logged and reported as false.
			result = this.signature.checkSignatureValue(getMainCertificate());
		} catch (XMLSignatureException xse) {
			ResourceUtils.getLogger().log(Level.INFO, "Couldn't verify document", xse);
			result = false;
		}

		return result;
	}
	
	/**
	 * Obtiene el algoritmo de hash utilizado en el resumen de los datos firmados.
	 *
	 * @return OID correspondiente al algoritmo de hash utilizado por la firma
	 * para el resumen de los datos.
	 */
	public String getDigestAlgorithmOID() {
		try{
			Reference docReference = getDocumentReference();
			if (docReference == null) {
				return "";
			}
			
			// Returns the digest algorithm URI as found in the signature. An empty string is
			// returned when there is no reference or reading fails.
			String algorithm = docReference.getMessageDigestAlgorithm().getAlgorithmURI();
	
			return algorithm;
		} catch (Exception e){
			ResourceUtils.getLogger().log(Level.INFO, "Couldn't get content digest", e);
			return "";
		}
	}

	/**
     * Obtiene el algoritmo de encriptación utilizado en la generación de la
     * firma electrónica.
     *
     * @return OID correspondiente al algoritmo de encriptación utilizado por la
     * firma.
     */
	public String getEncryptionAlgorithmOID() {
		// This is the SignatureMethod URI as found in SignedInfo.
		return this.signature.getSignedInfo().getSignatureMethodURI();
	}

	/**
	 * Obtiene el objeto de la firma, el elemento raíz del árbol tipo DOM que
	 * exactamente representa la firma.
	 * 
	 * @return Objeto de la firma como elemento.
	 */
	public Element getSignatureElement() {
		return this.signature.getElement();
	}
	
	
	/**
	 * Para un nodo padre, obtiene nodos hijo especificados en un listado.
	 * Retorna esos nodos en una lista. Si tope != null y un hijo
	 * coincide con tope, entonces finaliza proceso y retorna lo encontrado hasta ese punto.
	 */
	private ArrayList<Element> obtenerNodos(Element padre, Element tope, ArrayList<NombreNodo> nombreHijos) {
		ArrayList<Element> resultado = new ArrayList<Element>();
		NodeList nodesHijos = padre.getChildNodes();
		for(int i=0;i<nodesHijos.getLength();i++){
			Node nodo = nodesHijos.item(i);
			if(nodo.getNodeType() == Node.ELEMENT_NODE){
				// Collection stops at the first element equal to tope, so only siblings before it
				// are gathered and later matches are ignored.
				if(tope!=null && tope.equals(nodo)) return resultado;
				if(nombreHijos.indexOf(new NombreNodo(nodo.getNamespaceURI(), nodo.getLocalName())) != -1) {
					resultado.add((Element)nodo);
				}
			}
		}
		
		return resultado;
	}
	
	private ArrayList<Element> obtenerListadoXADESX2exp(String esquemaXADES, Element nodoRefsOnly) {
		// El resultado se guarda en esta variable
		ArrayList<Element> resultado = new ArrayList<Element>(); 
		
		Element UnsignedSignaturePropertiesElement = (Element) nodoRefsOnly.getParentNode();
		// The node must sit directly under UnsignedSignatureProperties in the given namespace,
		// otherwise this throws.
		if(!new NombreNodo(esquemaXADES, UNSIGNED_SIGNATURE_PROPERTIES)
			.equals(new NombreNodo(UnsignedSignaturePropertiesElement.getNamespaceURI(), UnsignedSignaturePropertiesElement.getLocalName())))
		{
			throw new IllegalStateException("El nodo padre de RefsOnlyTimeStamp no es el nodo UnsignedSignatureProperties esperado según esquema");
		}
		
		// Obtener dentro de 'UnsignedSignaturePropertiesElement' y previo a 'nodoRefsOnly' los nodos 'CompleteCertificateRefs' y
		// 'CompleteRevocationRefs', anexarlos al resultado
		{
			ArrayList<NombreNodo> nodosABuscar = new ArrayList<NombreNodo>();
			nodosABuscar.add(new NombreNodo(esquemaXADES, COMPLETE_CERTIFICATE_REFS));
			nodosABuscar.add(new NombreNodo(esquemaXADES, COMPLETE_REVOCATION_REFS));

			ArrayList<Element> nodos = obtenerNodos(UnsignedSignaturePropertiesElement, nodoRefsOnly, nodosABuscar);
			resultado.addAll(nodos);
		}
		
		// resultado ahora contiene X2exp completo, chequear que cada elemento del listado es un nodo esperado
		// y que aparece el número de veces permitido.
		{
			int[] listaAparicion = new int[6]; // Inicializado con 0
			Iterator<Element> it = resultado.iterator();
			while (it.hasNext()) {
				Element el = it.next();
				int index = NODOS_DE_X.indexOf(el.getLocalName());
				listaAparicion[index]++;
			}
			
			// Only CompleteCertificateRefs and CompleteRevocationRefs are searched, so the data
			// for the refs-only timestamp must hold exactly one of each before the
			// RefsOnlyTimeStamp element. A second set, or a missing one, makes this throw.
			if(listaAparicion[0]!=0 || listaAparicion[1]!=0 || listaAparicion[2]!=1 || listaAparicion[3]!=1 || listaAparicion[4]>1 || listaAparicion[5]>1){
				throw new IllegalStateException("La cadena de nodos para el sellos de tiempo no es válida");
			}
		}

		return resultado;
	}
	
	private byte[] obtenerByte(ArrayList<Element> nodos) {
		// Null is returned for a null or empty list, and also when the canonical output is empty.
		if(nodos==null || nodos.size()==0) return null;
		
		Transforms t = new Transforms(nodos.get(0).getOwnerDocument());
		try {
			t.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
		} catch (TransformationException e) {
			throw new IllegalStateException("Error al hacer la transformación", e);
		}
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		
		Iterator<Element> it = nodos.iterator();
		while(it.hasNext()) {
			Element nodo = it.next();

			XMLSignatureInput xmlSignatureInput = new XMLSignatureInput(nodo);
			try {
				XMLSignatureInput resultado = t.performTransforms(xmlSignatureInput);
				bOut.write(resultado.getBytes());
			} catch (TransformationException ex) {
				throw new IllegalStateException("Error al hacer la transformación",
						ex);
			} catch (CanonicalizationException ex) {
				throw new IllegalStateException("Error al hacer la canonicalización",
						ex);
			} catch (IOException ex) {
				throw new IllegalStateException("Error I/O", ex);
			}			
		}
		
		if (bOut.size() > 0){
			return bOut.toByteArray();
		}else{
			return null;
		}
	}


	/**
	 * Para un nodo padre, obtiene el(los) nodo(s) hijo, si existe.
	 * 
	 * @param ns Puede ser null si es el mismo namespace de 'padre'
	 */
	private byte[] obtenerByteNodo(Element padre, String ns, String nombreHijos, boolean requerido) {
		NodeList nodesHijos = null;

		// A null namespace means the parent's own namespace.
		if(ns==null) ns = padre.getNamespaceURI();
		// getElementsByTagNameNS searches every descendant, not only direct children, so all
		// matches in the subtree are canonicalized and concatenated in document order.
		nodesHijos = padre.getElementsByTagNameNS(ns, nombreHijos);
		
		// With requerido true a missing node throws; otherwise null is returned.
		if(nodesHijos.getLength()==0){
			if(requerido) {
				throw new IllegalStateException("No existe el nodo buscado");
			} else {
				return null;
			}
		}else{
			Transforms t = new Transforms(padre.getOwnerDocument());
			try {
				t.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
			} catch (TransformationException e) {
				throw new IllegalStateException(e);
			}
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			
			for(int i=0; i<nodesHijos.getLength();i++){
				XMLSignatureInput xmlSignatureInput = new XMLSignatureInput(nodesHijos.item(i));

				try {
					XMLSignatureInput resultado = t.performTransforms(xmlSignatureInput);
					bOut.write(resultado.getBytes());
				} catch (TransformationException ex) {
					throw new IllegalStateException(ex);
				} catch (CanonicalizationException ex) {
					throw new IllegalStateException(ex);
				} catch (IOException ex) {
					throw new IllegalStateException(ex);
				}			
			}
			
			if (bOut.size() > 0){
				return bOut.toByteArray();
			}else{
				return null;
			}
		}
	}

	/**
	 * Obtiene la representación canónica (C14N) del nodo SignatureValue de
	 * la firma.
	 * 
	 * @return Contenido de la firma.
	 */
	public byte[] getSignature() {
		Document doc = signature.getDocument();
		boolean wasDetached = signature.getElement().getParentNode() == null;
		// A detached signature element is attached to the document root only while the node is
		// read, and removed again in finally.
		if (wasDetached) doc.getDocumentElement().appendChild(signature.getElement());
		try{
			return obtenerByteNodo(this.signature.getElement(), DS_URL, SIGNATURE_VALUE, true);
		} catch (Exception e){
			ResourceUtils.getLogger().log(Level.INFO, "Couldn't get content digest", e);
			return new byte[]{};
		} finally {
			if (wasDetached) doc.getDocumentElement().removeChild(signature.getElement());
		}
	}

	/**
	 * Obtiene el resumen de sólo la parte de contenido de la firma.
	 * 
	 * @return Resumen del contenido sin incluir información adicional ni
	 *         cabeceras.
	 */
	public byte[] getContentDigest() {
		try{
			Reference docReference = getDocumentReference();
			if(docReference != null){
				// Returns the DigestValue stored in the first reference, not a recomputed digest.
				return docReference.getDigestValue();
			}else{
				return new byte[]{};
			}
		} catch (Exception e){
			ResourceUtils.getLogger().log(Level.INFO, "Couldn't get content digest", e);
			return new byte[]{};
		}
	}

	/**
	 * Obtiene el atributo de validación de la firma, es decir, el estado del
	 * certificado que la firmó.
	 * 
	 * @return Estado del certificado en el momento de la firma.
	 */
	public CertificateStatusCertificateChain[] getMainCertificateStatusAttribute() {
		return getCertificateStatusAttribute(this);
	}

	/**
	 * Obtiene el código del programa que generó al firma.
	 * 
	 * @return Código de software.
	 */
	public String getSoftwareCode() {
		return "";
	}

	/**
	 * Obtiene el nombre del fabricante del software que generó la firma.
	 * 
	 * @return Nombre del fabricante del software.
	 */
	public String getSoftwareVendor() {
		return "";
	}

	/**
	 * Obtiene el nombre o identificador de la librería de la aplicación usada
	 * para generar la firma.
	 * 
	 * @return Nombre o identificador de la librería usada.
	 */
	public String getLibraryName() {
		return "";
	}
	
	/**
	 * Obtiene el nombre del fabricante de la librería usada para generar la
	 * firma.
	 * 
	 * @return Nombre del fabricante de la librería.
	 */
	public String getLibraryVendor() {
		return "";
	}

	private void addCompleteCertRefsAndValues(Document document, Element unSignedPropsNode) {
		final String COMPLETE_CERT_REFS_TAG = XADES_PREFIX + ':' + COMPLETE_CERTIFICATE_REFS;
		final String CERT_REFS_TAG = XADES_PREFIX + ':' + "CertRefs";
		final String CERTIFICATE_VALUES = XADES_PREFIX + ':' + "CertificateValues";
		
		Element completeCertRefsNode = document.createElementNS(XADES_URL, COMPLETE_CERT_REFS_TAG);
		unSignedPropsNode.appendChild(completeCertRefsNode);
		Element certRefsNode = document.createElementNS(XADES_URL, CERT_REFS_TAG);
		completeCertRefsNode.appendChild(certRefsNode);
		
		Element certValues = document.createElementNS(XADES_URL, CERTIFICATE_VALUES);
		unSignedPropsNode.appendChild(certValues);
		
		CertificateChain certChain = this;
		// The walk stops when a chain is its own issuer. It moves to the issuer before adding, so
		// the signer's own certificate is never added, only its issuers up to the self-issued one.
		while(!certChain.getIssuerCertificateChain().equals(certChain)){
			certChain = certChain.getIssuerCertificateChain();
			
			// The reference "#C" plus the serial number points to the Id "C" plus the same serial
			// written on the certificate value.
			SignedDataFacturae.addCertRef(certChain, document, certRefsNode,
					"#C" + certChain.getMainCertificate().getSerialNumber());
			addCertValue(certChain, document, certValues,
					"C" + certChain.getMainCertificate().getSerialNumber());
		}
	}
	
	private void addCertValue(CertificateChain cert, Document document, Element parentNode, String id) {
		final String ENCAP_CERT_VALUE_TAG = XADES_PREFIX + ':' + "EncapsulatedX509Certificate";
		Element encapCertNode = document.createElementNS(XADES_URL, ENCAP_CERT_VALUE_TAG);
		encapCertNode.setAttribute("Id", id);
		parentNode.appendChild(encapCertNode);
		try {
			String certEncoded = new String(Base64.encode(cert.getMainCertificate().getEncoded()));
			encapCertNode.appendChild(document.createTextNode(certEncoded));
		} catch (CertificateEncodingException ex) {
			// On an encoding failure the EncapsulatedX509Certificate element stays in the document
			// without text.
			ex.printStackTrace();
		}
	}
	
	/*
	 * Calcula el sello de tiempo para el estado de un certificado, usando una
	 * caché de 1 elemento.
	 */
	synchronized
	protected TimestampTokenCertificateChain timestampCertStatus(CertificateStatusCertificateChain certStatusCertChain, Element refsOnlyTSElem) 
	throws ServiceNotAvailableException, CommunicationException, AuthorizationException
	{
		TimestampTokenCertificateChain tsToken;
		
		ArrayList<Element> arreglo = obtenerListadoXADESX2exp(XADES_URL, refsOnlyTSElem);
		// Each node is canonicalized on its own and the results are concatenated in document
		// order. That byte sequence is what the timestamp covers, so node order changes the
		// result.
		byte[] dataRefs = obtenerByte(arreglo);

		// The cache fields are static and shared by every instance. The earlier token is reused
		// only when the status chain equals the previous one and the reference nodes of this
		// signature canonicalize to the same bytes that token covers.
		if(lastCertStatusChain!=null && lastCertStatusChain.equals(certStatusCertChain)
				&& Arrays.equals(lastDataRefs, dataRefs)) {
			tsToken = lastTsToken;
		} else {
			TimestampService tsService = CryptoServiceProvider.getTimestampService("Syrinex", "Timestamp Service");
			tsToken = com.syrinex.crypto.signature.utils.SignatureUtils.requestTSToken(
					dataRefs, tsService, ResourceUtils.getProperties().getString("timestamp.status.user"),
					ResourceUtils.getProperties().getString("timestamp.status.password").toCharArray());
			
			lastCertStatusChain = certStatusCertChain;
			lastTsToken = tsToken;
			lastDataRefs = dataRefs;
		}
		
		return tsToken;
	}
	
	// Añade las referencias y valores de revocación y el sello RefsOnlyTimeStamp.
	public void addCertificateStatusAttribute(CertificateStatusCertificateChain certStatusCertChain) {
		// Formato xsd:dateTime en UTC.
		final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'"; 
		
		// The guard is per instance: once a complete set has been added, later calls do nothing.
		if(statusInfoAlreadyAdded) return;
		
		Document doc = this.signature.getDocument();
		Element unsignedProps = null;
		Node lastUnsignedNode = null;
		try {
			ASN1OctetString octStr = new DEROctetString(
					certStatusCertChain.getEncoded());
			ResponseBytes respBytes = new ResponseBytes(
					OCSPObjectIdentifiers.id_pkix_ocsp_basic, octStr);
			// Status 0 is the successful OCSP response status. The basic response bytes are
			// wrapped in a full OCSPResponse, so both the digest and the encapsulated value cover
			// the complete response.
			OCSPResponseStatus respStatus = new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL);
			OCSPResponse ocspResp = new OCSPResponse(respStatus, respBytes);
			OCSPResp ocspResponse;
			Element ocspRespNode, ocspIdentifierNode, digestAlgAndValueNode,
					revValues, revRefs;
			
			unsignedProps = getUnsignedPropsElem();
			lastUnsignedNode = unsignedProps.getLastChild();

			// Nodes are appended in this order: CompleteCertificateRefs, CertificateValues,
			// CompleteRevocationRefs, RevocationValues, then RefsOnlyTimeStamp.
			addCompleteCertRefsAndValues(doc, unsignedProps);
			
			revRefs = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + COMPLETE_REVOCATION_REFS);
			unsignedProps.appendChild(revRefs);
			Element ocspRefsNode = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "OCSPRefs");
			revRefs.appendChild(ocspRefsNode);
			ocspRespNode = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "OCSPRef");
			ocspRefsNode.appendChild(ocspRespNode);
			ocspIdentifierNode = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "OCSPIdentifier");
			// The URI "#OCSP" plus the hash code must match the Id written on
			// EncapsulatedOCSPValue below, which uses the same hash code.
			ocspIdentifierNode.setAttribute("URI", "#OCSP"
					+ certStatusCertChain.hashCode());
			ocspRespNode.appendChild(ocspIdentifierNode);
			Element respIdElem = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "ResponderID");
			ocspIdentifierNode.appendChild(respIdElem);
			ocspResponse = new OCSPResp(ocspResp);
			BasicOCSPResp basicOCSP = (BasicOCSPResp) ocspResponse
					.getResponseObject();
			ResponderID respId = basicOCSP.getResponderId().toASN1Object();
			ASN1TaggedObject tagged = (ASN1TaggedObject) respId.toASN1Object();
			// ResponderID tag 1 is byName and tag 2 is byKey; any other tag leaves the ResponderID
			// element empty.
			switch (tagged.getTagNo()) {
			case 1:
				String valorResponder = X509Name.getInstance(tagged.getObject())
						.toString();
				// Se convierte el nombre al formato de X500Principal a través
				// de X509Principal.
				X509Principal certX509Principal = new X509Principal(
						valorResponder);
				// Going through X509Principal gives DER bytes that X500Principal accepts, and
				// getName() then yields the RFC 2253 string form.
				X500Principal cerX500Principal = new X500Principal(
						certX509Principal.getDEREncoded());
				valorResponder = cerX500Principal.getName();

				Element byNameElem = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "ByName");
				respIdElem.appendChild(byNameElem);
				byNameElem.appendChild(doc.createTextNode(valorResponder));
				break;
			case 2:
				ASN1OctetString keyHash = (ASN1OctetString) tagged.getObject();
				Element byKeyElem = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "ByKey");
				respIdElem.appendChild(byKeyElem);
				byKeyElem.appendChild(doc.createTextNode(
								new String(Base64.encode(keyHash.getOctets()))));
				break;
			}

			Element producedAtElem = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "ProducedAt");
			ocspIdentifierNode.appendChild(producedAtElem);
			// The format writes a literal Z, so the date is only correct when formatted in UTC.
			TimeZone tzUTC = TimeZone.getTimeZone("Etc/UTC");
			producedAtElem.appendChild(doc.createTextNode(
					DateTimeUtils.getStringDate(DATE_FORMAT, basicOCSP.getProducedAt(), tzUTC)));

			digestAlgAndValueNode = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "DigestAlgAndValue");
			ocspRespNode.appendChild(digestAlgAndValueNode);
			Element digestMethodElem = doc.createElementNS(DS_URL, DS_PREFIX + ':' + "DigestMethod");
			digestMethodElem.setAttribute("Algorithm", DS_URL + "sha1");
			digestAlgAndValueNode.appendChild(digestMethodElem);
			
			// SHA-1 is taken over the same encoded response that is Base64-encoded into
			// EncapsulatedOCSPValue, matching the sha1 DigestMethod declared above.
			String digestValue = new String(Base64.encode(MessageDigest
					.getInstance("SHA-1").digest(ocspResp.getEncoded())));
			Element digestValueElem = doc.createElementNS(DS_URL, DS_PREFIX + ':' + "DigestValue");
			digestValueElem.appendChild(doc.createTextNode((digestValue)));
			digestAlgAndValueNode.appendChild(digestValueElem);
			revValues = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "RevocationValues");
			unsignedProps.appendChild(revValues);
			Element ocspValuesNode = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "OCSPValues");
			revValues.appendChild(ocspValuesNode);
			ocspRespNode = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "EncapsulatedOCSPValue");
			ocspRespNode.setAttribute("Id", "OCSP" + certStatusCertChain.hashCode());
			ocspValuesNode.appendChild(ocspRespNode);
			
			String ocspEncoded = new String(Base64.encode(ocspResp.getEncoded()));
			ocspRespNode.appendChild(doc.createTextNode((ocspEncoded)));

			TimestampTokenCertificateChain tsToken;
			// This element must be appended before the timestamp is requested. It marks where the
			// collection of referenced nodes stops, and its parent must be
			// UnsignedSignatureProperties.
			Element refsOnlyTSElem = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "RefsOnlyTimeStamp");
			unsignedProps.appendChild(refsOnlyTSElem);
			
			tsToken = timestampCertStatus(certStatusCertChain, refsOnlyTSElem);
			Element refsOnlyEncapTSElem = doc.createElementNS(XADES_URL, XADES_PREFIX + ':' + "EncapsulatedTimeStamp");
			refsOnlyTSElem.appendChild(refsOnlyEncapTSElem);
			String tsTokenEncoded = new String(Base64.encode(tsToken.getEncoded()));
			refsOnlyEncapTSElem.appendChild(doc.createTextNode(tsTokenEncoded));

			// The flag is set only after every node is in place. If an exception interrupts, the
			// nodes appended by this call are removed, the flag stays false and the failure is
			// thrown to the caller, so a later call adds one complete set.
			statusInfoAlreadyAdded = true;
		} catch (Exception ex) {
			while (unsignedProps != null && unsignedProps.getLastChild() != lastUnsignedNode) {
				unsignedProps.removeChild(unsignedProps.getLastChild());
			}
			throw buildIllegalStateException(ex);
		}
	}

	/**
	 * Obtiene el estado del certificado indicado a partir de la respuesta
	 * OCSP incluida en la firma.
	 * 
	 * @return Estados del certificado encontrados en la firma.
	 */
	public CertificateStatusCertificateChain[] getCertificateStatusAttribute(
			CertificateChain certChain) {
		Document doc = signature.getDocument();
		OCSPResponseCertificateChain ocspRespChain;
		byte[] ocspData;
		OCSPResp ocspResp;
		List<CertificateStatusCertificateChain> certStatusCertChainList = new LinkedList<CertificateStatusCertificateChain>();

		boolean wasDetached = this.signature.getElement().getParentNode() == null;
		if (wasDetached)
			doc.getDocumentElement().appendChild(this.signature.getElement());
		try {
			// Only the first EncapsulatedOCSPValue inside this signature is read. The result
			// therefore holds at most one status, and none when that response has no status for
			// certChain.
			Element ocspElem = getSignatureSubelement("//xades:EncapsulatedOCSPValue");
			if (ocspElem == null)
				return new CertificateStatusCertificateChain[0];
			// This expects the element's first child to be the Base64 text, as
			// addCertificateStatusAttribute writes it.
			ocspData = Base64.decode(ocspElem.getFirstChild().getNodeValue()
					.getBytes());
			ocspResp = new OCSPResp(ocspData);
			ocspRespChain = new OCSPResponseCertificateChainImpl(
					(BasicOCSPResp) ocspResp.getResponseObject());
			if (ocspRespChain.getStatus(certChain) != null)
				certStatusCertChainList.add(ocspRespChain);
		} catch (Exception ex) {
			// Any decoding or parsing failure yields an empty array; the finally block still
			// detaches the element.
			ex.printStackTrace();
			return new CertificateStatusCertificateChain[0];
		} finally {
			if (wasDetached)
				doc.getDocumentElement().removeChild(this.signature.getElement());
		}
		CertificateStatusCertificateChain[] result = new CertificateStatusCertificateChain[certStatusCertChainList
				.size()];
		certStatusCertChainList.toArray(result);
		return result;
	}

	private Element getUnsignedPropsElem() throws TransformerException {
		final String UNSIGNED_PROPS_TAG = XADES_PREFIX + ':' + "UnsignedProperties";
		final String QUALIFYING_PROPS_TAG = XADES_PREFIX + ':' + "QualifyingProperties";
		final String UNSIGNED_SIGN_TAG = XADES_PREFIX + ':' + UNSIGNED_SIGNATURE_PROPERTIES;
		
		Document doc = signature.getDocument();
		boolean wasDetached = getSignatureElement().getParentNode() == null;

		// The element is attached so that the XPath lookups can reach it, and detached again
		// before returning.
		if (wasDetached)
			doc.getDocumentElement().appendChild(signature.getElement());

		Element unSignedSignaturePropsNode = getSignatureSubelement("//" + UNSIGNED_SIGN_TAG);
		// When UnsignedSignatureProperties is missing, UnsignedProperties and
		// UnsignedSignatureProperties are created under QualifyingProperties, which must already
		// exist.
		if (unSignedSignaturePropsNode == null) {
			Element qualifyingPropsElem = getSignatureSubelement("//" + QUALIFYING_PROPS_TAG);

			Element unsignedPropsElem = doc.createElementNS(XADES_URL, UNSIGNED_PROPS_TAG);
			qualifyingPropsElem.appendChild(unsignedPropsElem);

			unSignedSignaturePropsNode = doc.createElementNS(XADES_URL, UNSIGNED_SIGN_TAG);
			unsignedPropsElem.appendChild(unSignedSignaturePropsNode);
		}

		if (wasDetached)
			doc.getDocumentElement().removeChild(signature.getElement());

		return unSignedSignaturePropsNode;
	}
	
	/**
	 * Inserta un sello de tiempo a la firma.
	 */
	public void addTimestampTokenAttribute(TimestampTokenCertificateChain tsTokenCertChain) {
		Document doc = signature.getDocument();
		try{
			Element encapTS;
			final String TS_TAG = XADES_PREFIX + ':' + SIGNATURE_TIME_STAMP;
			final String ENCAP_TS_TAG = XADES_PREFIX + ':' + "EncapsulatedTimeStamp";

			Element unsignedProps = getUnsignedPropsElem();

			Element signTSElem = doc.createElementNS(XADES_URL, TS_TAG);
			unsignedProps.appendChild(signTSElem);
			encapTS = doc.createElementNS(XADES_URL, ENCAP_TS_TAG);
			signTSElem.appendChild(encapTS);

			String tsTokenEncoded = new String(Base64.encode(tsTokenCertChain.getEncoded()));
			encapTS.appendChild(doc.createTextNode(tsTokenEncoded));
		} catch (TransformerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Obtiene un sello de tiempo para la firma.
	 * 
	 * @return Sello de tiempo sobre la firma.
	 */
	public TimestampTokenCertificateChain[] getTimestampTokenAttributes() {
		Document doc = this.signature.getDocument();
		byte[] tsTokenData;
		TimeStampToken tsToken;
		TimestampTokenCertificateChain tsTokenCertChain;
		CMSSignedData cmsSignedData;

		boolean wasDetached = signature.getElement().getParentNode() == null;
		if (wasDetached)
			doc.getDocumentElement().appendChild(signature.getElement());

		try {
			Element tsTokenElem = getSignatureSubelement("//xades:SignatureTimeStamp");
			if (tsTokenElem == null)
				return new TimestampTokenCertificateChain[0];
			// Reads the text of the first child of the first child, the EncapsulatedTimeStamp
			// shape written by addTimestampTokenAttribute; a whitespace node in between would
			// break this path. Only the first SignatureTimeStamp is returned.
			tsTokenData = Base64.decode(tsTokenElem.getFirstChild()
					.getFirstChild().getNodeValue().getBytes());
			cmsSignedData = new CMSSignedData(tsTokenData);
			tsToken = new TimeStampToken(cmsSignedData);
			tsTokenCertChain = new TimestampTokenCertificateChainImpl(tsToken);

			TimestampTokenCertificateChain[] result = new TimestampTokenCertificateChain[1];
			result[0] = tsTokenCertChain;

			return result;
		} catch (Exception ex) {
			ex.printStackTrace();

			return new TimestampTokenCertificateChain[0];
		} finally {
			if (wasDetached)
				doc.getDocumentElement().removeChild(this.signature.getElement());
		}
	}
	
	/**
	 * Obtiene la Reference correspondiente al contenido de la firma, o null si
	 * la firma no tiene referencias.
	 */
	private Reference getDocumentReference() throws XMLSecurityException{
		// The first Reference of SignedInfo is taken as the content reference.
		if(signature.getSignedInfo().getLength()==0){
			return null;
		}else{			
			return signature.getSignedInfo().item(0);		
		}
	}

	// Nombre de un nodo: namespace y nombre local.
	class NombreNodo {
		private String namespace;
		private String localname;

		public NombreNodo(String namespace, String localname)
		{
			this.namespace = namespace;
			this.localname = localname;
		}

		@Override
		public boolean equals(Object obj) {
			// Instances are compared only through equals, as indexOf does, and hashCode is not
			// overridden. A null namespace matches only another null namespace.
			if(obj instanceof NombreNodo) {
				NombreNodo nodo = (NombreNodo) obj;
				if(namespace==null) {
					if(nodo.namespace!=null) return false;
				}else {
					if(!namespace.equals(nodo.namespace)) return false;
				}
				if(localname.equals(nodo.localname)) return true;
			}
			
			return false;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getLocalname() {
			return localname;
		}
	}
	
	private Element getSignatureSubelement(String path) throws TransformerException
	{
	    Document doc = signature.getDocument();
		// Binds the xades prefix used in the paths passed in.
		Element nscontext = XMLUtils.createDSctx(doc, XADES_PREFIX, XADES_URL);
	    Element signElement = getSignatureElement();		
		// The XPath runs from the document, so a detached signature element must be attached first
		// for its nodes to be found.
		NodeList elements = XPathAPI.selectNodeList(doc, path, nscontext);
	
		for(int i = 0; i<elements.getLength(); i++)
		{
			try{
				Element candidate = (Element)elements.item(i);
			
				Element currentElem = candidate;
				// Walks up from the match, and a candidate is returned only if this signature
				// element is the candidate or one of its ancestors, so matches in other signatures
				// of the same document are skipped. Reaching the Document node makes the cast
				// throw, which discards the candidate.
				while(currentElem != null) {				
					if(currentElem.equals(signElement))
						return candidate;
					else
						currentElem = (Element)currentElem.getParentNode();
				}			
			} catch(ClassCastException ex){
				// El nodo o un ascendiente no es un elemento; se descarta.
			}
		}
		return null;
	}
}
