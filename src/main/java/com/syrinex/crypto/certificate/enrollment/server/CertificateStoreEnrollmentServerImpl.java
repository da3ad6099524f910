/*
 * Manages a key store of RSA keys for certificate enrollment. It creates key pairs with
 * self-signed X.509 certificates and turns them into PKCS#10 requests, which are either written to
 * a stream or sent as zip bodies over HTTP to the URL in the pkcs10 property. It then installs the
 * chain that the server returns. buildPrivateCertificationChain and
 * doGetSelfSignedCertificateChains recognise self-signed entries by a stored chain of exactly one
 * certificate under a random numeric alias, and each method here that calls setKeyEntry on the
 * shared keyStore calls saveStore right after. The expected order is: create a self-signed entry,
 * send its request, poll the pkcs7 URL by public-key hash, read the PKCS#7 response into a
 * temporary chain, then accept it, which rewrites the same alias with the ordered chain. An inner
 * SAX handler pulls subject and extension values out of XML carried in a signed S/MIME file, and
 * an inner DataSource keeps content in a byte array.
 */
package com.syrinex.crypto.certificate.enrollment.server;

import com.pelravex.ca.generation.key.KeysGenerator;
import com.pelravex.ca.generation.key.RSAKeyGenerator;
import com.pelravex.ca.message.cms.CMSHelper;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.data.impl.PrivateKeyCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.CertificateStoreEnrollmentService;
import com.syrinex.crypto.certificate.enrollment.data.SelfSignedCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.TemporalPrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.data.impl.SelfSignedCertificateChainImpl;
import com.syrinex.crypto.certificate.enrollment.data.impl.TemporalPrivateKeyCertificateChainImpl;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.exception.RemoteSevereException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.utils.CipherUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataSource;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERGeneralString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>Implementaci&oacute;n del servicio de servidor de env&iacute;o de solicitudes a
 * la autoridad de certificaci&oacute;n de la PKI.</p>
 */
public class CertificateStoreEnrollmentServerImpl extends CertificateStoreEnrollmentServer{

    /**
     * Extension whose UTF8String value acts as the request localizator: it becomes a PKCS#10
     * attribute, the localizator HTTP request property and part of every zip entry name built by
     * the buildXxxEntryName helpers.
     */
    private static final String LOCALIZATOR_OID = "1.3.6.1.4.1.18332.19";
    /**
     * Added with QUALIFIED_CERT_LIMIT_OID to certificates of the qualified types; its presence in
     * a certificate is what makes doSendCertificationRequestToCA add the qualified attributes.
     */
    private static final String QUALIFIED_CERT_OID = "1.3.6.1.4.1.18332.40";
    private static final String QUALIFIED_CERT_LIMIT_OID = "1.3.6.1.4.1.18332.41";
    /**
     * Four registrator OIDs are formed from this prefix by appending 1 to 4, e.g. the prefix plus
     * "2"; the trailing dot keeps the suffix a separate arc.
     */
    private static final String REGISTRATOR_OID_PREFIX = "1.3.6.1.4.1.18332.42.";
    /**
     * This OID text starts with QUALIFIED_CERT_LIMIT_OID, so the startsWith filter in
     * renewAndSubmitCertificateChain drops it too, and it only returns through the CATCERT_4
     * branch there.
     */
    private static final String PKCS15_OID = "1.3.6.1.4.1.18332.41.1";

    /**
     * Hands password, store file name, store type and provider to the superclass constructor; this
     * class adds no state of its own.
     */
    public CertificateStoreEnrollmentServerImpl(final String password, final String storeFileName, final String storeType, final String provider) throws UnrecoverableKeyException, NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        super(password, storeFileName, storeType, provider);
    }

    /**
     * Variant that leaves store type and provider to the superclass.
     */
    public CertificateStoreEnrollmentServerImpl(final String password, final String storeFileName) {
        super(password, storeFileName);
    }

    /**
     * Produces a fresh RSA pair of keySize bits; the private creator and renewal pass 2048, the
     * public creator passes the caller's size.
     */
    private KeyPair generateKeyPair(final int keySize) {
        final KeysGenerator keysGen = new RSAKeyGenerator();
        return keysGen.createKeyPair(keySize);
    }

    /**
     * <p>Construye un DN a partir de campos y valores para uso en una petici&oacute;n de certificado</p>
     * @param subjectOrder
     * @param subjectValues
     * @return DN
     */
    private X509Principal buildSubjectPrincipal(final List subjectOrder, final Map subjectValues) {
        // Only OIDs listed in subjectOrder are used, in list order, and each element must be a
        // DERObjectIdentifier or the cast fails. Because the values go into a Hashtable, an OID
        // with no entry in subjectValues gives a null value and put throws NullPointerException. A
        // duplicated OID yields two name components that share one value.
        final Iterator subjectOrderIt = subjectOrder.iterator();
        final Vector subjectOrderResult = new Vector(subjectOrder.size());
        final Hashtable subjectValuesResult = new Hashtable();
        while (subjectOrderIt.hasNext()) {
            final DERObjectIdentifier oid = (DERObjectIdentifier) subjectOrderIt.next();
            subjectOrderResult.add(oid);
            subjectValuesResult.put(oid, subjectValues.get(oid));
        }
        return new X509Principal(subjectOrderResult, subjectValuesResult);
    }

    /**
	 * <p>Crea un par de claves, genera un certificado autofirmado, lo
	 * guarda en el almac&eacute;n de claves y certificados y devuelve la referencia
	 * a 
	 * {@link SelfSignedCertificateChainImpl SelfSignedCertificateChainImpl}</p>
	 * @param subjectOrder
	 * @param subjectValues
	 * @param extensionOrder
	 * @param extensionValues
	 * @param password contrase&ntilde;a para proteger la clave privada
	 * @param type tipo de firma (0 para usuario, 1 para cualificado o 2 para pkcs15)
	 * @return referencia al almac&eacute;n autofirmado que se ha creado
	 */
    protected SelfSignedCertificateChain createSelfSignedCertificateChain(final List subjectOrder, final Map subjectValues, final List extensionOrder, final Map extensionValues, final String password, final int type) {
        // Every exception in the body, checked key store errors included, is passed to
        // buildIllegalStateException and the result is thrown, so callers see no checked
        // exceptions from this method.
        try {

	        // =======================================================
	        // Generates the DN
	        // =======================================================
            final X509Principal x509Principal = buildSubjectPrincipal(subjectOrder, subjectValues);

	        // =======================================================
	        // Generates the keypair
	        // =======================================================
            final KeyPair keyPair = generateKeyPair(2048);

	        // =======================================================
	        // Populates the certificate template
	        // =======================================================
            final X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
            // BigInteger(20, rnd) is uniform over 0 to 2^20 - 1, i.e. 0 to 1048575, so serial
            // numbers are small and zero is possible.
            v3CertGen.setSerialNumber(new BigInteger(20, new Random()));
            v3CertGen.setIssuerDN(x509Principal);
            // Backdates validity 30 days: 30*24*60*60*1000 = 2,592,000,000 ms, which exceeds
            // Integer.MAX_VALUE (2,147,483,647), so the first factor is cast to long before
            // multiplying to avoid int overflow.
            v3CertGen.setNotBefore(new Date(System.currentTimeMillis() - (long) 30 * 24 * 60 * 60 * 1000));
            // One year ahead is 365*24*60*60*1000 = 31,536,000,000 ms; the long cast on the second
            // factor promotes the whole product before it could overflow.
            v3CertGen.setNotAfter(new Date(System.currentTimeMillis() + 365 * (long) 24 * 60 * 60 * 1000));
            v3CertGen.setSubjectDN(x509Principal);
            v3CertGen.setPublicKey(keyPair.getPublic());
            v3CertGen.setSignatureAlgorithm("SHA256WithRSAEncryption");

        	// =======================================================
        	// Populates certificate's extensions
        	// =======================================================
            final Iterator extIt = extensionOrder.iterator();
            while (extIt.hasNext()) {
                final String extOID = (String) extIt.next();
                final String extValue = (String) extensionValues.get(extOID);
                v3CertGen.addExtension(extOID, false, new DERUTF8String(extValue));
            }
            // Both qualified types receive the fixed qualified and usage-limit texts; CATCERT_4
            // additionally receives the PKCS15 marker just below. Other type values add nothing
            // beyond the caller's extensions.
            if (type == QUALIFIED || type == CATCERT_4) {
            	v3CertGen.addExtension(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_OID), false, new DERUTF8String("Certificado reconocido"));
            	v3CertGen.addExtension(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_LIMIT_OID), false, new DERUTF8String("Limitado su uso a Dispositivos Seguros de Creaci\u00f3n de Firma homologados por ANF AC"));
            }
            if (type == CATCERT_4) {
            	v3CertGen.addExtension(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.PKCS15_OID), false, new DERUTF8String("PKCS#15 v.1.1"));
            }

            // =======================================================
            // Generates the X509 Certificate
            // =======================================================
            final X509Certificate cert = v3CertGen.generateX509Certificate(keyPair.getPrivate());

            // =======================================================
            // Selects a random store entry alias
            // =======================================================
            String alias = String.valueOf((int) (Math.random() * 100000));
            while (keyStore.containsAlias(alias)) {
                alias = String.valueOf((int) (Math.random() * 100000));
            }

            // =======================================================
            // Persists the new keypair and certificates
            // =======================================================
            final Certificate[] chain = new Certificate[1];
            chain[0] = cert;
            // The private key is stored under the caller's password; the same password is needed
            // later by getPrivateKey and doAcceptTemporalPrivateKeyCertificateChain.
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), password.toCharArray(), chain);

            // =======================================================
            // return the value object
            // =======================================================
            final SelfSignedCertificateChain selfSignedCertificate = new SelfSignedCertificateChainImpl(keyStore, alias, this);
            saveStore();

            return selfSignedCertificate;
        } catch (final Exception ex) {
        	throw buildIllegalStateException(ex);
        }
    }

    /**
     * Loads the private key with the given password, so a wrong password fails here before
     * anything is written. It copies the certificate's subject DN and every non-critical extension
     * into PKCS#10 attributes, and signs with the certificate's own signature algorithm name. The
     * DER request is written to pkcs10Request, which is left open for the caller.
     */
    protected void doSaveCertificationRequest(final SelfSignedCertificateChain selfSignedCertificateChain, final char[] password, final OutputStream pkcs10Request) throws UnrecoverableKeyException, Exception {
        final PrivateKey privKey = selfSignedCertificateChain.getPrivateKey(password);
        PKCS10CertificationRequest pkcs10 = null;
        
        // =================================================================
        // Read the certificate and extract it's DN and extensions
        // =================================================================
        final X509Certificate mainCert = selfSignedCertificateChain.getMainCertificate();
		// Re-reads the subject from its DER encoding so the request keeps the certificate's exact
		// name components and order.
		final X509Principal x509Principal = new X509Principal(mainCert.getSubjectX500Principal().getEncoded());

		final DEREncodableVector attribsVector = new DEREncodableVector();
		// getNonCriticalExtensionOIDs returns null when the certificate has no extensions, hence
		// the null check; in that case the attribute set is empty.
		final Set extOIDs = mainCert.getNonCriticalExtensionOIDs(); 
		if (extOIDs != null) {
			final Iterator oidsIt = extOIDs.iterator();
			while (oidsIt.hasNext()) {
				final String oid = (String) oidsIt.next();
				// getExtensionValue returns a DER OCTET STRING that wraps the real value, so two
				// decodes are needed: first the octet string, then the object inside it. Here the
				// inner object is used as the attribute value directly, not wrapped in a SET as
				// the send path does.
				final byte[] dataOS = mainCert.getExtensionValue(oid);
				final ASN1InputStream asn1Input = new ASN1InputStream(dataOS);
				final DEROctetString derOS = (DEROctetString) asn1Input.readObject();
				final ASN1InputStream asn1Input2 = new ASN1InputStream(derOS.getOctets());
				addAttribute(new DERObjectIdentifier(oid), 
							asn1Input2.readObject(),
							attribsVector);
			}
		}
		// All collected attribute sequences become the request's attribute SET; with no extensions
		// it is an empty set.
		final ASN1Set attributes = new DERSet(attribsVector);
		
		// =================================================================
		// Builds a request with the private key pair
		// =================================================================
		pkcs10 = new PKCS10CertificationRequest(mainCert.getSigAlgName(),
											x509Principal ,
											mainCert.getPublicKey(),
											attributes,
											privKey);
        // Saves the request
        pkcs10Request.write(pkcs10.getEncoded());
    }

    /**
     * Builds a {@link PrivateKeyCertificateChainImpl PrivateKeyCertificateChainImpl }
     */
    protected PrivateKeyCertificateChain buildPrivateCertificationChain(final String alias) {
        // The alias must name a key entry that has a certificate chain. A chain of exactly one
        // certificate is wrapped as self-signed; longer chains go to the superclass builder. A
        // KeyStoreException is converted through buildIllegalStateException.
        try {
            PrivateKeyCertificateChain certChain;
            if (keyStore.getCertificateChain(alias).length == 1) {
                certChain = new SelfSignedCertificateChainImpl(keyStore, alias, this);
   	        } else
            	certChain = super.buildPrivateCertificationChain(alias);
            return certChain;
        } catch (final KeyStoreException keyEx) {
        	throw buildIllegalStateException(keyEx);
        }
    }

	/**
	 * Reads a signed S/MIME file, parses the signed content as XML with PKCS10ContentHandler and
	 * creates a self-signed entry from the subject and extensions found. recognized selects
	 * QUALIFIED, otherwise EXPORTABLE. SAX and CMS failures become BadFormatException; other
	 * exceptions, including file errors, propagate.
	 */
	protected SelfSignedCertificateChain doCreateSelfSignedCertificateChain(final String fileName, final String password, final boolean recognized) throws FileNotFoundException, IOException, BadFormatException, Exception {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		// No external entities are resolved while parsing
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        final FileInputStream fileInput = new FileInputStream(fileName);
		try {
			// ================================================================
			// Reads a PKCS#10 from a S/MIME message
			// ================================================================
			final CMSSignedData signedData = CMSHelper.readFromMime(fileInput);

			// ================================================================
			// Obtain the content of the signed data
			// ================================================================
	        final InputStream bIn = CMSHelper.getSignedDocumentStream(signedData);

	        // Cierra el fichero anterior
	        fileInput.close();
	
	        // ================================================================
	        // Obtiene subject y extensiones a partir del contenido del mensaje
	        // ================================================================
			final SAXParser saxParser = factory.newSAXParser();
	        // The handler fills its lists while parsing; nothing is read from it until parse
	        // returns.
	        final XMLReader xmlReader = saxParser.getXMLReader();
	        final PKCS10ContentHandler pkcs10Handler = new PKCS10ContentHandler();
	        xmlReader.setContentHandler(pkcs10Handler);
	        final InputSource is = new InputSource(bIn);
	        xmlReader.parse(is);
	        // Maps the boolean onto the two type constants that createSelfSignedCertificateChain
	        // understands.
	        int type = EXPORTABLE;
	        if (recognized)
	        	type = QUALIFIED;
	        // Subject OIDs arrive as DERObjectIdentifier and extension OIDs as String, which are
	        // the element types createSelfSignedCertificateChain casts to.
	        return createSelfSignedCertificateChain(pkcs10Handler.subjectOIDs, pkcs10Handler.subjectValues, pkcs10Handler.extensionOIDs, pkcs10Handler.extensionValues, password, type);
		} catch (final SAXException ex) {
			// Malformed XML is reported as a format problem rather than a parser error.
			throw new BadFormatException(ex);
		} catch (final CMSException ex) {
			// A file that is not valid signed S/MIME is reported the same way.
			throw new BadFormatException(ex);
		}
	}
	
	/**
	 * Same flow as the plain-file variant, but the file is first decrypted in full into memory
	 * with CipherUtils under passworddecrypt, and parsing then works from those in-memory bytes.
	 */
	protected SelfSignedCertificateChain doCreateSelfSignedCertificateChain(final String fileNameEncrypt, final String passworddecrypt, final String password, final boolean recognized) throws FileNotFoundException, IOException, BadFormatException, Exception {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		// No external entities are resolved while parsing
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        final FileInputStream fileInput = new FileInputStream(fileNameEncrypt);
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final CipherUtils utils = new CipherUtils();
        utils.decrypt(passworddecrypt, fileInput, bout);
        bout.flush();

        // The sibling name is the input name with a trailing tilde, e.g. req.enc gives req.enc~;
        // that file is removed again right after it is written.
        final FileOutputStream fileOutPut = new FileOutputStream(fileNameEncrypt + '~');
        IOUtils.write(bout.toByteArray(), fileOutPut);
        fileOutPut.flush();
        fileOutPut.close();
        new File(fileNameEncrypt + '~').delete();

        fileInput.close();
        // Parsing reads a fresh copy of the decrypted bytes; closing a ByteArrayOutputStream has
        // no effect, so the earlier toByteArray result stays valid.
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(bout.toByteArray());
        bout.close();
		try {
			// ================================================================
			// Reads a PKCS#10 from a S/MIME message
			// ================================================================
			final CMSSignedData signedData = CMSHelper.readFromMime(inputStream);

			// ================================================================
			// Obtain the content of the signed data
			// ================================================================
	        final InputStream bIn = CMSHelper.getSignedDocumentStream(signedData);

	        // Cierra el fichero anterior
	        inputStream.close();

	        // ================================================================
	        // Obtiene subject y extensiones a partir del contenido del mensaje
	        // ================================================================
			final SAXParser saxParser = factory.newSAXParser();
	        final XMLReader xmlReader = saxParser.getXMLReader();
	        final PKCS10ContentHandler pkcs10Handler = new PKCS10ContentHandler();
	        xmlReader.setContentHandler(pkcs10Handler);
	        final InputSource is = new InputSource(bIn);
	        xmlReader.parse(is);
	        // As in the plain-file variant, recognized picks QUALIFIED, otherwise EXPORTABLE.
	        int type = EXPORTABLE;
	        if (recognized)
	        	type = QUALIFIED;
	        return createSelfSignedCertificateChain(pkcs10Handler.subjectOIDs, pkcs10Handler.subjectValues, pkcs10Handler.extensionOIDs, pkcs10Handler.extensionValues, password, type);
		} catch (final SAXException ex) {
			throw new BadFormatException(ex);
		} catch (final CMSException ex) {
			throw new BadFormatException(ex);
		}
	}

	/**
	 * Decrypting variant where the caller passes the certificate type directly instead of a
	 * boolean; it is handed unchanged to createSelfSignedCertificateChain.
	 */
	protected SelfSignedCertificateChain doCreateSelfSignedCertificateChain(final String fileNameEncrypt, final String passworddecrypt, final String password, final int type) throws FileNotFoundException, IOException, BadFormatException, Exception {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		// No external entities are resolved while parsing
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        final FileInputStream fileInput = new FileInputStream(fileNameEncrypt);
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        final CipherUtils utils = new CipherUtils();
        utils.decrypt(passworddecrypt, fileInput, bout);
        bout.flush();

        final FileOutputStream fileOutPut = new FileOutputStream(fileNameEncrypt + '~');
        IOUtils.write(bout.toByteArray(), fileOutPut);
        fileOutPut.flush();
        fileOutPut.close();
        new File(fileNameEncrypt + '~').delete();

        fileInput.close();
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(bout.toByteArray());
        bout.close();
		try {
			// ================================================================
			// Reads a PKCS#10 from a S/MIME message
			// ================================================================
			final CMSSignedData signedData = CMSHelper.readFromMime(inputStream);

			// ================================================================
			// Obtain the content of the signed data
			// ================================================================
	        final InputStream bIn = CMSHelper.getSignedDocumentStream(signedData);

	        // Cierra el fichero anterior
	        inputStream.close();

	        // ================================================================
	        // Obtiene subject y extensiones a partir del contenido del mensaje
	        // ================================================================
			final SAXParser saxParser = factory.newSAXParser();
	        final XMLReader xmlReader = saxParser.getXMLReader();
	        final PKCS10ContentHandler pkcs10Handler = new PKCS10ContentHandler();
	        xmlReader.setContentHandler(pkcs10Handler);
	        final InputSource is = new InputSource(bIn);
	        xmlReader.parse(is);
	        // Any type value is accepted; only QUALIFIED and CATCERT_4 change the extensions
	        // added.
	        return createSelfSignedCertificateChain(pkcs10Handler.subjectOIDs, pkcs10Handler.subjectValues, pkcs10Handler.extensionOIDs, pkcs10Handler.extensionValues, password, type);
		} catch (final SAXException ex) {
			throw new BadFormatException(ex);
		} catch (final CMSException ex) {
			throw new BadFormatException(ex);
		}
	}

    /**
     * Differs from createSelfSignedCertificateChain: the key size is chosen by the caller,
     * validity starts now, the signature is SHA-1 with RSA, extension OIDs must be
     * DERObjectIdentifier with ready-made DEREncodable values, no type extensions are added, and
     * checked exceptions propagate unwrapped.
     */
    protected SelfSignedCertificateChain doCreateSelfSignedCertificateChain(final int keySize,
                                                                     final List subjectOrder,
                                                                     final Map subjectValues,
                                                                     final List extensionOrder,
                                                                     final Map extensionValues,
                                                                     final char[] password) throws Exception {

	        // =======================================================
	        // Generates the DN
	        // =======================================================
            final X509Principal x509Principal = buildSubjectPrincipal(subjectOrder, subjectValues);
	
	        // =======================================================
	        // Generates the key pair
	        // =======================================================
            final KeyPair keyPair = generateKeyPair(keySize);
	
	        // =======================================================
	        // Populates the certificate template
	        // =======================================================
            final X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
            // Same 20-bit random serial range as the other creator, 0 to 1048575.
            v3CertGen.setSerialNumber(new BigInteger(20, new Random()));
            v3CertGen.setIssuerDN(x509Principal);
            // No backdating here, unlike the other two certificate builders, which start validity
            // 30 days in the past.
            v3CertGen.setNotBefore(new Date(System.currentTimeMillis()));
            v3CertGen.setNotAfter(new Date(System.currentTimeMillis() + 365 * (long) 24 * 60 * 60 * 1000));
            v3CertGen.setSubjectDN(x509Principal);
            v3CertGen.setPublicKey(keyPair.getPublic());
            v3CertGen.setSignatureAlgorithm("SHA1WithRSAEncryption");

	        // ===========================================================
	        // Populates certificate's extensions
	        // ===========================================================
            final Iterator extIt = extensionOrder.iterator();
            // Values are used as given, without the UTF8String wrapping the String-based creator
            // applies, and all are marked non-critical.
            while (extIt.hasNext()) {
                final DERObjectIdentifier extOID = (DERObjectIdentifier) extIt.next();
                final DEREncodable extValue = (DEREncodable) extensionValues.get(extOID);
                v3CertGen.addExtension(extOID, false, extValue);
            }

            final X509Certificate cert = v3CertGen.generateX509Certificate(keyPair.getPrivate());

            // Random alias between 0 and 99999, retried until unused, as in the other creators.
            String alias = String.valueOf((int) (Math.random() * 100000));
            while (keyStore.containsAlias(alias)) {
                alias = String.valueOf((int) (Math.random() * 100000));
            }

            // One-certificate chain so the entry is later recognised as self-signed.
            final Certificate[] chain = new Certificate[1];
            chain[0] = cert;
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), password, chain);

            final SelfSignedCertificateChain selfSignedCertificate = new SelfSignedCertificateChainImpl(keyStore, alias, this);
            // Saved only after the entry and the value object exist; a failure here leaves the new
            // entry in the in-memory store.
            saveStore();

            return selfSignedCertificate;
    }

    /**
     * Walks every alias and keeps key entries whose chain has exactly one certificate, in the
     * store's enumeration order; an empty store or one with no such entries gives an empty array.
     */
    public SelfSignedCertificateChain[] doGetSelfSignedCertificateChains() throws Exception {
        final LinkedList selfSignedKeys = new LinkedList();
        final Enumeration aliasEnum = keyStore.aliases();
        while (aliasEnum.hasMoreElements()) {
            final String alias = (String) aliasEnum.nextElement();
            if (keyStore.isKeyEntry(alias) && keyStore.getCertificateChain(alias).length == 1) {
                final SelfSignedCertificateChain selfSignedChain = new SelfSignedCertificateChainImpl(keyStore, alias, this);
            	selfSignedKeys.add(selfSignedChain);
            }
        }
        // The array is sized to the list, so toArray fills it in place rather than allocating a
        // new one.
        final SelfSignedCertificateChain[] result = new SelfSignedCertificateChain[selfSignedKeys.size()];
        selfSignedKeys.toArray(result);
        return result;
    }

	/**
	 * <p>Crea una petici&oacute;n de certificado de forma especial y la env&iacute;a a la autoridad de
	 * certificaci&oacute;n.</p>  
	 */
	protected void doSendCertificationRequestToCA(final SelfSignedCertificateChain selfSignedCertificateChain, final String password, final String filename, final String serverPassword, final String preg1, final String resp1, final String preg2, final String resp2, final String preg3, final String resp3) throws UnrecoverableKeyException, IOException, RemoteSevereException, Exception {
		PrivateKey privKey;
        privKey = selfSignedCertificateChain.getPrivateKey(password.toCharArray());
		PKCS10CertificationRequest pkcs10 = null;

        // =================================================================
        // Extrae el X500Principal antes de reenviar la petici\u00f3n
		// =================================================================
	    final X509Certificate mainCert = selfSignedCertificateChain.getMainCertificate();
	    // Decodes the subject into an X509Name from its DER sequence, keeping component order for
	    // the request.
	    final ASN1InputStream x500Input = new ASN1InputStream(new ByteArrayInputStream(mainCert.getSubjectX500Principal().getEncoded()));
	    final DERObject derObj = x500Input.readObject();
	    final X509Name x509Name = new X509Name((ASN1Sequence) derObj.getDERObject());

        // =================================================================
        // XMLSolicitante2
	    // =================================================================
    	final StringBuffer xmlSolicitante2 = new StringBuffer();
    	xmlSolicitante2.append("<DATOS_WEB>");
    	xmlSolicitante2.append("<PASSWORD>" + escapeXml(serverPassword) + "</PASSWORD>");
    	xmlSolicitante2.append("<PREGUNTA1>" + escapeXml(preg1) + "</PREGUNTA1>");
    	xmlSolicitante2.append("<RESPUESTA1>" + escapeXml(resp1) + "</RESPUESTA1>");
    	xmlSolicitante2.append("<PREGUNTA2>" + escapeXml(preg2) + "</PREGUNTA2>");
    	xmlSolicitante2.append("<RESPUESTA2>" + escapeXml(resp2) + "</RESPUESTA2>");
    	xmlSolicitante2.append("<PREGUNTA3>" + escapeXml(preg3) + "</PREGUNTA3>");
    	xmlSolicitante2.append("<RESPUESTA3>" + escapeXml(resp3) + "</RESPUESTA3>");
    	xmlSolicitante2.append("</DATOS_WEB>");
    	
	    // =================================================================
	    // Extrae el localizador que se reenviar\u00e1 como propiedad
	    // =================================================================
	    final String localizadorAR = getExtensionString(mainCert, LOCALIZATOR_OID);
	
	    // ===================================================================
	    // Crea un conjunto de opcionales con el localizador y las extensiones
	    // ===================================================================
	    final DEREncodableVector attribsVector = new DEREncodableVector();
	    // Attribute order is localizator first, then the qualified pair and any registrator
	    // values, then the PKCS15 marker, each added only when the certificate carries the
	    // matching extension.
	    addLocalizatorAttribute(localizadorAR, attribsVector);
	    if (hasQualifiedCertExtension(mainCert)) {
	    	addQualifiedCertAttributes(attribsVector, mainCert);
	    }
	    if (hasPkcs15Extension(mainCert)) {
	    	addPkcs15Attribute(attribsVector);
	    }
	    // The attribute SET built here is what the request signature covers, so nothing can be
	    // added after the PKCS#10 is constructed.
	    final ASN1Set attributes = new DERSet(attribsVector);
	    
	    // =================================================================
	    // Builds a request with the private key pair and the new attributes
	    // =================================================================
	    pkcs10 = new PKCS10CertificationRequest(mainCert.getSigAlgName(),
	    										x509Name,
	    										mainCert.getPublicKey(), 
	    										attributes, 
	    										privKey);
	
	    // =================================================================
	    // Sends the PKCS#10 to the Work Authority via HTTP
	    // =================================================================
	    try {
	    	// Any failure is logged at SEVERE and the same exception is rethrown unchanged to the
	    	// caller.
	    	uploadRequest(localizadorAR, pkcs10, filename, xmlSolicitante2.toString());
	    } catch (final Exception e) {
	        getLogger().log(Level.SEVERE, "PKCS#10 could not be sent to server via HTTP", e);
	        throw e;
	    }
	}

	/**
	 * Escapa los caracteres especiales de XML de un valor.
	 */
	private static String escapeXml(final String value) {
	    if (value == null) {
	        return null;
	    }
	    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

    /**
     * <p>Busca un PKCS#7 de acuse de la autoridad de certificaci&oacute;n y lo devuelve.</p>
     * @return PKCS#7 que se ha obtenido desde la autoridad de certificaci&oacute;n o <code>null</code> en otro caso.
     * @throws IOException 
     * @throws RemoteSevereException 
     * @see java.security.cert.X509Certificate#getPublicKey()
     */
    protected TemporalPrivateKeyCertificateChain doLookForCertificationResponseInCA(
                final PrivateKeyCertificateChain privKeyCertChain)  
	throws IOException, RemoteSevereException, BadFormatException, Exception  {
        // Identifies the request to the server by a SHA-1 hash of the encoded public key.
        final SHA1Digest sha1Digest = new SHA1Digest();

        // getEncoded gives the standard DER public-key encoding, so the hash matches whatever the
        // server computes over the same key bytes.
        final byte[] pubKey = privKeyCertChain.getMainCertificate().getPublicKey().getEncoded();
        // SHA-1 yields 20 bytes; Base64 turns them into 28 characters ending in one '=', and URL
        // encoding then turns '+', '/' and '=' into percent escapes.
        final byte[] digestion = new byte[sha1Digest.getDigestSize()];
        sha1Digest.update(pubKey, 0, pubKey.length);
        sha1Digest.doFinal(digestion, 0);

        // The base URL comes from the pkcs7 property; the query carries only the encoded hash.
        final URL url = new URL(getStringProp("pkcs7") + "?publickeyhash=" + URLEncoder.encode(new String(Base64.encode(digestion)), "UTF-8"));
        final URLConnection httpCon = url.openConnection();
        httpCon.setDoInput(true);
        // A plain read: no request body is sent.
        httpCon.setDoOutput(false);
        httpCon.connect();

        final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // The whole body is buffered first because it is either parsed as PKCS#7 or compared as
        // text afterwards.
        IOUtils.copy(httpCon.getInputStream(), bOut);

        // The content type is compared by exact string equality, so a header that adds parameters
        // falls through to the text checks.
        final String contentType = httpCon.getContentType();
        // A PKCS#7 body is handed to readCertificationResponse with a fresh stream over the
        // buffered bytes.
        if (contentType.equals("application/pkcs7-mime")) {
        	return readCertificationResponse(privKeyCertChain, new ByteArrayInputStream(bOut.toByteArray()));
        } else if (bOut.toString().equals("<SERVERERROR/>")) {
        	throw new RemoteSevereException("Se ha producido un error en el servidor remoto al consultar el PKCS7 de un certificado.");
        }
        return null;
    }

    /**
     * Includes the certificate in a {@link TemporalPrivateKeyCertificateChainImpl TemporalPrivateKeyCertificateChainImpl}
     */
    public TemporalPrivateKeyCertificateChain doReadCertificationResponse(final PrivateKeyCertificateChain privKeyCertChain, final InputStream pkcs7Response) throws BadFormatException, Exception {
        // Parses the PKCS#7, orders its certificates leaf first and wraps them with the existing
        // chain's alias, without touching the store. CMSException, including one raised when no
        // chain can be built, becomes BadFormatException; any other exception is printed and null
        // is returned.
        try {
            final CMSSignedData pkcs7 = new CMSSignedData(pkcs7Response);
            Collection certChain = orderCertificateChain(pkcs7);

            // The array keeps the list order, leaf at index 0 and root last.
            final X509Certificate[] x509CertChain = new X509Certificate[certChain.size()];
            certChain.toArray(x509CertChain);

            return new TemporalPrivateKeyCertificateChainImpl(keyStore, privKeyCertChain.getAlias(), this, x509CertChain);
        } catch (final CMSException ex) {
           throw new BadFormatException(ex);
        } catch (final Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A wrong password fails in getKey before the store changes. The same key is then stored again
     * under the same alias with the received chain and the same password, replacing the
     * one-certificate self-signed chain, and the store is saved.
     */
    protected PrivateKeyCertificateChain doAcceptTemporalPrivateKeyCertificateChain(final TemporalPrivateKeyCertificateChain tempPrivKeyCertificateChain, final String password) throws UnrecoverableKeyException, Exception {
        final Key privKey = keyStore.getKey(tempPrivKeyCertificateChain.getAlias(), password.toCharArray());
        keyStore.setKeyEntry(tempPrivKeyCertificateChain.getAlias(), privKey, password.toCharArray(), tempPrivKeyCertificateChain.getMainCertificateChain());
        saveStore();
        return new PrivateKeyCertificateChainImpl(keyStore, tempPrivKeyCertificateChain.getAlias(),this);
    }

    /**
     * Builds a new 2048-bit pair with a self-signed certificate carrying the given name, copies
     * extensions from the current certificate and adds the type extensions. It sends a PKCS#10
     * plus a signature made with the current chain and signed attachments as a zip, and stores the
     * new key under a new alias with newPassword only after the server answers <OK/>. The current
     * entry is never modified.
     */
    private SelfSignedCertificateChain renewAndSubmitCertificateChain(final PrivateKeyCertificateChain privKeyCertChain, final char[] password, final X509Name x509Name, final char[] newPassword, final String[] attachedFiles, final int type) throws Exception {
    	// ===============================================================
        // Generates key pair
        // ===============================================================
        final KeyPair keyPair = generateKeyPair(2048);

        // =================================================================
        // Populates the certificate template
        // =================================================================
        final X509V3CertificateGenerator v3CertGen = new X509V3CertificateGenerator();
        v3CertGen.setSerialNumber(new BigInteger(20, new Random()));
        v3CertGen.setIssuerDN(x509Name);
        // Backdated 30 days and valid one year ahead, with the same long arithmetic as
        // createSelfSignedCertificateChain.
        v3CertGen.setNotBefore(new Date(System.currentTimeMillis() - (long) 30 * 24 * 60 * 60 * 1000));
        v3CertGen.setNotAfter(new Date(System.currentTimeMillis() + 365 * (long) 24 * 60 * 60 * 1000));
        v3CertGen.setSubjectDN(x509Name);
        v3CertGen.setPublicKey(keyPair.getPublic());
        v3CertGen.setSignatureAlgorithm("SHA256WithRSAEncryption");

    	// =================================================================
    	// Reads extensions from the old certificate
    	// =================================================================
        final DEREncodableVector attribsVector = new DEREncodableVector();
        // Critical extensions are all copied into the new certificate as critical, but none of
        // them becomes a request attribute.
        Iterator criticalOIDIt = privKeyCertChain.getMainCertificate().getCriticalExtensionOIDs().iterator();
        while (criticalOIDIt.hasNext()) {
        	final String oid = (String) criticalOIDIt.next();
        	final byte[] extVal = privKeyCertChain.getMainCertificate().getExtensionValue(oid);
        	final ASN1InputStream asn1Input = new ASN1InputStream(extVal);
        	// Strips the outer OCTET STRING from getExtensionValue so addExtension receives the
        	// inner encoding and does not wrap it twice.
        	final ASN1OctetString octetString = (ASN1OctetString) asn1Input.readObject();
        	v3CertGen.addExtension(oid, true, octetString.getOctets());
        }
        Iterator nonCriticalOIDIt = privKeyCertChain.getMainCertificate().getNonCriticalExtensionOIDs().iterator();
        while (nonCriticalOIDIt.hasNext()) {
        	final String oid = (String) nonCriticalOIDIt.next();
        	final byte[] extVal = privKeyCertChain.getMainCertificate().getExtensionValue(oid);
        	ASN1InputStream asn1Input = new ASN1InputStream(extVal);
        	final ASN1OctetString octetString = (ASN1OctetString) asn1Input.readObject();
        	// Keeps only non-critical extensions under the "1.3.6.1.4.1.18332." arc, drops the two
        	// qualified OIDs, which are re-added by type below, and for PSEUDONYM also drops OIDs
        	// starting with the "...20" and "...10" texts. Because the tests are prefix matches,
        	// PKCS15_OID falls under QUALIFIED_CERT_LIMIT_OID, and with PSEUDONYM an OID ending in
        	// ".100" would match "...10". LOCALIZATOR_OID ends in ".19" and passes for every type.
        	if (oid.startsWith("1.3.6.1.4.1.18332.")
        		&& !oid.startsWith(QUALIFIED_CERT_OID)
        		&& !oid.startsWith(QUALIFIED_CERT_LIMIT_OID)
        		&& (type != PSEUDONYM
        			|| (!oid.startsWith("1.3.6.1.4.1.18332.20")
        			&&	!oid.startsWith("1.3.6.1.4.1.18332.10")))) {
        			// Each kept extension goes into the new certificate and, wrapped in a SET,
        			// into the request attributes.
        			v3CertGen.addExtension(oid, false, octetString.getOctets());
        			asn1Input = new ASN1InputStream(octetString.getOctets());
        			final DERObject derStr = asn1Input.readObject();
        			addAttribute(new DERObjectIdentifier(oid), new DERSet(derStr), attribsVector);
        	}
        }
        // The PKCS15 marker is added to both the certificate and the attributes, so the request
        // mirrors the certificate.
        if (type == CATCERT_4) {
        	v3CertGen.addExtension(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.PKCS15_OID), false, new DERUTF8String("PKCS#15 v.1.1"));
        	addPkcs15Attribute(attribsVector);
        }
        // Unlike createSelfSignedCertificateChain, PSEUDONYM also receives the qualified
        // extensions here, and the matching attributes come from addRecognizedCertAttributes with
        // the same fixed texts.
        if (type == QUALIFIED || type == PSEUDONYM || type == CATCERT_4) {
        	v3CertGen.addExtension(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_OID), false, new DERUTF8String("Certificado reconocido"));
        	v3CertGen.addExtension(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_LIMIT_OID), false, new DERUTF8String("Limitado su uso a Dispositivos Seguros de Creaci\u00f3n de Firma homologados por ANF AC"));
        	addRecognizedCertAttributes(attribsVector);
        }

         // Signed with the new private key, making it a self-issued certificate for the new pair.
         final X509Certificate cert = v3CertGen.generateX509Certificate(keyPair.getPrivate());
         System.out.println(cert);
        // ===============================================================
        // Gets localizator for the renewal request
        // ===============================================================
        final String localizadorAR = getExtensionString(cert, CertificateStoreEnrollmentServerImpl.LOCALIZATOR_OID); 

        // ===============================================================
        // Create the request, generates the zip message and 
        // sends it over HTTP
        // ===============================================================
        final PrivateKey privateKey = keyPair.getPrivate();
        // The request uses the new public key and is signed with the new private key; the current
        // chain only signs the uploaded request bytes further down.
        PKCS10CertificationRequest pkcs10 = null;
        // Attributes are fixed at this point because the PKCS#10 signature covers them.
        final ASN1Set attributes = new DERSet(attribsVector);
        pkcs10 = new PKCS10CertificationRequest(
												cert.getSigAlgName(),
																x509Name, 
																cert.getPublicKey(), 
																attributes, 
																privateKey);

        // Same pkcs10 endpoint and fixed query as uploadRequest.
        final URL url = new URL(getStringProp("pkcs10") + "?USERNAME=aa&PASSWORD=bb");
        final URLConnection httpConn = url.openConnection();
        // Unlike uploadRequest, this also sets renewal=true so the server can distinguish renewals
        // from first requests.
        httpConn.setRequestProperty("localizator", localizadorAR);
        httpConn.setRequestProperty("renewal", "true");
        httpConn.setDoInput(true);
        // Output must be enabled before getOutputStream is called, or that call throws.
        httpConn.setDoOutput(true);
        
        // getOutputStream already opens the connection, so the later connect() call has no further
        // effect; the body is complete before the response is read.
        final OutputStream outStream = httpConn.getOutputStream();

        ZipEntry zipEntry;
        final ZipOutputStream zipOut = new ZipOutputStream(outStream);
        // Entry names are derived from the localizator: for a localizator L1 they are
        // RequestL1.req for the DER request and RequestL1.p7s for its signature.
        zipEntry = new ZipEntry(buildRequestEntryName(localizadorAR));
        zipOut.putNextEntry(zipEntry);
        zipOut.write(pkcs10.getEncoded());
        // The request bytes are signed with the current chain and password, so the upload carries
        // proof made with the existing key alongside the new request.
        final SignatureService signService = new SignatureServerImpl();
        final ByteArrayInputStream bIn = new ByteArrayInputStream(pkcs10.getEncoded());
        SignedData signedData = signService.initSignedData(bIn, buildRequestEntryName(localizadorAR));
        signedData.addSimpleSignature(privKeyCertChain, password);
        zipEntry = new ZipEntry(buildSignatureEntryName(localizadorAR));
        zipOut.putNextEntry(zipEntry);
    	signService.saveSignatures(signedData, zipOut);

		// Each attachment path is signed with the current chain and stored as its file name plus
		// .slc, e.g. /tmp/id.pdf becomes id.pdf.slc; File is used only to take the name. An empty
		// array adds no entries.
		for (int i = 0; i < attachedFiles.length; i++) {
			final File file = new File(attachedFiles[i]);
			// ============================================================
			// Genera y firma el signedData del fichero adjunto
			// ============================================================
			signedData = signService.initSignedData(attachedFiles[i]);
			signedData.addSimpleSignature(privKeyCertChain, password);
			// ============================================================
			// Guarda el signedData SLC en el zip
			// ============================================================
			zipEntry = new ZipEntry(file.getName() + ".slc");
			zipOut.putNextEntry(zipEntry);
			signService.saveSignedData(signedData, zipOut);
		}
    	// finish writes the zip's closing records without closing the HTTP output stream.
    	zipOut.finish();

        httpConn.connect();
        
        final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        // The full body is read and must be exactly <OK/>. Otherwise a RemoteSevereException
        // carrying the body is thrown before any store change, so the new key is dropped and the
        // store stays as it was.
        IOUtils.copy(httpConn.getInputStream(), bOut);
        
        final String response = bOut.toString();
        if (!response.equals("<OK/>")) {
        	throw new RemoteSevereException("Error enviando PKCS10: " + response);
        }

        // ===============================================================
        // gets an alias for the new keypair
        // ===============================================================
        String alias = String.valueOf((int) (Math.random() * 100000));
        while (keyStore.containsAlias(alias)) {
            alias = String.valueOf((int) (Math.random() * 100000));
        }
        // ===============================================================
        // Persists alias and keypair
        // ===============================================================
        final Certificate[] chain = new Certificate[1];
        chain[0] = cert;
        // The new key is protected by newPassword, not by the password of the current chain.
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), newPassword, chain);

        // ===============================================================
        // Creates and return the value object
        // ===============================================================
        final SelfSignedCertificateChain selfSignedCertificate = new SelfSignedCertificateChainImpl(keyStore, alias, this);
        // Saved after the value object is built, matching the other creators.
        saveStore();

        return selfSignedCertificate;
    }

    /**
     * Renews under a pseudonymous name: PSEUDONYM and CN both take the pseudonym and the other
     * listed components take the literal "*". Type PSEUDONYM then removes the filtered OIDs and
     * adds the qualified extensions during renewal.
     */
    protected SelfSignedCertificateChain doRenewCertificateChain(final PrivateKeyCertificateChain privKeyCertChain, final char[] password, final char[] newPassword, final String[] attachedFiles, final String pseudonym) throws Exception {
    	
    	// oids and values are parallel vectors: the value at each index belongs to the OID at the
    	// same index, and their order is the name's component order.
    	final Vector oids = new Vector();
    	final Vector values = new Vector();
    	
    	oids.add(X509Name.PSEUDONYM);
    	values.add(pseudonym);
    	oids.add(X509Name.CN);
    	values.add(pseudonym);
    	oids.add(X509Name.SURNAME);
    	values.add("*");
    	oids.add(X509Name.GIVENNAME);
    	values.add("*");
    	oids.add(X509Name.SN);
    	values.add("*");
    	oids.add(X509Name.E);
    	values.add("*");
    	oids.add(X509Name.OU);
    	values.add("*");
    	oids.add(X509Name.C);
    	values.add("*");

    	// Built from the two vectors by position, e.g. index 0 pairs PSEUDONYM with the pseudonym.
    	final X509Name	x509Name = new X509Name(oids, values);

    	
        return renewAndSubmitCertificateChain(privKeyCertChain, password, x509Name, newPassword, attachedFiles, PSEUDONYM);
    }


    protected SelfSignedCertificateChain doRenewCertificateChain(
                    final PrivateKeyCertificateChain privKeyCertChain, final char[]password, final char[] newPassword, final String[] attachedFiles, final int type)
            throws Exception {
    	
        // Reuses the current certificate's subject, decoded from DER so component order is
        // preserved.
        final byte[] subjectBytes = privKeyCertChain.getMainCertificate().getSubjectX500Principal().getEncoded();
        final ASN1InputStream x500Input = new ASN1InputStream(new ByteArrayInputStream(subjectBytes));
        final DERObject derObj = x500Input.readObject();
        final X509Name x509Name = new X509Name((ASN1Sequence) derObj.getDERObject());

        // The caller's type decides which extensions are filtered out and added back during
        // renewal.
        return renewAndSubmitCertificateChain(privKeyCertChain, password, x509Name, newPassword, attachedFiles, type);
    }

    /**
     * The server object is itself the enrollment service.
     */
    protected CertificateStoreEnrollmentService doGetEnrollmentService() {
        return this;
    }
    
    
    /**
     * SAX handler that builds subject and extension lists from element text, committing a pair
     * when the enclosing element ends. Expected shape: an Attribute element containing
     * AttributeType and AttributeValue, and an Extension element containing ExtensionOID and
     * ExtensionValue. Example: an Attribute with type 1.2.3 and value Ana appends OID 1.2.3 to
     * subjectOIDs and maps it to Ana. A repeated OID is listed twice but keeps only the last value
     * in the map, and a missing child reuses the value left by the previous element.
     */
    class PKCS10ContentHandler implements ContentHandler{

        /** contenidos de una etiqueta cualquiera**/
        StringBuffer tagContents;
    
        /** identificador del subject actual */
        DERObjectIdentifier attrOID;
    
        /** valor del subject actual**/
        String attrValue;
    
        /** identificador de la extensi&oacute;n actual **/
        String extensionOID;
    
        /** valor de la extensi&oacute;n actual**/
        String extensionValue;
    
        /** conjunto de identificadores obtenidos */
        List subjectOIDs;
    
        /** conjunto de valores obtenidos */
        Map subjectValues;
    
        /** conjunto de identificadores de las extensiones del certificado obtenidas. **/
        List extensionOIDs;
    
        /** conjunto de valores de las extensiones del certificado obtenidas.**/
        Map extensionValues;
                                                                                                                                  
        /**
         * Lists keep document order; the value maps are Hashtables, so a commit with a null OID or
         * value throws NullPointerException.
         */
        PKCS10ContentHandler(){
            tagContents = new StringBuffer();
            subjectOIDs = new LinkedList();
            subjectValues = new Hashtable();
            extensionOIDs = new LinkedList();
            extensionValues = new Hashtable();
        }
                                                                                                                                  
        /**
         * Recibe las etiquetas de la pkcs10.
         * 
         * @param ch arreglo de car&aacute;cteres.
         * @param strt posici&oacute;n inicial de cada car&aacute;cter dentro del arreglo.
         * @param lngth n&uacute;mero de car&aacute;cteres entre la posici&oacute;n
         * inicial y final del arreglo.
         */
        public void characters(final char[] ch, final int strt, final int lngth) {
            // A single text node may arrive over several calls, so text is appended rather than
            // replaced.
            tagContents.append(ch, strt, lngth);
        }

        public void skippedEntity(final String name) throws SAXException {
        }

        public void processingInstruction(final String target, final String data) throws SAXException {
        }

        /**
         * Para ignorar los espacios en blanco.
         * 
         * @param ch arreglo de car&aacute;cteres.
         * @param start posici&oacute;n inicial de cada car&aacute;cter dentro del arreglo.
         * @param length n&uacute;mero de car&aacute;cteres entre la posici&oacute;n
         * inicial y final del arreglo.
         */
        public void ignorableWhitespace(final char[] ch, final int start, final int length) throws SAXException {
        }

        public void endPrefixMapping(final String prefix) throws SAXException {
        }

        public void startPrefixMapping(final String prefix, final String uri) throws SAXException {
        }

        public void endDocument() throws SAXException {
        }

        public void startDocument() throws SAXException {
        }

        public void setDocumentLocator(final Locator locator) {
        }
                                                                                    
        /**
         * Regresa la etiqueta en caso de que &eacute;ste no regrese un nombre.
         * 
         * @param localName nombre local que regresa.
         * @param qName qualified name.
         *
         * @return la etiqueta que encontr&oacute;.
         */
        protected String getTagName(String localName, final String qName) {
            // Parsers without namespace processing report an empty localName, so the qualified
            // name is used instead.
            if (localName == null || localName.equals(""))
                localName = qName;
            return localName;
        }

        /**
         * No hace nada al empezar un elemento.
         *
         * @param namespaceURI
         * @param localName nombre local que regresa.
         * @param qName qualified name.
         * @param atts atributos.
         *
         * @exception SAXException si ocurre un error realizando el parsing.
         */
        public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException {
        }

        /**
         * Actualiza las estructuras de datos internas para cada elemento.
         *
         * @param namespaceURI
         * @param localName nombre local que regresa.
         * @param qName qualified name.
         */
        public void endElement(final String namespaceURI, final String localName, final String qName) {
            // The buffer holds all text since the previous end tag, including indentation before
            // this element's start tag, and values are taken untrimmed, so a child's value must
            // sit directly against its tags.
            final String tagName = getTagName(localName, qName);
            if (tagName.equals("AttributeType")) {
                // Text that the DERObjectIdentifier constructor rejects ends the parse with that
                // constructor's exception, which is not one the callers turn into
                // BadFormatException.
                attrOID = new DERObjectIdentifier(getTagContents());
            }else if (tagName.equals("AttributeValue")) {
                attrValue = getTagContents();
            }else if (tagName.equals("Attribute")){
                // Commits the most recent type and value; they stay set, so a following Attribute
                // without its own children repeats them.
                subjectOIDs.add(attrOID);
                subjectValues.put(attrOID, attrValue);
            } else if (tagName.equals("ExtensionOID")) {
                extensionOID = getTagContents();
            } else if (tagName.equals("ExtensionValue")) {
                extensionValue = getTagContents();
            } else if (tagName.equals("Extension")){
                // Extension OIDs are kept as Strings here, unlike the subject OIDs above.
                extensionOIDs.add(extensionOID);
                extensionValues.put(extensionOID,extensionValue);
            }
            // Reset after every end tag, recognised or not, so text never carries over past a
            // closing element.
            resetTagContents();
        }
                                                                                    
        /**
         * Resetea contenidos.
         */
        protected void resetTagContents() {
            tagContents = new StringBuffer();
        }

        /**
         * Regresa los contenidos.
         *
         * @return una cadena con los contenidos.
         */
        protected String getTagContents() {
            return tagContents.toString();
        }

        /**
         * Regresa cadena, habiendo eliminado espacios antes y despu&eacute;s.
         *
         * @return una cadena con los contenidos.
         */
        protected String getTrimmedTagContents() {
            // trim removes leading and trailing whitespace such as newlines and indentation.
            return tagContents.toString().trim();
        }
    }

	/**
	 * The localizator value is encoded as a GeneralString, unlike the UTF8String values used for
	 * the other attributes.
	 */
	private void addLocalizatorAttribute(final String localizator, final DEREncodableVector attribsData) {
	    final DEREncodable localizatorOID = new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.LOCALIZATOR_OID);
	    final DEREncodable localizatorValue = new DERGeneralString(localizator);
	    addAttribute(localizatorOID, new DERSet(localizatorValue), attribsData);
	}

	/**
	 * Same OID and text as the PKCS15 certificate extension, so the request matches the
	 * certificate.
	 */
	private void addPkcs15Attribute(final DEREncodableVector attribsData) {
	    final DEREncodable catCertOID = new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.PKCS15_OID);
	    final DEREncodable catCertValue = new DERUTF8String("PKCS#15 v.1.1");
	    addAttribute(catCertOID, new DERSet(catCertValue), attribsData);
	}

	/**
	 * Produces SEQUENCE { oid, value }. Callers on the send and renewal paths wrap the value in a
	 * SET, which is the usual PKCS#10 attribute shape, while doSaveCertificationRequest passes the
	 * bare value.
	 */
	private void addAttribute(final DEREncodable oid, final DEREncodable value, final DEREncodableVector attribsData) {
	    final DEREncodableVector dataVector = new DEREncodableVector();
	    dataVector.add(oid);
	    dataVector.add(value);
	    final DERSequence dataSequence = new DERSequence(dataVector);
	    attribsData.add(dataSequence);
	}

	/**
	 * Copies both qualified texts from the certificate, then adds each registrator value the
	 * certificate holds; getExtensionString returns null for an absent or unreadable registrator
	 * extension, and such suffixes are skipped.
	 */
	private void addQualifiedCertAttributes(final DEREncodableVector attribsData, final X509Certificate certificate) {
	    final String qualifiedCertValue1 = getExtensionString(certificate, CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_OID);
	    final String qualifiedCertValue2 = getExtensionString(certificate, CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_LIMIT_OID);
	    addAttribute(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_OID), 
		    		new DERSet(new DERUTF8String(qualifiedCertValue1)),
		    		attribsData);
	    addAttribute(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_LIMIT_OID), 
		    		new DERSet(new DERUTF8String(qualifiedCertValue2)),
		    		attribsData);
	    
	    // Suffixes 1 to 4 give the four full OIDs, e.g. prefix plus "3" ends in ".42.3".
	    final String[] REGISTRATOR_OID_SUFFICES = { "1", "2", "3", "4"};
		for (int i = 0; i < REGISTRATOR_OID_SUFFICES.length; i++) {
			final String fullRegistratorOid = 
				CertificateStoreEnrollmentServerImpl.REGISTRATOR_OID_PREFIX + REGISTRATOR_OID_SUFFICES[i];
			final String registratorAttrValue = getExtensionString(certificate, fullRegistratorOid);
		    if (registratorAttrValue != null)
			    addAttribute(new DERObjectIdentifier(fullRegistratorOid), 
					    	new DERSet(new DERUTF8String(registratorAttrValue)),
					    	attribsData);
		}
	}

	/**
	 * Uses the same fixed texts the renewal writes into the new certificate.
	 */
	private void addRecognizedCertAttributes(final DEREncodableVector attribsData) {
	    addAttribute(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_OID), 
		    		new DERSet(new DERUTF8String("Certificado reconocido")),
		    		attribsData);
	    addAttribute(new DERObjectIdentifier(CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_LIMIT_OID), 
		    		new DERSet(new DERUTF8String("Limitado su uso a Dispositivos Seguros de Creaci\u00f3n de Firma homologados por ANF AC")),
		    		attribsData);
	}

	/**
	 * Recupera los certificados X509 de un CMSSignedData y devuelve una lista
	 * ordenada desde la EE hasta el certificado ra&iacute;z de la cadena. 
	 */
	private List orderCertificateChain(final CMSSignedData cms) throws NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException {
		// A single certificate is returned as is, without checking that it is self-issued.
		final Collection allCerts = extractCertificates(cms);

		// =========================================================
		// Primer caso: s\u00f3lo hay un certificado
		// =========================================================
		if (allCerts.size() == 1)
			return new LinkedList(allCerts);
		
		final List sortedCerts = new LinkedList();
		
		// =========================================================
		// Crea un conjunto con todos los certificados
		// =========================================================
		final Set unsortedCerts = new HashSet(allCerts);

		// =========================================================
		// Busca el root CA
		// =========================================================
		X509Certificate rootCert = findRootCertificate(unsortedCerts);
		while (rootCert != null) {
			sortedCerts.add(0, rootCert);
			// Removing the root before the next search stops the self-issued root from matching
			// itself as its own child.
			unsortedCerts.remove(rootCert);
			rootCert = findIssuerCertificate(unsortedCerts, rootCert);
		}
		// =========================================================
		// Si todavia quedan certificados, hemos tenido un problema
		// =========================================================
		if (!unsortedCerts.isEmpty())
			throw new CMSException("No certification chain could be calculated");
		
		return sortedCerts;
	}
	
	/**
	 * Busca el certificado emitido por el certificado anterior
	 */ 
	private static X509Certificate findIssuerCertificate(final Set allCerts, final X509Certificate previousCert) {
		// Returns the first certificate whose issuer DN equals previousCert's subject DN, i.e. a
		// certificate issued by previousCert, or null if there is none.
		final Principal previousDistName = previousCert.getSubjectDN();
		final Iterator certsIter = allCerts.iterator();
		while (certsIter.hasNext()) {
			final X509Certificate currentCertificate = (X509Certificate) certsIter.next();
			final Principal issuerDistName = currentCertificate.getIssuerDN();
			if (previousDistName.equals(issuerDistName))
				return currentCertificate;
		}
		return null;
	}

	/**
	 * Recupera una colecci\u00f3n de X509Certificate a partir de un objeto CMSSignedData.
	 */
	private Collection extractCertificates(final CMSSignedData cms) throws NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException {
		// Requires a registered provider named BC; without it getCertificatesAndCRLs throws
		// NoSuchProviderException.
		final CertStore certs = cms.getCertificatesAndCRLs("Collection", "BC");
		
		// The selector sets no matching criteria, and setMatchAllSubjectAltNames only affects
		// subject alternative name criteria, so every certificate in the message is returned.
		final X509CertSelector selector = new X509CertSelector();
		selector.setMatchAllSubjectAltNames(true);
		
		return certs.getCertificates(selector);
	}

	/**
	 * Busca el certificado ra&iacute;z en un conjunto de certificados
	 */
	private static X509Certificate findRootCertificate(final Set allCerts) {
		// Self-issued means subject DN equals issuer DN; the first one met in iteration order is
		// returned, or null if none.
		final Iterator certsIter = allCerts.iterator();
		while (certsIter.hasNext()) {
			final X509Certificate currentCertificate = (X509Certificate) certsIter.next();
			final Principal subjectDistName = currentCertificate.getSubjectDN();
			final Principal issuerDistName = currentCertificate.getIssuerDN();
			if (subjectDistName.equals(issuerDistName))
				return currentCertificate;
		}
		return null;
	}

	/**
	 * <p>Env&iacute;a a la Autoridad de Registro la petici&oacute;n en PKCS#10 especial y la informaci&oacute;n adicional
	 * sobre un certificado vinculada por el organismo en la petici&oacute;n.</p>
	 * @param localizator localizador de la petici&oacute;n.
	 * @param pkcs10 petici&oacute;n de certificado.
	 * @param registryXmlPath ruta del documento XML con informaci&oacute;n adicional sobre la identidad del usuario.
	 * @param questionsXml documento XML con las preguntas y respuestas.
	 * @throws RemoteSevereException
	 * @throws IOException
	 */
	private void uploadRequest(final String localizator, final PKCS10CertificationRequest pkcs10, final String registryXmlPath, final String questionsXml) throws RemoteSevereException, IOException {
	    // ======================================================================
	    // Sends the PKCS#10 to the Server Software via HTTP
	    // ======================================================================
	    final URL url = new URL(getStringProp("pkcs10") + "?USERNAME=aa&PASSWORD=bb");
	    final URLConnection httpConn = url.openConnection();
	    httpConn.setRequestProperty("localizator", localizator);
	    httpConn.setDoInput(true);
	    // Output must be enabled before getOutputStream opens the connection for writing.
	    httpConn.setDoOutput(true);
	        
	    // The zip is streamed straight into the request body in three entries: the DER request,
	    // the registry XML file and the questions XML.
	    final ZipOutputStream zipOut = new ZipOutputStream(httpConn.getOutputStream());
	
	    // ======================================================================
	    // Adds the pkcs#10 to the zip message
	    // ======================================================================
	    ZipEntry zipEntry;
	    // Raw DER request bytes, with no signature entry, unlike the renewal upload.
	    zipEntry = new ZipEntry(buildRequestEntryName(localizator));
	    zipOut.putNextEntry(zipEntry);
	    zipOut.write(pkcs10.getEncoded());
	
	    // ======================================================================
	    // Adds the registry xml to the zip message
	    // ======================================================================
	    zipEntry = new ZipEntry(buildRegistryEntryName(localizator));
	    zipOut.putNextEntry(zipEntry);
	    // The registry file is closed even if copying fails; a missing file raises
	    // FileNotFoundException after two entries are already open, and the response is never
	    // read.
	    FileInputStream fInput = null;
	    try {
	    	fInput = new FileInputStream(registryXmlPath);
	    	IOUtils.copy(fInput, zipOut);
	    } finally {
	    	IOUtils.closeQuietly(fInput);
	    }
	    // ======================================================================
	    // Adds the questions xml to the zip message
	    // ======================================================================
	    zipEntry = new ZipEntry(buildQuestionsEntryName(localizator));
	    zipOut.putNextEntry(zipEntry);
	    // getBytes uses the platform default charset, so non-ASCII questions and answers depend on
	    // that setting.
	    zipOut.write(questionsXml.getBytes());
	    // finish completes the archive without closing the connection's output stream.
	    zipOut.finish();
	    
	    // ======================================================================
	    // Sends the files and processes the response
	    // ======================================================================
	    httpConn.connect();
	        
	    final ByteArrayOutputStream bOut = new ByteArrayOutputStream();
	    final InputStream in = httpConn.getInputStream();
	    IOUtils.copy(in, bOut);
	        
	    // Any body other than exactly <OK/> is a remote failure, and the body is included in the
	    // exception message.
	    final String response = bOut.toString();
	    if (!response.equals("<OK/>"))
	    	throw new RemoteSevereException("Error enviando PKCS10: " + response);
	}
	
	/**
	 * For a localizator L1 this gives RequestL1.req; a null localizator appears as the text null.
	 */
	private String buildRequestEntryName(final String localizator) {
	    return "Request" + localizator + ".req";
	}

	/**
	 * For a localizator L1 this gives RequestL1.p7s.
	 */
	private String buildSignatureEntryName(final String localizator) {
	    return "Request" + localizator + ".p7s";
	}


	/**
	 * For a localizator L1 this gives XMLSolicitante1L1.xml, the registry file entry.
	 */
	private String buildRegistryEntryName(final String localizator) {
	    return "XMLSolicitante1" + localizator + ".xml";
	}

	/**
	 * For a localizator L1 this gives XMLSolicitante2L1.xml, the questions entry.
	 */
	private String buildQuestionsEntryName(final String localizator) {
	    return "XMLSolicitante2" + localizator + ".xml";
	}

	/**
	 * Checks presence only; the extension value is not decoded.
	 */
	private boolean hasQualifiedCertExtension(final X509Certificate cert) {
	    return cert.getExtensionValue(CertificateStoreEnrollmentServerImpl.QUALIFIED_CERT_OID) != null;
	}

	/**
	 * Presence check for the PKCS15 marker, value not decoded.
	 */
	private boolean hasPkcs15Extension(final X509Certificate cert) {
	    return cert.getExtensionValue(CertificateStoreEnrollmentServerImpl.PKCS15_OID) != null;
	}

	/**
	 * Devuelve el valor UTF8String de una extensi\u00f3n del certificado o <code>null</code> si no se puede leer.
	 */
	private String getExtensionString(final X509Certificate certificate, final String oid) {
	    // Unwraps the outer OCTET STRING, then requires the inner object to be a UTF8String. Any
	    // failure returns null: an absent extension (getExtensionValue gives null, so building the
	    // input stream throws), bad DER, or a different string type.
	    try {
	        final byte[] extensionValue = certificate.getExtensionValue(oid);
	        final ASN1InputStream extInput = new ASN1InputStream(new ByteArrayInputStream(extensionValue));
	        DERObject derObj = extInput.readObject();
	        final ASN1OctetString derOctet = DEROctetString.getInstance(derObj);
	        final ASN1InputStream extValueInput = new ASN1InputStream(new ByteArrayInputStream(derOctet.getOctets()));
	        derObj = extValueInput.readObject();
	        final DERUTF8String derUf8String = DERUTF8String.getInstance(derObj);
	        return derUf8String.getString();
	    } catch (final Exception e){
	        return null;
	    }
	}

	/**
	 * Implementaci\u00f3n de un DataSource que guarda sus datos en un array de bytes.
	 */
	public class ByteArrayDataSource implements DataSource {

		/** Conjunto de bytes */
		private ByteArrayOutputStream buffer = null;

		/** Tipo del contenido */
		private String contentType = "application/octet-stream";

		/** Tama\u00f1o del buffer */
		public static final int BUFFER_SIZE = 512;

		/**
		 * Lee los bytes de un array y los escribe en el bufer.
		 *
		 * @param data array de bytes.
		 * @param aType tipo de contenido.
		 *
		 * @throws IOException si ocurre un error leyendo los datos.
		 */
	    public ByteArrayDataSource(final byte[] data, final String aType) throws IOException {
	    	// Wraps the array and reads it through readStream, which also records the content
	    	// type.
	    	ByteArrayInputStream bis = null;
	        try {
	            bis = new ByteArrayInputStream(data);
				readStream(bis, aType);
	        } catch(final IOException ioex) {
	            // IOExceptions are rethrown unchanged; the finally block closes the array stream
	            // either way.
	            throw ioex;
	        } finally {
	            if (bis != null) {
	                bis.close();
				}
			}
		}

		/**
		 * Lee los bytes de una streaming/secuencia y lo escribe en el buffer.
		 *
		 * @param aIs 	stream de entrada.
		 * @param aType	tipo de contenido.
		 *
		 * @throws IOException si ocurre un error leyendo o escribiendo datos.
		 */
		public ByteArrayDataSource(final InputStream aIs, final String aType) throws IOException {
			// readStream closes the buffered wrapper, which also closes aIs, so the caller's
			// stream is consumed and closed.
			readStream(aIs, aType);
		}

		/**
		 * Lee los bytes de una streaming/secuencia y lo escribe en el bufer.
		 *
		 * @param aIs 	stream de entrada.
		 * @param aType	tipo de contenido.
		 *
		 * @throws IOException si ocurre un error leyendo o escribiendo datos.
		 */
		private void readStream(final InputStream aIs, final String aType) throws IOException {
			// The content type is recorded before reading, so it stays set even if the read fails.
			contentType = aType;
			BufferedInputStream bis = null;
			BufferedOutputStream osWriter = null;
			try {
				int length = 0;
				// This local array shadows the buffer field and is only a 512-byte scratch area;
				// this.buffer is the field that keeps the data.
				final byte[] buffer = new byte[ByteArrayDataSource.BUFFER_SIZE];
				bis = new BufferedInputStream(aIs);
				// A new ByteArrayOutputStream replaces any earlier content.
				this.buffer = new ByteArrayOutputStream();
				osWriter = new BufferedOutputStream(this.buffer);

				// Copies in chunks of up to 512 bytes until read returns -1 at end of stream.
				while ((length = bis.read(buffer)) != -1) {
					osWriter.write(buffer, 0, length);
				}
				// Flushing pushes the buffered tail into the byte array; closing a
				// ByteArrayOutputStream has no effect, so getInputStream can still read it.
				osWriter.flush();
				osWriter.close();
			} catch(final IOException ioex) {
				throw ioex;
			} finally {
				// Closing bis closes the caller's stream as well.
				if (bis != null) {
					bis.close();
				}
				if (this.buffer != null) {
					this.buffer.close();
				}
				if (osWriter != null) {
					osWriter.close();
				}
			}
		}
	
		/**
		 * Lee los bytes de un string y escribe en el buffer.
		 *
		 * @param data	string con los valores.
		 * @param aType	tipo de contenido.
		 * @throws IOException 	si ocurre un error leyendo o escribiendo datos.
		 */
		public ByteArrayDataSource(final String data, final String aType) throws IOException {
			// Recorded first; a null type later reads back as application/octet-stream.
			contentType = aType;
			try {
				buffer = new ByteArrayOutputStream();
				// Encodes as ISO-8859-1, so characters outside that range become '?' bytes.
				buffer.write(data.getBytes("iso-8859-1"));
	            buffer.flush();
	            buffer.close();
			} catch  (final UnsupportedEncodingException uex) {
			  // ISO-8859-1 is a charset every Java runtime must support, so this conversion to
			  // IOException is not expected to run in practice.
			  throw new IOException("The Character Encoding is not supported.");
	        }finally{
	            if (buffer != null ) {
	                buffer.close();
	            }
	        }        
	    }

		/**
		 * Devuelve el tipo de contenido.
		 *
		 * @return tipo de contenido.
		 */
		public String getContentType() {
			// A null type, which the constructors accept, is reported as application/octet-stream.
			return contentType == null?"application/octet-stream":contentType;
		}

		/**
		 * Devuelve el stream de entrada con la  informaci&oacute;n del buffer.
		 *
		 * @return stream de entrada.
		 * 
		 * @throws IOException si el buffer es [<code>null</code>].
		 */
		public InputStream getInputStream() throws IOException {
			// Each call returns a fresh stream over a copy of the current bytes, so several
			// readers do not interfere.
			if (buffer == null) {
				throw new IOException("no data");
			}
			return new ByteArrayInputStream(buffer.toByteArray());
		}

		/**
		 * Devuelve <code>ByteArrayDataSource</code> como nombre.
		 *
		 * @return cadena con <code>ByteArrayDataSource</code>
		 */
		public String getName() {
			// Constant name for every instance.
			return "ByteArrayDataSource";
		}

		/**
		 * Crea un nuevo bufer y devuelve su stream de salida.
		 *
		 * @return stream de salida.
		 */
		public OutputStream getOutputStream() throws IOException {
			// Replaces the buffer, discarding earlier data; what is written to the returned stream
			// is what getInputStream returns afterwards.
			buffer = new ByteArrayOutputStream();
			return buffer;
		}
	}

}
