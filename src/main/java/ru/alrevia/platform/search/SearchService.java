package ru.alrevia.platform.search;

import java.util.List;
import java.util.Map;

/**
 * Searches all providers that serve a target type, with an LDAP filter.
 */
public interface SearchService {

    Map<String, String> getStandardAttributes(String targetType);

    List<Map<String, Object>> search(String targetType, String ldapFilter) throws Exception;
}
