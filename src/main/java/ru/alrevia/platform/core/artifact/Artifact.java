package ru.alrevia.platform.core.artifact;

import java.io.File;
import java.util.Map;

/**
 * An artifact: Maven coordinates, a category (bundle, jar, blueprint, ...) and its content.
 */
public interface Artifact {

    ArtifactCoordinates getCoordinates();

    String getCategory();

    Map<String, Object> getProperties();

    void setContent(Object content);

    void toFile(File destination);

    byte[] asByteArray();
}
