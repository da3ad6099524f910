/*
 * Runs a small local HTTP listener that turns browser requests into Document objects to sign and
 * queues them for a consumer. doStart opens the ServerSocket, creates the queue and starts
 * WaitProcessThread. For each connection, that thread reads the request line, parses it with
 * parseQueryLine, answers with a 302 redirect, downloads the resource with downloadURL and appends
 * the Document to the queue. doGetPendentPetition takes documents off that queue. Both sides lock
 * on the server instance. doWaitForPetition is a separate single-connection path that returns its
 * Document to the caller instead of queuing it. doFinish closes the socket, which ends the
 * thread's loop.
 */
package com.syrinex.crypto.web.signature.server;

import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.web.signature.data.Document;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.apache.commons.io.CopyUtils;

public class WebSignatureServerImpl extends WebSignatureServer
{
  int thePort;
  /**
   * The same socket reference is handed to WaitProcessThread, so closing it here through doFinish
   * is what stops that thread; doWaitForPetition, doisConnected and doFinish all need doStart to
   * have run first.
   */
  ServerSocket m_ServerSocket;
  WaitProcessThread waitProcess;

  /**
   * Holds Document objects. WaitProcessThread appends at the tail and doGetPendentPetition removes
   * entries; both lock this server instance. It stays null until doStart or setDocuments assigns
   * it.
   */
  private LinkedList documents ;


  public WebSignatureServerImpl()
  {
  }

  /**
   * Returns the first queued document whose in-process flag is false, removing it, or null when
   * the queue is empty or every entry is in process. Example: with [A in process, B free, C], A is
   * read at index 0, the loop moves on to B at index 1 and stops, so index 1 is removed and B
   * returned. Being synchronized keeps this scan-and-remove from interleaving with the thread's
   * appends.
   */
  public synchronized Document doGetPendentPetition() throws IOException,SevereException
  {
    Document document = null;
    int posicion2=0;
    int length = documents.size();

    getLogger().finest("lengthList : " + length);
    if ( length > 0)
    {
      //Sacamos el primero que no esté en proceso
      int posicion=0;
      document = (Document) this.documents.get(posicion);
      posicion2 = posicion;
      posicion++;
      getLogger().finest("documento : " + document.getDocumentName());
      // posicion2 always holds the index of the document currently in hand, which is the one
      // removed if it turns out to be free.
      while ( (length > posicion) && (document.getIsInProcess()))
      {
         document = (Document) this.documents.get(posicion);
         getLogger().finest("documento : " + document.getDocumentName());
         posicion2 = posicion;
         posicion++;
      }

      // Still in process here means the scan reached the end without finding a free entry, so the
      // queue is left untouched.
      if ( document.getIsInProcess())
      {
        document = null;
      }
      else
      {
        this.documents.remove(posicion2);
      }

    }
    return document;
  }

  public void doStart(int port) throws IOException,SevereException
  {
    thePort = port;
    m_ServerSocket = new ServerSocket(port);
    // The queue must exist before the thread starts, because the thread appends to it as soon as a
    // request arrives.
    documents = new LinkedList();
    documents.clear();

    waitProcess = new WaitProcessThread(m_ServerSocket,this);
    waitProcess.start();
    getLogger().finest("Escuchando...");

  }

  public boolean doisConnected() throws IOException,SevereException
  {
    return !m_ServerSocket.isClosed();
  }

  /**
   * Closing makes a blocked accept in WaitProcessThread throw a SocketException. Its catch logs
   * it, and the loop condition then sees the closed socket and stops. The isClosed check avoids a
   * second close.
   */
  public void doFinish() throws IOException,SevereException
  {
    if (!m_ServerSocket.isClosed() )
    {
      m_ServerSocket.close();
    }

  }

  public static void main(String[] argv)
  {
    WebSignatureServerImpl server = new WebSignatureServerImpl();
    // The whole string is one token with no delimiter, so it becomes an unmatched field name and
    // the printed Document keeps its defaults.
    System.out.println("--->" + server.parseQueryLine("abc.txt HTTP1.1") );
  }


  /**
   * Cuts the value at its first space, so the trailing " HTTP/1.1" of a request line drops off the
   * last parameter. Example: "abc.txt HTTP/1.1" gives "abc.txt". Text with no space comes back
   * unchanged. A null value throws NullPointerException.
   */
  public String parseStringNoSpace(String value)
  {
    String result = value;

    int posicion = value.indexOf(" ");
    if (posicion > -1)
    {
      result = value.substring(0,posicion);
    }
    return result;
  }
  private Document parseQueryLine(String queryLine)
  {
    Document result = null;
    result = new Document();
    result.setDocumentName("");
    result.setCookie("");
    result.setSendFormat("RAW");


    this.getLogger().finest("parseline " + queryLine);
    StringTokenizer stoken = new StringTokenizer(queryLine,"?=&");
    String FieldName="";
    String value="";
    String valueAux="";
    boolean isFieldName=true;
    while ( stoken.hasMoreTokens())
    {
      if (isFieldName)
      {
        FieldName = stoken.nextToken().toUpperCase();
        this.getLogger().finest("FieldName " + FieldName);
        isFieldName = false;
      }
      else
      {
        // This name is decoded as ISO-8859-1 while the other decoded fields use UTF-8. Spaces are
        // cut before decoding, so only a literal space ends a value; "%20" or "+" survive as
        // spaces in the result.
        if (FieldName.equals("NAMETOSIGNED"))
        {
          valueAux = stoken.nextToken();
          valueAux = parseStringNoSpace(valueAux);
          value = valueAux;

          try
          {
            value =  URLDecoder.decode(value,"ISO-8859-1");
          }
          catch (UnsupportedEncodingException ex2)
          {
            value = valueAux;
            this.getLogger().throwing(this.getClass().getName(),"parseLine",ex2);
          }
          this.getLogger().finest("value " + value);
          result.setDocumentName(value);
        }
        // URLTOSIGNED and HASHTOSIGNED both write urlToSigned and set the document type, so
        // whichever appears last in the line wins.
        if (FieldName.equals("URLTOSIGNED"))
        {
          valueAux = stoken.nextToken();
          valueAux = parseStringNoSpace(valueAux);
          value = valueAux;
          this.getLogger().finest("recupera URLTOSIGNED " + value);
          try
          {
            value =  URLDecoder.decode(value,"UTF-8");
          }
          catch (UnsupportedEncodingException ex2)
          {
            value = valueAux;
            this.getLogger().throwing(this.getClass().getName(),"parseLine",ex2);
          }
          result.setTypeDocument(Document.DOCUMENT);
          this.getLogger().finest("recupera URLTOSIGNED despue de la decodificacion:" + value);
          result.setUrlToSigned(value);
        }
        // SENDTOMAIL is stored without URL-decoding, unlike SENDTOHTTP; both write sendTo and the
        // later one wins.
        if (FieldName.equals("SENDTOMAIL"))
        {
          value = stoken.nextToken();
          value = parseStringNoSpace(value);

          result.setTypeSendTo(Document.SENDTOMAIL);
          this.getLogger().finest("value " + value);
          result.setSendTo(value);
        }
        if (FieldName.equals("SENDFORMAT"))
        {
          value = stoken.nextToken();
          value = parseStringNoSpace(value);

          result.setSendFormat(value);
          this.getLogger().finest("value " + value);
        }
        if (FieldName.equals("COOKIE"))
        {
          valueAux = stoken.nextToken();
          valueAux = parseStringNoSpace(valueAux);
          value = valueAux;
          try
          {
            value =  URLDecoder.decode(value,"UTF-8");
          }
          catch (UnsupportedEncodingException ex2)
          {
            value = valueAux;
            this.getLogger().throwing(this.getClass().getName(),"parseLine",ex2);
          }
          // Only the cookie's length is logged, so its value stays out of the log.
          this.getLogger().finest("value (cookie) length " + value.length());
          result.setCookie(value);
        }
        if (FieldName.equals("SENDTOHTTP"))
        {
          valueAux = stoken.nextToken();
          valueAux = parseStringNoSpace(valueAux);
          value = valueAux;
          try
          {
            value =  URLDecoder.decode(value,"UTF-8");
          }
          catch (UnsupportedEncodingException ex2)
          {
            value = valueAux;
            this.getLogger().throwing(this.getClass().getName(),"parseLine",ex2);
          }
          result.setTypeSendTo(Document.SENDTOHTTP);
          this.getLogger().finest("value " + value);
          result.setSendTo(value);
        }
        if (FieldName.equals("HASHTOSIGNED"))
        {
          valueAux = stoken.nextToken();
          valueAux = parseStringNoSpace(valueAux);
          value = valueAux;
          try
          {
            value =  URLDecoder.decode(value,"UTF-8");
          }
          catch (UnsupportedEncodingException ex2)
          {
            value = valueAux;
            this.getLogger().throwing(this.getClass().getName(),"parseLine",ex2);
          }
          result.setTypeDocument(Document.HASH);
          this.getLogger().finest("value " + value);
          result.setUrlToSigned(value);
        }
        // The id is stored raw, without URL-decoding.
        if (FieldName.equals("ID"))
        {
          value = stoken.nextToken();
          value = parseStringNoSpace(value);
          this.getLogger().finest("value " + value);
          result.setId(value);
        }
        if (FieldName.equals("RETURNURL"))
        {
          valueAux = stoken.nextToken();
          valueAux = parseStringNoSpace(valueAux);
          value = valueAux;
          try
          {
            value =  URLDecoder.decode(value,"UTF-8");
          }
          catch (UnsupportedEncodingException ex2)
          {
            value = valueAux;
            this.getLogger().throwing(this.getClass().getName(),"parseLine",ex2);
          }
          this.getLogger().finest("value " + value);
          result.setReturnURL(value);

        }

        // Set after every value branch, matched or not, so the next token is always read as a
        // name.
        isFieldName = true;
      }
    }
    String documentName = result.getDocumentName().trim();
    this.getLogger().finest("documentName --->" + documentName + "<<--");
    if (documentName.trim().equals("") && result.getUrlToSigned() != null)
    {
      String urlToSigned = result.getUrlToSigned();
      this.getLogger().finest("me baso en  --> " + urlToSigned);

      int posicion = urlToSigned.lastIndexOf("/");
      if (posicion > -1)
      {
        documentName = urlToSigned.substring(posicion + 1);
        result.setDocumentName(documentName);
      }

    }
    return result;
  }



  /**
   * Removes CR and LF so a decoded value cannot start another header line or end the header block
   * of the 302 reply. A null passes through and then prints as "null" in the Location line.
   */
  private static String headerValue(String value)
  {
    if (value == null)
    {
      return value;
    }
    return value.replaceAll("[\\r\\n]", "");
  }

  /**
   * Truncates at the first " HTTP". Example: "GET /test?url=x HTTP/1.1" gives "GET /test?url=x". A
   * line without it is returned unchanged.
   */
  private String removeHttpVersion(String queryLine)
  {
    String result = queryLine;
    try
    {
      int posicion = queryLine.indexOf(" HTTP");
      if (posicion >-1)
      {
        queryLine = queryLine.substring(0,posicion);
        this.getLogger().finest("queryline:" + queryLine + "::");
        result = queryLine;
      }
      this.getLogger().finest("Encontrado en : "+Integer.toString(posicion));
    }
    catch (Exception ex)
    {
      this.getLogger().throwing(this.getClass().getName(),"replace values parseLineTest",ex);
    }

    this.getLogger().fine("result parse 1 " + result);
    return result;

  }

  private String parseTestUrl(String queryLine)
  {
    String result = null;
    String value="";
    this.getLogger().finest("aNTES QUERY " + queryLine);
    try
    {
      queryLine=removeHttpVersion( queryLine);

    }
    catch (Exception ex)
    {
      this.getLogger().throwing(this.getClass().getName(),"replace values parseLineTest",ex);
    }
    this.getLogger().finest("dESPUES QUERY " + queryLine);
    StringTokenizer stoken = new StringTokenizer(queryLine,"?=&");
    String FieldName="";
    boolean isFieldName=true;

    this.getLogger().finest("queryLine parseTest " + queryLine);
    while ( stoken.hasMoreTokens())
    {
      if (isFieldName)
      {
        FieldName = stoken.nextToken().toUpperCase();
        isFieldName =false;
      }
      else
      {
        this.getLogger().finest("FieldName " + FieldName);
        if (FieldName.equals("URL"))
        {
          value = stoken.nextToken();
          try
          {
            value =  URLDecoder.decode(value,"UTF-8");
          }
          catch (UnsupportedEncodingException ex2)
          {
            this.getLogger().throwing(this.getClass().getName(),"parseLineTest",ex2);
          }

          this.getLogger().finest("URL " + value);

          result = value;
        }
        isFieldName = true;
      }
    }
    return result;
  }

  /**
   * Blocks in accept for a single connection and handles it on the calling thread. For signature
   * requests it parses the line and downloads the resource before sending the redirect, so the
   * browser waits for the download. The Document is returned rather than queued. The result is
   * null for a test request, a closed socket or an IOException.
   */
  public Document doWaitForPetition() throws IOException,SevereException
  {
    Document result = null;
    byte[] element = null;
    int id = 0;
    boolean exitWhile=false;
    try
    {
      this.getLogger().finest("doWaitForPetition m_ServerSocket.isClosed() " + m_ServerSocket.isClosed());
      if (!m_ServerSocket.isClosed() )
      {
        Socket clientSocket = m_ServerSocket.accept();
        this.getLogger().finest("doWaitForPetition m_ServerSocket.isClosed():Despues del accept " + m_ServerSocket.isClosed());
        if (!m_ServerSocket.isClosed() )
        {
          //Línea de entrada
          BufferedReader in = null;
          in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
          String clientCommand = "";
          String queryLine="";
          boolean loop=true;
          StringBuffer sb = new StringBuffer(8096);
          char[] subTexto = new char[255];
          // la primera línea se espera aunque el navegador aún no la haya enviado
          sb.append(in.readLine()).append("\r\n");

          while ( loop)
          {
            // ready only reports characters already available, so this takes whatever has arrived
            // without waiting for the rest, and the outer loop runs once.
            if (in.ready())
            {
              int i=0;
              while ((i!=-1) && (in.ready()))
              {
                i=in.read();
                sb.append((char)i);
                this.getLogger().finest("lectura: "+sb.toString());
              }
              loop = false;
            }
            else
            {
              loop=false;
            }
          }
          boolean isTest = false;
          String urlTest = "";
          this.getLogger().finest("sb " + sb.toString());
          // The search covers the whole buffer, headers included. GET /signature is tried before
          // POST /signature and before GET /test.
          int posicion = sb.lastIndexOf("GET /signature");
          if (posicion > -1)
          {
            queryLine = sb.toString();
          }
          else
          {
            posicion = sb.lastIndexOf("POST /signature");
            if (posicion > -1)
            {
              queryLine = sb.toString();
            }
            else
            {
              posicion = sb.lastIndexOf("GET /test");
              if (posicion > -1)
              {
                System.out.println ("en test signed");
                isTest = true;
                queryLine = sb.toString();
                urlTest = this.parseTestUrl(sb.toString());
                result = null;
              }
            }
          }



          System.out.println("cero....");
          if (!isTest)
          {
            result = this.parseQueryLine(queryLine);

            element = downloadURL(result.getUrlToSigned(),result.getCookie());
            result.setElement(element);
            this.getLogger().finest(""+result.getElement());
          }

          PrintWriter out = null;
          out = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
          // Closing the writer closes the socket's stream and with it the socket, so the client
          // sees a complete response.
          out.println("HTTP/1.1 302 Movido");
          if (isTest)
          {
            out.println("Location: "+headerValue(urlTest));
          }
          else
          {
            out.println("Location: "+headerValue(result.getReturnURL()));
          }
          out.flush();
          out.close();

          exitWhile=true;
        }
      }
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      this.getLogger().throwing(this.getClass().getName(),"doWaitForPetition",ex);
    }

    return result;
  }


  /**
   * Fetches the whole body of an http or https resource into memory, sending the cookie only when
   * it is non-empty. Any other scheme is rejected as malformed. A malformed URL or I/O failure is
   * logged and null is returned, so callers get a Document with a null element rather than an
   * exception.
   */
  public  byte[] downloadURL(String theURL,String cookie)
  {
    InputStream is = null;
    BufferedReader in = null;
    StringBuffer text = new StringBuffer();
    byte[] result = null;
    try
    {
      this.getLogger().finest("***downloadURL->"+theURL);
      URL u = new URL(theURL);
      // solo se descargan páginas web
      if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https"))
      {
        throw new MalformedURLException("no es una url web: " + theURL);
      }
      URLConnection urlConnection = u.openConnection();
      //Añadimos el cookie
      this.getLogger().finest("Cookie:" + ((cookie != null && cookie.length() > 0) ? "(set)" : ""));
      if ((cookie != null) && (cookie.length() > 0))
      {
        urlConnection.setRequestProperty("Cookie",cookie);
      }
      // The request is sent here. For HTTP connections, an error status surfaces as an IOException
      // and ends in the catch below.
      InputStream urlInput = urlConnection.getInputStream();
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      // Copia todo el contenido del recurso
      CopyUtils.copy(urlInput, bOut);
      result = bOut.toByteArray();
      this.getLogger().finest("rellena result ");
    }
    catch (java.net.MalformedURLException mue)
    {
      mue.printStackTrace();
      this.getLogger().throwing("downloadURL","MalformedURLException",mue);
    }
    catch (java.io.IOException ioe)
    {
      System.out.println("Oops- an IOException happened.");
      ioe.printStackTrace();
      this.getLogger().throwing("downloadURL","IOException",ioe);
    }
    return result;
  }


  public LinkedList getDocuments()
  {
    return documents;
  }

  /**
   * The thread reads documents through the server on every append, so a list set here receives
   * later requests; doStart replaces it again.
   */
  public void setDocuments(LinkedList documents)
  {
    this.documents = documents;
  }

    /**
     * Serves connections one after another on its own thread. A slow download therefore delays
     * accepting the next browser request.
     */
    class WaitProcessThread extends Thread
    {
      ServerSocket m_ServerSocket;
      WebSignatureServerImpl m_webSign;
      boolean m_bRunThread=true;

      WaitProcessThread(ServerSocket s,WebSignatureServerImpl webSign)
      {
        m_ServerSocket = s;
        m_webSign = webSign;
      }

      /**
       * result keeps its value across iterations but is reassigned on every path that reaches the
       * queueing step.
       */
      public void run()
      {
        Document result = null;
        byte[] element = null;
        int id = 0;
        boolean exitWhile=false;
        while (!m_ServerSocket.isClosed())
        {
          try
          {
            if (!m_ServerSocket.isClosed() )
            {
              Socket clientSocket = m_ServerSocket.accept();
              if (!m_ServerSocket.isClosed() )
              {
                //Línea de entrada
                BufferedReader in = null;
                in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                String clientCommand = "";
                String thisLine="";
                String queryLine="";
                boolean loop=true;
                StringBuffer sb = new StringBuffer(8096);
                char[] subTexto = new char[255];

                // Only this request line is parsed. Headers are read and discarded up to the blank
                // line, and a POST body is never read, so POST parameters outside the query string
                // are ignored.
                String requestLine = in.readLine();
                WebSignatureServerImpl.this.getLogger().finest("test ->>>>>>>>><> "+requestLine);
                // el cliente cerró la conexión sin enviar la línea de petición
                if (requestLine == null)
                {
                  clientSocket.close();
                  continue;
                }
                // Se consumen las cabeceras hasta la línea en blanco
                thisLine = in.readLine();
                while ( (thisLine != null) && (!"".equals(thisLine)))
                {
                  WebSignatureServerImpl.this.getLogger().finest("el resto "+thisLine);
                  thisLine = in.readLine();
                  if (thisLine != null)
                  {
                    thisLine = thisLine.trim();
                  }
                }
                boolean isTest = false;
                String urlTest = "";
                int posicion = requestLine.lastIndexOf("GET /signature");
                WebSignatureServerImpl.this.getLogger().finest("mira signature get");
                if (posicion > -1)
                {
                  queryLine = requestLine;
                }
                else
                {
                  posicion = requestLine.lastIndexOf("POST /signature");
                  WebSignatureServerImpl.this.getLogger().finest("mira signature post");
                  if (posicion > -1)
                  {
                    queryLine = requestLine;
                  }
                  else
                  {
                    posicion = requestLine.lastIndexOf("GET /test");
                    WebSignatureServerImpl.this.getLogger().finest("mira test get");
                    if (posicion > -1)
                    {
                      WebSignatureServerImpl.this.getLogger().finest ("en test signed2");
                      isTest = true;
                      // queryLine is not used on the test path, since parseQueryLine runs only for
                      // signature requests.
                      queryLine = sb.toString();
                      urlTest = WebSignatureServerImpl.this.parseTestUrl(requestLine);
                      WebSignatureServerImpl.this.getLogger().finest("urlTest->"+urlTest);
                      result = null;
                    }
                  }
                }
                // cualquier otra ruta no es una petición de firma
                if (posicion == -1)
                {
                  clientSocket.close();
                  continue;
                }

                System.out.println("uno....");
                if (!isTest)
                {
                  WebSignatureServerImpl.this.getLogger().finest("parsea url");
                  result = m_webSign.parseQueryLine(queryLine);
                }
                PrintWriter out = null;
                out = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream()));
                // The redirect goes out before the download, so the browser moves on at once while
                // the resource is fetched afterwards.
                out.println("HTTP/1.1 302 Movido");
                if (isTest)
                {
                  out.println("Location: "+WebSignatureServerImpl.headerValue(urlTest));
                }
                else
                {
                  out.println("Location: " + WebSignatureServerImpl.headerValue(result.getReturnURL()));
                }
                out.flush();
                out.close();
                if (!isTest)
                {
                  WebSignatureServerImpl.this.getLogger().finest("antes download url");
                  // If the download fails, element is null and the Document is still queued.
                  element = WebSignatureServerImpl.this.downloadURL(result.getUrlToSigned(),result.getCookie());

                  result.setElement(element);
                  WebSignatureServerImpl.this.getLogger().finest("element "+result.getElement());
                }
                exitWhile=true;
                // result is non-null only for signature requests. It is marked free so
                // doGetPendentPetition can hand it out, and it is appended while holding the
                // server's lock, matching that synchronized method.
                if (result != null)
                {
                  result.setIsInProcess(false);
                  m_webSign.getLogger().fine("add to documents ");
                  synchronized (m_webSign)
                  {
                    m_webSign.documents.addLast(result);
                  }
                  m_webSign.getLogger().fine("despues add to documents " );
                }
              }

            }
          }
          catch (IOException ex)
          {
            // el fallo de un cliente no detiene el servicio
            WebSignatureServerImpl.this.getLogger().throwing(this.getClass().getName(),"doWaitForPetition thread",ex);
          }
        }
      }


    }

}
