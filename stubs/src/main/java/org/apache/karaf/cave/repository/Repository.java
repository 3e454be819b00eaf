/*
 * Stand-in for Karaf Cave 4.2.1 (org.apache.karaf.cave.repository.api), which Maven Central does
 * not serve here: the repository value object, with the members this platform uses.
 */
package org.apache.karaf.cave.repository;

public class Repository {

    private String name;
    private String location;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
