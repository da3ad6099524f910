package com.syrinex.crypto.certificate.server;

import com.pelravex.common.GenericBase;
import com.pelravex.utils.DateTimeUtils;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.data.CertificateChain;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Certificate service: writes certificate chains as HTML pages and in encoded form.
 */
public class CertificateServerImpl extends GenericBase implements CertificateService {

    /**
     * Writes an HTML page with one table per certificate of the chain (main certificate first).
     * The stream is flushed, not closed.
     */
    public void exportToHTML(CertificateChain certChain, OutputStream htmlStream)
                    throws IOException {
        StringBuffer html = new StringBuffer();
        html.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>"
                        + "<title>Certificate chain</title></head><body>");
        X509Certificate[] chain = certChain.getMainCertificateChain();
        for (int i = 0; i < chain.length; i++) {
            html.append("<table border=\"1\">");
            appendRow(html, "Subject", chain[i].getSubjectX500Principal().toString());
            appendRow(html, "Issuer", chain[i].getIssuerX500Principal().toString());
            appendRow(html, "Serial number", chain[i].getSerialNumber().toString(16));
            appendRow(html, "Valid from", DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
                            chain[i].getNotBefore()));
            appendRow(html, "Valid to", DateTimeUtils.getStringDate("yyyy/MM/dd HH:mm:ss",
                            chain[i].getNotAfter()));
            html.append("</table><br/>");
        }
        html.append("</body></html>");
        htmlStream.write(html.toString().getBytes("UTF-8"));
        htmlStream.flush();
    }

    private void appendRow(StringBuffer html, String name, String value) {
        html.append("<tr><th>" + name + "</th><td>" + StringEscapeUtils.escapeHtml(value)
                        + "</td></tr>");
    }

    /**
     * Writes the chain as a PKCS#7 (.p7b) structure; the stream is left open.
     */
    public void writeCertificateChain(CertificateChain certChain, OutputStream out)
                    throws IOException {
        out.write(certChain.getEncoded());
    }
}
