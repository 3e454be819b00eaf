/*
 * Stand-in for Karaf Cave 4.2.1 (org.apache.karaf.cave.repository.api), which Maven Central does
 * not serve here: the repository service interface, with the members this platform calls.
 */
package org.apache.karaf.cave.repository;

public interface RepositoryService {

    Repository create(String name) throws Exception;

    Repository repository(String name);

    void addArtifact(String url, String groupId, String artifactId, String version, String type, String classifier, String name) throws Exception;
}
