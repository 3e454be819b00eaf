/*
 * Reads SearchProviderInfo from the runtime class on each call. Without the annotation, the id
 * falls back to the class name and the target types to an empty list.
 */
package ru.alrevia.platform.search;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Takes the provider id and target types from the class's {@link SearchProviderInfo}.
 */
public abstract class AbstractSearchProvider implements SearchProvider {

    @Override
    public String getProviderId() {
        SearchProviderInfo info = getClass().getAnnotation(SearchProviderInfo.class);
        return info == null ? getClass().getName() : info.id();
    }

    public List<String> getTargetTypes() {
        SearchProviderInfo info = getClass().getAnnotation(SearchProviderInfo.class);
        return info == null ? Collections.emptyList() : Arrays.asList(info.targetTypes());
    }
}
