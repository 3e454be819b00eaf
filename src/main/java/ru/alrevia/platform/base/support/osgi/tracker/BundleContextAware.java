/*
 * Lets the tracker builder hand its BundleContext to customizers and filters that need one.
 */
package ru.alrevia.platform.base.support.osgi.tracker;

import org.osgi.framework.BundleContext;

public interface BundleContextAware {
    
    void setBundleContext(BundleContext bundleContext);
    BundleContext getBundleContext();

}
