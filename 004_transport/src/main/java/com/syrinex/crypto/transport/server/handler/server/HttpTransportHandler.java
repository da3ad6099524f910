/*
 * Sends and fetches signed data over HTTP using the settings stored by connect. connect must run
 * first: it keeps the configuration as an HttpConfiguration, and send and receive both read its
 * URL and optional cookie from it. send writes the signed data either bare or wrapped as one
 * multipart form field, reads the whole reply into the configuration's response, and returns true.
 * receive opens the configured URL and parses the body as signed data. disconnect does nothing.
 */
package com.syrinex.crypto.transport.server.handler.server;

import com.pelravex.common.exception.SevereException;
import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.ServiceUtils;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.transport.data.Configuration;
import com.syrinex.crypto.transport.data.HttpConfiguration;
import com.syrinex.crypto.transport.server.handler.TransportHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Logger;

public class HttpTransportHandler extends BasicTransportHandler implements TransportHandler {
    private Logger logger = ResourceUtils.getLogger();

    private HttpConfiguration configuration;

    public HttpTransportHandler() {
    }

    public void disconnect() throws IOException, SevereException {
    }

    public void connect(Configuration config) throws IOException, SevereException {

            // A config of any other type throws ClassCastException here, outside any try, so it
            // reaches the caller unwrapped.
            configuration=(HttpConfiguration)config;

    }

    public boolean send(SignedData signedData,String to) throws IOException, SevereException {

        // An empty target falls back to the configured URL; a null target throws
        // NullPointerException on equals.
        if (to.equals("")) to=configuration.getUrl();
        
        logger.finest("to : " + to);
        URL url = new URL(to);
           URLConnection urlConnection =url.openConnection();

           if (configuration.getCookie() != null) {
                urlConnection.setRequestProperty("Cookie", configuration.getCookie());
            }

           logger.finest("configuration.getSendFormat() :"+configuration.getSendFormat() );
           // The comparison is case-sensitive, and any value other than "MULTIPART" sends the
           // signed bytes with no wrapper. A null send format throws NullPointerException.
           boolean sendMultipart = configuration.getSendFormat().equals("MULTIPART");
           boolean sendRAW = (configuration.getSendFormat().equals("RAW"));
           urlConnection.setDoInput(true);
           urlConnection.setDoOutput(true);

           //attach multipart information at the header, in order to notify that
           //you are sending a multipart doc
           if (sendMultipart) {
               // This boundary must match the delimiter lines written to the body below, which are
               // this value with two leading dashes added.
               urlConnection.addRequestProperty(
                   "Content-Type",
                   "multipart/form-data; boundary=---------------------------7d63ec90360");
           }
           // Request headers must all be set before this call, because URLConnection rejects
           // setRequestProperty once it is connected.
           urlConnection.connect();

           // ESCRIBO LA CABECERA
           logger.finest("empieza upload ");
           OutputStream out = urlConnection.getOutputStream();
           logger.finest("tiene el outputStream  ");
           // Multipart header lines must end in CR LF; the second crlf after the part headers
           // leaves the blank line that starts the part body.
           byte[] crlf = { 13, 10 };
           if (sendMultipart) {
               
               logger.finest("envia en multipart");
               out.write("-----------------------------7d63ec90360".getBytes());
               out.write(crlf);
                  out.write(
                      ("Content-Disposition: form-data; name=\"document\"; filename=\""
                          + configuration.getFilename()
                          + "\"")
                          .getBytes());
                  out.write(crlf);
                  out.write(
                      (
                          "Content-Type: application/occet-stream; name="
                              + configuration.getFilename()
                              + ";")
                              .getBytes());
                  out.write(crlf);

               out.write(crlf);

           }

           // Serializes straight into the request stream through the inherited signature service,
           // so nothing is buffered here.
           getSignatureService().saveSignedData(signedData,out);
           if (sendMultipart) {
               out.write(crlf);
               // The closing delimiter is the boundary line with two trailing dashes, and it ends
               // the multipart body.
               out.write("-----------------------------7d63ec90360--".getBytes());
               out.write(crlf);
           }
           logger.finest("guarda signed data  ");
           out.flush();
           // Closing the output completes the request body, and only then can the response be
           // read.
           out.close();

           BufferedReader in =
               new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
           // Lines are joined with their breaks dropped, so a reply of "a" then "b" is stored as
           // "ab".
           String s, response = "";
           while ((s = in.readLine()) != null) {
               ResourceUtils.getLogger().fine(s);
               response = response + s;
           }
           configuration.setResponse( response);

           in.close();
       
       return true;
    }

    /**
     * Any failure here, including a null configuration when connect was never called, is logged
     * and rethrown as SevereException carrying only the message.
     */
    public SignedData receive() throws IOException,SevereException {
        SignedData signedData=null;
        try {

            URL url = new URL(configuration.getUrl());
            URLConnection urlConnection = url.openConnection();
            if (configuration.getCookie() != null) {
                urlConnection.setRequestProperty("Cookie", configuration.getCookie());
            }
            InputStream input = urlConnection.getInputStream();
            // Looks the signature service up by name, whereas send uses the inherited accessor.
            SignatureService sigService = (SignatureService)ServiceUtils.getService("SignatureService");
            signedData = sigService.readSignedData(input);
            input.close();

        } catch (Exception ex) {
            logger.throwing(this.getClass().getName(),"connect", ex);
            throw new SevereException(ex.getMessage());
        }
        return signedData;


    }
}
