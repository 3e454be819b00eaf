/*
 * Goes through every bundle from the injected bundle context and keeps those that are neither
 * active nor fragments. It prints one row per kept bundle to standard output: id, readable state
 * name, symbolic name and version.
 */
package ru.alrevia.platform.manager.shell;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Shell command alrevia:inactive, which the startup report's notice names: a table of the bundles
 * that are not active. Fragments are left out, as they are never active.
 */
@Service
@Command(scope = AlreviaPlatformManagerSupport.ALREVIA_SCOPE, name = "inactive")
public class InactiveBundles extends AlreviaPlatformManagerSupport {

    /**
     * Injected by the Karaf shell before doExecute runs.
     */
    @Reference
    BundleContext bundleContext;

    @Override
    protected void doExecute() {
        // ShellTableFixed makes each column(...) call below create its own column type.
        ShellTable table = new ShellTableFixed();
        table.column("ID");
        table.column("State");
        table.column("Name");
        table.column("Version");
        for (Bundle bundle : bundleContext.getBundles()) {
            // A bundle counts as a fragment when its manifest has a Fragment-Host header.
            if (bundle.getState() != Bundle.ACTIVE && bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                table.addRow().addContent(bundle.getBundleId(), state(bundle.getState()), bundle.getSymbolicName(), bundle.getVersion());
            }
        }
        table.print(System.out);
    }

    static String state(int state) {
        switch (state) {
            case Bundle.INSTALLED: return "Installed";
            case Bundle.RESOLVED: return "Resolved";
            case Bundle.STARTING: return "Starting";
            case Bundle.STOPPING: return "Stopping";
            // Every other state value lands here, including UNINSTALLED; ACTIVE never does,
            // because active bundles are filtered out first.
            default: return "Uninstalled";
        }
    }
}
