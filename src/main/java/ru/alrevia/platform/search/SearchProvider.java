package ru.alrevia.platform.search;

import java.util.List;
import java.util.Map;

import org.osgi.framework.Filter;

/**
 * Service answering searches for the target types named in its {@link SearchProviderInfo}.
 */
public interface SearchProvider {

    String getProviderId();

    /**
     * Attribute name to description for the target type; an unsupported type throws.
     */
    Map<String, String> getStandardAttributes(String targetType) throws IllegalArgumentException;

    List<Map<String, Object>> search(String targetType, Filter filter) throws IllegalArgumentException;
}
