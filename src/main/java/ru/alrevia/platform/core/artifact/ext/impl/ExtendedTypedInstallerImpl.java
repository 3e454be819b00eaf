/*
 * Base for typed installers that hand install and uninstall to a configurable helper and serve as
 * that helper's config. createHelper sends a target class assignable to
 * ClusterTypedInstallerHelper to createClusterHelper and any other class to createLocalHelper.
 * setHelper then keeps the helper only when it is an instance of getHelperClass(), and passes this
 * installer to it as its config. install and uninstall run through the kept helper and attach the
 * artifact to the result.
 */
package ru.alrevia.platform.core.artifact.ext.impl;

import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;
import ru.alrevia.platform.core.artifact.installer.builder.impl.cluster.ClusterTypedInstallerHelper;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.HelperCreator;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerImpl;

/**
 * Typed installer that is itself the config C of its helper H; it creates a cluster or a local
 * helper for the target it is asked for.
 */
public abstract class ExtendedTypedInstallerImpl<H extends InstallerConfigurableHelper<C>, C> extends TypedInstallerImpl implements HelperCreator {

    /**
     * Stays null when setHelper was never called or received a helper of another class; install
     * and uninstall then report failure.
     */
    protected H configurableHelper;

    protected abstract Class<H> getHelperClass();

    protected abstract <X extends TypedInstallerHelperImpl> X createClusterHelper(Class<X> targetClass);

    protected abstract <X extends TypedInstallerHelperImpl> X createLocalHelper(Class<X> targetClass);

    @Override
    public <X extends TypedInstallerHelperImpl> X createHelper(Class<X> targetClass) {
        if (ClusterTypedInstallerHelper.class.isAssignableFrom(targetClass)) {
            return createClusterHelper(targetClass);
        }
        return createLocalHelper(targetClass);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setHelper(TypedInstallerHelperImpl helper) {
        super.setHelper(helper);
        if (getHelperClass().isInstance(helper)) {
            configurableHelper = getHelperClass().cast(helper);
            // The cast is unchecked, so a subclass must itself be a C, or the helper's
            // getConfigClass().cast throws.
            configurableHelper.setConfig((C) this);
        }
    }

    @Override
    public InstallationResult install() {
        InstallationResultImpl result = InstallationResultImpl.create();
        // No exception is thrown; the missing helper shows only as a failed result with the
        // message HELPER NOT FOUND.
        if (configurableHelper == null) {
            result.failed("HELPER NOT FOUND");
        } else {
            configurableHelper.install(result);
        }
        // The artifact property is added whether the run succeeded or failed.
        return result.property("artifact", artifact);
    }

    @Override
    public InstallationResult uninstall() {
        InstallationResultImpl result = InstallationResultImpl.create();
        if (configurableHelper == null) {
            result.failed("HELPER NOT FOUND");
        } else {
            configurableHelper.uninstall(result);
        }
        return result.property("artifact", artifact);
    }
}
