// Stand-in for Exchange Web Services: SOAP 1.1 envelope reading and writing for /EWS/Exchange.asmx.
package com.company.stubs.ews;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * The namespaces EWS uses, DOM helpers for reading requests and a small writer for answers. The
 * answers use the prefixes Exchange uses (s:, m:, t:) and the ServerVersionInfo header of Exchange
 * Online, which ews-java-api reads before the body.
 */
final class Soap {

    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String TYPES_NS = "http://schemas.microsoft.com/exchange/services/2006/types";
    static final String MESSAGES_NS = "http://schemas.microsoft.com/exchange/services/2006/messages";
    static final String ERRORS_NS = "http://schemas.microsoft.com/exchange/services/2006/errors";

    /** EWS writes times in UTC with whole seconds, e.g. 2024-05-13T08:15:00Z. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    private Soap() {
    }

    /** Parses a request body, namespace-aware and without DTDs. */
    static Document parse(byte[] body) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = f.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(body));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new EwsException.Fault("ErrorSchemaValidation", "The request failed schema validation: " + e.getMessage());
        }
    }

    /** Child elements of a node, any namespace. */
    static List<Element> children(Node parent) {
        List<Element> list = new ArrayList<>();
        if (parent == null) {
            return list;
        }
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                list.add(e);
            }
        }
        return list;
    }

    /** Child elements with a local name. */
    static List<Element> children(Node parent, String localName) {
        List<Element> list = new ArrayList<>();
        for (Element e : children(parent)) {
            if (localName.equals(e.getLocalName())) {
                list.add(e);
            }
        }
        return list;
    }

    /** First child element with a local name, or null. */
    static Element child(Node parent, String localName) {
        for (Element e : children(parent)) {
            if (localName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    /** Follows a path of local names; null when a step is missing. */
    static Element path(Node parent, String... localNames) {
        Node n = parent;
        for (String name : localNames) {
            n = child(n, name);
            if (n == null) {
                return null;
            }
        }
        return (Element) n;
    }

    /** Text of a child element, or null when absent. */
    static String text(Node parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent();
    }

    /** An attribute, or null when absent (DOM answers "" for a missing one). */
    static String attr(Element e, String name) {
        return e != null && e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    static String formatTime(Instant instant) {
        return TIME.format(instant);
    }

    /**
     * Writes XML text with the prefixes of the answer. Elements are opened and closed in order;
     * an element closed without content is written self-closing, as Exchange does.
     */
    static final class Out {

        private final StringBuilder sb = new StringBuilder();
        private final List<String> open = new ArrayList<>();
        private boolean tagOpen;

        Out start(String qname) {
            closeTag();
            sb.append('<').append(qname);
            open.add(qname);
            tagOpen = true;
            return this;
        }

        /** Adds an attribute to the element just started; null values are left out. */
        Out attr(String name, Object value) {
            if (value != null) {
                sb.append(' ').append(name).append("=\"").append(escape(value.toString(), true)).append('"');
            }
            return this;
        }

        Out text(String text) {
            if (text != null && !text.isEmpty()) {
                closeTag();
                sb.append(escape(text, false));
            }
            return this;
        }

        Out end() {
            String qname = open.remove(open.size() - 1);
            if (tagOpen) {
                sb.append("/>");
                tagOpen = false;
            } else {
                sb.append("</").append(qname).append('>');
            }
            return this;
        }

        /** An element with text content; nothing at all when the value is null. */
        Out element(String qname, Object value) {
            if (value != null) {
                start(qname).text(value.toString()).end();
            }
            return this;
        }

        /** Appends XML written elsewhere. */
        Out raw(String xml) {
            closeTag();
            sb.append(xml);
            return this;
        }

        private void closeTag() {
            if (tagOpen) {
                sb.append('>');
                tagOpen = false;
            }
        }

        @Override
        public String toString() {
            return sb.toString();
        }

        /** Escapes text; characters XML 1.0 cannot carry are dropped. */
        static String escape(String s, boolean attribute) {
            StringBuilder b = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '<' -> b.append("&lt;");
                    case '>' -> b.append("&gt;");
                    case '&' -> b.append("&amp;");
                    case '"' -> b.append(attribute ? "&quot;" : "\"");
                    case '\r' -> b.append(attribute ? "&#13;" : "&#xD;");
                    default -> {
                        if (c >= 0x20 || c == '\n' || c == '\t') {
                            b.append(c);
                        }
                    }
                }
            }
            return b.toString();
        }
    }
}
