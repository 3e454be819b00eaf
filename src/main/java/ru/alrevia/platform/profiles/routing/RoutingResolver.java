/*
 * Walks every link of a model and works out what the link's target stands for, using strict
 * lookups in the model, then records a resolved id, candidate ids, a rule and a status with
 * messages on the link itself. System targets get the most work: the target profile's output
 * connectors are run through ConnectorMatcher once per input connector that may feed the source.
 * The results are compared to see whether the choice depends on where the message came from. Queue
 * and topic targets are matched to routes listening to them, and routes and connections are
 * matched by id and kind.
 */
package ru.alrevia.platform.profiles.routing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.alrevia.platform.profiles.runtime.support.ConnectorMatcher;
import ru.alrevia.platform.profiles.runtime.support.ConnectorSelectorConfig;

/**
 * Resolves {@link RoutingLink} targets against the {@link RoutingModel}:
 * profiles, objects, queues and topics by strict equality, connector
 * selection by {@link ConnectorMatcher} with the selector from the profile
 * configuration.
 */
public class RoutingResolver {

    /** Selector used for profiles with no registered selector config. */
    public static final String DEFAULT_SELECTOR_JSON = "{"
            + "\"properties\":[\"connector.type\",\"connector.protocol\",\"connector.classifier\"],"
            + "\"patterns\":[\"*:*:=\"],"
            + "\"options\":{"
            + "\"fail-back-to-legacy-router\":true,"
            + "\"use-the-only-connector\":true,"
            + "\"use-default-connector\":true,"
            + "\"connector-preferred-as-mandatory\":false,"
            + "\"allow-all-stars-pattern\":false,"
            + "\"treat-no-property-as-any\":false}"
            + "}";
    /**
     * Parsed once when the class is loaded and shared by every profile that has no selector config
     * of its own.
     */
    private static final ConnectorSelectorConfig DEFAULT_SELECTOR =
            ConnectorSelectorConfig.of(DEFAULT_SELECTOR_JSON);

    /** Factory id markers of routes that are started by the runtime itself. */
    private static final List<String> SELF_STARTED_ROUTE_MARKERS =
            Arrays.asList("timer", "quartz", "scheduled", "self-started", "listener", "subscription");

    /**
     * Resolution can be run again on the same model because each link's previous result is reset
     * first.
     */
    public void resolve(RoutingModel model) {
        for (RoutingLink link : model.getLinks()) {
            link.resetResolution();
            resolve(model, link);
            // A link that raised nothing still has a null status and is marked RESOLVED; this
            // includes any target type with no case in the switch below.
            if (link.getStatus() == null) {
                link.setStatus(RoutingLink.Status.RESOLVED);
            }
        }
    }

    private void resolve(RoutingModel model, RoutingLink link) {
        // An empty or runtime-computed target ends resolution with ERROR or DYNAMIC before any
        // model lookup.
        if (link.getTarget() == null) {
            link.raise(RoutingLink.Status.ERROR, "target is empty");
            return;
        }
        if (!link.isStaticTarget()) {
            link.raise(RoutingLink.Status.DYNAMIC, "target is computed at runtime: " + link.getTarget());
            return;
        }
        // The default-route check only ever adds warnings; resolution goes on with the target as
        // usual.
        if (link.getVia() == RoutingLink.Via.DEFAULT_ROUTE) {
            checkDefaultRoute(model, link);
        }
        if (link.getKind() == RoutingLink.Kind.DEFAULT_DESTINATION
                || link.getKind() == RoutingLink.Kind.DEFAULT_DESTINATION_PROPERTY) {
            // A default destination is meaningful only when no destination
            // is set explicitly.
            link.getMessages().add("applies only when no destination is set yet");
        }
        switch (link.getTargetType()) {
            case SYSTEM:
                resolveSystem(model, link);
                break;
            case SYSTEM_GROUP:
                link.raise(RoutingLink.Status.EXTERNAL, "system groups are not analyzed");
                break;
            case QUEUE:
            case TOPIC:
                resolveBroker(model, link);
                break;
            case ROUTE:
                resolveObject(model, link, RoutingNode.Kind.ROUTE,
                        RoutingLink.Status.ERROR, "route not found");
                break;
            // Same lookup as ROUTE, but a miss is reported as EXTERNAL rather than ERROR.
            case ROUTE_ENDPOINT:
                resolveObject(model, link, RoutingNode.Kind.ROUTE,
                        RoutingLink.Status.EXTERNAL, "endpoint is not an Alrevia route");
                break;
            case CONNECTION:
                resolveObject(model, link, RoutingNode.Kind.CONNECTION,
                        RoutingLink.Status.ERROR, "connection not found");
                break;
            default:
                break;
        }
    }

    /**
     * Warns when the profile of the source has no default-route, or its
     * default-route has no standard router.
     */
    private void checkDefaultRoute(RoutingModel model, RoutingLink link) {
        // A source whose owner chain reaches no profile or system skips the check entirely.
        String profile = model.profileOf(link.getSourceId());
        if (profile == null) {
            return;
        }
        RoutingNode defaultRoute = model.defaultRoute(profile);
        if (defaultRoute == null) {
            link.raise(RoutingLink.Status.WARNING,
                    "profile '" + profile + "' has no default-route, the destination is not used");
        } else if (!defaultRoute.hasStandardRouter()) {
            link.raise(RoutingLink.Status.WARNING,
                    "default-route of profile '" + profile + "' has no standard-router, "
                            + "the destination may be ignored");
        }
    }

    private void resolveObject(RoutingModel model, RoutingLink link,
                               RoutingNode.Kind kind, RoutingLink.Status missingStatus,
                               String missingMessage) {
        // The target must both exist and have the expected kind; a node of another kind with that
        // id counts as missing.
        RoutingNode node = model.getNode(link.getTarget());
        if (node != null && node.getKind() == kind) {
            link.setResolvedTargetId(node.getId());
        } else {
            link.raise(missingStatus, missingMessage + ": " + link.getTarget());
        }
    }

    /**
     * Queues and topics are consumed by the registered routes listening to
     * them. Objects listening dynamically are not seen.
     */
    private void resolveBroker(RoutingModel model, RoutingLink link) {
        // Consumers are routes whose listensTo equals "queue" or "topic" and whose queue or topic
        // name equals the target.
        String type = link.getTargetType() == RoutingLink.TargetType.QUEUE ? "queue" : "topic";
        List<RoutingNode> consumers = model.nodesOfKind(RoutingNode.Kind.ROUTE).stream()
                .filter(n -> type.equals(n.getListensTo())
                        && link.getTarget().equals(n.getQueueOrTopicName()))
                .collect(Collectors.toList());
        if (consumers.isEmpty()) {
            link.raise(RoutingLink.Status.EXTERNAL,
                    "no Alrevia route listens to " + type + " '" + link.getTarget() + "'");
            return;
        }
        // Every consumer becomes a candidate, but a resolved target is set only when exactly one
        // route listens; with two consumers both are listed, nothing is raised and the link ends
        // RESOLVED without a target id.
        consumers.forEach(c -> link.getCandidates().add(c.getId()));
        if (consumers.size() == 1) {
            link.setResolvedTargetId(consumers.get(0).getId());
        }
    }

    private void resolveSystem(RoutingModel model, RoutingLink link) {
        RoutingNode profile = model.getNode(link.getTarget());
        if (profile == null || profile.getKind() != RoutingNode.Kind.PROFILE) {
            link.raise(RoutingLink.Status.ERROR,
                    "profile '" + link.getTarget() + "' not found, messages fail with ProfileNotFound");
            return;
        }
        // The profile is recorded as resolved before the connector checks, so it stays set even
        // when those checks raise ERROR.
        link.setResolvedTargetId(profile.getId());

        List<RoutingNode> connectors = model.outConnectors(profile.getId());
        if (connectors.isEmpty()) {
            link.raise(RoutingLink.Status.ERROR,
                    "profile '" + profile.getId() + "' has no output connectors");
            return;
        }
        ConnectorSelectorConfig config = profile.getSelectorConfig() != null
                ? profile.getSelectorConfig() : DEFAULT_SELECTOR;

        // sourceConnectors never returns an empty list, at worst a single null, so there is always
        // at least one prediction and predictions.get(0) has an element.
        List<RoutingNode> sources = sourceConnectors(model, link);
        Set<String> outcomes = new LinkedHashSet<String>();
        List<Prediction> predictions = new ArrayList<Prediction>();
        for (RoutingNode source : sources) {
            Prediction p = predict(config, connectors, link, source);
            predictions.add(p);
            // Predictions are keyed by outcome plus chosen connector id, so sources that agree
            // collapse into a single outcome.
            outcomes.add(p.key());
        }
        if (outcomes.size() == 1) {
            apply(link, predictions.get(0));
        } else {
            // Sources (in-connectors) give different results - the selection
            // depends on where the message came from.
            for (Prediction p : predictions) {
                // E.g. in1 selecting out1 and in2 selecting out2 give two keys and the candidates
                // "in1 -> out1" and "in2 -> out2", with WARNING unless some prediction found no
                // connector; an unknown source shows as "?".
                link.getCandidates().add((p.source == null ? "?" : p.source.getId())
                        + " -> " + p.describe());
            }
            boolean anyFailure = predictions.stream()
                    .anyMatch(prediction -> !prediction.selection.getOutcome().isFound());
            link.raise(anyFailure ? RoutingLink.Status.ERROR : RoutingLink.Status.WARNING,
                    "output connector depends on the input connector the message came from");
        }
    }

    private void apply(RoutingLink link, Prediction p) {
        ConnectorMatcher.Selection<RoutingNode> s = p.selection;
        // The outcome name becomes the rule; the two not-found outcomes raise ERROR and record no
        // connector.
        link.setRule(s.getOutcome().name());
        switch (s.getOutcome()) {
            case PREFERRED_MANDATORY_NOT_FOUND:
                link.raise(RoutingLink.Status.ERROR,
                        "preferred connector " + link.preferredDescriptor()
                                + " not found and is mandatory: ConnectorNotFound");
                break;
            case NOT_FOUND:
                link.raise(RoutingLink.Status.ERROR,
                        "no output connector matches"
                                + (p.source == null ? "" : " source classifier '" + p.source.getClassifier() + "'")
                                + ", and the default connector is not implemented: ConnectorNotFound");
                break;
            default:
                // Every other outcome records the selected connector, then may warn about a
                // preferred connector bypassed in favour of the source, or about more than one
                // connector fitting.
                link.setResolvedConnectorId(s.getConnector().getId());
                if (s.getOutcome() == ConnectorMatcher.Outcome.BY_SOURCE && link.hasPreferred()) {
                    link.raise(RoutingLink.Status.WARNING,
                            "preferred connector " + link.preferredDescriptor()
                                    + " not found, chosen by source instead");
                }
                if (p.ambiguous.size() > 1) {
                    p.ambiguous.forEach(c -> link.getCandidates().add(c.getId()));
                    link.raise(RoutingLink.Status.WARNING,
                            "several output connectors match, the runtime choice is not deterministic");
                }
                break;
        }
    }

    /**
     * In-connectors that feed the source: the source itself when it is an
     * in-connector, the owner when the source is a route owned by an
     * in-connector, otherwise all in-connectors of the profile.
     */
    private List<RoutingNode> sourceConnectors(RoutingModel model, RoutingLink link) {
        RoutingNode node = model.getNode(link.getSourceId());
        // A null entry stands for an unknown origin; predict then reads every source property as
        // null.
        if (node == null) {
            return Collections.singletonList(null);
        }
        if (node.isInConnector()) {
            return Collections.singletonList(node);
        }
        // The owner check comes before the self-started check, so a route owned by an in-connector
        // always uses that connector whatever its factory id.
        if (node.getKind() == RoutingNode.Kind.ROUTE) {
            RoutingNode owner = node.getOwner() == null ? null : model.getNode(node.getOwner());
            if (owner != null && owner.isInConnector()) {
                return Collections.singletonList(owner);
            }
            // A route started by the runtime itself receives no inbound
            // message - there is no origin connector.
            if (isSelfStarted(node)) {
                return Collections.singletonList(null);
            }
        }
        String profile = model.profileOf(node.getId());
        List<RoutingNode> inConnectors = profile == null
                ? Collections.emptyList() : model.inConnectors(profile);
        // With no in-connectors in the profile, the link is predicted once with no source.
        return inConnectors.isEmpty() ? Collections.singletonList(null) : inConnectors;
    }

    private static boolean isSelfStarted(RoutingNode route) {
        // Each marker is tested as a substring of the factory id, so e.g. one containing "timer"
        // counts as self-started; a route without a factory id matches no marker.
        String factory = route.getFactoryId() == null ? "" : route.getFactoryId();
        return SELF_STARTED_ROUTE_MARKERS.stream().anyMatch(factory::contains);
    }

    private Prediction predict(ConnectorSelectorConfig config,
                               List<RoutingNode> connectors, RoutingLink link,
                               RoutingNode source) {
        Function<String, Object> sourceValue = property -> source == null ? null
                : source.getConnectorProperty(property);
        // Candidates and source are both read through getConnectorProperty, the source via
        // sourceValue, and the mandatory flag is read from the link.
        ConnectorMatcher.Selection<RoutingNode> selection = ConnectorMatcher.select(
                config,
                connectors,
                RoutingNode::getConnectorProperty,
                link.preferredDescriptor(),
                link::getMandatory,
                sourceValue,
                () -> null);
        Prediction p = new Prediction(source, selection);
        // Ambiguity is measured only for PREFERRED and BY_SOURCE, by rerunning the patterns behind
        // the choice over all connectors; other outcomes keep an empty list and never warn.
        if (selection.getOutcome() == ConnectorMatcher.Outcome.PREFERRED) {
            ConnectorSelectorConfig preferred = ConnectorSelectorConfig.forPreferredConnector(
                    link.preferredDescriptor());
            p.ambiguous = matching(preferred, preferred.getPatterns(), connectors);
        } else if (selection.getOutcome() == ConnectorMatcher.Outcome.BY_SOURCE) {
            p.ambiguous = matching(config, ConnectorMatcher.resolvePatterns(config, sourceValue), connectors);
        }
        return p;
    }

    /**
     * Connectors that fit the first pattern producing matches; all-stars
     * patterns are skipped unless the config allows them.
     */
    private static List<RoutingNode> matching(ConnectorSelectorConfig config,
                                              List<String> patterns,
                                              List<RoutingNode> connectors) {
        // E.g. patterns [p1, p2], where p1 matches nothing and p2 matches c1 and c2, return [c1,
        // c2], which apply reports as a non-deterministic choice.
        for (String pattern : patterns) {
            if (!config.isAllowAllStarsPattern() && ConnectorMatcher.isAllStarsPattern(pattern)) {
                continue;
            }
            // Each connector is tested alone against the single pattern, and a non-null result
            // from findByPatterns counts as a match.
            List<RoutingNode> matched = connectors.stream()
                    .filter(c -> ConnectorMatcher.findByPatterns(config, Collections.singletonList(pattern),
                            Collections.singletonList(c), RoutingNode::getConnectorProperty) != null)
                    .collect(Collectors.toList());
            if (!matched.isEmpty()) {
                return matched;
            }
        }
        return Collections.emptyList();
    }

    private static final class Prediction {
        final RoutingNode source;
        final ConnectorMatcher.Selection<RoutingNode> selection;
        /**
         * Connectors that fit the pattern behind the choice; more than one triggers the ambiguity
         * warning in apply.
         */
        List<RoutingNode> ambiguous = Collections.emptyList();

        Prediction(RoutingNode source, ConnectorMatcher.Selection<RoutingNode> selection) {
            this.source = source;
            this.selection = selection;
        }

        String key() {
            // E.g. "BY_SOURCE:out1", or "NOT_FOUND:" when no connector was chosen.
            return selection.getOutcome() + ":" + (selection.getConnector() == null ? ""
                    : selection.getConnector().getId());
        }

        String describe() {
            return selection.getConnector() != null ? selection.getConnector().getId()
                    : "ConnectorNotFound (" + selection.getOutcome() + ")";
        }
    }
}
