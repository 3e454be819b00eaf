/*
 * A container whose id is the decimal id of an OSGi bundle. Each call looks up state, update
 * location or version afresh by parsing that id and fetching the bundle from this class's bundle
 * context. It then queries the Karaf BundleService held by the runtime object service singleton.
 * In the three lenient getters, any exception on that path, such as a non-numeric id or a missing
 * bundle, is swallowed and a fallback is returned.
 */
package ru.alrevia.platform.objects.runtime.impl;

import org.apache.karaf.bundle.core.BundleService;
import org.apache.karaf.bundle.core.BundleState;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;

public class AlreviaRuntimeObjectContainerBundle extends AlreviaRuntimeObjectContainerImpl {

    public AlreviaRuntimeObjectContainerBundle(){

    }

    @Override
    public AlreviaRuntimeObjectContainer.ALREVIA_RUNTIME_OBJECT_CONTAINER_STATE getState() {
        try {
            long bundleId = Long.parseLong(getId());
            Bundle bundle = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundle(bundleId);
            BundleService bundleService = AlreviaRuntimeObjectServiceImpl.getInstance().getBundleService();

            BundleState bundleState = bundleService.getInfo(bundle).getState();

            // The Karaf bundle state name must match an ALREVIA_RUNTIME_OBJECT_CONTAINER_STATE
            // constant. Otherwise valueOf throws and the result is Unknown.
            return AlreviaRuntimeObjectContainer.ALREVIA_RUNTIME_OBJECT_CONTAINER_STATE.valueOf(bundleState.name());

        }catch (Exception e){

        }
        // Reached after any exception, including a Karaf state name with no matching constant.
        return AlreviaRuntimeObjectContainer.ALREVIA_RUNTIME_OBJECT_CONTAINER_STATE.Unknown;
    }

    @Override
    public String getUrl() {
        try {
            long bundleId = Long.parseLong(getId());
            Bundle bundle = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundle(bundleId);
            BundleService bundleService = AlreviaRuntimeObjectServiceImpl.getInstance().getBundleService();

            return bundleService.getInfo(bundle).getUpdateLocation();

        }catch (Exception e){

        }
        // Null when the id does not parse or the bundle lookup fails.
        return null;
    }

    @Override
    public String getVersion() {
        try {
            long bundleId = Long.parseLong(getId());
            Bundle bundle = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundle(bundleId);
            BundleService bundleService = AlreviaRuntimeObjectServiceImpl.getInstance().getBundleService();

            return bundleService.getInfo(bundle).getVersion();

        }catch (Exception e){

        }
        // Falls back to the string of Version.emptyVersion, which is "0.0.0".
        return Version.emptyVersion.toString();
    }

    /**
     * Unlike the other getters, nothing is caught here, so a null or non-numeric id throws
     * NumberFormatException. Only a bundle id with no bundle falls back to the empty version.
     */
    @Override
    public Version getVersionStrict() {
        long bundleId = Long.parseLong(getId());
        Bundle bundle = FrameworkUtil.getBundle(getClass()).getBundleContext().getBundle(bundleId);
        return bundle != null ? bundle.getVersion() : Version.emptyVersion;
    }

}
