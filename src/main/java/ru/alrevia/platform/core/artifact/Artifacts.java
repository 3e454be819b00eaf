/*
 * Maps a category string to an Artifact: UNTYPED_BINARY gives an UntypedBinaryArtifact, and any
 * other value, null included, gives a DefaultArtifact that carries that category.
 */
package ru.alrevia.platform.core.artifact;

import ru.alrevia.platform.core.artifact.ext.binary.UntypedBinaryArtifact;

/**
 * Creates artifacts by category.
 */
public class Artifacts {

    public static final String UNTYPED_BINARY = "UNTYPED_BINARY";

    public static Artifact create(String category) {
        if (UNTYPED_BINARY.equals(category)) {
            return new UntypedBinaryArtifact();
        }
        return new DefaultArtifact(category);
    }
}
