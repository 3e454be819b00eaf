/*
 * Carries out one bundle operation in the local OSGi framework, driven by a
 * CommonBundleInstallerHelperConfig that must be set before install or uninstall is called.
 * install() finds the bundle and chooses between install, reinstall, update and no change. It then
 * applies the start level, refresh and start or stop, in that order, and records the outcome in
 * the given result. uninstall() uses the same lookup. The BundleContext is either injected or
 * taken from the bundle that loaded this class.
 */
package ru.alrevia.platform.core.artifact.installer.builder.impl.local;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.wiring.FrameworkWiring;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.CommonBundleInstallerHelper;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.CommonBundleInstallerHelperConfig;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;

/**
 * Installs, updates, starts, stops and uninstalls a bundle in this framework as the config says.
 * The bundle is found by its location, or by the config's bundle id, which is a symbolic name,
 * optionally followed directly by the version.
 */
public class LocalBundleInstallerHelper extends TypedInstallerHelperImpl implements CommonBundleInstallerHelper {

    protected CommonBundleInstallerHelperConfig config;
    protected BundleContext bundleContext;

    @Override
    public void setConfig(CommonBundleInstallerHelperConfig config) {
        this.config = config;
    }

    public void setBundleContext(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    protected BundleContext getBundleContext() {
        // The context is resolved lazily and cached. When this class was not loaded by an OSGi
        // bundle, the lookup yields null, the field stays null and the next call tries again.
        if (bundleContext == null) {
            Bundle own = FrameworkUtil.getBundle(LocalBundleInstallerHelper.class);
            bundleContext = own != null ? own.getBundleContext() : null;
        }
        return bundleContext;
    }

    protected Bundle findBundle(BundleContext context) {
        String location = config.getBundleLocation();
        if (CommonUtils.isValid(location) && context.getBundle(location) != null) {
            return context.getBundle(location);
        }
        String bundleId = config.getBundleId();
        for (Bundle bundle : context.getBundles()) {
            String name = bundle.getSymbolicName();
            // The bundle id matches either the symbolic name alone or the name with the version
            // appended and no separator, e.g. "my.bundle1.0.0" for my.bundle at version 1.0.0. The
            // first match in getBundles() order is taken.
            if (name != null && (bundleId.equals(name) || bundleId.equals(name + bundle.getVersion()))) {
                return bundle;
            }
        }
        return null;
    }

    @Override
    public InstallationResultImpl install(InstallationResultImpl result) {
        BundleContext context = getBundleContext();
        if (context == null) {
            return result.failed("NO BUNDLE CONTEXT");
        }
        try {
            Bundle bundle = findBundle(context);
            // The "only" modes act on an existing bundle and never install one. Start-only and
            // stop-only change nothing here and leave the work to the start and stop flags below.
            if (config.isStartBundleOnly() || config.isStopBundleOnly() || config.isUpdateOnly()) {
                if (bundle == null) {
                    return result.failed("BUNDLE NOT FOUND").object(config.getBundleId());
                }
                if (config.isUpdateOnly()) {
                    update(bundle);
                }
            } else if (bundle != null && config.isForceInstall()) {
                // Branch order sets precedence for an existing bundle: force install beats
                // install-only-if-missing, which beats update. Uninstalling first means
                // installBundle installs anew rather than returning a bundle already present at
                // that location.
                bundle.uninstall();
                bundle = install(context);
            } else if (bundle != null && config.isInstallOnlyIfMissing()) {
                result.message("ALREADY INSTALLED");
            } else if (bundle != null && config.isUpdate()) {
                update(bundle);
            } else if (bundle != null) {
                // An existing bundle with no install flag is left as it is, but the steps below
                // still run and the result is still marked installed.
                result.message("ALREADY INSTALLED");
            } else {
                bundle = install(context);
            }
            // The start level is set only when it is positive; 0 or less keeps the bundle's
            // current level.
            if (config.getStartLevel() > 0) {
                bundle.adapt(BundleStartLevel.class).setStartLevel(config.getStartLevel());
            }
            if (config.isRefresh()) {
                // The refresh goes through the system bundle, id 0, adapted to FrameworkWiring.
                // OSGi runs a refresh asynchronously, so the start below may happen before the
                // refresh has finished.
                context.getBundle(0).adapt(FrameworkWiring.class).refreshBundles(Collections.singletonList(bundle));
            }
            // Start takes precedence when both start and stop are set.
            if (config.isStartBundle()) {
                bundle.start();
            } else if (config.isStopBundle()) {
                bundle.stop();
            }
            // The result names the bundle by its symbolic name and keeps its numeric id as the
            // "bundle" property.
            return result.object(bundle.getSymbolicName()).property("bundle", bundle.getBundleId()).installed();
        } catch (Exception e) {
            // A failure in any step (lookup, install, update, start level, refresh, start or stop)
            // ends here. The message names the configured location even when the bundle was found
            // by id.
            return result.failed("Error installing bundle [" + config.getBundleLocation() + "]: " + e.getMessage()).error(e);
        }
    }

    protected Bundle install(BundleContext context) throws Exception {
        if (!CommonUtils.isValid(config.getBundleLocation())) {
            throw new IllegalArgumentException("No bundle location");
        }
        return context.installBundle(config.getBundleLocation());
    }

    /**
     * A raw update re-reads the bundle from its own location; otherwise it is read from the
     * configured location.
     */
    protected void update(Bundle bundle) throws Exception {
        // Without a valid configured location there is no URL to stream from, so the framework's
        // own update is used instead.
        if (config.isRawUpdate() || !CommonUtils.isValid(config.getBundleLocation())) {
            bundle.update();
            return;
        }
        try (InputStream is = new URL(config.getBundleLocation()).openStream()) {
            bundle.update(is);
        }
    }

    @Override
    public InstallationResultImpl uninstall(InstallationResultImpl result) {
        BundleContext context = getBundleContext();
        if (context == null) {
            return result.failed("NO BUNDLE CONTEXT");
        }
        Bundle bundle = findBundle(context);
        if (bundle == null) {
            return result.failed("BUNDLE NOT FOUND").object(config.getBundleId());
        }
        try {
            bundle.uninstall();
            return result.object(bundle.getSymbolicName()).uninstalled();
        } catch (Exception e) {
            return result.failed("Error uninstalling bundle [" + bundle.getSymbolicName() + "]").error(e);
        }
    }
}
