/*
 * Stand-in for a Karaf Cave search API that no served Cave release holds (only the members
 * objects:container-available-versions calls). Written for this project.
 */
package org.apache.karaf.cave.repository;

import java.util.List;

public interface RepositorySearchService {

    List<SearchResult> search(SearchRequest request);
}
