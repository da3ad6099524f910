/*
 * Sends signed data by SMTP and pulls signed attachments from a POP3 inbox, reading both from a
 * MailSignatureConfiguration. connect opens the inbox and takes a snapshot of its messages, but
 * only when a receive host is set. receive walks that snapshot and keeps its place in fields, so
 * each call resumes at the message after the one it last returned. Messages whose signed
 * attachment parsed are flagged deleted, and disconnect expunges them by closing the folder with
 * true. send hands off to sendMail, which puts the data either in a temporary .slc attachment or,
 * for S/MIME data, in the message body.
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

/**
 * Servicio Base de envio y recepcion de mensajes
 * con S/MIME integrado en el cuerpo de mensaje
 * o en un fichero adjunto
 * 
 *
 */
public class MailTransportHandler extends BasicTransportHandler implements TransportHandler {
	
	/**
	 * Configuracion de transporte por correo
	 */
	private MailSignatureConfiguration mailConfig;
	
    private boolean withAttach;
	
	private Logger logger;
	
	private Store store;
    private Folder inbox;
    /**
     * Snapshot of the inbox taken at connect; receive indexes into it with messageIndex while that
     * stays below messageCount.
     */
    private Message[] messages;
    
    // variables para ejecutar la recepcion por partes
    private int messageCount = 0;
    private int partCount = 0;
    /**
     * Index of the next message receive will examine. It only grows after connect, so each message
     * of the snapshot is examined once.
     */
    private int messageIndex = 0;
    private boolean toDelete = false;
    private int partIndex = 0;
    /**
     * Set to the current message index whenever a part with a non-empty attachment file name is
     * seen, and reset to -1 by connect; it is only logged.
     */
    private int lastSignedMessageIndex;
    
	public MailTransportHandler() {
		super();
    	logger = ResourceUtils.getLogger();
    }

	public void connect(Configuration config) throws IOException,
			SevereException {
		
		 
		try {
			mailConfig = (MailSignatureConfiguration) config;
			lastSignedMessageIndex = -1;
			// With an empty receive host only the configuration is kept and no store or folder is
			// opened. On a new handler, receive then returns null because messageCount is still 0.
			if (! mailConfig.getReceiveHost().equals("")){
				Properties props = new Properties();
				Session session = Session.getInstance(props);
		        session.setDebug(false);
	
		        store = session.getStore("pop3");
		        
		        // Connects over POP3 with the configured user and password. Any failure, including
		        // a missing default folder or INBOX, is logged and rethrown as a SevereException
		        // with only the message.
		        store.connect(mailConfig.getReceiveHost(), mailConfig.getUser(), mailConfig.getPasword());
		        // get default folder
		        inbox = store.getDefaultFolder();
		        if (inbox == null){
		        	throw new Exception("No default folder");
		        }
		
		        // get default POP3 folder
		        inbox = inbox.getFolder("INBOX");
		        if (inbox == null) {
		             throw new Exception("No POP3 INBOX");
		        }
				// Read-write mode is needed because receive flags processed messages as deleted.
				inbox.open(Folder.READ_WRITE);
				
		        // The message count is written back into the configuration as well as kept in
		        // messageCount.
		        mailConfig.setCount(inbox.getMessageCount());
		        
		        //numero de mensajes a recibir	
		        messageCount = mailConfig.getCount();
		        logger.finer("mails recibidos " + messageCount);
				
		        // inicializar variables de la lectura de los correos...
		        partCount = -1;
		        partIndex = 0;
		        messageIndex = 0;
		        toDelete = false;
		        
		        messages = inbox.getMessages();
			}
		} catch (Exception ex) {
			logger.throwing(this.getClass().getName(), "connect", ex);
			throw new SevereException(ex.getMessage());
		}		
	}

	public void disconnect() throws IOException, SevereException {
		
		try {
			// Closing the folder with true expunges the messages that receive flagged as deleted.
			// The null checks cover a connect made without a receive host.
			logger.finest(" antes folder.close(true);");
			// sin host de recepcion no se abre folder ni store
			if (inbox != null)
				inbox.close(true);
			logger.finest("folder.close(true);");
			
			if (store != null)
				store.close();
			
    	} catch (MessagingException ex) {
    		ex.printStackTrace();
    		logger.throwing(this.getClass().getName(), "disconnect", ex);
    		throw new SevereException(ex.getMessage());
    	}
	}

	public boolean send(SignedData signedData, String to) throws IOException, SevereException {
		
		boolean result = false;
		
        try {
	        logger.finest("dentro send 1");
	        // Whether to attach comes from the configuration's sendInAttach flag. Any
	        // EmailException from sendMail becomes a SevereException, so true is returned only
	        // after the message reached Transport.send.
	        sendMail(signedData, to, mailConfig.isSendInAttach());
	        logger.finest("fuera send 1");
	        result = true;
        }
        catch(EmailException ex) {
        	logger.throwing(this.getClass().getName(), "send", ex);
        	throw new SevereException(ex.getMessage());
        }

        return result;
	}

	public void sendWithAttach(boolean value) {
		withAttach = value;
	}

	public SignedData receive() throws IOException, SevereException {
		SignedData result = null;
		
	       
		try {
			
	        logger.finest("idMessageReceive " + messageIndex + " numMessageReceive "+ messageCount);
			
			// Scans messages in order from where the last call stopped and returns the first
			// signed data that parses, or null once every message is used up.
			while(messageIndex < messageCount && result==null){

				Message msg = messages[messageIndex];
				
				logger.finest("mails descargado " + messageIndex);
				msg.getContentType();
				logger.finest("mails descargado  getContentType " + msg.getContentType());
				
				// recoger el contenido del mail
				try{
					// A message whose content is not a Multipart throws here and is skipped by the
					// catch below, as is any other failure while reading one message.
					Multipart multipart = (Multipart)msg.getContent();
					
					// Buscar los adjuntos.
					partCount = multipart.getCount();
					
					logger.finest("num multiparts que contiene "+ partCount);
					
					// partIndex is reset to 0 after every message, so this scan always starts at
					// the first part.
					int i = partIndex;
					
					logger.finest(" multipart actual " + partIndex);
					
				    // Procesar parte multipart
				    while (result == null  && i < partCount) {
				    	
				    	logger.finest(" multipart actual " + i);
				    	
				    	Part   part        = multipart.getBodyPart(i);
				        String disposition = part.getDisposition();
		      
				        logger.finest("Disposition: " + disposition);
				         
				        // Only parts marked as attachment or inline that have a non-empty file
				        // name are checked as signature files, and the name test ignores case.
				        if ((disposition != null) &&
				            ((disposition.equals(Part.ATTACHMENT)) ||
				            (disposition.equals(Part.INLINE)))) {
				        	
				            String filename = part.getFileName();
				            
				         	if(filename != null && !filename.equals("")){
				            		// The checks find where the signature suffix starts and how
				            		// long it is. "doc_pdf.slc" gives 7, 4 and S/MIME; "page.htm"
				            		// gives 4, 4 and HTML - S/MIME. "page.html" is caught by the
				            		// endsWith test and gives 4, 5 and HTML - S/MIME.
				            		int posetension, tamextension; 
				            		String formatSignature = "S/MIME";
				            		posetension = filename.toLowerCase().lastIndexOf(".slc");
				            		tamextension = 4;
				            		
				            		if(posetension == -1){
				            			posetension = filename.toLowerCase().lastIndexOf(".htm");
				            			formatSignature = "HTML - S/MIME";
				            			
				            		}
									if(posetension == -1 || filename.toLowerCase().endsWith(".html")){
						            	posetension = filename.toLowerCase().lastIndexOf(".html");
					            		tamextension = 5;
					            		formatSignature = "HTML - S/MIME";
				            		}
									
						           	logger.finest("Filename: " + filename + " PostExtension: " + posetension + " Length: " + filename.length());
				            		
				            	lastSignedMessageIndex = messageIndex;
								// se comprueba si el fichero termina en una extension de firma
								if( posetension == (filename.length() - tamextension) ){
									try{
										logger.finest("entra a validar el docuemnto " + filename);
						        		// Only a successful parse marks the message for deletion.
						        		// A parse failure leaves result null and toDelete
						        		// unchanged, so the scan moves on to the next part.
						        		result = this.getSignatureService().readSignedData(part.getInputStream(), formatSignature);
						        		// eliminar el mensaje
						        		toDelete = true;
										logger.finest("acaba de intentar cargar el signeddata");
						        	}catch(Exception e){
						        		logger.throwing(this.getClass().getName(), "receive", e);
						        		result = null;
						        	}	
								}
				        	}
				        }
				        partIndex = i;
						i++;
						logger.finer( "I:: "+ i);
					}//fin while
				    logger.finest( "id message "+ messageIndex);
				    logger.finest( "id Message part "+ i  + "//" + partCount);
				    logger.finest( "deletemail "+ toDelete);
				    // se marca para delete del mensaje
					if(toDelete){
						
						logger.finest( "id lastidmessageSignedreceive "+ lastSignedMessageIndex);
						logger.finest( "id idMessageReceive "+ messageIndex);
						// Flagging only marks the message; it is removed from the server when
						// disconnect closes the folder with expunge.
						msg.setFlag(Flags.Flag.DELETED, true);
						logger.finer( "set DELETED message ");
						if(msg.isSet(Flags.Flag.DELETED))
							logger.finer( "DELETED message "+ msg.getSubject());
					}
						
				}catch(Exception e){
		       		// A failure while reading one message is logged and swallowed, so a bad
		       		// message never stops the scan of the rest.
		       		logger.throwing(this.getClass().getName(), "receive (excepcion controlada)", e);
		       		result = null;
		       	}
				// se resetean los contadores para el siguiente mensaje...
				partIndex = 0;
				// The counters are reset and the index advanced even after a hit, so the message
				// just returned is not examined again on the next call.
				toDelete = false;
				messageIndex = messageIndex + 1;
			} //fin del while de emails
		} catch (Exception ex) {
			logger.throwing(this.getClass().getName(), "receive", ex);
			throw new SevereException(ex.getMessage());
		}
		
		return result;
	}

	/**
	 * Send a message with body signed.
	 *
	 * @param signedData  the signed data to send, or null for a message without it.
	 * @param to  the recipient addresses.
	 * @param inAttach  whether the signed data is sent as an attached file.
	 * @throws EmailException
	 */
	public void sendMail(SignedData signedData, String to, boolean inAttach) throws EmailException, SevereException {
		
		// The SMTP host is put into the JVM-wide system properties, which are then passed to
		// Session.getDefaultInstance.
		final String HOST_PROP = "mail.smtp.host";
		
    	logger.finest("dentro snd mail");

        logger.finest(" this.configuration.getSendhost() " + mailConfig.getSendhost());
        
       	Properties props = System.getProperties();
			    
	   	//se carga el valor del parametro
	   	//servidor smtp
		props.put(HOST_PROP, mailConfig.getSendhost());
		  
  		
    	Session session = Session.getDefaultInstance(props);
    	session.setDebug(false);
    	String nameAttachFile = "";
    	
        try {

        	MimeMessage msg = new MimeMessage(session);

           	String from = mailConfig.getFrom();
            
           	if(!from.equals("")){
           		
           		logger.finest("form " + from);
           		msg.setFrom(new InternetAddress(from));
           	}
           	
        	logger.finest("to " + to);
        	
           	// The to string is parsed as a comma-separated address list; a malformed one raises an
           	// AddressException, which is reported as "fromaddrformat".
           	msg.addRecipients(Message.RecipientType.TO, to);
            
            String subject = "Send document signed";
           	
           	logger.finest("subject " + subject);
            
            msg.setSubject(subject);
        
            MimeMultipart multiPart = null;
            
            logger.finest("Empieza de verdad");
            if(signedData!=null){
            	logger.finest("signedData no null");
            	logger.finest("inAttach no null" + inAttach);
    	        // The attachment name is the content file name with every dot turned into an
    	        // underscore, plus ".slc". So "contract.pdf" becomes "contract_pdf.slc", the
    	        // single-suffix form that receive recognizes.
    	        if (inAttach) {
    	        	logger.finest("empezamos");
    	        	// marca el nombre del fichero
    	        	String name = signedData.getContentFileName();
    	          	logger.finest("Content File name " + name);
    	        	// se debe cambiar los "."
    	        	name = name.replace('.','_');
    	        	logger.finest("Cambio Content File name " + name);
    	        	
    	        	//se cambia a extension .slc
    	        	name = name + ".slc";
    	          	logger.finest("el name " + name);
    	          	
    	        	multiPart = new MimeMultipart();
    	        	logger.finest("paso1");
    	        	MimeBodyPart newPart = new MimeBodyPart();
    	        	logger.finest("paso2");
    	        	// se pone en carpeta temporal con el nombre indicado
    	        	String tempPath = System.getProperty("java.io.tmpdir");
    	        	logger.finest("TEMP : " + tempPath);
    	        	
    	        	logger.finest("temp? " + System.getProperty("TEMP"));
	    	        // The signed data is first written to a file of that name in the JVM temporary
	    	        // directory, and the FileDataSource then serves that file as the attachment
	    	        // body.
	    	        nameAttachFile = new File(tempPath, name).getPath();
	    	        FileDataSource data = new FileDataSource(nameAttachFile);
	    	        
	    	        logger.finest("paso3");
	    	        OutputStream out = data.getOutputStream();
	    	        logger.finest("paso4");
	    			SignatureService sigService = (SignatureService)ServiceUtils.getService("SignatureService");
	    			logger.finest("sigService es nulo -->" + (sigService == null));
    	        	// se guarda el signeddata en el fichero temporal
    	        	sigService.saveSignedData(signedData,out);
    	        	logger.finest("paso5");
    	        	// se añade el nombre del objeto
    	        	newPart.setFileName(name);
    	        	logger.finest("paso6");
    	        	// creación del objeto para anexar
    	        	newPart.setDataHandler(new DataHandler(data));
    	        	logger.finest("paso7");
    	        	// se añade contenido al mail
    	        	multiPart.addBodyPart(newPart);
    	        	logger.finest("paso8");
	
    	        } else {
    	        	// In the body case, only SignedDataSMIME supplies its own multipart; other
    	        	// signed data cannot go in the body.
    	        	logger.finest("paso no es inAttach");
    	        	if(signedData instanceof SignedDataSMIME)
    	        		multiPart = ((SignedDataSMIME)signedData).getMultipart();
    	        	else
    	        		throw new EmailException("generic", "only S/MIME signed data can be sent in the body");
    	        }
            }else{
            	// Without signed data, the message is sent with a new multipart as its content.
            	multiPart = new MimeMultipart();
            	multiPart.getBodyPart(subject);
            }
        	logger.finest("paso9");
            msg.setContent(multiPart);
        	logger.finest("paso10");
        	msg.setSentDate(new Date());
        	logger.finest("paso1");
            Transport.send(msg);
        	logger.finest("paso12");
            
            // se borra si se crea
            if(!nameAttachFile.equals("")){
            	// The temporary file is deleted only after Transport.send returns. nameAttachFile
            	// stays empty on the body and no-data paths, so nothing is deleted there.
            	File f = new File(nameAttachFile);
            	f.delete();
            }
        } 
        catch(IOException ex){
        	// An IOException from writing the temporary file or the signed data is raised as a
        	// SevereException rather than an EmailException.
        	logger.throwing(this.getClass().getName(), "sendMail", ex);
        	throw new SevereException(ex.getMessage());

        }
        catch (AddressException addrex) {
        	// AddressException is caught before MessagingException, its superclass, so it is
        	// reported under its own key instead of "generic".
        	logger.throwing(this.getClass().getName(), "sendMail", addrex);
        	throw new EmailException("fromaddrformat", addrex.getMessage());
        }
        catch (MessagingException mex) {
        	logger.throwing(this.getClass().getName(), "sendMail", mex);
        	throw new EmailException("generic", mex.getMessage());
        }
    }

}
