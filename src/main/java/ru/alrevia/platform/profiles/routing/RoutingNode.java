/*
 * A node of the routing model: an id and a fixed kind, plus optional attributes filled through
 * chained setters and later serialized by toMap. Connectors answer selector property lookups
 * through getConnectorProperty, and in-connectors are told apart from out-connectors by the
 * direction string. A default-route also records whether a standard router was found in its
 * source.
 */
package ru.alrevia.platform.profiles.routing;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.alrevia.platform.profiles.runtime.support.ConnectorSelectorConfig;

/**
 * A node of the routing model: a profile, a connector, a route, a connection,
 * a library, a service or the default-route. Connectors carry the
 * {@code connector.*} properties the selectors are evaluated against.
 */
public class RoutingNode {
    public enum Kind {
        PROFILE,
        CONNECTOR,
        DEFAULT_ROUTE,
        ROUTE,
        ROUTE_LIBRARY,
        CONNECTION,
        SERVICE,
        OTHER;

        /**
         * Maps a runtime type to a kind after deleting every "alrevia.runtime." occurrence; e.g.
         * "alrevia.runtime.route-library" becomes "route-library" and so ROUTE_LIBRARY. Null or any
         * unlisted value gives OTHER.
         */
        public static Kind ofRuntimeType(String runtimeType) {
            if (runtimeType == null) {
                return OTHER;
            }
            switch (runtimeType.replace("alrevia.runtime.", "")) {
                case "profile": return PROFILE;
                case "connector": return CONNECTOR;
                case "default-route": return DEFAULT_ROUTE;
                case "route": return ROUTE;
                case "route-library": return ROUTE_LIBRARY;
                case "connection": return CONNECTION;
                case "service": return SERVICE;
                default: return OTHER;
            }
        }
    }

    /**
     * Direction values compared case-sensitively by isInConnector and isOutConnector; any other
     * direction makes a connector neither.
     */
    public static final String DIRECTION_IN = "in";
    public static final String DIRECTION_OUT = "out";

    /**
     * Id and kind are fixed at construction; every other attribute may stay null.
     */
    private final String id;
    private final Kind kind;

    private String runtimeType;
    private String factoryId;
    private String system;
    private String owner;
    private String direction;
    private String connectorType;
    private String protocol;
    private String classifier;

    private String routeId;
    private String listensTo; // "queue" or "topic"
    /**
     * Matched by the resolver against queue and topic target names, together with listensTo.
     */
    private String queueOrTopicName;

    /**
     * Stored from the parsed source of the node; it is not included in toMap.
     */
    private ConnectorSelectorConfig selectorConfig;
    /**
     * Set only from a parsed source; toMap reports it only for default-route nodes.
     */
    private boolean standardRouter;

    public RoutingNode(String id, Kind kind) {
        this.id = id;
        this.kind = kind;
    }

    /**
     * True only for a CONNECTOR whose direction is exactly "in"; a null direction yields false.
     */
    public boolean isInConnector() {
        return kind == Kind.CONNECTOR && DIRECTION_IN.equals(direction);
    }

    public boolean isOutConnector() {
        return kind == Kind.CONNECTOR && DIRECTION_OUT.equals(direction);
    }

    /**
     * Maps {@code connector.*} properties to the node attributes. This is the
     * value representation used by {@code ConnectorMatcher}.
     */
    public String getConnectorProperty(String propertyName) {
        // Both "connector.type" and plain "type" resolve to the connector type; e.g.
        // "connector.classifier" returns the classifier, "connector.id" the node id, while an
        // unknown name such as "connector.vendor" returns null.
        String name = propertyName.startsWith("connector.")
                ? propertyName.substring("connector.".length()) : propertyName;
        switch (name) {
            case "id": return id;
            case "type": return connectorType;
            case "protocol": return protocol;
            case "classifier": return classifier;
            default: return null;
        }
    }

    /**
     * Always writes id and kind, then only the attributes that are set, in a fixed key order kept
     * by the linked map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", id);
        map.put("kind", kind.name());
        putIfSet(map, "runtimeType", runtimeType);
        putIfSet(map, "factoryId", factoryId);
        putIfSet(map, "system", system);
        putIfSet(map, "owner", owner);
        putIfSet(map, "direction", direction);
        putIfSet(map, "connectorType", connectorType);
        putIfSet(map, "protocol", protocol);
        putIfSet(map, "classifier", classifier);
        putIfSet(map, "routeId", routeId);
        putIfSet(map, "listensTo", listensTo);
        putIfSet(map, "queueOrTopicName", queueOrTopicName);
        // standardRouter is a primitive and always has a value, so default-routes get it even when
        // false, and all other kinds leave it out.
        if (kind == Kind.DEFAULT_ROUTE) {
            map.put("standardRouter", standardRouter);
        }
        return map;
    }

    /**
     * Keeps serialized maps free of null entries: absent attributes are omitted rather than
     * written as null.
     */
    static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public String getId() {
        return id;
    }

    public Kind getKind() {
        return kind;
    }

    public String getRuntimeType() {
        return runtimeType;
    }

    /**
     * Setters return this so that a node can be built in one chained expression.
     */
    public RoutingNode setRuntimeType(String runtimeType) {
        this.runtimeType = runtimeType;
        return this;
    }

    public String getFactoryId() {
        return factoryId;
    }

    public RoutingNode setFactoryId(String factoryId) {
        this.factoryId = factoryId;
        return this;
    }

    public String getSystem() {
        return system;
    }

    public RoutingNode setSystem(String system) {
        this.system = system;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public RoutingNode setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public String getDirection() {
        return direction;
    }

    public RoutingNode setDirection(String direction) {
        this.direction = direction;
        return this;
    }

    public String getConnectorType() {
        return connectorType;
    }

    public RoutingNode setConnectorType(String connectorType) {
        this.connectorType = connectorType;
        return this;
    }

    public String getProtocol() {
        return protocol;
    }

    public RoutingNode setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public String getClassifier() {
        return classifier;
    }

    public RoutingNode setClassifier(String classifier) {
        this.classifier = classifier;
        return this;
    }

    public String getRouteId() {
        return routeId;
    }

    public RoutingNode setRouteId(String routeId) {
        this.routeId = routeId;
        return this;
    }

    public String getListensTo() {
        return listensTo;
    }

    public RoutingNode setListensTo(String listensTo) {
        this.listensTo = listensTo;
        return this;
    }

    public String getQueueOrTopicName() {
        return queueOrTopicName;
    }

    public RoutingNode setQueueOrTopicName(String queueOrTopicName) {
        this.queueOrTopicName = queueOrTopicName;
        return this;
    }

    public ConnectorSelectorConfig getSelectorConfig() {
        return selectorConfig;
    }

    public RoutingNode setSelectorConfig(ConnectorSelectorConfig selectorConfig) {
        this.selectorConfig = selectorConfig;
        return this;
    }

    public boolean hasStandardRouter() {
        return standardRouter;
    }

    public RoutingNode setStandardRouter(boolean standardRouter) {
        this.standardRouter = standardRouter;
        return this;
    }
}
