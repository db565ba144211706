package com.company.product.util;

import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parsing and writing single markup elements (e.g. the img/object tags of a OneNote page).
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The root element of the markup. An HTML start tag without its end ("&lt;img src=..&gt;") is
     * read as an empty element. Throws a CommonException (PARSE) when the text is not markup.
     */
    public static Node parseStringNode(String markup) {
        try {
            return parse(markup);
        } catch (SAXException first) {
            // Only the final ">" is rewritten, e.g. "<img src=\"a.png\">" becomes "<img
            // src=\"a.png\"/>"; markup with other unclosed tags still fails.
            if (markup != null && markup.endsWith(">") && !markup.endsWith("/>")) {
                try {
                    return parse(markup.substring(0, markup.length() - 1) + "/>");
                } catch (SAXException second) {
                    // The retry's error is dropped so the reported cause describes the markup as
                    // given.
                    CommonException.ignore(second);
                }
            }
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.PARSE)
                    .setMessage("Cannot parse markup \"%s\"", markup)
                    .setCause(first)
                    .build();
        }
    }

    /**
     * Attributes of the node by name (the DOM keeps them sorted by name); empty for a node
     * without attributes.
     */
    public static Map<String, String> getNodeAttrs(Node node) {
        // A LinkedHashMap keeps the order the DOM lists them in.
        Map<String, String> attributes = new LinkedHashMap<>();
        // getAttributes returns null for nodes other than elements, e.g. text.
        NamedNodeMap map = node.getAttributes();
        if (map != null) {
            for (int i = 0; i < map.getLength(); i++) {
                Node attribute = map.item(i);
                attributes.put(attribute.getNodeName(), attribute.getNodeValue());
            }
        }
        return attributes;
    }

    /**
     * A new empty element, owned by a document of its own.
     */
    public static Element createElement(String tagName) {
        // A fresh builder and document per call; putting the element into another document needs
        // importNode or adoptNode.
        return newDocumentBuilder().newDocument().createElement(tagName);
    }

    /**
     * The node's markup without an XML declaration.
     */
    public static String nodeToString(Node node) {
        try {
            // A Transformer must not be shared between threads, so one is made per call.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw CommonException.build(e, "Cannot write node \"%s\"", node.getNodeName());
        }
    }

    private static Node parse(String markup) throws SAXException {
        try {
            // The string must hold one root element; text after it is a parse error.
            Document document = newDocumentBuilder().parse(new InputSource(new StringReader(markup)));
            return document.getDocumentElement();
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    private static DocumentBuilder newDocumentBuilder() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Markup comes from a remote service: no DTDs, no external entities.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A parser lacking this feature throws ParserConfigurationException here, so every
            // builder, and every parse, fails.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The default handler prints every error to stderr besides throwing it.
            builder.setErrorHandler(new DefaultHandler() {
                // Recoverable errors end the parse too; fatal errors are rethrown by
                // DefaultHandler, which drops warnings.
                @Override
                public void error(SAXParseException e) throws SAXException {
                    throw e;
                }
            });
            return builder;
        } catch (ParserConfigurationException e) {
            throw CommonException.build(e);
        }
    }
}
