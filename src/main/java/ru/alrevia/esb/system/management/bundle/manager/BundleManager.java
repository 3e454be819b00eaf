package ru.alrevia.esb.system.management.bundle.manager;

import java.net.URL;
import java.util.Map;

import ru.alrevia.esb.system.management.bundle.jpa.dto.BundleDto;

/**
 * Builds bundles for systems from templates and drives their life cycle. The three-argument
 * forms use the platform's own template of the given type (profile, default-route); the others a
 * connector template at templateUrl, filled from params.
 */
public interface BundleManager {

    BundleDto installBundle(String systemName, String type, String version) throws Exception;

    BundleDto installAndStartBundle(String systemName, String type, String version) throws Exception;

    BundleDto installBundle(String systemName, String templateName, String templateFileName, String type, String version,
            URL templateUrl, Map<String, String> params) throws Exception;

    BundleDto installAndStartBundle(String systemName, String templateName, String templateFileName, String type, String version,
            URL templateUrl, Map<String, String> params) throws Exception;

    BundleDto startBundle(BundleDto bundleDto) throws Exception;

    BundleDto stopBundle(BundleDto bundleDto) throws Exception;

    void uninstallBundle(String systemName, String type, String version) throws Exception;

    void uninstallBundleByName(String name, String type, String version) throws Exception;

    /**
     * Brings back a recorded bundle; throws IOException when its file is gone.
     */
    void restore(BundleDto bundleDto) throws Exception;

    void checkCurrentBundleStatus(BundleDto bundleDto) throws Exception;
}
