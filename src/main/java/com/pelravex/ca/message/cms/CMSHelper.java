package com.pelravex.ca.message.cms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESigned;

/**
 * Utilidades para mensajes CMS firmados y su forma S/MIME.
 */
public class CMSHelper {

    /**
     * Lee un mensaje S/MIME firmado, con la firma separada (multipart/signed) o con los datos
     * dentro (application/pkcs7-mime).
     */
    public static CMSSignedData readFromMime(InputStream in) throws MessagingException, CMSException,
            SMIMEException, IOException {
        MimeMessage msg = new MimeMessage(Session.getDefaultInstance(System.getProperties(), null), in);
        if (msg.isMimeType("multipart/signed")) {
            return new SMIMESigned((MimeMultipart) msg.getContent());
        }
        return new SMIMESigned(msg);
    }

    /**
     * Devuelve los datos firmados: el contenido de la parte MIME firmada, o los bytes
     * firmados.
     */
    public static InputStream getSignedDocumentStream(CMSSignedData signedData) throws MessagingException,
            IOException {
        Object content = signedData.getSignedContent().getContent();
        if (content instanceof Part) {
            return ((Part) content).getInputStream();
        }
        return new ByteArrayInputStream((byte[]) content);
    }

    /**
     * Construye el mensaje multipart/signed con el contenido y la firma separada.
     */
    public static MimeMultipart getSMIME(CMSSignedData signedData, MimeBodyPart content)
            throws MessagingException, IOException {
        MimeBodyPart signaturePart = new MimeBodyPart();
        signaturePart.setDataHandler(new DataHandler(new ByteArrayDataSource(signedData.getEncoded(),
                "application/pkcs7-signature; name=smime.p7s")));
        signaturePart.setHeader("Content-Type", "application/pkcs7-signature; name=smime.p7s");
        signaturePart.setHeader("Content-Transfer-Encoding", "base64");
        signaturePart.setDisposition("attachment; filename=\"smime.p7s\"");
        signaturePart.setDescription("S/MIME Cryptographic Signature");

        MimeMultipart multiPart = new MimeMultipart("signed; protocol=\"application/pkcs7-signature\"; micalg="
                + getMicAlg(signedData));
        multiPart.addBodyPart(content);
        multiPart.addBodyPart(signaturePart);
        return multiPart;
    }

    private static String getMicAlg(CMSSignedData signedData) {
        Iterator signers = signedData.getSignerInfos().getSigners().iterator();
        String digestOID = signers.hasNext() ? ((SignerInformation) signers.next()).getDigestAlgOID() : "";
        if (digestOID.equals(CMSSignedGenerator.DIGEST_SHA1)) {
            return "sha1";
        } else if (digestOID.equals(CMSSignedGenerator.DIGEST_SHA256)) {
            return "sha256";
        } else if (digestOID.equals(CMSSignedGenerator.DIGEST_SHA384)) {
            return "sha384";
        } else if (digestOID.equals(CMSSignedGenerator.DIGEST_SHA512)) {
            return "sha512";
        } else if (digestOID.equals(CMSSignedGenerator.DIGEST_MD5)) {
            return "md5";
        }
        return "unknown";
    }

    /**
     * Devuelve la tabla de atributos con los atributos nuevos a&ntilde;adidos a los que ya
     * ten&iacute;a (que pueden ser <code>null</code>).
     *
     * @param attributes Los atributos actuales, o <code>null</code>.
     * @param newAttributes Lista de {@link Attribute} que se a&ntilde;aden.
     */
    public static AttributeTable addAttributes(AttributeTable attributes, List newAttributes) {
        ASN1EncodableVector vector = attributes == null ? new ASN1EncodableVector() : attributes
                .toASN1EncodableVector();
        Iterator newAttrsIt = newAttributes.iterator();
        while (newAttrsIt.hasNext()) {
            vector.add((Attribute) newAttrsIt.next());
        }
        return new AttributeTable(vector);
    }

    /**
     * Construye la cadena de certificaci&oacute;n del certificado que selecciona
     * <code>selector</code>, desde &eacute;l hasta la ra&iacute;z, con los certificados del
     * almac&eacute;n.
     *
     * @throws CertStoreException Si el almac&eacute;n no tiene el certificado seleccionado.
     */
    public static X509Certificate[] getCertificationChain(X509CertSelector selector, CertStore certStore)
            throws CertStoreException {
        Collection selected = certStore.getCertificates(selector);
        if (selected.isEmpty()) {
            throw new CertStoreException("Certificate not found in the store");
        }
        Collection allCerts = certStore.getCertificates(null);
        List chain = new LinkedList();
        X509Certificate current = (X509Certificate) selected.iterator().next();
        while (current != null && !chain.contains(current)) {
            chain.add(current);
            current = findIssuer(current, allCerts);
        }
        X509Certificate[] result = new X509Certificate[chain.size()];
        chain.toArray(result);
        return result;
    }

    /**
     * Busca en los certificados el emisor del certificado, o devuelve <code>null</code> si es
     * autofirmado o su emisor no est&aacute;.
     */
    private static X509Certificate findIssuer(X509Certificate cert, Collection certs) {
        if (cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
            return null;
        }
        Iterator certsIt = certs.iterator();
        while (certsIt.hasNext()) {
            X509Certificate candidate = (X509Certificate) certsIt.next();
            if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                try {
                    cert.verify(candidate.getPublicKey());
                    return candidate;
                } catch (Exception ex) {
                    // Same name, other key: keep looking
                }
            }
        }
        return null;
    }

}
