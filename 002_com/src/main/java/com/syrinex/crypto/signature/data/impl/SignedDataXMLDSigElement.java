/*
 * Signs one DOM element by reference instead of the whole document. The constructor registers the
 * element by its Id and sets its owner document as the content. getMainURIToSign points the
 * reference at "#" plus that Id, and the other overrides turn off the enveloped transform,
 * document cloning and adding the signature element.
 */
package com.syrinex.crypto.signature.data.impl;

import com.syrinex.crypto.signature.content.data.impl.DOMContentImpl;

import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignedDataXMLDSigElement extends SignedDataXMLDSig {
	
	private Element elementToSign;
	
	/**
	 * elementToSign stays null here, so getMainURIToSign needs an instance made with the
	 * element-taking constructor.
	 */
	public SignedDataXMLDSigElement() {
		super();
	}

	
	public SignedDataXMLDSigElement(Element signableElement) {
		super();
		
		this.elementToSign = signableElement;
		// Registro implícito del nodo
		registerElementById(elementToSign);
		
		// Le pongo valor al Document content
		setContent(new DOMContentImpl(elementToSign.getOwnerDocument()));
	}
	
	@Override
	protected void addEnvelopedSignatureTransform(Transforms docTransforms, Document document)
	{
		// NO hacemos nada, puesto que la referencia será al elemento
	}

	@Override
	protected String getMainURIToSign() {
		// Reads the Id attribute with a null namespace, so an Id attribute in another namespace is
		// not picked up.
		return "#" + elementToSign.getAttributeNS(null, "Id");
	}
	
	@Override
	protected boolean cloneDocument() {
		return false;
	}
	
	@Override
	protected boolean addSignatureElement() {
		return false;
	}

}
