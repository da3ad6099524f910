/*
 * Configures an XMLDSig signature for Facturae invoices. The constructor fixes a SHA-1 digest, an
 * RSA-SHA1 signature and a signature policy given by its URL, hash algorithm, base64 hash and
 * description. The override supplies the document transform.
 */
package com.syrinex.crypto.signature.data.impl;

import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;

public class SignedDataFacturae extends SignedDataXMLDSig {
	
	public SignedDataFacturae() {
		setDigestAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1");
		setSignatureAlgorithm("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		
		setPolicyIdentifier("http://www.facturae.es/politica_de_firma_formato_facturae/politica_de_firma_formato_facturae_v3_1.pdf");
		// signature-policy-hash
		setPolicyIdentifierAlgorithm("http://www.w3.org/2000/09/xmldsig#sha1");
		setPolicyIdentifierHash("Ohixl6upD6av8N7pEvDABhEL6hM=");
		// signature-policy-description
		setPolicyIdentifierDescription("Política de firma electrónica para facturación electrónica con formato Facturae");
	}

	@Override
	protected void addEnvelopedSignatureTransform(Transforms docTransforms, Document document)
			throws TransformationException
	{
		// Adds only the enveloped-signature transform, so the signature element is left out of the
		// digest; the document argument is not used.
		docTransforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
	}
}
