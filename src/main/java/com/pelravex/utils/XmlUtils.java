package com.pelravex.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * XML reading and XSL transformation helpers.
 * */
public class XmlUtils {

	public static Document readDOMDocument(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	/**
	 * Transforms the XML input with the stylesheet into the output.
	 * @param resolver Resolves the stylesheet's includes and documents; null for the default.
	 * @param params Stylesheet parameters by name; may be null.
	 * */
	public static void transform(InputStream xml, InputStream xsl, OutputStream out,
			URIResolver resolver, Map params) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		if (resolver != null) {
			factory.setURIResolver(resolver);
		}
		Transformer transformer = factory.newTransformer(new StreamSource(xsl));
		if (params != null) {
			for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry param = (Map.Entry) it.next();
				transformer.setParameter((String) param.getKey(), param.getValue());
			}
		}
		transformer.transform(new StreamSource(xml), new StreamResult(out));
	}
}
