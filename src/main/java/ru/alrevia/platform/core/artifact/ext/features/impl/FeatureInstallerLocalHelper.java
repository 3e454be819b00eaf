/*
 * Applies every feature descriptor of a FeatureInstallerImpl to the local Karaf FeaturesService.
 * Install and uninstall share one loop in apply, selected by a boolean, and each descriptor's
 * flags become a set of FeaturesService options. The service lookup happens once per call; if it
 * fails, the whole result fails before any feature is touched.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import java.util.EnumSet;

import org.apache.karaf.features.FeaturesService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.artifact.ext.impl.LocalTypedConfigurableHelper;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;

/**
 * Local helper: installs or uninstalls each described feature in this Karaf, with one sub-result
 * per feature and the same outcome rule as the cluster helper.
 */
public class FeatureInstallerLocalHelper extends LocalTypedConfigurableHelper<FeatureInstallerImpl> implements FeatureInstallerConfigurableHelper {

	private static final Logger LOG = LoggerFactory.getLogger(FeatureInstallerLocalHelper.class);

	protected FeaturesService getFeaturesService() throws Exception {
		// Exceptions thrown here are caught in apply and turned into a failed result.
		return OSGIUtils.services().ofClass(FeaturesService.class).waitService(2000).get();
	}

	/**
	 * Each flag that is set adds its option. For example, noRefresh plus upgrade gives
	 * {NoAutoRefreshBundles, Upgrade}, and no flags give an empty set, leaving the service's
	 * defaults.
	 */
	protected EnumSet<FeaturesService.Option> options(FeatureInstallerImpl.FeatureInstallDescriptorImpl descriptor) {
		EnumSet<FeaturesService.Option> options = EnumSet.noneOf(FeaturesService.Option.class);
		if(descriptor.noRefresh) options.add(FeaturesService.Option.NoAutoRefreshBundles);
		if(descriptor.noStart) options.add(FeaturesService.Option.NoAutoStartBundles);
		if(descriptor.noManage) options.add(FeaturesService.Option.NoAutoManageBundles);
		if(descriptor.upgrade) options.add(FeaturesService.Option.Upgrade);
		return options;
	}

	@Override
	public InstallationResultImpl install(InstallationResultImpl installationResult) {
		return apply(installationResult, true);
	}
	@Override
	public InstallationResultImpl uninstall(InstallationResultImpl installationResult) {
		return apply(installationResult, false);
	}

	protected InstallationResultImpl apply(InstallationResultImpl installationResult, boolean install) {
		FeaturesService featuresService;
		try{
			featuresService = getFeaturesService();
		}catch(Exception e) {
			LOG.error("Error getting FeaturesService",e);
			return installationResult.failed("Error getting FeaturesService").error(e);
		}
		boolean hasFailed = false;
		boolean hasSuccessfull = false;
		for(FeatureInstallerImpl.FeatureInstallDescriptorImpl descriptor : config.descriptors.values()) {
			InstallationResultImpl subResult = InstallationResultImpl.create();
			subResult.object(descriptor.featureName);
			// The version is computed outside the try: an invalid version becomes null, and
			// hyphens become dots, so "3.0-1" is passed as "3.0.1".
			String version = CommonUtils.isValid(descriptor.featureVersion) ? descriptor.featureVersion.replace('-','.') : null;
			try {
				if(install) {
					featuresService.installFeature(descriptor.featureName, version, options(descriptor));
					subResult.installed();
				}else {
					// Uninstall receives the same option set as install would, built from the same
					// descriptor.
					featuresService.uninstallFeature(descriptor.featureName, version, options(descriptor));
					subResult.uninstalled();
				}
				hasSuccessfull = true;
			}catch(Exception e) {
				LOG.error("Error changing feature ["+descriptor.featureName+"]",e);
				subResult.failed("Error changing feature ["+descriptor.featureName+"]").error(e);
				hasFailed = true;
			}
			installationResult.subResult(subResult);
		}
		// Only failures gives a failed result with no message. A mix of failures and successes
		// adds "HAS FAILED SUBRESULTS" but keeps the success status. No descriptors at all also
		// counts as a success.
		if(hasFailed && !hasSuccessfull) return installationResult.failed();
		if(hasFailed) installationResult.message("HAS FAILED SUBRESULTS");
		return install ? installationResult.installed() : installationResult.uninstalled();
	}

}
