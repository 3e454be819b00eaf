/*
 * Holds the merge namespace and helpers the merge processors share. The helpers parse an element
 * reference from a configuration string, and an XPath with its prefix bindings. They also strip
 * merge-namespace attributes, or the declarations of that namespace, from a DOM subtree.
 */
package ru.alrevia.platform.core.producer.executor.generationmodel.merge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers of the merge processors.
 */
public class MergeUtils {

    /**
     * removeInlineMergeConfig strips attributes in this namespace, and removeMergeNSDeclaration
     * strips the xmlns attributes bound to it.
     */
    public static final String MERGE_NAMESPACE = "http://www.alrevia.ru/schemas/merge/1.0";

    /**
     * An element named "name" or "name:namespace" (the namespace is all after the first colon).
     */
    public static class ElementDefinition {
        public String nodeName;
        public String namespace;

        public static ElementDefinition fromString(String data) {
            ElementDefinition result = new ElementDefinition();
            // A null string gives a definition with both fields null, which isValid rejects.
            if (data == null) {
                return result;
            }
            String text = data.trim();
            // Only the first colon splits, so "item:urn:x:1" gives nodeName item and namespace
            // urn:x:1, while ":urn:x" gives an empty nodeName, which isValid rejects.
            int index = text.indexOf(':');
            if (index < 0) {
                result.nodeName = text;
            } else {
                result.nodeName = text.substring(0, index);
                result.namespace = text.substring(index + 1);
            }
            return result;
        }

        public boolean isValid() {
            return nodeName != null && !nodeName.isEmpty();
        }
    }

    /**
     * An XPath with its namespace prefixes: "expression; prefix=uri; prefix2=uri2".
     */
    public static class XPathComponents {
        public String expression;
        public NamespaceContext namespaceContext;

        public static XPathComponents fromString(String data) {
            XPathComponents result = new XPathComponents();
            // Example: "//a:item; a=urn:a; junk" gives expression //a:item and binds a to urn:a;
            // the part without = is dropped.
            String[] parts = data.split(";");
            result.expression = parts[0].trim();
            Map<String, String> prefixes = new HashMap<>();
            for (int i = 1; i < parts.length; i++) {
                int index = parts[i].indexOf('=');
                // index > 0 also drops parts such as "=urn:a" that have an empty prefix.
                if (index > 0) {
                    prefixes.put(parts[i].substring(0, index).trim(), parts[i].substring(index + 1).trim());
                }
            }
            result.namespaceContext = new NamespaceContext() {
                @Override
                public String getNamespaceURI(String prefix) {
                    // An unbound prefix maps to XMLConstants.NULL_NS_URI rather than null, as
                    // NamespaceContext requires.
                    return prefixes.getOrDefault(prefix, XMLConstants.NULL_NS_URI);
                }

                @Override
                public String getPrefix(String namespaceURI) {
                    // When several prefixes share one URI, which prefix is returned depends on
                    // HashMap iteration order.
                    for (Map.Entry<String, String> e : prefixes.entrySet()) {
                        if (e.getValue().equals(namespaceURI)) {
                            return e.getKey();
                        }
                    }
                    return null;
                }

                @Override
                public Iterator<String> getPrefixes(String namespaceURI) {
                    List<String> result = new ArrayList<>();
                    for (Map.Entry<String, String> e : prefixes.entrySet()) {
                        if (e.getValue().equals(namespaceURI)) {
                            result.add(e.getKey());
                        }
                    }
                    return result.iterator();
                }
            };
            return result;
        }
    }

    /**
     * Removes the attributes in the merge namespace from the node and all elements below it.
     */
    public static void removeInlineMergeConfig(Node node) {
        removeAttributes(node, false);
    }

    /**
     * Removes the declarations of the merge namespace from the node and all elements below it.
     */
    public static void removeMergeNSDeclaration(Node node) {
        removeAttributes(node, true);
    }

    private static void removeAttributes(Node node, boolean declarations) {
        // Only Element nodes are handled: a Document or text node passed in returns at once, so a
        // caller must hand in an element.
        if (!(node instanceof Element)) {
            return;
        }
        NamedNodeMap attributes = node.getAttributes();
        // Removals are collected first because NamedNodeMap is live, and removing while indexing
        // would shift later attributes and skip some.
        List<Attr> toRemove = new ArrayList<>();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attr = (Attr) attributes.item(i);
            boolean declaration = XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI());
            // In declaration mode xmlns:m set to MERGE_NAMESPACE is removed but an m:mode
            // attribute stays; in the other mode it is the reverse.
            if (declarations ? declaration && MERGE_NAMESPACE.equals(attr.getValue()) : MERGE_NAMESPACE.equals(attr.getNamespaceURI())) {
                toRemove.add(attr);
            }
        }
        for (Attr attr : toRemove) {
            ((Element) node).removeAttributeNode(attr);
        }
        NodeList children = node.getChildNodes();
        // Every child is visited; children that are not elements stop at the instanceof check.
        for (int i = 0; i < children.getLength(); i++) {
            removeAttributes(children.item(i), declarations);
        }
    }
}
