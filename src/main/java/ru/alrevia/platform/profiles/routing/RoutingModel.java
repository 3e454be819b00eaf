/*
 * Holds the nodes, links and parse problems of one routing snapshot and answers lookups over them.
 * Nodes must be registered with addNode before addSource can attach the data parsed from their
 * XML, while the parsed links go into a shared list that a resolver later walks and annotates.
 * Queries such as outgoing, incoming and profileOf scan the current collections on every call, so
 * they see everything added so far.
 */
package ru.alrevia.platform.profiles.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A static snapshot of message routing: nodes, the links extracted from their
 * XML sources and the problems met while parsing those sources.
 */
public class RoutingModel {
    /**
     * Keyed by node id in insertion order; adding a node whose id is already present replaces the
     * earlier node but keeps its original position.
     */
    private final Map<String, RoutingNode> nodes = new LinkedHashMap<String, RoutingNode>();
    private final List<RoutingLink> links = new ArrayList<RoutingLink>();
    private final List<String> problems = new ArrayList<String>();
    private final RouteSourceParser parser = new RouteSourceParser();

    public RoutingNode addNode(RoutingNode node) {
        nodes.put(node.getId(), node);
        return node;
    }

    /** Parses the XML source of a node and adds the extracted links. */
    public void addSource(String nodeId, String point, String xml) {
        RoutingNode node = nodes.get(nodeId);
        // For a route with an owner, the owner id is handed to the parser; otherwise, including an
        // unregistered id, the node's own id is used.
        String callRouteOwner = node != null && node.getKind() == RoutingNode.Kind.ROUTE
                && node.getOwner() != null ? node.getOwner() : nodeId;
        RouteSourceParser.ParsedSource parsed = parser.parse(xml, nodeId, point, callRouteOwner);
        if (parsed.getError() != null) {
            problems.add(String.format("%s [%s]: cannot parse source: %s", nodeId, point, parsed.getError()));
            // A source that fails to parse contributes no links and leaves the node untouched;
            // only the problem message remains.
            return;
        }
        links.addAll(parsed.getLinks());
        // Links are kept even for an id that was never registered, but the selector config and the
        // standard-router flag can only be stored on a registered node.
        if (node != null) {
            if (parsed.getSelectorConfig() != null) {
                node.setSelectorConfig(parsed.getSelectorConfig());
            }
            if (parsed.hasStandardRouter()) {
                node.setStandardRouter(true);
            }
        }
    }

    public void addLink(RoutingLink link) {
        links.add(link);
    }

    public RoutingNode getNode(String id) {
        return nodes.get(id);
    }

    public Collection<RoutingNode> getNodes() {
        return nodes.values();
    }

    /**
     * The internal list itself is returned, so a resolver updating these links changes the model.
     */
    public List<RoutingLink> getLinks() {
        return links;
    }

    public List<String> getProblems() {
        return problems;
    }

    public List<RoutingNode> nodesOfKind(RoutingNode.Kind kind) {
        return nodes.values().stream().filter(n -> n.getKind() == kind).collect(Collectors.toList());
    }

    public List<RoutingNode> outConnectors(String system) {
        return nodes.values().stream()
                .filter(n -> n.isOutConnector() && system.equals(n.getSystem()))
                .collect(Collectors.toList());
    }

    public List<RoutingNode> inConnectors(String system) {
        return nodes.values().stream()
                .filter(n -> n.isInConnector() && system.equals(n.getSystem()))
                .collect(Collectors.toList());
    }

    public RoutingNode defaultRoute(String system) {
        return nodes.values().stream()
                .filter(n -> n.getKind() == RoutingNode.Kind.DEFAULT_ROUTE && system.equals(n.getSystem()))
                .findFirst()
                .orElse(null);
    }

    /**
     * The name of the profile a node belongs to, walking through the owner
     * chain: route -> route-library -> profile.
     */
    public String profileOf(String nodeId) {
        RoutingNode node = nodes.get(nodeId);
        // Caps the walk at ten steps so an owner chain that loops back on itself cannot spin
        // forever.
        int guard = 0;
        while (node != null && guard++ < 10) {
            // A profile answers with its id and any other node with a system set answers with that
            // system at once; e.g. a route owned by library lib1 owned by profile p1, none
            // carrying a system, yields "p1" after two owner hops.
            if (node.getKind() == RoutingNode.Kind.PROFILE) {
                return node.getId();
            }
            if (node.getSystem() != null) {
                return node.getSystem();
            }
            node = node.getOwner() == null ? null : nodes.get(node.getOwner());
        }
        return null;
    }

    public List<RoutingLink> outgoing(String nodeId) {
        return links.stream().filter(l -> nodeId.equals(l.getSourceId())).collect(Collectors.toList());
    }

    public List<RoutingLink> outgoingFromProfile(String profileId) {
        return links.stream()
                .filter(l -> profileId.equals(profileOf(l.getSourceId())))
                .collect(Collectors.toList());
    }

    public List<RoutingLink> incoming(String nodeId) {
        return links.stream()
                .filter(l -> nodeId.equals(l.getResolvedTargetId()) || nodeId.equals(l.getResolvedConnectorId()))
                .collect(Collectors.toList());
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("nodes", nodes.values().stream().map(RoutingNode::toMap).collect(Collectors.toList()));
        map.put("links", links.stream().map(RoutingLink::toMap).collect(Collectors.toList()));
        // The problems key is omitted when there are none; otherwise a copy of the list is stored.
        if (!problems.isEmpty()) {
            map.put("problems", new ArrayList<String>(problems));
        }
        return map;
    }
}
