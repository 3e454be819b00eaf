/*
 * Collects SearchProvider services as OSGi binds and unbinds them, and sends each attribute or
 * search request to the providers that serve the given target type. The bind and unbind methods
 * keep one shared provider list current. providersFor picks from that list, and both public
 * methods loop over its result, skipping any provider that throws IllegalArgumentException.
 * Attribute maps are merged in provider order, so on a duplicate key the later provider's value
 * wins. Search results are simply appended.
 */
package ru.alrevia.platform.search.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.alrevia.platform.search.AbstractSearchProvider;
import ru.alrevia.platform.search.SearchProvider;
import ru.alrevia.platform.search.SearchService;

/**
 * Dispatches to the registered providers whose target types hold the requested type (compared
 * case-insensitively); results of several providers are joined.
 */
@Component(service = SearchService.class, immediate = true)
public class SearchServiceImpl implements SearchService {

    /**
     * A copy-on-write list, so providersFor loops over a stable snapshot even while the dynamic
     * reference adds or removes providers on another thread.
     */
    protected final List<SearchProvider> providers = new CopyOnWriteArrayList<>();

    /**
     * With MULTIPLE cardinality and DYNAMIC policy this runs once per matching service, also while
     * the component is active; removeProvider is named as the matching unbind.
     */
    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC, unbind = "removeProvider")
    public void addProvider(SearchProvider provider) {
        providers.add(provider);
    }

    public void removeProvider(SearchProvider provider) {
        providers.remove(provider);
    }

    protected List<SearchProvider> providersFor(String targetType) {
        List<SearchProvider> result = new ArrayList<>();
        for (SearchProvider provider : providers) {
            // Providers that are not AbstractSearchProvider declare no target types, so they are
            // always selected and may decline by throwing IllegalArgumentException. A null
            // targetType matches no declared type, because equalsIgnoreCase(null) is false.
            if (!(provider instanceof AbstractSearchProvider)
                    || ((AbstractSearchProvider) provider).getTargetTypes().stream().anyMatch(t -> t.equalsIgnoreCase(targetType))) {
                result.add(provider);
            }
        }
        return result;
    }

    @Override
    public Map<String, String> getStandardAttributes(String targetType) {
        // Insertion order is kept; when a later provider puts an existing key, the value is
        // replaced but the key keeps its first position.
        Map<String, String> result = new LinkedHashMap<>();
        for (SearchProvider provider : providersFor(targetType)) {
            try {
                result.putAll(provider.getStandardAttributes(targetType));
            } catch (IllegalArgumentException ignored) {
                // provider does not serve the type
            }
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> search(String targetType, String ldapFilter) throws Exception {
        // The filter is parsed once, before any provider is asked, so a malformed LDAP filter
        // fails with InvalidSyntaxException and no provider runs.
        Filter filter = FrameworkUtil.createFilter(ldapFilter);
        List<Map<String, Object>> result = new ArrayList<>();
        for (SearchProvider provider : providersFor(targetType)) {
            try {
                // Only IllegalArgumentException is swallowed; any other exception stops the loop
                // and the results gathered so far are lost.
                result.addAll(provider.search(targetType, filter));
            } catch (IllegalArgumentException ignored) {
                // provider does not serve the type
            }
        }
        return result;
    }
}
