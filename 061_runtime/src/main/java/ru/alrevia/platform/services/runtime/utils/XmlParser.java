package ru.alrevia.platform.services.runtime.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds, at or below a node, the elements of a local name in any namespace and returns their child elements:
 * for "Body" of a SOAP envelope, the payload.
 */
public class XmlParser {

    public List<Node> getNodes(Node node, String localName) throws XPathExpressionException {
        NodeList found = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate("descendant-or-self::*[local-name()='" + localName + "']/*", node, XPathConstants.NODESET);
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i < found.getLength(); i++) {
            nodes.add(found.item(i));
        }
        return nodes;
    }
}
