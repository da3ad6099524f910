package com.pelravex.common.xml;

import com.pelravex.utils.ResourceUtils;

import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class implements the basic functionalities for a SAX content handler.
 * It is basically concerned with storing all the characters found in each tag and simplifying 
 * the acquisition of those characters to their corresponding endElement actions.
 * To do that, the getTagContents method can be used.
 * Also provides simplified access to the logger and properties resources.
 * */
public abstract class BasicContentHandler implements ContentHandler {
		
	/**
	 * Holds the text of the current element only; resetTagContents replaces it rather than
	 * clearing it.
	 */
	private StringBuffer tagText = new StringBuffer();
	
	protected static Logger getLogger() {
		return ResourceUtils.getLogger();
	}
	
	protected static ResourceBundle getProperties() {
		return ResourceUtils.getProperties();
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) {
		// A parser may split one text node across several calls, so chunks are appended, never
		// replaced.
		tagText.append(ch,start,length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
	}

	/**
	 * A parser that is not namespace-aware may pass an empty localName; qName is then used
	 * instead.
	 */
	protected String getTagName(String localName, String qName) {
		if(localName==null || localName.equals("")) localName = qName;
		return localName;
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
		// doStartElement runs before the reset, so text gathered since the previous tag is still
		// readable there and then discarded.
		doStartElement(namespaceURI,localName,qName,attributes);
		resetTagContents();
	}
	
	/**
	 * Method called from the startElement.
	 * */
	public abstract void doStartElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException;

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String namespaceURI, String localName, String qName) {
		// doEndElement must read the contents before the reset below. A parent only sees text
		// after its last child: for <a>x<b>y</b>z</a>, ending a gives "z".
		doEndElement(namespaceURI,localName,qName);
		resetTagContents();
	}
	
	/**
	 * Method called from the endElement.
	 * */
	protected abstract void doEndElement(String namespaceURI, String localName, String qName);

	/**
	 * Deletes the tags collected characters to start collecting new ones.
	 * */
	protected void resetTagContents() {
		tagText = new StringBuffer();
	}
	
	/**
	 * Retrieves the characters collected since this tag startElement action until this tag endElement action.
	 * */
	protected String getTagContents() {
		return tagText.toString();
	}

	/**
	 * Removes blank spaces around the characters collected before return.
	 * */
	protected String getTrimmedTagContents() {
		return tagText.toString().trim();
	}

}
