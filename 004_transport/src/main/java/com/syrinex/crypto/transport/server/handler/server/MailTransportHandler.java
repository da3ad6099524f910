/*
 * Sends signed data by SMTP and pulls signed attachments from a POP3 inbox. connect stores the
 * MailSignatureConfiguration and, when a receive host is set, opens INBOX read-write and takes a
 * snapshot of its messages and their count. receive walks that snapshot with a message index kept
 * across calls. It returns the first attachment whose name ends in .slc, .htm or .html and that
 * parses as signed data, and it flags that message deleted. disconnect closes the folder with
 * expunge, so those deletions take effect only then. send hands the work to sendMail, which
 * attaches or embeds the data according to the configuration's attach flag.
 */
package com.syrinex.crypto.transport.server.handler.server;

import com.pelravex.common.exception.SevereException;
import com.pelravex.utils.ResourceUtils;
import com.pelravex.utils.ServiceUtils;
import com.pelravex.utils.email.EmailException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.SignedDataSMIME;
import com.syrinex.crypto.transport.data.Configuration;
import com.syrinex.crypto.transport.data.MailSignatureConfiguration;
import com.syrinex.crypto.transport.server.handler.TransportHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailTransportHandler extends BasicTransportHandler implements TransportHandler {
    /**
     * Set by connect; send and sendMail read it, so connect must run before either.
     */
    private MailSignatureConfiguration configuration;
    private boolean isAttach;
    private Logger logger;
    //variables para el store y el folder
    private Store store;
    private Folder folder;
    /**
     * The inbox as it stood at connect; receive only indexes into it, so mail that arrives later
     * is not seen until the next connect.
     */
    private Message[] msgs;
    /**
     * The message count read at connect; the outer loop in receive stops at this index.
     */
    private int numMessageReceive = 0;
    /**
     * Part count of the message being scanned; receive overwrites it for each message before using
     * it.
     */
    private int numAttachMessageReceive = 0;
    /**
     * Index of the next message receive will examine; it persists between calls, so each call
     * resumes where the last stopped.
     */
    private int idMessageReceive = 0;
    /**
     * Becomes true once a part of the current message was read as signed data, which makes receive
     * flag that message DELETED.
     */
    private boolean deletemail = false;
    /**
     * Part index where scanning of the current message begins.
     */
    private int idAttachMessageReceive = 0;
    /**
     * Index of the last message that had a named attachment, -1 after connect; it is only logged.
     */
    private int lastidmessageSignedreceive;

    public MailTransportHandler() {
        logger = ResourceUtils.getLogger();
    }

    public void connect(Configuration config)
        throws IOException, SevereException {
        // Every failure in here, including a config of the wrong type or a null receive host, is
        // logged and rethrown as SevereException with just the message.
        try {
            configuration=(MailSignatureConfiguration)config;

            lastidmessageSignedreceive = -1;

            // An empty receive host skips POP3 entirely, leaving store, folder and msgs as they
            // were, so the handler can then only send.
            if (!configuration.getReceiveHost().equals("")) {
                // A fresh session with empty properties, so only the host, user and password
                // passed to connect reach the server.
                Session session = Session.getInstance(new Properties());
                session.setDebug(false);
                store = session.getStore("pop3");
                store.connect(
                    configuration.getReceiveHost(),
                    configuration.getUser(),
                    configuration.getPasword());

                    folder = store.getDefaultFolder();
                    if (folder == null)
                        throw new Exception("No default folder");

                    folder = folder.getFolder("INBOX");
                    if (folder == null)
                        throw new Exception("No POP3 INBOX");

                    // READ_WRITE is needed so that receive can set the DELETED flag on messages.
                    folder.open(Folder.READ_WRITE);
                    // The count is also written back to the configuration.
                    configuration.setCount(folder.getMessageCount());
                    numMessageReceive = configuration.getCount();
                    logger.finer("mails recibidos " + numMessageReceive);

                    //inicializo los contadores
                    numAttachMessageReceive = -1;
                    idAttachMessageReceive = 0;
                    idMessageReceive = 0;
                    deletemail = false;

                    msgs = folder.getMessages();
            }

        } catch (Exception ex) {

            logger.throwing(this.getClass().getName(), "connect", ex);
            throw new SevereException(ex.getMessage());
        }
    }

    public void disconnect() throws IOException, SevereException {
        try {
            logger.finest(" antes folder.close(true);");
            // close(true) expunges the messages that receive flagged DELETED. Both are null when
            // connect ran without a receive host.
            if (folder != null)
                folder.close(true);
            logger.finest("folder.close(true);");
            if (store != null)
                store.close();

        } catch (MessagingException ex) {
            ex.printStackTrace();
            logger.throwing(this.getClass().getName(), "disconnect", ex);
            throw new SevereException(ex.getMessage());
        }
    }

    /**
     * Returns true only when sendMail finished. EmailException becomes SevereException, while a
     * SevereException from sendMail passes through unchanged.
     */
    public boolean send(SignedData signedData,String to) throws IOException, SevereException {
        boolean result = false;
        try {
            logger.finest("dentro send 1");
            sendMail(signedData,to,configuration.isSendInAttach());
            logger.finest("fuera send 1");
            result = true;
        } catch (EmailException ex) {
            logger.throwing(this.getClass().getName(), "send", ex);
            throw new SevereException(ex.getMessage());
        }
        return result;
    }

    public void sendWithAttach(boolean value) {
        isAttach = value;
    }

    /**
     * Returns the next signed attachment found, or null once every message in the snapshot has
     * been scanned.
     */
    public SignedData receive()  throws IOException, SevereException{
        SignedData result = null;
        try {

                    //descarga nuevos mensajes
                    //miramos la cantida de mensajes descargados
                    logger.finest("idMessageReceive "+ idMessageReceive + " numMessageReceive "+ numMessageReceive);
                    // The loop stops as soon as a result is set, after the index has already moved
                    // past the message that produced it.
                    while (idMessageReceive < numMessageReceive && (result == null)) {
                        Message msg = msgs[idMessageReceive];
                        logger.finest("mails descargado " + idMessageReceive);
                        // The content type is read outside the inner try, so a failure here ends
                        // the whole call instead of skipping this message.
                        msg.getContentType();
                        logger.finest("mails descargado  getContentType " + msg.getContentType());
                        try {
                            // A message whose content is not a Multipart throws ClassCastException
                            // here; the catch below handles it and plain mail is skipped.
                            Multipart mp = (Multipart) msg.getContent();
                            numAttachMessageReceive = mp.getCount();
                            logger.finest("num multiparts que contiene " + numAttachMessageReceive);
                            //si hay que continuar por donde lo dejaste
                            int i = idAttachMessageReceive;
                            logger.finest(" multipart actual " + idAttachMessageReceive);
                            while ((result == null)&&(i < numAttachMessageReceive)) {
                                logger.finest(" multipart actual " + i);
                                Part messageBodyPart = mp.getBodyPart(i);
                                String disposition = messageBodyPart.getDisposition();
                                logger.finest("Disposition: " + disposition);

                                // Only parts marked attachment or inline are examined; a part with
                                // no disposition is passed over.
                                if (disposition != null
                                    && (disposition.equals(Part.ATTACHMENT)
                                        || disposition.equals(Part.INLINE))) {

                                    String filename = messageBodyPart.getFileName();
                                    if (filename != null && !filename.equals("")) {
                                        // The name must end in .slc, .htm or .html, in any case.
                                        // For "doc.slc" (length 7), .slc is at 3 = 7-4, so it is
                                        // read as S/MIME. For "doc.htm" (length 7), .htm is at 3 =
                                        // 7-4, so it is read as HTML. For "doc.html" (length 8),
                                        // .htm is at 3, not 4, so the retry finds .html at 3 =
                                        // 8-5.
                                        int posetension = filename.toLowerCase().lastIndexOf(".slc");
                                        int tamextension = 4;
                                        String formatSignature = "S/MIME";
                                        if (posetension==-1) {posetension = filename.toLowerCase().lastIndexOf(".htm");
                                         formatSignature = "HTML - S/MIME";
                                        }
                                        // ".htm" also matches inside ".html", so retry when it is not the ending
                                        if (posetension==-1 || posetension != filename.length()-tamextension) {posetension = filename.toLowerCase().lastIndexOf(".html");
                                          tamextension=5;
                                          formatSignature = "HTML - S/MIME";
                                        }
                                    logger.finest("Filename: "+ filename + " PostExtension: "+ posetension+" Length: "+ filename.length());
                                    // This is recorded for any named attachment in these
                                    // dispositions, even one that fails the extension check.
                                    lastidmessageSignedreceive=idMessageReceive;
                                        // tamextension tracks which extension matched, so the
                                        // position check works for both 4- and 5-character
                                        // endings.
                                        if ( posetension== filename.length()-tamextension) {
                                            try {
                                                logger.finest("entra a validar el docuemnto "+ filename);
                                                // A parse failure is logged and the scan moves on to
                                                // the next part; deletemail is set only when
                                                // readSignedData returns without throwing.
                                                result =
                                                    getSignatureService().readSignedData(messageBodyPart.getInputStream(), formatSignature);
                                                deletemail = true;
                                                logger.finest("acaba de intentar cargar el signeddata");
                                            } catch (Exception e) {
                                                logger.throwing(this.getClass().getName(),"receive", e);
                                                result = null;
                                            }
                                        }
                                    }

                                }
                                idAttachMessageReceive=i;
                                i++;
                                logger.finer("I:: " + i);

                            }
                            logger.finest("id message " + idMessageReceive);
                            logger.finest("id Message part " + i + "//" + numAttachMessageReceive);
                            logger.finest("deletemail " + deletemail);
                            // On a POP3 folder the flag alone removes nothing until disconnect
                            // closes the folder with expunge.
                            if (deletemail)
                            {
                                logger.finest("id lastidmessageSignedreceive " + lastidmessageSignedreceive);
                                logger.finest("id idMessageReceive " + idMessageReceive);
                                msg.setFlag(Flags.Flag.DELETED, true);	//! Delete it in actual receive!
                              logger.finer("set DELETED message ");
                                if (msg.isSet(Flags.Flag.DELETED))
                                {
                                    logger.finer("DELETED message " + msg.getSubject());
                                }
                            }
                        } catch (Exception e) {
                            logger.throwing(this.getClass().getName(),"receive (excepcion controlada)", e);
                            result = null;
                        }
                        // The part cursor and delete flag reset for the next message. The message
                        // index advances either way, so one message yields at most one result.
                        idAttachMessageReceive = 0;
                        deletemail = false;
                        idMessageReceive++;
                    }

        } catch (Exception ex) {
            // Only errors outside the per-message try, such as reading the content type, reach
            // here and become SevereException.
            logger.throwing(this.getClass().getName(), "receive", ex);
            throw new SevereException(ex.getMessage());
        }
        return result;
    }

    /**
     * With inAttach, the signed data is written to a temp .slc file and attached. Otherwise, a
     * SignedDataSMIME supplies its own multipart and other types raise EmailException. Null
     * signedData gives an empty multipart.
     */
    public void sendMail(SignedData signedData,String to, boolean inAttach)
        throws EmailException, SevereException {

        // Writes the SMTP host into the JVM-wide system properties, where the whole process can
        // see it, and builds the mail session from them.
        String HOST_PROP = "mail.smtp.host";

        logger.finest("dentro snd mail");
        logger.finest(" this.configuration.getSendhost() " + configuration.getSendhost());
        Properties props =System.getProperties();
        props.put(HOST_PROP, configuration.getSendhost());
        Session session = Session.getDefaultInstance(props);
        session.setDebug(false);

        String nameAttachFile="";
        try {
            MimeMessage msg = new MimeMessage(session);
            String from = configuration.getFrom();
            // An empty from address leaves the From header unset.
            if (!from.equals("")) {
                logger.finest("form " + from);
                msg.setFrom(new InternetAddress(from));
            }
            logger.finest("to " + to);
            // The string is parsed as a comma-separated list, and a malformed address raises
            // AddressException, which the catch below maps to EmailException "fromaddrformat".
            msg.addRecipients(Message.RecipientType.TO, to);
            //Subject para e mail si es requerido
            String subject = "Send document signed";
                logger.finest("subject " + subject);
                msg.setSubject(subject);

            logger.finest("Empieza de verdad");
            MimeMultipart multiPart;
            if (signedData!=null)
            {
                logger.finest("signedData no null");
                logger.finest("inAttach no null" + inAttach);
                if (inAttach)
                {
                    logger.finest("empezamos");
                    String name = signedData.getContentFileName();
                    logger.finest("Content File name "+ name);
                    // Dots become underscores before .slc is added, so "report.pdf" is sent as
                    // "report_pdf.slc", which receive recognises by its .slc ending.
                    name = name.replace('.', '_');
                    logger.finest("Cambio Content File name " +name);
                    name = name + ".slc";
                    logger.finest("el name "+ name);
                    multiPart = new MimeMultipart();
                    logger.finest("paso1");
                    MimeBodyPart newPart = new MimeBodyPart();
                    logger.finest("paso2");

                    String tempPath = System.getProperty("java.io.tmpdir");
                    logger.finest("TEMP : "+ tempPath);
                    logger.finest("temp? "+ System.getProperty("TEMP"));
                    // The temporary file goes in the JVM temp directory under the attachment name.
                    nameAttachFile=new File(tempPath, name).getPath();
                    FileDataSource data = new FileDataSource(nameAttachFile);

                    logger.finest("paso3");
                    // The signed bytes are written to the temporary file, and the DataHandler
                    // reads that file when Transport.send encodes the message.
                    OutputStream out=data.getOutputStream();
                  logger.finest("paso4");
                    SignatureService sigService = (SignatureService)ServiceUtils.getService("SignatureService");
                    logger.finest("sigService es nulo -->"+   (sigService==null));
                    sigService.saveSignedData(signedData,out);
                      logger.finest("paso5");
                    newPart.setFileName(name);
                      logger.finest("paso6");
                    newPart.setDataHandler(new DataHandler(data));
                    logger.finest("paso7");
                    multiPart.addBodyPart(newPart);
                    logger.finest("paso8");
                }else
                {
                    logger.finest("paso no es inAttach");
                    if (signedData instanceof SignedDataSMIME)
                    {
                        // The S/MIME object supplies the whole multipart, so the mail body is the
                        // signed structure itself.
                        multiPart=((SignedDataSMIME)signedData).getMultipart();
                    }else
                    {
                        throw new EmailException("generic", "only S/MIME signed data can be sent in the body");
                    }
                }
            }else {
                multiPart = new MimeMultipart();
                multiPart.getBodyPart(subject);
            }
            logger.finest("paso9");
            msg.setContent(multiPart);

            logger.finest("paso10");
            //set Date
            msg.setSentDate(new Date());
            logger.finest("paso1");
            //Send Mail
            Transport.send(msg);
            logger.finest("paso12");
            // Only the attachment branch sets nameAttachFile, so the delete runs only for attached
            // sends that reached this point.
            if (!nameAttachFile.equals(""))
            {
            File f = new File(nameAttachFile);
            f.delete();
            }
        } catch (IOException ex) {
            // IOException, such as one from writing the temporary file, becomes SevereException,
            // while mail errors become EmailException.
            logger.throwing(this.getClass().getName(), "sendMail", ex);
            throw new SevereException(ex.getMessage());
        } catch (AddressException addrex) {
            logger.throwing(this.getClass().getName(), "sendMail", addrex);
            throw new EmailException("fromaddrformat", addrex.getMessage());
        } catch (MessagingException mex) {
            logger.throwing(this.getClass().getName(), "sendMail", mex);
            throw new EmailException("generic", mex.getMessage());
        }
    }
}
