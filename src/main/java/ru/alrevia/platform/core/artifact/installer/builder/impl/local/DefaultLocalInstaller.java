/*
 * Local builder whose helpers are of the plain TypedInstallerHelperImpl type; installers that
 * carry the bundle config get a LocalBundleInstallerHelper by default.
 */
package ru.alrevia.platform.core.artifact.installer.builder.impl.local;

import ru.alrevia.platform.core.artifact.installer.builder.LocalInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.impl.AbstractInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.CommonBundleInstallerHelperConfig;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerImpl;

/**
 * Builder for installs into this Karaf instance.
 */
public class DefaultLocalInstaller extends AbstractInstaller implements LocalInstaller {

    @Override
    protected Class<? extends TypedInstallerHelperImpl> getHelperClass() {
        return TypedInstallerHelperImpl.class;
    }

    @Override
    protected TypedInstallerHelperImpl createDefaultHelper(TypedInstallerImpl installer) {
        // Only an installer that also implements CommonBundleInstallerHelperConfig gets a default
        // helper, and that helper acts on this framework's bundles.
        if (installer instanceof CommonBundleInstallerHelperConfig) {
            return new LocalBundleInstallerHelper();
        }
        // Null means there is no default helper for this installer kind.
        return null;
    }
}
