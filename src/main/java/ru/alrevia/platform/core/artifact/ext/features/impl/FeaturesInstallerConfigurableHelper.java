/*
 * The contract for FeaturesInstallerImpl helpers: setConfig comes first, then install or uninstall
 * record their outcome in the passed result.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;

public interface FeaturesInstallerConfigurableHelper {
	
	void setConfig(FeaturesInstallerHelperConfig config);

	InstallationResultImpl install(InstallationResultImpl installationResult);

	InstallationResultImpl uninstall(InstallationResultImpl installationResult);

}
