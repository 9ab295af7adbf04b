package com.landeria.onepassword.support;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads and writes the property-list XML files of an AgileKeychain (the keys file and the
 * attachment definitions). A plist dict holds pairs of elements: a "key" element followed by its
 * value element ("string", "integer", ...).
 */
public class XMLUtils {

    public static Document getXMLDocument(String xml) throws ParserConfigurationException, SAXException, IOException {
        return getXMLDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The stream is read to its end but not closed. The plist DOCTYPE is not fetched.
     */
    public static Document getXMLDocument(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // external DTDs resolve to nothing, so no network access is made while parsing
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder.parse(inputStream);
    }

    /**
     * Text of the element, "" when it has none.
     */
    public static String getElementValue(Node element) {
        if (element == null) {
            return "";
        }
        String value = element.getTextContent();
        return value != null ? value : "";
    }

    /**
     * Text of the next sibling element (whitespace between them is skipped), or null when the node
     * is the last element.
     */
    public static String getNextElementValue(Node node) {
        Node next = getNextElement(node);
        return next != null ? getElementValue(next) : null;
    }

    /**
     * Replaces the text of the next sibling element. Nothing is done when there is none.
     */
    public static void setNextElementValue(Node node, String value) {
        Node next = getNextElement(node);
        if (next != null) {
            next.setTextContent(value);
        }
    }

    /**
     * The document as XML text, with its DOCTYPE when the parser kept it.
     */
    public static String getXmlDocumentAsString(Document doc) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        DocumentType docType = doc.getDoctype();
        if (docType != null) {
            if (docType.getPublicId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, docType.getPublicId());
            }
            if (docType.getSystemId() != null) {
                transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, docType.getSystemId());
            }
        }
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }

    private static Node getNextElement(Node node) {
        Node next = node != null ? node.getNextSibling() : null;
        while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();
        }
        return next;
    }
}
