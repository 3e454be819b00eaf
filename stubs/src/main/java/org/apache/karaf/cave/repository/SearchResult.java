/*
 * Stand-in for a Karaf Cave search API that no served Cave release holds (only the members
 * objects:container-available-versions calls). Written for this project.
 */
package org.apache.karaf.cave.repository;

/**
 * One version of an artifact found in one repository.
 */
public class SearchResult {

    protected String version;
    protected String repositoryName;
    public String lastModified;

    public SearchResult(String version, String repositoryName, String lastModified) {
        this.version = version;
        this.repositoryName = repositoryName;
        this.lastModified = lastModified;
    }

    public String getVersion() {
        return version;
    }

    public String getRepositoryName() {
        return repositoryName;
    }
}
