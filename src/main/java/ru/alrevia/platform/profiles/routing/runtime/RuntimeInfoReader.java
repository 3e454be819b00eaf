/*
 * Builds a map from object id to ObjectRuntimeInfo for a list of runtime objects. Each object is
 * classified in order. Ghost objects get the Ghost state, and objects without a bundle id are left
 * out. Objects whose bundle the bundle context no longer knows get Unknown. The rest get the
 * bundle's version, state and last-modified time. The analysis service creates a new reader for
 * each read, and bundleService may be null.
 */
package ru.alrevia.platform.profiles.routing.runtime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.karaf.bundle.core.BundleService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.profiles.routing.ObjectRuntimeInfo;

/**
 * Читает живое состояние каждого объекта — версию и состояние OSGi-бандла
 * или отметку Ghost. Состояние берётся из Karaf {@link BundleService}, если
 * он доступен, иначе выводится из самого бандла.
 */
public class RuntimeInfoReader {
    private static final Logger LOG = LoggerFactory.getLogger(RuntimeInfoReader.class);

    public static final String STATE_GHOST = "Ghost";

    private final BundleContext bundleContext;

    private final BundleService bundleService;

    public RuntimeInfoReader(BundleContext bundleContext, BundleService bundleService) {
        this.bundleContext = bundleContext;
        this.bundleService = bundleService;
    }

    /**
     * A failure for one object is logged at debug level, and that object is then absent from the
     * result, just like an object with no bundle. The remaining objects are still read, and with
     * duplicate ids the last object read wins.
     */
    public Map<String, ObjectRuntimeInfo> read(List<AlreviaRuntimeObject> objects) {
        Map<String, ObjectRuntimeInfo> result = new HashMap<>();
        for (AlreviaRuntimeObject object : objects) {
            try {
                ObjectRuntimeInfo info = read(object);
                if (info != null) {
                    result.put(object.getId(), info);
                }
            } catch (Exception e) {
                LOG.debug("Cannot read runtime info of [" + object.getId() + "]", e);
            }
        }
        return result;
    }

    private ObjectRuntimeInfo read(AlreviaRuntimeObject object) {
        if (object.isGhost()) {
            return new ObjectRuntimeInfo(null, null, null, STATE_GHOST);
        }
        // A negative bundle id is treated the same as missing bundle info.
        if (object.getBundleInfo() == null || object.getBundleInfo().getBundleId() < 0) {
            // объект без OSGi-бандла не даёт сведений о рабочем состоянии
            return null;
        }
        Bundle bundle = bundleContext.getBundle(object.getBundleInfo().getBundleId());
        if (bundle == null) {
            return new ObjectRuntimeInfo(null, null, null, "Unknown");
        }
        return ObjectRuntimeInfo.of(bundle.getVersion().toString(), stateOf(bundle), bundle.getLastModified());
    }

    private String stateOf(Bundle bundle) {
        // The Karaf state name is preferred. If the service is absent or getInfo fails, the state
        // is derived from the OSGi bundle state constant below.
        if (bundleService != null) {
            try {
                return bundleService.getInfo(bundle).getState().name();
            } catch (Exception e) {
                LOG.debug("Cannot read Karaf state of bundle [" + bundle.getBundleId() + "]", e);
            }
        }
        // States outside the five listed constants, such as UNINSTALLED, map to Unknown.
        switch (bundle.getState()) {
            case Bundle.INSTALLED: return "Installed";
            case Bundle.RESOLVED: return "Resolved";
            case Bundle.STARTING: return "Starting";
            case Bundle.STOPPING: return "Stopping";
            case Bundle.ACTIVE: return "Active";
            default: return "Unknown";
        }
    }

}
