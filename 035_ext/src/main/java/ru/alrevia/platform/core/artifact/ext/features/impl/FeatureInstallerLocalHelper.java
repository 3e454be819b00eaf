package ru.alrevia.platform.core.artifact.ext.features.impl;

import ru.alrevia.platform.core.artifact.ext.impl.LocalTypedConfigurableHelper;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;

/**
 * Local helper. Both methods return null.
 */
public class FeatureInstallerLocalHelper extends LocalTypedConfigurableHelper<FeatureInstallerImpl> implements FeatureInstallerConfigurableHelper {

	@Override
	public InstallationResultImpl install(InstallationResultImpl installationResult) {
		return null;
	}
	@Override
	public InstallationResultImpl uninstall(InstallationResultImpl installationResult) {
		return null;
	}
	

}
