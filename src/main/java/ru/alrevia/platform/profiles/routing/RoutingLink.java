package ru.alrevia.platform.profiles.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A link from a node (its source at a point, e.g. a route file) to a target named in it: a
 * system, a system group, a queue or topic, a route or a connection. The resolver fills the
 * resolution part (status, messages, resolved target and connector, rule, candidates).
 */
public class RoutingLink {

    /**
     * In rising severity: a raised status never lowers the one the link has.
     */
    public enum Status {
        RESOLVED, EXTERNAL, DYNAMIC, WARNING, ERROR
    }

    /**
     * What in the source makes the link.
     */
    public enum Kind {
        TO, WIRE_TAP, ENRICH, DEFAULT_DESTINATION, DEFAULT_DESTINATION_PROPERTY
    }

    public enum TargetType {
        SYSTEM, SYSTEM_GROUP, QUEUE, TOPIC, ROUTE, ROUTE_ENDPOINT, CONNECTION
    }

    /**
     * How the message reaches the target: straight or through the profile's default-route.
     */
    public enum Via {
        DIRECT, DEFAULT_ROUTE
    }

    private final Kind kind;
    private final TargetType targetType;
    private final String target;
    private String sourceId;
    private String point;
    private Via via = Via.DIRECT;
    private String condition;
    private String preferred;
    private Boolean mandatory;

    private Status status;
    private final List<String> messages = new ArrayList<>();
    private final Collection<String> candidates = new LinkedHashSet<>();
    private String rule;
    private String resolvedTargetId;
    private String resolvedConnectorId;

    public RoutingLink(Kind kind, TargetType targetType, String target) {
        this.kind = kind;
        this.targetType = targetType;
        this.target = target;
    }

    public void resetResolution() {
        status = null;
        messages.clear();
        candidates.clear();
        rule = null;
        resolvedTargetId = null;
        resolvedConnectorId = null;
    }

    /**
     * Adds the message and keeps the more severe of the two statuses.
     */
    public RoutingLink raise(Status status, String message) {
        if (this.status == null || status.ordinal() > this.status.ordinal()) {
            this.status = status;
        }
        if (message != null) {
            messages.add(message);
        }
        return this;
    }

    /**
     * A target is static unless it holds an expression ("${...}").
     */
    public boolean isStaticTarget() {
        return target != null && !target.contains("${");
    }

    public boolean hasPreferred() {
        return preferred != null;
    }

    /**
     * The preferred-connector JSON of the link ({"type":..,"protocol":..,"classifier":..}), or null.
     */
    public String preferredDescriptor() {
        return preferred;
    }

    /**
     * Modifiable, so callers may add keys.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("source", sourceId);
        map.put("point", point);
        map.put("kind", kind.name());
        map.put("targetType", targetType.name());
        map.put("target", target);
        map.put("via", via.name());
        if (condition != null) map.put("condition", condition);
        if (preferred != null) map.put("preferred", preferred);
        if (mandatory != null) map.put("mandatory", mandatory);
        map.put("status", status == null ? null : status.name());
        map.put("resolvedTarget", resolvedTargetId);
        map.put("resolvedConnector", resolvedConnectorId);
        if (rule != null) map.put("rule", rule);
        map.put("messages", new ArrayList<>(messages));
        if (!candidates.isEmpty()) map.put("candidates", new ArrayList<>(candidates));
        return map;
    }

    public Kind getKind() {
        return kind;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public String getTarget() {
        return target;
    }

    public String getSourceId() {
        return sourceId;
    }

    public RoutingLink setSourceId(String sourceId) {
        this.sourceId = sourceId;
        return this;
    }

    public String getPoint() {
        return point;
    }

    public RoutingLink setPoint(String point) {
        this.point = point;
        return this;
    }

    public Via getVia() {
        return via;
    }

    public RoutingLink setVia(Via via) {
        this.via = via;
        return this;
    }

    public String getCondition() {
        return condition;
    }

    public RoutingLink setCondition(String condition) {
        this.condition = condition;
        return this;
    }

    public RoutingLink setPreferred(String preferred) {
        this.preferred = preferred;
        return this;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public RoutingLink setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
        return this;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Collection<String> getCandidates() {
        return candidates;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getResolvedTargetId() {
        return resolvedTargetId;
    }

    public void setResolvedTargetId(String resolvedTargetId) {
        this.resolvedTargetId = resolvedTargetId;
    }

    public String getResolvedConnectorId() {
        return resolvedConnectorId;
    }

    public void setResolvedConnectorId(String resolvedConnectorId) {
        this.resolvedConnectorId = resolvedConnectorId;
    }
}
