/*
 * Works against the local Karaf FeaturesService, turning the config's source location into a
 * repository URI. Both operations catch any exception, log it, and fail the result with the source
 * location in the message.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import java.net.URI;
import java.util.EnumSet;
import java.util.LinkedHashSet;

import org.apache.karaf.features.FeaturesService;
import org.apache.karaf.features.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;

/**
 * Local helper: adds or refreshes the features repository in this Karaf and installs the listed
 * features; uninstall removes the repository with its installed features.
 */
public class LocalFeaturesInstallerHelper extends FeaturesInstallerHelperImpl{

	private static final Logger LOG = LoggerFactory.getLogger(LocalFeaturesInstallerHelper.class);

	protected FeaturesService getFeaturesService() throws Exception {
		return OSGIUtils.services().ofClass(FeaturesService.class).waitService(2000).get();
	}

	/**
	 * A location without a colon gets the "mvn:" prefix. A string that is still malformed makes
	 * the URI constructor throw, and the caller reports that as a failure.
	 */
	protected URI getRepositoryUri() throws Exception {
		String repositoryUrl = config.getSourceLocation();
		if(repositoryUrl.indexOf(':')<0) {
			repositoryUrl = "mvn:"+repositoryUrl;
		}
		return new URI(repositoryUrl);
	}

	@Override
	public InstallationResultImpl install(InstallationResultImpl installationResult) {
		try {
			FeaturesService featuresService = getFeaturesService();
			URI uri = getRepositoryUri();
			// A null repository means it is not registered yet, so it is added together with the
			// install-all flag. A known repository is refreshed only when refresh was requested,
			// and is otherwise left alone.
			Repository repository = featuresService.getRepository(uri);
			if(repository == null) {
				featuresService.addRepository(uri, config.isInstallAllFeatures());
			}else if(config.isRefresh()) {
				featuresService.refreshRepository(uri);
			}
			// An empty list skips the call. The LinkedHashSet drops duplicate names while keeping
			// their order, and no install options are passed.
			if(!config.isInstallAllFeatures() && !config.getFeaturesToInstall().isEmpty()) {
				featuresService.installFeatures(new LinkedHashSet<>(config.getFeaturesToInstall()), EnumSet.noneOf(FeaturesService.Option.class));
			}
			return installationResult.installed();
		}catch(Exception e) {
			LOG.error("Error installing repository ["+config.getSourceLocation()+"]",e);
			return installationResult.failed("Error installing repository ["+config.getSourceLocation()+"]").error(e);
		}
	}
	@Override
	public InstallationResultImpl uninstall(InstallationResultImpl installationResult) {
		try {
			getFeaturesService().removeRepository(getRepositoryUri(), true);
			return installationResult.uninstalled();
		}catch(Exception e) {
			LOG.error("Error uninstalling repository ["+config.getSourceLocation()+"]",e);
			return installationResult.failed("Error uninstalling repository ["+config.getSourceLocation()+"]").error(e);
		}
	}

}
