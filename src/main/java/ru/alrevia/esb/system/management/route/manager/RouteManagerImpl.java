/*
 * Installs or removes a system's "default-route" bundle, version "1.0", by delegating to the
 * injected bundle manager.
 */
package ru.alrevia.esb.system.management.route.manager;

import ru.alrevia.esb.system.management.bundle.manager.BundleManager;

public class RouteManagerImpl implements RouteManager {

    private static final String DEFAULT_ROUTE = "default-route";
    /**
     * Set via setBundleManager before either route method is called.
     */
    private BundleManager bundleManager;

    @Override
    public void createDefaultRoute(String systemName) throws Exception {
        // String.valueOf(1.0) gives "1.0", matching the version uninstall passes.
        bundleManager.installAndStartBundle(systemName, DEFAULT_ROUTE, String.valueOf(1.0));
    }

    @Override
    public void uninstallDefaultRoute(String systemName) throws Exception {
        bundleManager.uninstallBundle(systemName, DEFAULT_ROUTE, String.valueOf(1.0));
    }

    public void setBundleManager(BundleManager bundleManager) {
        this.bundleManager = bundleManager;
    }
}
