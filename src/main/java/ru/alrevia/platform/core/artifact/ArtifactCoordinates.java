package ru.alrevia.platform.core.artifact;

/**
 * Maven coordinates groupId/artifactId/version[/type[/classifier]].
 */
public class ArtifactCoordinates {

    protected String groupId;
    protected String artifactId;
    protected String version;
    protected String type = "jar";
    protected String classifier;

    /**
     * Parses "mvn:g/a/v/type/classifier" or the same without the "mvn:" prefix; missing parts stay
     * null, the type defaults to "jar".
     */
    public static ArtifactCoordinates fromUrl(String url) {
        ArtifactCoordinates result = new ArtifactCoordinates();
        if (url == null) {
            return result;
        }
        String path = url.startsWith("mvn:") ? url.substring(4) : url;
        String[] parts = path.split("/");
        result.groupId = part(parts, 0);
        result.artifactId = part(parts, 1);
        result.version = part(parts, 2);
        if (part(parts, 3) != null) {
            result.type = part(parts, 3);
        }
        result.classifier = part(parts, 4);
        return result;
    }

    private static String part(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? parts[i] : null;
    }

    public ArtifactCoordinates set(ArtifactCoordinates other) {
        groupId = other.groupId;
        artifactId = other.artifactId;
        version = other.version;
        type = other.type;
        classifier = other.classifier;
        return this;
    }

    public ArtifactCoordinates groupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public ArtifactCoordinates artifactId(String artifactId) {
        this.artifactId = artifactId;
        return this;
    }

    public ArtifactCoordinates version(String version) {
        this.version = version;
        return this;
    }

    /**
     * Sets the qualifier of the version, its fourth dot-separated part: "1.0.0" and "1.0.0.OLD"
     * both become "1.0.0.q"; a shorter version is padded with zeros ("1.0" gives "1.0.0.q").
     */
    public ArtifactCoordinates qualifier(String qualifier) {
        String[] parts = (version == null ? "" : version).split("\\.", 4);
        StringBuilder base = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            base.append(i < parts.length && !parts[i].isEmpty() ? parts[i] : "0").append('.');
        }
        this.version = base + qualifier;
        return this;
    }

    /**
     * The file name of the artifact in a Maven repository: artifactId-version[-classifier].type.
     */
    public String toAssetName() {
        return artifactId + "-" + version + (classifier != null ? "-" + classifier : "") + "." + type;
    }

    public String toMavenString() {
        return toString();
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

    public String getType() {
        return type;
    }

    public String getClassifier() {
        return classifier;
    }

    /**
     * The mvn: URL of these coordinates.
     */
    @Override
    public String toString() {
        String s = "mvn:" + groupId + "/" + artifactId + "/" + version;
        if (classifier != null) {
            return s + "/" + type + "/" + classifier;
        }
        return "jar".equals(type) ? s : s + "/" + type;
    }
}
