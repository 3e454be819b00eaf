/*
 * Makes runtime objects and their containers searchable through the platform search service, under
 * provider id runtime with target types object and container. Each search turns every item into a
 * flat attribute map and keeps the maps the OSGi filter matches. Object maps also carry their
 * container's attributes under container. and, when the search service finds the object's factory,
 * that factory's attributes under factory. The standard attribute list for objects is assembled
 * the same way.
 */
package ru.alrevia.platform.objects.runtime.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.Filter;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;
import ru.alrevia.platform.search.AbstractSearchProvider;
import ru.alrevia.platform.search.SearchProvider;
import ru.alrevia.platform.search.SearchProviderInfo;
import ru.alrevia.platform.search.SearchService;

@SearchProviderInfo(
        id = "runtime",
        targetTypes = {RuntimeObjectSearchProvider.TYPE_OBJECT, RuntimeObjectSearchProvider.TYPE_CONTAINER}
)
@Component(
        service = SearchProvider.class,
        immediate = true
)
public class RuntimeObjectSearchProvider extends AbstractSearchProvider {
    public static final String TYPE_OBJECT = "object";
    public static final String TYPE_CONTAINER = "container";


    @Reference(cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY)
    volatile SearchService searchService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC,
            policyOption = ReferencePolicyOption.GREEDY)
    volatile AlreviaRuntimeObjectService objectService;


    @Override
    public Map<String, String> getStandardAttributes(String targetType) throws IllegalArgumentException {
        // Type names match case-insensitively; any other type, null included, ends in
        // IllegalArgumentException.
        if (TYPE_CONTAINER.equalsIgnoreCase(targetType)) {
            return AlreviaRuntimeObjectContainer.SEARCH.STANDARD_ATTRIBUTES;
        } else if (TYPE_OBJECT.equalsIgnoreCase(targetType)) {
            Map<String, String> result = new LinkedHashMap<>();
            result.putAll(AlreviaRuntimeObject.SEARCH.STANDARD_ATTRIBUTES);
            result.putAll(CommonUtils.prefixMap(AlreviaRuntimeObjectContainer.SEARCH.STANDARD_ATTRIBUTES, "container."));
            // The factory part comes from whatever provider serves type factory; if that lookup
            // fails, the list holds only object and container attributes.
            try {
                result.putAll(CommonUtils.prefixMap(searchService.getStandardAttributes("factory"), "factory."));
            } catch (Exception ignored) {
            }
            return result;
        }
        throw new IllegalArgumentException(String.format("Provider [%s]: type [%s] nor supported", getProviderId(), targetType));
    }

    @Override
    public List<Map<String, Object>> search(String targetType, Filter filter) throws IllegalArgumentException {
        if (TYPE_CONTAINER.equalsIgnoreCase(targetType)) {
            return searchContainers(filter);
        } else if (TYPE_OBJECT.equalsIgnoreCase(targetType)) {
            return searchObjects(filter);
        }
        throw new IllegalArgumentException(String.format("Provider [%s]: type [%s] nor supported", getProviderId(), targetType));
    }

    protected List<Map<String, Object>> searchObjects(Filter filter) {
        // Each object's full map, including one factory search per object, is built before
        // filtering, so the cost grows with the number of objects rather than the number of
        // matches.
        return objectService.getObjects().stream()
                .map(this::getObjectEssence)
                .filter(filter::matches)
                .collect(Collectors.toList());
    }

    protected Map<String, Object> getObjectEssence(AlreviaRuntimeObject object) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", object.getId());
        result.put("type", object.getType());
        // label falls back to an empty string when the object has no such attribute.
        result.put("label", object.getAllAttributes().getOrDefault("label", ""));
        result.put("displayName", object.getDisplayName());
        result.put("factory", object.getFactoryId());
        result.put("scope", object.getScope());
        // Each resource becomes url;SCOPE, using the scope enum's name.
        result.put("resources",
                object.getResources().stream()
                        .map(res -> String.format("%s;%s", res.getResourceUrl(), res.getScope().name()))
                        .collect(Collectors.toList())
        );
        // Each relation becomes id;TYPE;name:group, where %S upper-cases the type name. For
        // incoming relations the id is the source's full id, and for outgoing ones it is the
        // target's.
        result.put("relationsIn",
                object.getIncomingRelations().stream()
                        .map(rel -> String.format("%s;%S;%s:%s", rel.getSource().getObjectFullId(), rel.getType().name(), rel.getName(), rel.getGroup()))
                        .collect(Collectors.toList())
        );
        result.put("relationsOut",
                object.getRelations().stream()
                        .map(rel -> String.format("%s;%S;%s:%s", rel.getTarget().getObjectFullId(), rel.getType().name(), rel.getName(), rel.getGroup()))
                        .collect(Collectors.toList())
        );


        // Keys are prefixed, as in container.id and container.type, so they do not collide with
        // the object's own id and type.
        result.putAll(CommonUtils.prefixMap(getContainerEssence(object.getContainer()), "container."));
        try {
            // Asks for factories whose id and type equal this object's factory id and type, as in
            // (&(id=f1)(type=t1)), and uses only the first match; an empty result or any exception
            // leaves the factory keys out.
            List<Map<String, Object>> factories = searchService.search("factory", String.format("(&(id=%s)(type=%s))", object.getFactoryId(), object.getType()));
            if (factories != null && !factories.isEmpty()) {
                result.putAll(CommonUtils.prefixMap(factories.get(0), "factory."));
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    protected List<Map<String, Object>> searchContainers(Filter filter) {
        // Same scheme as for objects: build each container's four-attribute map, then keep the
        // maps the filter matches.
        return objectService.getContainers().stream()
                .map(this::getContainerEssence)
                .filter(filter::matches)
                .collect(Collectors.toList());
    }

    // "state" holds the enum value itself, unlike the service's getObjectEssence, which stores its
    // name.
    protected Map<String, Object> getContainerEssence(AlreviaRuntimeObjectContainer container) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", container.getId());
        result.put("type", container.getType());
        result.put("name", container.getName());
        result.put("state", container.getState());
        return result;
    }
}
