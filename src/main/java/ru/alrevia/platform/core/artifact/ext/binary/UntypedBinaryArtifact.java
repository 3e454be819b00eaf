package ru.alrevia.platform.core.artifact.ext.binary;

/**
 * Artifact of category UNTYPED_BINARY: content held as a File, InputStream or byte array.
 */
public class UntypedBinaryArtifact extends AbstractBinaryArtifact {

    public UntypedBinaryArtifact() {
        category = "UNTYPED_BINARY";
    }
}
