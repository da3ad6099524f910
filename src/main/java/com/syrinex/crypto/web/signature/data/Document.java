/*
 * Holds one signing petition as a mutable bean: the bytes to sign, whether they are a whole
 * document or a hash, where the result is sent (mail or HTTP), and request data such as id, return
 * URL, cookie and an in-process flag. Two int codes, typeDocument and typeSendTo, drive the
 * isDocument/isHash and isSendToMail/isSendToHttp checks.
 */
package com.syrinex.crypto.web.signature.data;

public class Document {
	/**
	 * Defaults to 0, so a new instance reports isDocument() true until setTypeDocument is called;
	 * typeSendTo likewise defaults to 0 and reports isSendToMail().
	 */
	private int typeDocument;
    
    public static int DOCUMENT= 0;
    
    /**
     * HASH is 1; the send-to codes reuse 0 and 1, so a value is only meaningful with its own
     * predicate pair.
     */
    public static int HASH = DOCUMENT + 1;

    public static int SENDTOMAIL = 0;
    
    public static int SENDTOHTTP = SENDTOMAIL + 1;

    private String id;

    private String urlToSigned;

    private byte[] element;

    private String returnURL;
    
    private String documentName;
    
    private boolean isInProcess;
    
    private String sendTo;
    
    private int typeSendTo;
    
    private String cookie;
    
    private String sendFormat= null;

    public int getTypeDocument() {
        return typeDocument;
    }

    public void setTypeDocument(int typeDocument) {
        this.typeDocument= typeDocument;
    }
    
    /**
     * Any code other than 0 or 1 makes both isDocument and isHash false.
     */
    public boolean isDocument() {
        return typeDocument == DOCUMENT;
    }

    public boolean isHash() {
        return typeDocument == HASH;
    }
    
    public boolean isSendToMail() {
        return typeSendTo == SENDTOMAIL;
    }

    public boolean isSendToHttp() {
        return typeSendTo == SENDTOHTTP;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id= id;
    }

    public String getUrlToSigned() {
        return urlToSigned;
    }

    public void setUrlToSigned(String urlToSigned) {
        this.urlToSigned= urlToSigned;
    }

    public byte[] getElement() {
        return element;
    }

    public void setElement(byte[] element) {
        this.element= element;
    }

    public String getReturnURL() {
        return returnURL;
    }

    public void setReturnURL(String returnURL) {
        this.returnURL= returnURL;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName= documentName;
    }

    public boolean getIsInProcess() {
        return isInProcess;
    }

    public void setIsInProcess(boolean isInProcess) {
        this.isInProcess= isInProcess;
    }

    public String getSendTo() {
        return sendTo;
    }

    public void setSendTo(String sendTo) {
        this.sendTo= sendTo;
    }
    
    public int getTypeSendTo() {
        return typeSendTo;
    }

    public void setTypeSendTo(int typeSendTo) {
        this.typeSendTo= typeSendTo;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie= cookie;
    }

    public String getSendFormat() {
        // A null format, never set or set to null, is replaced by "RAW" and stored, so later reads
        // return "RAW" until the setter changes it.
        if (sendFormat == null)
            sendFormat= "RAW";
        return sendFormat;
    }

    public void setSendFormat(String sendFormat) {
        this.sendFormat= sendFormat;
    }
}
