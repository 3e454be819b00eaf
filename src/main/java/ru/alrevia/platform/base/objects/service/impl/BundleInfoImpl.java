/*
 * Value holder implementing AlreviaObject.BundleInfo. It returns the bundle id passed to the
 * constructor unchanged and keeps the given bundle context in a protected field.
 */
package ru.alrevia.platform.base.objects.service.impl;

import org.osgi.framework.BundleContext;

import ru.alrevia.platform.base.objects.AlreviaObject;

public class BundleInfoImpl implements AlreviaObject.BundleInfo {

    protected BundleContext bundleContext;
    protected long bundleId;

    public BundleInfoImpl(BundleContext bundleContext, long trackedBundleId) {
        this.bundleContext = bundleContext;
        this.bundleId = trackedBundleId;
    }

    @Override
    public long getBundleId() {
        return bundleId;
    }

}
