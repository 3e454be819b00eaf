/*
 * Collects the artifact and source location set on the builder and passes both to each typed
 * installer it creates. Subclasses supply the helper class and the default helper that mark a
 * local or a cluster target, and may adjust each helper in prepareHelper before it is attached.
 * typed() resolves the implementation, instantiates it, sets the artifact and location, then
 * builds and attaches the helper. Setting the artifact on the builder after typed() therefore does
 * not reach installers already made.
 */
package ru.alrevia.platform.core.artifact.installer.builder.impl;

import java.util.HashMap;
import java.util.Map;

import ru.alrevia.platform.core.artifact.Artifacts;
import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.ext.binary.UntypedBinaryInstaller;
import ru.alrevia.platform.core.artifact.ext.binary.UntypedBinaryInstallerImpl;
import ru.alrevia.platform.core.artifact.ext.features.FeatureInstaller;
import ru.alrevia.platform.core.artifact.ext.features.FeaturesInstaller;
import ru.alrevia.platform.core.artifact.ext.features.impl.FeatureInstallerImpl;
import ru.alrevia.platform.core.artifact.ext.features.impl.FeaturesInstallerImpl;
import ru.alrevia.platform.core.artifact.installer.builder.Installer;
import ru.alrevia.platform.core.artifact.installer.builder.typed.BlueprintInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.typed.BundleInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.typed.CommonBundleInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.typed.JarInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.typed.TypedInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.BlueprintInstallerImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.BundleInstallerImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.HelperCreator;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.JarInstallerImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerImpl;

/**
 * Common part of the local and cluster builders. typed(Class) creates the implementation of the
 * requested installer interface and gives it a helper: a typed installer that is a HelperCreator
 * makes its own from the target's helper class, any other gets the target's default helper.
 */
public abstract class AbstractInstaller implements Installer {

    /**
     * Interface-to-implementation table that implementationOf uses for every type except
     * CommonBundleInstaller, which is resolved by artifact category instead.
     */
    protected static final Map<Class<?>, Class<? extends TypedInstallerImpl>> TYPES = new HashMap<>();

    static {
        TYPES.put(BundleInstaller.class, BundleInstallerImpl.class);
        TYPES.put(JarInstaller.class, JarInstallerImpl.class);
        TYPES.put(BlueprintInstaller.class, BlueprintInstallerImpl.class);
        TYPES.put(UntypedBinaryInstaller.class, UntypedBinaryInstallerImpl.class);
        TYPES.put(FeaturesInstaller.class, FeaturesInstallerImpl.class);
        TYPES.put(FeatureInstaller.class, FeatureInstallerImpl.class);
    }

    /**
     * Both values are read only when typed() runs; they may still be null then and are passed on
     * as they are.
     */
    protected DeployedArtifact artifact;
    protected String sourceLocation;

    @Override
    public Installer artifact(DeployedArtifact artifact) {
        this.artifact = artifact;
        return this;
    }

    @Override
    public Installer sourceLocation(String location) {
        this.sourceLocation = location;
        return this;
    }

    @Override
    public <T extends TypedInstaller> T typed(Class<T> type) {
        // Example: typed(CommonBundleInstaller.class) with an artifact of category "jar" resolves
        // to JarInstallerImpl; an unlisted interface resolves to null.
        Class<? extends TypedInstallerImpl> implementation = implementationOf(type);
        if (implementation == null) {
            throw new IllegalArgumentException("No installer for type [" + type.getName() + "]");
        }
        TypedInstallerImpl installer;
        try {
            // Each implementation needs a public no-argument constructor; any reflective failure,
            // including an exception thrown by the constructor, becomes an IllegalStateException.
            installer = implementation.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create installer [" + implementation.getName() + "]", e);
        }
        // These are set before createHelper and setHelper run, so neither call sees an installer
        // that lacks its artifact and location.
        installer.setArtifact(artifact);
        installer.setSourceLocation(sourceLocation);
        TypedInstallerHelperImpl helper = installer instanceof HelperCreator
                ? ((HelperCreator) installer).createHelper(getHelperClass())
                : createDefaultHelper(installer);
        // A null helper from either path is neither prepared nor attached, and the installer is
        // returned without one; an ExtendedTypedInstallerImpl then reports HELPER NOT FOUND on
        // install.
        if (helper != null) {
            prepareHelper(helper);
            installer.setHelper(helper);
        }
        // type.cast throws ClassCastException when the chosen implementation does not implement
        // the requested interface.
        return type.cast(installer);
    }

    /**
     * The generic bundle installer is chosen by the artifact category: jar, blueprint, untyped
     * binary or bundle.
     */
    protected Class<? extends TypedInstallerImpl> implementationOf(Class<?> type) {
        if (CommonBundleInstaller.class.equals(type)) {
            // Without a deployed artifact or its inner artifact the category is null, which falls
            // through to BundleInstallerImpl.
            String category = artifact != null && artifact.getArtifact() != null
                    ? artifact.getArtifact().getCategory() : null;
            if ("jar".equals(category)) {
                return JarInstallerImpl.class;
            }
            if ("blueprint".equals(category)) {
                return BlueprintInstallerImpl.class;
            }
            if (Artifacts.UNTYPED_BINARY.equals(category)) {
                return UntypedBinaryInstallerImpl.class;
            }
            // Any category not matched above, null included, is installed as a plain bundle.
            return BundleInstallerImpl.class;
        }
        // Null for an unlisted type, which typed() turns into IllegalArgumentException.
        return TYPES.get(type);
    }

    /**
     * The helper class a HelperCreator is asked for; it tells a cluster target from a local one.
     */
    protected abstract Class<? extends TypedInstallerHelperImpl> getHelperClass();

    /**
     * Receives the installer itself, with artifact and location already set, for typed installers
     * that are not HelperCreators.
     */
    protected abstract TypedInstallerHelperImpl createDefaultHelper(TypedInstallerImpl installer);

    /**
     * Hook run on every non-null helper just before setHelper; it does nothing by default.
     */
    protected void prepareHelper(TypedInstallerHelperImpl helper) {
    }
}
