package ru.alrevia.platform.core.artifact.ext.features.impl;

import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;

/**
 * Local helper. Both methods return null, so the result is left unchanged.
 */
public class LocalFeaturesInstallerHelper extends FeaturesInstallerHelperImpl{

	@Override
	public InstallationResultImpl install(InstallationResultImpl installationResult) {
		return null;
	}
	@Override
	public InstallationResultImpl uninstall(InstallationResultImpl installationResult) {
		return null;
	}
	

}
