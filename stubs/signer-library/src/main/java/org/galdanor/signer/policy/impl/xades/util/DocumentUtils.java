// Stand-in for the outside signer library (not served by any registry): XML loading for the XAdES and XML-DSig parts.
package org.galdanor.signer.policy.impl.xades.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentUtils {

	/** Loads an XML file, namespace-aware; a DOCTYPE (and with it any external entity) is refused. */
	public static Document loadXMLDocument(String path) {
		return parse(new InputSource(new File(path).toURI().toString()));
	}

	/** XML given as text. */
	public static Document parseXML(String xml) {
		return parse(new InputSource(new StringReader(xml)));
	}

	/** XML given as bytes (the encoding comes from the XML declaration). */
	public static Document parseXML(byte[] xml) {
		return parse(new InputSource(new ByteArrayInputStream(xml)));
	}

	/** An empty document, namespace-aware. */
	public static Document newDocument() {
		try {
			return factory().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static Document parse(InputSource source) {
		try {
			DocumentBuilder builder = factory().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(source);
		} catch (Exception e) {
			throw new RuntimeException("Erro ao ler o documento XML: " + e.getMessage(), e);
		}
	}

	private static DocumentBuilderFactory factory() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		dbf.setExpandEntityReferences(false);
		return dbf;
	}
}
