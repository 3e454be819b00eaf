/*
 * Shared state for typed installers: the deployed artifact, an explicit source location, a name
 * and a helper, all set from outside through setters. The typed name and the bundle name are one
 * field, since getTypedName and setTypedName go through the bundleName accessors. clearInstaller
 * resets artifact, location and name but leaves the helper, so an instance can be reused with the
 * same helper.
 */
package ru.alrevia.platform.core.artifact.installer.builder.typed.impl;

import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.installer.builder.typed.TypedInstaller;

/**
 * Базовый класс для типизированных установщиков артефактов
 */
public abstract class TypedInstallerImpl implements TypedInstaller, TypedInstallerHelperAware {

    protected TypedInstallerHelperImpl helper;
    protected DeployedArtifact artifact;
    protected String sourceLocation;

    protected String bundleName;

    @Override
    public DeployedArtifact getArtifact() {
        return artifact;
    }

    @Override
    public void setArtifact(DeployedArtifact artifact) {
        this.artifact = artifact;
    }

    @Override
    public String getSourceLocation() {
        return sourceLocation;
    }

    @Override
    public void setSourceLocation(String sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    /**
     * A subclass overriding getBundleName changes the typed name as well.
     */
    @Override
    public String getTypedName() {
        return getBundleName();
    }

    @Deprecated(since = "1.10", forRemoval = true)
    public String getBundleName() {
        return bundleName;
    }

    @Override
    public void setTypedName(String typedName) {
        setBundleName(typedName);
    }

    @Deprecated(since = "1.10", forRemoval = true)
    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    @Override
    public TypedInstallerHelperImpl getHelper() {
        return helper;
    }

    @Override
    public void setHelper(TypedInstallerHelperImpl helper) {
        this.helper = helper;
    }

    @Override
    public void clearInstaller() {
        artifact = null;
        sourceLocation = null;
        bundleName = null;
    }
}
