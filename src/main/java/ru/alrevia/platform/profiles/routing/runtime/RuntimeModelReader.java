/*
 * Turns a list of runtime objects into a RoutingModel in two passes. The first pass builds one
 * node per non-ghost object, typed by its runtime type, with kind-specific fields filled from
 * attributes and the JSON configuration. The second pass attaches each surviving node's XML
 * resources as sources and adds a default-destination link for in-connectors. Per-object failures
 * are recorded as model problems and logged rather than thrown, so one bad object does not stop
 * the read. Connector types are looked up through the producer service and cached per factory id
 * in an instance map that persists across calls to read.
 */
package ru.alrevia.platform.profiles.routing.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.core.producer.api.AlreviaProducerService;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectResource;
import ru.alrevia.platform.profiles.routing.RoutingLink;
import ru.alrevia.platform.profiles.routing.RoutingModel;
import ru.alrevia.platform.profiles.routing.RoutingNode;

/**
 * Builds the routing model from runtime objects: every non-ghost runtime object becomes a
 * {@link RoutingNode}, and the XML source resources of the object are attached to it.
 */
public class RuntimeModelReader {

    private static final Logger LOG = LoggerFactory.getLogger(RuntimeModelReader.class);

    private static final String XML_SUFFIX = ".xml"; //$NON-NLS-1$

    private final AlreviaProducerService producerService;

    /**
     * Filled only by connectorType; computeIfAbsent stores nothing for a null result, so factories
     * without a type are looked up again on every call.
     */
    private final Map<String, String> connectorTypeByFactory = new HashMap<>();

    public RuntimeModelReader(AlreviaProducerService producerService) {
        this.producerService = producerService;
    }

    /** Reads the objects into a {@link RoutingModel}: nodes, sources and default destination links. */
    public RoutingModel read(List<AlreviaRuntimeObject> objects) {
        RoutingModel model = new RoutingModel();

        for (AlreviaRuntimeObject object : objects) {
            if (object.isGhost()) {
                continue;
            }
            try {
                model.addNode(toNode(object));
            } catch (Exception e) {
                model.getProblems().add(object.getId() + ": " + e.getMessage()); //$NON-NLS-1$
                LOG.warn("Cannot read object [" + object.getId() + "]", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        // The second pass runs only after every node exists and skips objects whose node failed in
        // the first pass, so readDefaultDestination can rely on getNode returning non-null.
        for (AlreviaRuntimeObject object : objects) {
            if (object.isGhost() || model.getNode(object.getId()) == null) {
                continue;
            }
            readSources(model, object);
            readDefaultDestination(model, object);
        }
        return model;
    }

    RoutingNode toNode(AlreviaRuntimeObject object) {
        RoutingNode.Kind kind = RoutingNode.Kind.ofRuntimeType(object.getType());
        RoutingNode node = new RoutingNode(object.getId(), kind)
                .setRuntimeType(object.getType())
                .setFactoryId(object.getFactoryId());

        switch (kind) {
        case CONNECTOR:
            node.setSystem(attribute(object, "system")) //$NON-NLS-1$
                    .setDirection(attribute(object, "direction")) //$NON-NLS-1$
                    .setProtocol(attribute(object, "protocol")) //$NON-NLS-1$
                    .setClassifier(attribute(object, "classifier")) //$NON-NLS-1$
                    .setConnectorType(connectorType(object.getFactoryId()));
            break;
        case ROUTE:
            // The owner attribute is a reference, so only its object id part is kept, e.g.
            // "conn:route" gives "conn".
            node.setOwner(objectIdOf(attribute(object, "owner"))) //$NON-NLS-1$
                    .setRouteId(attribute(object, "routeId")); //$NON-NLS-1$

            // Listener routes react to a queue or a topic: the name is in the configuration
            String factory = object.getFactoryId() == null ? "" : object.getFactoryId(); //$NON-NLS-1$
            // These are substring tests on the factory id; queue is checked first and wins if both
            // match, and a null factory id was turned into "" so neither matches.
            if (factory.contains("listener-queue")) { //$NON-NLS-1$
                node.setListensTo("queue"); //$NON-NLS-1$
            } else if (factory.contains("subscription-topic")) { //$NON-NLS-1$
                node.setListensTo("topic"); //$NON-NLS-1$
            }
            // Only listener routes read the queue or topic name; other routes leave it unset.
            if (node.getListensTo() != null) {
                node.setQueueOrTopicName(configProperty(object, "queueOrTopicName")); //$NON-NLS-1$
            }
            break;
        case DEFAULT_ROUTE:
            node.setSystem(attribute(object, "profile")); //$NON-NLS-1$
            break;
        case PROFILE:
            // the system of the profile is the id of the object
            node.setSystem(object.getId());
            break;
        default:
            break;
        }
        return node;
    }

    private void readSources(RoutingModel model, AlreviaRuntimeObject object) {
        for (AlreviaRuntimeObjectResource resource : object.getResources()) {
            String url = resource.getResourceUrl();
            if (url == null || !url.endsWith(XML_SUFFIX)) {
                continue;
            }
            // The point is the file name without its path and suffix: "a/b/route.xml" starts after
            // the last slash and stops four characters before the end, giving "route"; with no
            // slash lastIndexOf returns -1 and the name starts at 0.
            String point = url.substring(url.lastIndexOf('/') + 1, url.length() - XML_SUFFIX.length());
            try {
                AlreviaResource content = resource.getResource();
                // A missing or non-existent resource is skipped silently; only an exception
                // becomes a model problem.
                if (content != null && content.exists()) {
                    model.addSource(object.getId(), point, content.getAsString());
                }
            } catch (Exception e) {
                model.getProblems().add(String.format("%s [%s]: cannot read source: %s", //$NON-NLS-1$
                        object.getId(), point, e.getMessage()));
                LOG.warn("Cannot read source [" + url + "]", e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    private void readDefaultDestination(RoutingModel model, AlreviaRuntimeObject object) {
        RoutingNode node = model.getNode(object.getId());
        // Only in-connectors get this link; it points at the system named by the
        // defaultDestination property and is routed via the default route.
        if (!node.isInConnector()) {
            return;
        }
        String destination = configProperty(object, "defaultDestination"); //$NON-NLS-1$
        if (destination == null || destination.isEmpty()) {
            return;
        }
        model.addLink(new RoutingLink(RoutingLink.Kind.DEFAULT_DESTINATION_PROPERTY,
                RoutingLink.TargetType.SYSTEM, destination)
                .setSourceId(object.getId())
                .setPoint("defaultDestination") //$NON-NLS-1$
                .setVia(RoutingLink.Via.DEFAULT_ROUTE));
    }

    /** The connector type from the type info of the factory, cached per factory. */
    private String connectorType(String factoryId) {
        // Returns null without touching the cache when there is no factory id or no producer
        // service.
        if (factoryId == null || producerService == null) {
            return null;
        }
        // A failing lookup is logged at debug level and yields null, so it is retried on the next
        // call.
        return connectorTypeByFactory.computeIfAbsent(factoryId, id -> {
            try {
                AlreviaFactory factory = producerService.findFactoryById(id);
                return factory == null ? null : typeOf(factory.getTypeInfo());
            } catch (Exception e) {
                LOG.debug("Cannot read type info of factory [" + id + "]", e); //$NON-NLS-1$ //$NON-NLS-2$
                return null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    static String typeOf(Map<String, Object> typeInfo) {
        if (typeInfo == null) {
            return null;
        }
        Object type = typeInfo.get("type"); //$NON-NLS-1$
        // A top-level string "type" wins, e.g. {"type":"x"} gives "x"; otherwise
        // {"a":{"type":"y"}} gives "y", and with several nested maps the choice follows the map's
        // iteration order.
        if (type instanceof String) {
            return (String) type;
        }
        // Otherwise take the type from the first nested map that has one
        for (Object value : typeInfo.values()) {
            if (value instanceof Map && ((Map<String, Object>) value).get("type") instanceof String) {
                return (String) ((Map<String, Object>) value).get("type"); //$NON-NLS-1$
            }
        }
        return null;
    }

    private static String attribute(AlreviaRuntimeObject object, String name) {
        Object value = object.getAttribute(name);
        return value == null ? null : value.toString();
    }

    /** The object id part of a reference: everything before the first colon. */
    static String objectIdOf(String reference) {
        if (reference == null) {
            return null;
        }
        // A reference without a colon is returned whole.
        int colon = reference.indexOf(':');
        return colon < 0 ? reference : reference.substring(0, colon);
    }

    private static String configProperty(AlreviaRuntimeObject object, String name) {
        try {
            String configuration = object.getConfiguration();
            if (configuration == null || configuration.isEmpty()) {
                return null;
            }
            JsonReader reader = new JsonReader(new StringReader(configuration));
            // Lenient parsing accepts relaxed JSON such as unquoted names.
            reader.setLenient(true);
            JsonElement root = new JsonParser().parse(reader);
            if (!root.isJsonObject()) {
                return null;
            }
            // If "properties" is present but not an object, getAsJsonObject throws and the catch
            // below returns null.
            JsonObject properties = root.getAsJsonObject().getAsJsonObject("properties"); //$NON-NLS-1$
            if (properties == null || !properties.has(name) || !properties.get(name).isJsonPrimitive()) {
                return null;
            }
            // Numbers and booleans come back as their text form.
            return properties.get(name).getAsString();
        } catch (Exception e) {
            return null;
        }
    }
}
