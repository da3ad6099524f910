/*
 * Sends OCSP requests over HTTP for the main certificates of one or more chains and wraps the
 * signed answer as an OCSPResponseCertificateChain. Both public methods build one request entry
 * per chain with buildRequestGenerator and may sign the request with a requestor's key. They then
 * pass it to sendRequest, which posts it to the responder that getResponderUrl finds from the
 * first chain alone. Communication failures surface as CommunicationException, while other
 * failures in building or signing become unchecked exceptions through the inherited
 * buildIllegalStateException. getOCSPService hands out one shared instance.
 */
package com.syrinex.crypto.certificate.status.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.status.OCSPService;
import com.syrinex.crypto.certificate.status.data.OCSPResponseCertificateChain;
import com.syrinex.crypto.certificate.status.data.impl.OCSPResponseCertificateChainImpl;
import com.syrinex.crypto.exception.CommunicationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * OCSP client. The responder is the OCSP address in the authority information access of the
 * first certificate checked, or else the setting "ocsp.url".
 */
public class OCSPServerImpl extends GenericBase implements OCSPService {

    /**
     * Set on the first getOCSPService call and never reset afterwards.
     */
    private static OCSPService instance = null;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static OCSPService getOCSPService() {
        if (instance == null) {
            instance = new OCSPServerImpl();
        }
        return instance;
    }

    public OCSPResponseCertificateChain checkCertificatesStatus(CertificateChain[] certChains)
                    throws CommunicationException {
        try {
            // The request is generated unsigned and carries no requestor name.
            return sendRequest(certChains, buildRequestGenerator(certChains).generate());
        } catch (CommunicationException ex) {
            // This catch comes first so that the general catch below does not turn a
            // CommunicationException into an unchecked one.
            throw ex;
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    public OCSPResponseCertificateChain checkCertificatesStatus(CertificateChain[] certChains,
                    PrivateKeyCertificateChain requestor, char[] password)
                    throws CommunicationException, UnrecoverableKeyException {
        try {
            OCSPReqGenerator reqGen = buildRequestGenerator(certChains);
            // The requestor name is the subject of the requestor's main certificate.
            reqGen.setRequestorName(new GeneralName(PrincipalUtil
                            .getSubjectX509Principal(requestor.getMainCertificate())));
            // Signs with SHA1withRSA, using the private key that the password opens, and attaches
            // the requestor's main chain; the provider comes from the requestor chain. A wrong
            // password surfaces as UnrecoverableKeyException, which the catch below passes through
            // unchanged.
            OCSPReq request = reqGen.generate("SHA1withRSA", requestor.getPrivateKey(password),
                            requestor.getMainCertificateChain(), requestor.getProvider());
            return sendRequest(certChains, request);
        } catch (CommunicationException ex) {
            throw ex;
        } catch (UnrecoverableKeyException ex) {
            throw ex;
        } catch (Exception ex) {
            throw buildIllegalStateException(ex);
        }
    }

    /**
     * One request per chain for its main certificate; the issuer is the next certificate of the
     * chain, or the certificate itself when it stands alone.
     */
    private OCSPReqGenerator buildRequestGenerator(CertificateChain[] certChains) throws Exception {
        OCSPReqGenerator reqGen = new OCSPReqGenerator();
        for (int i = 0; i < certChains.length; i++) {
            X509Certificate[] chain = certChains[i].getMainCertificateChain();
            // A chain of one certificate is treated as self-issued, so that certificate is its own
            // issuer. For example, a chain of leaf, intermediate and root uses the intermediate as
            // issuer.
            X509Certificate issuer = chain.length > 1 ? chain[1] : chain[0];
            // The CertificateID holds SHA-1 hashes of the issuer's name and public key together
            // with the serial of the chain's first certificate. The response's answers are later
            // matched against that serial and the issuer name hash.
            reqGen.addRequest(new CertificateID(CertificateID.HASH_SHA1, issuer, chain[0]
                            .getSerialNumber()));
        }
        return reqGen;
    }

    private OCSPResponseCertificateChain sendRequest(CertificateChain[] certChains, OCSPReq request)
                    throws CommunicationException {
        // Only the first chain's main certificate picks the responder, so every chain in one call
        // goes to that same address. This lookup runs outside the try, so its failures are not
        // turned into CommunicationException.
        String responderUrl = getResponderUrl(certChains[0].getMainCertificate());
        try {
            byte[] encodedRequest = request.getEncoded();
            HttpURLConnection urlConn = (HttpURLConnection) new URL(responderUrl).openConnection();
            // The DER request is posted as the HTTP body, with the OCSP media types for the
            // request and the response.
            urlConn.setRequestMethod("POST");
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/ocsp-request");
            urlConn.setRequestProperty("Accept", "application/ocsp-response");
            OutputStream out = urlConn.getOutputStream();
            out.write(encodedRequest);
            // The request body is closed before the response is read.
            out.close();
            // An HTTP error status makes getInputStream throw an IOException, which ends up as a
            // CommunicationException below.
            InputStream in = urlConn.getInputStream();
            OCSPResp response;
            try {
                response = new OCSPResp(in);
            } finally {
                in.close();
            }
            // A parsed answer that is not successful is reported with its numeric status in the
            // message, for example status 3 for tryLater.
            if (response.getStatus() != OCSPRespStatus.SUCCESSFUL) {
                throw new CommunicationException("OCSP responder " + responderUrl
                                + " answered with status " + response.getStatus());
            }
            // The cast expects a basic response. Any other response type fails here, and the
            // general catch below wraps that failure as a CommunicationException.
            return new OCSPResponseCertificateChainImpl((BasicOCSPResp) response
                            .getResponseObject());
        } catch (CommunicationException ex) {
            throw ex;
        } catch (Exception ex) {
            // Every other failure, such as a malformed URL or an answer that cannot be parsed, is
            // reported with the responder address and its cause.
            throw new CommunicationException("Error asking the OCSP responder " + responderUrl, ex);
        }
    }

    private String getResponderUrl(X509Certificate cert) {
        // The extension value is wrapped in an OCTET STRING, which fromExtensionValue removes
        // before the access descriptions are parsed.
        byte[] aiaValue = cert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
        if (aiaValue != null) {
            try {
                AccessDescription[] descriptions = AuthorityInformationAccess.getInstance(
                                X509ExtensionUtil.fromExtensionValue(aiaValue))
                                .getAccessDescriptions();
                for (int i = 0; i < descriptions.length; i++) {
                    GeneralName location = descriptions[i].getAccessLocation();
                    // Only OCSP access descriptions that hold a URI count. Other access methods
                    // and other name forms are skipped, and the first match wins.
                    if (AccessDescription.id_ad_ocsp.equals(descriptions[i].getAccessMethod())
                                    && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        return DERIA5String.getInstance(location.getName()).getString();
                    }
                }
            } catch (IOException ex) {
                // An unreadable extension is logged as a warning, and the setting is used instead
                // of failing.
                getLogger().warning("Unreadable authority information access: " + ex);
            }
        }
        // Fallback used when the certificate has no AIA extension, has no OCSP URI in it, or has
        // one that cannot be read.
        return getStringProp("ocsp.url");
    }
}
