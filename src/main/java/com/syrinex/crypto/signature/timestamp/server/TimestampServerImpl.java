/*
 * Implements a timestamp service client that talks to an administration web server over HTTP. The
 * main constructor reads the admin base URL, fetches the list of timestamp responders as XML and
 * caches their addresses in user Preferences, falling back to that cache when the fetch fails. The
 * other overrides send signed (optionally encrypted) activation requests and query subscription
 * data. Each opens a fresh HttpURLConnection and reads either a plain <OK/> reply or an XML
 * answer, which one of two nested SAX handlers turns into responder objects or a subscription-info
 * object. urlAdmin and tsServiceName must be set before these calls, since every admin URL and
 * cache key is built from them.
 */
package com.syrinex.crypto.signature.timestamp.server;

import com.pelravex.common.xml.BasicContentHandler;
import com.pelravex.utils.DateTimeUtils;
import com.syrinex.crypto.certificate.CertificateService;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.server.CertificateServerImpl;
import com.syrinex.crypto.cipher.CipherService;
import com.syrinex.crypto.cipher.server.CipherServerImpl;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.exception.RemoteSevereException;
import com.syrinex.crypto.exception.ServiceNotAvailableException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.server.SignatureServerImpl;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;
import com.syrinex.crypto.signature.timestamp.data.impl.HttpURLConnTimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.impl.TimestampSuscriptionInfoImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TimestampServerImpl extends TimestampServer {

    /**
     * partnerName and tsServiceName are sent URL-encoded as query parameters in the admin
     * requests; urlAdmin is the base to which each /tsgestion/ path is appended.
     */
    String partnerName,tsServiceName,urlAdmin;
    /**
     * Each writer (the standalone constructor, loadRespondersFromWeb and loadRespondersFromCache)
     * replaces the whole array rather than adding to it.
     */
    TimestampResponder[] responders;

    /**
     * Inicialización para funcionamiento 'standalone'
     */
    public TimestampServerImpl(final String serviceName) throws ServiceNotAvailableException {
        // Standalone mode uses a single responder, and partnerName, tsServiceName and urlAdmin
        // stay null because nothing here assigns them.
        responders = new TimestampResponder[1];
        // Either of the two test names selects the test responder and any other name gets the
        // default one; a null serviceName throws NullPointerException from equals.
        if(serviceName.equals("Syrinex Test - Timestamp Service") || serviceName.equals("Test")) {
            responders[0] = new HttpURLConnTimestampResponder("http://test.tsa-provider.example/tsa/notary",this);
        } else {
            responders[0] = new HttpURLConnTimestampResponder("http://www.anf.es/tsa/notary",this);
        }
    } // TimestampServerImpl()

    /**
     * Constructor
     */
    public TimestampServerImpl(final String partnerName, final String tsServiceName) throws ServiceNotAvailableException {
        this.partnerName = partnerName;
        this.tsServiceName = tsServiceName;
        // urlAdmin must be assigned before loadResponders, because both the web request URL and
        // the cache key prefix are built from it.
        urlAdmin = this.getStringProp("timestamp");
        loadResponders();
    } // TimestampServerImpl()

    /**
     * Actualiza la caché con los servicios obtenidos
     */
    protected void setRespondersInCache() {
        // Vamos a guardar los datos del TSService en cache
        if(responders==null) return;
        try {
            // Entries go into the per-user Preferences node for this class's package, which is
            // shared by every instance.
            Preferences prefs = Preferences.userNodeForPackage(TimestampServerImpl.class);
            // The prefix joins hash and length of the admin URL and of the service name, so each
            // pair gets its own keys. For example, urlAdmin "ab" and service "X" give 3105.2.88.1,
            // producing keys such as 3105.2.88.1.numTSResps and 3105.2.88.1.tsResp0. It must match
            // the prefix built in loadRespondersFromCache.
            final String prefix = urlAdmin.hashCode()+"."+urlAdmin.length()+"."+tsServiceName.hashCode()+"."+tsServiceName.length();
            Calendar calendar = Calendar.getInstance();
            // Fecha actual más un mes
            calendar.add(Calendar.MONTH,1);
            // Calendar.add moves the month and clamps the day, so a save made on 31 January
            // records the last day of February.
            prefs.put(prefix+".date",DateTimeUtils.getStringDate("yyyy-MM-dd", calendar.getTime()));
            // The count tells the reader how many tsResp<i> keys to fetch; with zero responders
            // only the date and a count of 0 are written.
            prefs.putInt(prefix+".numTSResps",responders.length);
            for(int i=0;i<responders.length;i++) {
                prefs.put(prefix+".tsResp"+i,responders[i].getURL());
            }
            // sync pushes the entries to the backing store now; a failure is only logged and
            // leaves the in-memory responders untouched.
            prefs.sync();
        } catch(Exception ex) {
            getLogger().log(Level.WARNING,"Error guardando TSResponders en cache",ex);
        }
    } // setRespondersInCache

    /**
     * Carga la lista de respondedores desde la web o el cache, según se requiera.
     */
    protected void loadResponders() throws ServiceNotAvailableException {
        // A successful web fetch refreshes the cache, and a false result (any error other than
        // ServiceNotAvailableException) falls back to what was cached.
        // ServiceNotAvailableException skips the cache and reaches the caller.
        if(this.loadRespondersFromWeb()) {
            this.setRespondersInCache();
        } else {
            this.loadRespondersFromCache();
        }
    } // loadResponders
    
    /** 
     * Carga los respondedores directamente de la caché.
     */
    protected boolean loadRespondersFromCache() {
        try {
            Preferences prefs = Preferences.userNodeForPackage(TimestampServerImpl.class);
            // Same prefix formula as setRespondersInCache, so the keys read here line up with the
            // keys written there.
            final String prefix = urlAdmin.hashCode()+"."+urlAdmin.length()+"."+tsServiceName.hashCode()+"."+tsServiceName.length();
            // The default of 0 covers a cache never written for this prefix: the result is an
            // empty responder array and the method still returns true.
            int numTSResps = prefs.getInt(prefix+".numTSResps",0);
            List respondersExt = new LinkedList();
            for(int i=0;i<numTSResps;i++) {
                String urlTSResp = prefs.get(prefix+".tsResp"+i,null);
                respondersExt.add(new HttpURLConnTimestampResponder(urlTSResp,this));
            }
            // Ordenamos de forma aleatoria
            Collections.shuffle(respondersExt);
            responders = new TimestampResponder[numTSResps];
            // toArray fills the pre-sized array in the shuffled list order.
            respondersExt.toArray(responders);
        } catch(Exception ex) {
            // On error, responders keeps its previous value, and loadResponders ignores the false
            // return.
            getLogger().log(Level.WARNING,"Error leyendo TSResponders de cache",ex);
            return false;
        }
        return true;
    } // loadRespondersFromCache
    
    /**
     * Carga los respondedores directamente de la web.
     * @return Un booleano con la información acerca de la finalización con éxito o no
     * de la carga de la información.
     */
    protected boolean loadRespondersFromWeb() throws ServiceNotAvailableException {
        try {
            // The service name is URL-encoded as ISO-8859-1 before it goes into the query string;
            // for example, a space becomes '+'.
            URL url = new URL(urlAdmin+"/tsgestion/respondersList.jsp?tsServiceName="+URLEncoder.encode(tsServiceName,"ISO-8859-1"));
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Sin entidades externas
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // The server passes itself twice: once as owner and once as the TimestampService that
            // each created responder is bound to.
            TSServiceContentHandler contentHandler = new TSServiceContentHandler(this,this);
            xmlReader.setContentHandler(contentHandler);
            // Parsing drives TSServiceContentHandler: each TS_RESP element becomes a responder,
            // and ENOTARY_NOT_FOUND sets the not-found flag.
            xmlReader.parse(new InputSource(urlConn.getInputStream()));
            
            // Vemos que no haya ningún error
            if(contentHandler.getNotFound()) {
                // The flag is checked before the list is copied, so an unknown service name leaves
                // responders as it was and surfaces as ServiceNotAvailableException.
                throw new ServiceNotAvailableException("El servicio de sello de tiempo con nombre '"+
                        tsServiceName+"' no existe");
            }
            
            // Responders keep the order of the TS_RESP elements; a reply with none gives an empty
            // array and still counts as success.
            responders = new TimestampResponder[contentHandler.getResponders().size()];
            contentHandler.getResponders().toArray(responders);
        } catch(ServiceNotAvailableException snaEx) {
            // Rethrown here so the generic catch below cannot turn it into a false return and a
            // silent cache fallback.
            throw snaEx;
        } catch(Exception ex) {
            // Network, parse and parser-configuration errors all end here and yield false.
            getLogger().log(Level.WARNING,"Error en loadResponders",ex);
            return false;
        }
        return true;
    } // loadRespondersFromWeb

    
    
    

    // ** Sobreescritura de métodos de TimestampServer ** //
    
    /** 
     * Nombre del servicio de sello de tiempo
     * @return Obtiene el nombre del servicio de sello de tiempo
     */
    @Override
    protected String doGetServiceName() {
        return tsServiceName;
    } // doGetServiceName

    /**
     * Nombre del Partner
     * @return Obtiene el nombre del partner con el que se comunica
     */
    @Override
    protected String doGetPartnerName() {
        return partnerName;
    } // doGetPartnerName

    /** 
     * Obtiene la lista de TimestampResponders en orden, para poder mandar las peticiones
     * únicamente a partir del primero.
     * @throws CommunicationException Se lanza si ocurre algún error en la comunicación
     * @return Obtiene un array con todos los respondedores necesarios para Sellar de forma segura.
     */
    @Override
    protected TimestampResponder[] doGetResponders() throws CommunicationException {
        // Returns the field itself, so callers see whatever array the last load assigned.
        return responders;
    } // doGetResponders
    
    /**
     * Método para solicitar el alta con Cifrado
     */
    @Override
    protected void doAskForActivation(PrivateKeyCertificateChain privKey, char[] password,
            CertificateChain recipient, InputStream document, String docName)
            throws UnrecoverableKeyException, CommunicationException, IOException {
        // Construir el SLC
        SignatureService signService = new SignatureServerImpl();
        // The document is wrapped and signed first, then serialized to memory, because those
        // signed bytes are later encrypted into the zip stream.
        SignedData signedData = signService.initSignedData(document, docName);
        signedData.addSimpleSignature(privKey,password);
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        signService.saveSignedData(signedData, bOut);
        
        // Enviar el SLC al servidor
        String response = null;
        try {
            String encPartnerName = URLEncoder.encode(partnerName,"ISO-8859-1");
            String encServiceName = URLEncoder.encode(tsServiceName,"ISO-8859-1");
            // Partner and service names travel URL-encoded in the query string, while the request
            // body carries a zip archive.
            URL url = new URL(urlAdmin+"/tsgestion/createAltaCifrado.do?partnerName="
                +encPartnerName+"&serviceName="+encServiceName);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            // The archive, written straight into the request body, holds two entries in order: the
            // signer's certificate chain as cert.p7b, then the encrypted signed data as
            // datos_cifrados.cslc.
            ZipOutputStream zipOut = new ZipOutputStream(urlConn.getOutputStream());
            ZipEntry zipEntry = new ZipEntry("cert.p7b");
            zipOut.putNextEntry(zipEntry);
            // Enviamos nuestro p7b por el canal
            CertificateService certService = new CertificateServerImpl();
            certService.writeCertificateChain(privKey,zipOut);
            // Construimos el SLC cifrado
            CipherService cipherService = new CipherServerImpl();
            ByteArrayInputStream bIn = new ByteArrayInputStream(bOut.toByteArray());
            CertificateChain[] recipients = new CertificateChain[1];
            recipients[0] = recipient;
            zipEntry = new ZipEntry("datos_cifrados.cslc");
            zipOut.putNextEntry(zipEntry);
            // The in-memory signed bytes are encrypted for the single recipient, under the inner
            // name datos_firmados.slc, directly into the second zip entry.
            cipherService.encrypt(bIn,"datos_firmados.slc",recipients,zipOut);
            // Cerramos la comunicación
            zipOut.close();
            // getOutputStream already opened the connection, so connect has no further effect;
            // closing zipOut first finishes the archive and the request body.
            urlConn.connect();
            // Recuperamos la respuesta
            ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream(100);
            IOUtils.copy(urlConn.getInputStream(),responseBuffer);
            response = responseBuffer.toString();
            // Only a reply that is exactly <OK/> counts as success. It is compared without
            // trimming, so a trailing newline fails the check.
            if(response.equals("<OK/>")) return;
        } catch(Exception ex) {
            // Any failure in the exchange, including encryption or certificate-writing errors, is
            // wrapped as CommunicationException.
            throw new CommunicationException("Error enviando solicitud de alta al servidor.",ex);
        }
        // Reached only when the server answered with something other than <OK/>; it is thrown
        // outside the try, so it is not wrapped.
        throw new RemoteSevereException("Se ha producido un error en el servidor al procesar la solicitud de alta");
        
    } // doAskForActivation
    
    /**
     * Método para solicitar el alta con firma digital
     */
    @Override
    protected void doAskForActivation(PrivateKeyCertificateChain privKey, char[] password, InputStream document, String docName)
            throws UnrecoverableKeyException, CommunicationException, IOException {
        // Construir el SLC
        SignatureService signService = new SignatureServerImpl();
        // No encryption in this variant: saveSignedData streams the signed data straight into the
        // request body.
        SignedData signedData = signService.initSignedData(document,docName);
        signedData.addSimpleSignature(privKey,password);

        // Enviar el SLC al servidor
        String response = null;
        try {
            String encPartnerName = URLEncoder.encode(partnerName,"ISO-8859-1");
            String encServiceName = URLEncoder.encode(tsServiceName,"ISO-8859-1");
            URL url = new URL(urlAdmin+"/tsgestion/slcRead.do?partnerName="+encPartnerName+"&serviceName="+encServiceName);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            signService.saveSignedData(signedData,urlConn.getOutputStream());
            urlConn.connect();
            // Recuperamos la respuesta
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(100);
            IOUtils.copy(urlConn.getInputStream(),bOut);
            response = bOut.toString();
            // The reply is trimmed before the comparison, so <OK/> followed by a newline still
            // succeeds.
            if(response.trim().equals("<OK/>")) return;
        } catch(Exception ex) {
            throw new CommunicationException("Error enviando soliciutd de alta al servidor.",ex);
        }
        throw new RemoteSevereException("Se ha producido un error en el servidor al procesar la solicitud de alta");
    } // doAskForActivation

    /**
     * Método para solicitar el alta con firma digital sin texto
     */
    @Override
    protected void doAskForActivation(PrivateKeyCertificateChain privKey, char[] password)
            throws UnrecoverableKeyException, CommunicationException {
        ByteArrayInputStream bIn = null;
        try {
            // Construir la fecha actual (será el documento firmado)
            String date = "Solicitud de alta generada el dia:"+DateTimeUtils.getStringDate("yyyy-MM-dd HH:mm:ss", new Date());
            // The text to sign is a fixed phrase plus the current local time, and getBytes
            // converts it using the platform default charset.
            bIn = new ByteArrayInputStream(date.getBytes());
            // Delegates to the signed-document overload under the name solAlta.txt, so this
            // request goes to the same slcRead.do endpoint.
            doAskForActivation(privKey,password,bIn,"solAlta.txt");
        } catch(UnrecoverableKeyException ex) {
            throw ex;
        } catch(CommunicationException ex) {
            throw ex;
        } catch(Exception ex) {
            // Any other exception, such as an IOException, is converted by
            // buildIllegalStateException.
            throw this.buildIllegalStateException(ex);
        }
    } // doAskForActivation

    /**
     * Obtener información de la suscripción al servicio
     */
    @Override
    protected TimestampSuscriptionInfo doGetSuscriptionInfo(final String username,
            final char[] password) throws CommunicationException, AuthorizationException {
        // Consultar al servidor
        try {
            // String.valueOf turns a null username into the text "null" before encoding.
            String encUsername = URLEncoder.encode(String.valueOf(username),"ISO-8859-1");
            String encPassword = URLEncoder.encode(new String(password),"ISO-8859-1");
            String encPartnerName = URLEncoder.encode(partnerName,"ISO-8859-1");
            String encServiceName = URLEncoder.encode(tsServiceName,"ISO-8859-1");
            URL url = new URL(urlAdmin+"/tsgestion/getSuscriptionInfoUsernamePassword.do?partnerName="+encPartnerName+
                    "&serviceName="+encServiceName);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            // Credentials go in the POST body as form fields, not in the query string. The bytes
            // and the declared charset are both ISO-8859-1, so they match.
            urlConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=ISO-8859-1");
            OutputStream formOut = urlConn.getOutputStream();
            try {
                formOut.write(("USERNAME="+encUsername+"&PASSWORD="+encPassword).getBytes("ISO-8859-1"));
            } finally {
                // Closing the body stream in finally completes the request before the reply is
                // read.
                formOut.close();
            }

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Sin entidades externas
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // The handler reports ERROR through getRemoteError and leaves a null result for
            // NOT_SUSCRIBED or for a reply without SUSCRIPTION_INFO.
            TSSuscriptionInfoContentHandler contentHandler = new TSSuscriptionInfoContentHandler(this);
            xmlReader.setContentHandler(contentHandler);
            xmlReader.parse(new InputSource(urlConn.getInputStream()));
            if(contentHandler.getRemoteError()) {
                // The catch below passes this on unchanged only if RemoteSevereException is a
                // CommunicationException; otherwise it is wrapped.
                throw new RemoteSevereException("Se ha producido un error en el servidor al consultar la información de suscripción");
            }
            // Nos aseguramos de que no sea nula
            TimestampSuscriptionInfo result = contentHandler.getSuscriptionInfo();
            if(result==null) {
                // A null result means there is no active subscription, and it is reported as an
                // authorization problem rather than a communication one.
                throw new AuthorizationException("No tiene ninguna suscripcion activa con este servicio");
            }
            return result;
        } catch(Exception ex) {
            // Exceptions of the two declared types pass through. Everything else, including a
            // NumberFormatException raised while parsing, becomes CommunicationException.
            if(ex instanceof CommunicationException) throw (CommunicationException) ex;
            if(ex instanceof AuthorizationException) throw (AuthorizationException) ex;
            throw new CommunicationException("Error al establecer la conexión",ex);
        }
    } // doGetSuscriptionInfo

    /**
     * Obtener información de la suscripción al servicio
     */
    @Override
    protected TimestampSuscriptionInfo doGetSuscriptionInfo(PrivateKeyCertificateChain privKey, char[] password)
            throws UnrecoverableKeyException, CommunicationException, AuthorizationException {
        // Construir el SLC
        SignatureService signService = new SignatureServerImpl();
        SignedData signedData = null;
        String sessionCookie = null;

        // Obtenemos el Id. de sesion del servidor
        try {
            // The first request fetches a session id, whose trimmed body text becomes the document
            // to sign.
            URL url = new URL(urlAdmin+"/tsgestion/sessionId.jsp");
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("GET");
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            IOUtils.copy(urlConn.getInputStream(),bOut);
            signedData = signService.initSignedData(new ByteArrayInputStream(bOut.toString().trim().getBytes()),null);
            signedData.addSimpleSignature(privKey,password);
            // The Set-Cookie header of this reply is kept so that the second request runs in the
            // same server session.
            sessionCookie = urlConn.getHeaderField("Set-Cookie");
        } catch(UnrecoverableKeyException ukEx) {
            throw ukEx;
        } catch(IOException ioEx) {
            // An IOException from either the fetch or the signing becomes CommunicationException;
            // UnrecoverableKeyException passes through as declared.
            throw new CommunicationException("Error recuperando el Id de sesión del servidor.",ioEx);
        }

        // Enviar el SLC al servidor
        try {
            String encPartnerName = URLEncoder.encode(partnerName,"ISO-8859-1");
            String encServiceName = URLEncoder.encode(tsServiceName,"ISO-8859-1");
            URL url = new URL(urlAdmin+"/tsgestion/getSuscriptionInfo.do?partnerName="+encPartnerName+"&serviceName="+encServiceName);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            // Cookie de Sesion!!!
            urlConn.setRequestProperty("Cookie",sessionCookie);
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            signService.saveSignedData(signedData,urlConn.getOutputStream());
            urlConn.connect();
            // Procesamos el XML recibido
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Sin entidades externas
            factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            TSSuscriptionInfoContentHandler contentHandler = new TSSuscriptionInfoContentHandler(this);
            xmlReader.setContentHandler(contentHandler);
            xmlReader.parse(new InputSource(urlConn.getInputStream()));
            if(contentHandler.getRemoteError()) {
                throw new RemoteSevereException("Se ha producido un error en el servidor al consultar la información de suscripción");
            }
            // Nos aseguramos de que no sea nula
            TimestampSuscriptionInfo result = contentHandler.getSuscriptionInfo();
            if(result==null) {
                throw new AuthorizationException("No tiene ninguna suscripcion activa con este servicio");
            }
            return result;
        } catch(Exception ex) {
            if(ex instanceof CommunicationException) throw (CommunicationException) ex;
            if(ex instanceof AuthorizationException) throw (AuthorizationException) ex;
            throw new CommunicationException("Error al establecer la conexión",ex);
        }
    } // doGetSuscriptionInfo
    
    
    // *******************************************************************************//
    // ** Clase para manejar la información de SUscripción **************************//
    // *******************************************************************************//
   /**
    * Helper class para obtener la información de suscripción del servicio SellodeTiempo.
    */
    static class TSSuscriptionInfoContentHandler extends BasicContentHandler {

         /**
          * Used only to build the IllegalStateException when a date fails to parse.
          */
         final TimestampServerImpl server;
         /**
          * Stays null until SUSCRIPTION_INFO opens, and NOT_SUSCRIBED sets it back to null, so the
          * caller can tell "no subscription" from a filled object.
          */
         TimestampSuscriptionInfoImpl tsSuscrInfo;
         boolean remoteError;

         TSSuscriptionInfoContentHandler(final TimestampServerImpl server) {
             this.server = server;
             tsSuscrInfo = null;
             remoteError = false;
         } // TSSuscriptionInfoContentHandler()

        /** Obtiene la información de suscripción al servicio de sello de tiempo
         * @return Obtiene el objeto con la información de suscripción
         */
        public TimestampSuscriptionInfo getSuscriptionInfo() {
            return tsSuscrInfo;
        } // getSuscriptionInfo

        /** Obtiene un booleano con el estado de la consulta
         * @return Booleano con error remoto o no
         */
        public boolean getRemoteError() {
            return remoteError;
        } // getRemoteError


        // *** Métodos heredados de BasicContentHandler ** //

        public void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // A parser that is not namespace-aware (the SAXParserFactory default) reports an empty
            // localName, so the qualified name is used instead.
            String eName = localName;
            if ("".equals(eName)) eName = qName;
            if(eName.equals("SUSCRIPTION_INFO")) {
                tsSuscrInfo = new TimestampSuscriptionInfoImpl();
            } else if(eName.equals("ERROR")) {
                // ERROR only raises the flag; parsing continues to the end of the document.
                remoteError = true;
            } else if(eName.equals("NOT_SUSCRIBED")) {
                tsSuscrInfo = null;
            }
        } // doStartElement

        protected void doEndElement(String namespaceURI, String localName, String qName) {
            String eName = localName;
            if ("".equals(eName)) eName = qName;
            try {
                // Field elements write into tsSuscrInfo, so they rely on SUSCRIPTION_INFO having
                // opened first; otherwise tsSuscrInfo is null and NullPointerException follows.
                if(eName.equals("NAME")) {
                    tsSuscrInfo.setName(this.getTagContents());
                } else if(eName.endsWith("BEGIN")) {
                    tsSuscrInfo.setBegin(DateTimeUtils.getDate("yyyy-MM-dd",this.getTagContents()));
                } else if(eName.equals("END")) {
                    tsSuscrInfo.setEnd(DateTimeUtils.getDate("yyyy-MM-dd",this.getTagContents()));
                } else if(eName.equals("MAX_TOKENS")) {
                    // Token counts and RENEWAL go through Integer.parseInt. Non-numeric text
                    // throws NumberFormatException, which is not caught here and ends the parse.
                    tsSuscrInfo.setMaxTimestampTokens(Integer.parseInt(this.getTagContents()));
                } else if(eName.equals("AVAILABLE_TOKENS")) {
                    tsSuscrInfo.setAvailableTimestampTokens(Integer.parseInt(this.getTagContents()));
                } else if(eName.equals("RENEWAL")) {
                    tsSuscrInfo.setType(Integer.parseInt(this.getTagContents()));
                }
            } catch(ParseException pEx){
                // doEndElement declares no checked exceptions, so date format errors are rethrown
                // unchecked through the owning server.
                throw server.buildIllegalStateException(pEx);
            }
        } // doEndElement

    } // TSSuscriptionInfoContentHandler

    // *******************************************************************************//
    // ** Clase para manejar los respondedores obtenidos por HTTP *******************//
    // *******************************************************************************//
   /**
    * Helper class para obtener los respondedores de TimeStamp por HTTP.
    * <br/>El XML a procesar es del tipo:<br/>
    *     %lt;?xml version="1.0" encoding="ISO-8859-1"?\%gt;<br/>
    *	   %lt;TSService&gt;<br/>
    *       %lt;NAME&gt;...%lt;/NAME&gt;<br/>
    *	    %lt;DESCRIPTION&gt;...%lt;/DESCRIPTION&gt;<br/>
    *	    %lt;TS_RESPONDERS&gt;<br/>
    *		    %lt;TS_RESP&gt;...%lt;/TS_RESP&gt;<br/>
    *		    %lt;TS_RESP&gt;...%lt;/TS_RESP&gt;<br/>
    *	    %lt;/TS_RESPONDERS&gt;<br/>
    *	%lt;/TSService&gt;<br/>
    */
    static class TSServiceContentHandler extends BasicContentHandler {

        final TimestampServerImpl server;
        String name,descr;
        /**
         * Responders accumulate in document order, and getResponders returns this list itself.
         */
        List respondersFound;
        boolean notFound;
        /**
         * Passed to every HttpURLConnTimestampResponder created from a TS_RESP element.
         */
        TimestampService tsService;

        TSServiceContentHandler(TimestampServerImpl server,final TimestampService tsService) {
            this.server = server;
            // name and descr start empty, so they stay empty strings if the reply lacks those
            // elements.
            name = "";
            descr = "";
            respondersFound = new LinkedList();
            notFound = false;
            this.tsService = tsService;
        }

        /** Obtiene el nombre del servicio de sello de tiempo 
         * @return Nombre del servicio de sello de tiempo.
         */
        public String getName() {
            return name;
        }

        /** Obtiene la descripción del servicio de sello de tiempo 
         * @return Descripción del servicio de sello de tiempo.
         */
        public String getDescription() {
            return descr;
        }

        /** Obtiene la lista de respondedores de sello de tiempo 
         * @return Lista de servicios de sello de tiempo a utilizar.
         */
        public List getResponders() {
            return respondersFound;
        }

        /** Obtiene un booleano con el estado de la consulta
         * @return Booleano con error 'no encontrado' o no.
         */
        public boolean getNotFound() {
            return notFound;
        }
        
        
        // *** Métodos heredados de BasicContentHandler ** //
        
        public void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            String eName = localName;
            if ("".equals(eName)) eName = qName;
            // ENOTARY_NOT_FOUND may appear anywhere in the reply; the flag is read only after
            // parsing finishes.
            if(eName.equals("ENOTARY_NOT_FOUND")) {
                notFound = true;
            }
        } // doStartElement

        protected void doEndElement(String namespaceURI, String localName, String qName) {
            String eName = localName;
            if ("".equals(eName)) eName = qName;
            if(eName.equals("NAME")) {
                // A later NAME element overwrites an earlier one.
                name = this.getTagContents();
            } else if(eName.endsWith("DESCRIPTION")) {
                // endsWith matches any element whose name ends in DESCRIPTION, and the last match
                // wins.
                descr = this.getTagContents();
            } else if(eName.equals("TS_RESP")) {
                // The element text is used as the responder URL exactly as collected, with no
                // trimming here.
                TimestampResponder tsResp = new HttpURLConnTimestampResponder(this.getTagContents(),tsService);
                respondersFound.add(tsResp);
            }
        } // doEndElement

    } // TSServiceContentHandler



} // TimestampServerImpl
