/*
 * The base for the local features helper: it keeps the FeaturesInstallerHelperConfig handed over
 * by setConfig, which subclasses read during install and uninstall; the config is null until then.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;

public abstract class FeaturesInstallerHelperImpl 
			extends TypedInstallerHelperImpl
			implements FeaturesInstallerConfigurableHelper {

	protected FeaturesInstallerHelperConfig config;
	
	public FeaturesInstallerHelperConfig getConfig() {
		return config;
	}
	
	@Override
	public void setConfig(FeaturesInstallerHelperConfig config) {
		this.config = config;
	}
}
