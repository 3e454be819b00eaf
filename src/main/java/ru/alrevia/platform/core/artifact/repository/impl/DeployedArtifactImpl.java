/*
 * Result of a deploy: the artifact, the location it was deployed to and an optional exception.
 * exception(...) records a failure and returns this object for chaining.
 */
package ru.alrevia.platform.core.artifact.repository.impl;

import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.DeployedArtifact;

public class DeployedArtifactImpl implements DeployedArtifact {

    protected final Artifact artifact;
    protected final String location;
    protected Exception exception;

    /**
     * Leaves the location null, for an artifact that has no deployed location.
     */
    public DeployedArtifactImpl(Artifact artifact) {
        this(artifact, null);
    }

    public DeployedArtifactImpl(Artifact artifact, String location) {
        this.artifact = artifact;
        this.location = location;
    }

    public DeployedArtifact exception(Exception exception) {
        this.exception = exception;
        return this;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public Artifact getArtifact() {
        return artifact;
    }

    @Override
    public Exception getException() {
        return exception;
    }
}
