/*
 * Holds coordinates, properties, a category and arbitrary content, and turns that content into
 * bytes for asByteArray and toFile. A byte array is returned as it is, any other object as the
 * UTF-8 bytes of its toString(), and null content as an empty array.
 */
package ru.alrevia.platform.core.artifact;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artifact whose content is a byte array or text.
 */
public class DefaultArtifact implements Artifact {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultArtifact.class);

    /**
     * Final and created here, so callers fill the coordinates through getCoordinates() rather than
     * replacing the object.
     */
    protected final ArtifactCoordinates coordinates = new ArtifactCoordinates();
    protected final Map<String, Object> properties = new HashMap<>();
    protected String category;
    protected Object content;

    public DefaultArtifact() {
    }

    public DefaultArtifact(String category) {
        this.category = category;
    }

    @Override
    public ArtifactCoordinates getCoordinates() {
        return coordinates;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void setContent(Object content) {
        this.content = content;
    }

    @Override
    public void toFile(File destination) {
        try {
            // Files.write creates the file or overwrites an existing one; a missing parent
            // directory ends in the IOException branch, which logs and rethrows unchecked.
            Files.write(destination.getAbsoluteFile().toPath(), asByteArray());
        } catch (IOException e) {
            LOG.error("Error saving file", e);
            throw new UncheckedIOException("Error saving file " + destination, e);
        }
    }

    @Override
    public byte[] asByteArray() {
        if (content instanceof byte[]) {
            // The stored array itself is returned, so changing the returned bytes changes the
            // content.
            return (byte[]) content;
        }
        if (content != null) {
            return content.toString().getBytes(StandardCharsets.UTF_8);
        }
        return new byte[0];
    }
}
