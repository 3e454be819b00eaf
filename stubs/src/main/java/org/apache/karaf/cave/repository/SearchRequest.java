/*
 * Stand-in for a Karaf Cave search API that no served Cave release holds (only the members
 * objects:container-available-versions calls). Written for this project.
 */
package org.apache.karaf.cave.repository;

/**
 * Maven coordinates to look for; a null version asks for all versions.
 */
public class SearchRequest {

    protected String groupId;
    protected String artifactId;
    protected String version;

    public SearchRequest groupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public SearchRequest artifactId(String artifactId) {
        this.artifactId = artifactId;
        return this;
    }

    public SearchRequest version(String version) {
        this.version = version;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }
}
