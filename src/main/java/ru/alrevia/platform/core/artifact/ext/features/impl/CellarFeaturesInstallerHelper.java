/*
 * Installs or removes a Karaf features repository on one Cellar cluster group through
 * CellarFeaturesMBean, reading every setting from a FeaturesInstallerHelperConfig that must be set
 * before install or uninstall is called. Both operations first look up the service, then pick a
 * group that passes checkGroup, then turn the source location into a repository URL. Each records
 * its outcome in the passed result, and any exception is logged and reported as a failed result.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.karaf.cellar.features.management.CellarFeaturesMBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;
import ru.alrevia.platform.core.artifact.installer.builder.impl.cluster.ClusterTypedInstallerHelper;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceManager;

public class CellarFeaturesInstallerHelper extends ClusterTypedInstallerHelper implements FeaturesInstallerConfigurableHelper{
	
private static final Logger LOG = LoggerFactory.getLogger(CellarFeaturesInstallerHelper.class);
	
	/**
	 * Null until setConfig runs; a call made before that fails inside getFeaturesService, and
	 * install or uninstall then report it as a service lookup error.
	 */
	protected FeaturesInstallerHelperConfig config;
	
	public FeaturesInstallerHelperConfig getConfig() {
		return config;
	}
	
	@Override
	public void setConfig(FeaturesInstallerHelperConfig config) {
		this.config = config;
	}
	
	/**
	 * A valid sequence id selects the MBean helper that the CellarSequenceManager keeps for that
	 * sequence; otherwise the plain CellarFeaturesMBean service is used; each lookup goes through
	 * waitService(2000).
	 */
	protected CellarFeaturesMBean getFeaturesService() throws Exception {
		if(CommonUtils.isValid(config.getSequenceId())) {
			CellarSequenceManager seqManager = OSGIUtils.services().ofClass(CellarSequenceManager.class)
					  .waitService(2000)
					  .get();
			return seqManager.getSequencedHelper(config.getSequenceId(), CellarFeaturesMBean.class);
		}else {
			return OSGIUtils.services().ofClass(CellarFeaturesMBean.class)
					  .waitService(2000)
					  .get();
		}
	}
	
	@Override
	public InstallationResultImpl install(InstallationResultImpl installationResult) {
		CellarFeaturesMBean featuresService;
		try{
			featuresService = getFeaturesService();
		}catch(Exception e) {
			LOG.error("Error getting CellarFeaturesMBean service",e);
			return installationResult.failed("Error getting CellarFeaturesMBean service").error(e);
		}
		// Distinct groups that pass checkGroup are collected in getGroups order, but only the
		// first one is used.
		List<String> groupsToInstall = new ArrayList<String>();
		for(String groupName : getGroups()){
			if(checkGroup(groupName)){
				if(!groupsToInstall.contains(groupName)) groupsToInstall.add(groupName);
			}
		}
		// With no usable group, the method returns before the features service is called.
		if(groupsToInstall.size()==0) return installationResult.failed("No groups to install to");
		String groupToInstall = groupsToInstall.get(0);
		String repositoryUrl = config.getSourceLocation();
		// A location with no colon is taken as bare Maven coordinates; for example
		// "grp/art/1.0/xml/features" becomes "mvn:grp/art/1.0/xml/features".
		if(repositoryUrl.indexOf(':')<0) {
			repositoryUrl = "mvn:"+repositoryUrl;
		}
		try {
			// A repository already known to the group is only refreshed, and only when refresh was
			// requested; an unknown one is added, and the install-all flag is passed along with
			// it.
			if(featuresService.getRepositories(groupToInstall).contains(repositoryUrl)) {
				if(config.isRefresh()) {
					featuresService.refreshRepository(groupToInstall, repositoryUrl);
				}
			}else {
				featuresService.addRepository(groupToInstall, repositoryUrl, null, config.isInstallAllFeatures());
			}
			// Features are installed one by one; the first exception skips the rest and fails the
			// whole result, while the features installed before it stay installed.
			if(!config.isInstallAllFeatures()) for(String feature : config.getFeaturesToInstall()) {
				featuresService.installFeature(groupToInstall, feature);
			}
			return installationResult.installed();
		}catch(Exception e) {
			LOG.error("Error installing repository ["+repositoryUrl+"]",e);
			return installationResult.failed("Error installing repository ["+repositoryUrl+"]").error(e);
		}
	}
	@Override
	public InstallationResultImpl uninstall(InstallationResultImpl installationResult) {
		CellarFeaturesMBean featuresService;
		try{
			featuresService = getFeaturesService();
		}catch(Exception e) {
			LOG.error("Error getting CellarFeaturesMBean service",e);
			return installationResult.failed("Error getting CellarFeaturesMBean service").error(e);
		}
		String groupToUninstall = null;
		// Uninstall simply takes the first group that passes checkGroup.
		for(String groupName : getGroups()){
			if(checkGroup(groupName)){
				groupToUninstall = groupName;
				break;
			}
		}
		if(groupToUninstall==null) return installationResult.failed("No groups to uninstall from");
		String repositoryUrl = config.getSourceLocation();
		if(repositoryUrl.indexOf(':')<0) {
			repositoryUrl = "mvn:"+repositoryUrl;
		}
		try {
			// The repository is removed together with its installed features.
			featuresService.removeRepository(groupToUninstall, repositoryUrl, true);
			return installationResult.uninstalled();
		}catch(Exception e) {
			LOG.error("Error uninstalling repository ["+repositoryUrl+"]",e);
			return installationResult.failed("Error uninstalling repository ["+repositoryUrl+"]").error(e);
		}
	}

}
