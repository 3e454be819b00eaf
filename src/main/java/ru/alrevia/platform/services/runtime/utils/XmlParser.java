package ru.alrevia.platform.services.runtime.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Finds, at or below a node, the elements of a local name in any namespace and returns their child elements:
 * for "Body" of a SOAP envelope, the payload. Walks the DOM itself, so it works on any DOM implementation (SAAJ too).
 */
public class XmlParser {

    public List<Node> getNodes(Node node, String localName) throws XPathExpressionException {
        List<Node> nodes = new ArrayList<>();
        collect(node, localName, nodes);
        return nodes;
    }

    private void collect(Node node, String localName, List<Node> nodes) {
        boolean match = node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName());
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (match && child.getNodeType() == Node.ELEMENT_NODE) {
                nodes.add(child);
            }
            collect(child, localName, nodes);
        }
    }
}
