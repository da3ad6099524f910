package com.syrinex.crypto.signature.timestamp.data.impl;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

/**
 * Enlace de hashes que la TSA añade como atributo no firmado de su firma en el token: los
 * hashes SHA-1 del token anterior, del actual y del siguiente de su cadena de tokens.
 * <br/>El valor del atributo es SEQUENCE { previous OCTET STRING, current OCTET STRING, next OCTET STRING }.
 */
public class HashLink
{
	/**
	 * OID del atributo con el enlace de hashes.
	 */
	private static final DERObjectIdentifier id_hashLink = new DERObjectIdentifier("1.3.6.1.4.1.18332.7.1");

	private final byte[] previousHash;
	private final byte[] currentHash;
	private final byte[] nextHash;

	/**
	 * Reads the link from the unsigned attributes of the TSA signer. A null table or a table
	 * without the attribute throws NullPointerException, which callers take as "no link".
	 * @param unsignedAttrs atributos no firmados de la firma de la TSA
	 */
	public HashLink(AttributeTable unsignedAttrs)
	{
		Attribute hashLinkAttr = unsignedAttrs.get(id_hashLink);
		ASN1Sequence hashes = ASN1Sequence.getInstance(hashLinkAttr.getAttrValues().getObjectAt(0));
		previousHash = ASN1OctetString.getInstance(hashes.getObjectAt(0)).getOctets();
		currentHash = ASN1OctetString.getInstance(hashes.getObjectAt(1)).getOctets();
		nextHash = ASN1OctetString.getInstance(hashes.getObjectAt(2)).getOctets();
	}

	public byte[] getPreviousHash()
	{
		return previousHash;
	}

	public byte[] getCurrentHash()
	{
		return currentHash;
	}

	public byte[] getNextHash()
	{
		return nextHash;
	}
}
