package ru.alrevia.platform.objects.runtime;

import org.apache.karaf.cave.repository.SearchRequest;

/**
 * Helpers on container locations.
 */
public class AlreviaRuntimeObjectUtils {

    public static final String MVN_PREFIX = "mvn:";

    /**
     * The "mvn:" url inside a location, without a wrapping handler ("wrap:", "blueprint:") and
     * without trailing instructions ("$..."). Null when the location has none.
     * Example: "wrap:mvn:g/a/1.0$Bundle-Version=1" gives "mvn:g/a/1.0".
     */
    public static String extractMavenUrl(String location) {
        if (location == null) return null;
        int start = location.indexOf(MVN_PREFIX);
        if (start < 0) return null;
        String url = location.substring(start);
        int instructions = url.indexOf('$');
        return instructions < 0 ? url : url.substring(0, instructions);
    }

    /**
     * Request for "mvn:[repository!]groupId/artifactId[/version[/type[/classifier]]]".
     */
    public static SearchRequest createRequest(String mavenUrl) {
        String coordinates = mavenUrl.substring(MVN_PREFIX.length());
        int repository = coordinates.indexOf('!');
        if (repository >= 0) coordinates = coordinates.substring(repository + 1);
        String[] parts = coordinates.split("/");
        if (parts.length < 2) throw new IllegalArgumentException("Not a maven url: " + mavenUrl);
        return new SearchRequest()
                .groupId(parts[0])
                .artifactId(parts[1])
                .version(parts.length > 2 && !parts[2].isEmpty() ? parts[2] : null);
    }
}
