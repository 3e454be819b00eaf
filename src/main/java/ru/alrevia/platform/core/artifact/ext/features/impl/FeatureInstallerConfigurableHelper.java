/*
 * Marks the helpers configured by a FeatureInstallerImpl and, by default, reports that class as
 * their config class.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import ru.alrevia.platform.core.artifact.ext.impl.InstallerConfigurableHelper;

public interface FeatureInstallerConfigurableHelper extends InstallerConfigurableHelper<FeatureInstallerImpl>{
	
	default public Class<FeatureInstallerImpl> getConfigClass(){
		return FeatureInstallerImpl.class;
	}

}
