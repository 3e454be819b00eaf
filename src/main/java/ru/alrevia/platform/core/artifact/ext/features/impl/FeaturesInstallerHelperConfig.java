/*
 * Read-only settings a features helper needs: source location, refresh and install-all flags,
 * feature names, sequence id.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import java.util.List;

public interface FeaturesInstallerHelperConfig {
	boolean isRefresh();

	boolean isInstallAllFeatures();

	List<String> getFeaturesToInstall();

	String getSourceLocation();
	
	String getSequenceId();
}
