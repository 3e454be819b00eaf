/*
 * Installs or uninstalls each feature described in a FeatureInstallerImpl on one Cellar cluster
 * group through CellarFeaturesMBean, reading the descriptors and sequence id from the inherited
 * config. Each feature gets its own sub-result attached to the passed result. A failure affects
 * only that feature, and the loop goes on to the next one. The parent result is marked installed
 * or uninstalled if at least one feature succeeded, and failed if all of them failed. With no
 * descriptors it counts as a success.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.karaf.cellar.features.management.CellarFeaturesMBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.artifact.ext.impl.ClusterTypedConfigurableHelper;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceManager;

public class FeatureInstallerClusterHelper extends ClusterTypedConfigurableHelper<FeatureInstallerImpl> implements FeatureInstallerConfigurableHelper {
	
private static final Logger LOG = LoggerFactory.getLogger(FeatureInstallerClusterHelper.class);

	/**
	 * A valid sequence id routes calls through the CellarSequenceManager's sequenced helper;
	 * otherwise the plain MBean service is used.
	 */
	protected CellarFeaturesMBean getFeaturesService() throws Exception {
		if(CommonUtils.isValid(config.sequenceId)) {
			CellarSequenceManager seqManager = OSGIUtils.services().ofClass(CellarSequenceManager.class)
					  .waitService(2000)
					  .get();
			return seqManager.getSequencedHelper(config.sequenceId, CellarFeaturesMBean.class);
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
		// Distinct groups passing checkGroup are collected, but only the first one receives the
		// features.
		List<String> groupsToInstall = new ArrayList<String>();
		for(String groupName : getGroups()){
			if(checkGroup(groupName)){
				if(!groupsToInstall.contains(groupName)) groupsToInstall.add(groupName);
			}
		}
		if(groupsToInstall.size()==0) return installationResult.failed("No groups to install to");
		String groupToInstall = groupsToInstall.get(0);
		// These two flags, taken together, decide the parent outcome after the loop.
		boolean hasFailed = false;
		boolean hasSuccessfull = false;
		for(FeatureInstallerImpl.FeatureInstallDescriptorImpl descriptor : config.descriptors.values()) {
			InstallationResultImpl subResult = InstallationResultImpl.create();
			subResult.object(descriptor.featureName);
			try {
				// A version passing isValid has its hyphens replaced by dots, so "2.1-0" becomes
				// "2.1.0"; any other value is passed through unchanged.
				String finalFeatureVersion = descriptor.featureVersion;
				if(CommonUtils.isValid(finalFeatureVersion)) {
					finalFeatureVersion = finalFeatureVersion.replace('-','.');
				}
				// All four descriptor flags are forwarded, so the MBean sees the same options that
				// were recorded on the descriptor.
				featuresService.installFeature(groupToInstall, descriptor.featureName, finalFeatureVersion, descriptor.noRefresh, descriptor.noStart, descriptor.noManage, descriptor.upgrade);
				subResult.installed();
				hasSuccessfull = true;
			}catch(Exception e) {
				LOG.error("Error installing repository ["+descriptor.featureName+"]",e);
				subResult.failed("Error installing feature ["+descriptor.featureName+"]").error(e);
				hasFailed = true;
			}
			installationResult.subResult(subResult);
		}
		// Example: three features where one fails gives an installed result with the message "HAS
		// FAILED SUBRESULTS". If all three fail, the result is failed. With zero descriptors
		// neither flag is set, so the result is installed.
		if(!hasFailed) installationResult.installed();
		else if(hasSuccessfull) {
			installationResult.message("HAS FAILED SUBRESULTS");
			installationResult.installed();
		}else {
			installationResult.failed();
		}
		return installationResult;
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
		List<String> groupsToUninstall = new ArrayList<String>();
		for(String groupName : getGroups()){
			if(checkGroup(groupName)){
				if(!groupsToUninstall.contains(groupName)) groupsToUninstall.add(groupName);
			}
		}
		if(groupsToUninstall.size()==0) return installationResult.failed("No groups to uninstall from");
		String groupToUninstall = groupsToUninstall.get(0);
		boolean hasFailed = false;
		boolean hasSuccessfull = false;
		// The same per-feature loop as install, but only noRefresh is passed to uninstallFeature.
		// The noStart, noManage and upgrade flags do not affect uninstall.
		for(FeatureInstallerImpl.FeatureInstallDescriptorImpl descriptor : config.descriptors.values()) {
			InstallationResultImpl subResult = InstallationResultImpl.create();
			subResult.object(descriptor.featureName);
			try {
				String finalFeatureVersion = descriptor.featureVersion;
				if(CommonUtils.isValid(finalFeatureVersion)) {
					finalFeatureVersion = finalFeatureVersion.replace('-','.');
				}
				featuresService.uninstallFeature(groupToUninstall, descriptor.featureName, finalFeatureVersion, descriptor.noRefresh);
				subResult.uninstalled();
				hasSuccessfull = true;
			}catch(Exception e) {
				LOG.error("Error uninstalling repository ["+descriptor.featureName+"]",e);
				subResult.failed("Error uninstalling feature ["+descriptor.featureName+"]").error(e);
				hasFailed = true;
			}
			installationResult.subResult(subResult);
		}
		// The same outcome rule as install, using uninstalled in place of installed.
		if(!hasFailed) installationResult.uninstalled();
		else if(hasSuccessfull) {
			installationResult.message("HAS FAILED SUBRESULTS");
			installationResult.uninstalled();
		}else {
			installationResult.failed();
		}
		return installationResult;
	}

}
