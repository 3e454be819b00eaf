/*
 * A fluent builder for installing a whole Karaf features repository. It records refresh,
 * install-all, the feature list and the sequence id, and it also acts as the config that its
 * helper reads. createHelper picks CellarFeaturesInstallerHelper for cluster helper classes and
 * LocalFeaturesInstallerHelper for all others. setHelper connects the chosen helper back to this
 * object. install and uninstall delegate to that helper and always attach the artifact to the
 * result.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.alrevia.platform.core.artifact.ext.features.FeaturesInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.installer.builder.impl.InstallationResultImpl;
import ru.alrevia.platform.core.artifact.installer.builder.impl.cluster.ClusterTypedInstallerHelper;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.HelperCreator;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerImpl;

public class FeaturesInstallerImpl extends TypedInstallerImpl implements FeaturesInstaller, HelperCreator, FeaturesInstallerHelperConfig{
	
	protected boolean isInstallAllFeatures = false;
	protected boolean isRefresh = false;
	protected List<String> featuresToInstall = new ArrayList<String>();

	protected FeaturesInstallerConfigurableHelper featuresHelper;
	
	protected String sequenceId = null;
	
	@Override
	public FeaturesInstaller inSequence(String sequenceId) {
		this.sequenceId = sequenceId;
		return this;
	}
	
	public InstallationResult install() {
		InstallationResultImpl result = InstallationResultImpl.create();
		// With no helper wired in, the result is failed with "HELPER NOT FOUND" but still carries
		// the artifact property.
		if(featuresHelper==null) {
			result.failed("HELPER NOT FOUND");
		}else{
			// The helper records the outcome in result itself.
			featuresHelper.install(result);
		}
		return result.property("artifact",this.artifact);
	}

	public InstallationResult uninstall() {
		InstallationResultImpl result = InstallationResultImpl.create();
		if(featuresHelper==null) {
			result.failed("HELPER NOT FOUND");
		}else{
			featuresHelper.uninstall(result);
		}
		return result.property("artifact",this.artifact);
	}

	@Override
	public void setHelper(TypedInstallerHelperImpl helper) {
		// Only helpers implementing FeaturesInstallerConfigurableHelper are kept and given this
		// object as their config. Any other helper still reaches super, but featuresHelper stays
		// unset, so install reports "HELPER NOT FOUND".
		if(helper instanceof FeaturesInstallerConfigurableHelper) {
			this.featuresHelper = (FeaturesInstallerConfigurableHelper) helper;
			this.featuresHelper.setConfig(this);
		}
		super.setHelper(helper);
	}

	@Override
	public FeaturesInstaller installAllFeatures() {
		this.isInstallAllFeatures = true;
		return this;
	}

	@Override
	public FeaturesInstaller installFeatures(String... features) {
		// A null argument keeps the previous list. Otherwise the list is replaced, not appended
		// to, and it is copied so that later changes to the passed array do not affect it.
		if(features!=null) this.featuresToInstall = new ArrayList<String>(Arrays.asList(features));
		return this;
	}

	public <H extends TypedInstallerHelperImpl> H createHelper(Class<H> targetClass) {
		// Any targetClass that is ClusterTypedInstallerHelper or one of its subclasses gets the
		// Cellar helper.
		if(ClusterTypedInstallerHelper.class.isAssignableFrom(targetClass)) return ((H)new CellarFeaturesInstallerHelper());
		else return ((H)new LocalFeaturesInstallerHelper());
	}

	@Override
	public FeaturesInstaller refresh() {
		this.isRefresh = true;
		return this;
	}

	@Override
	public boolean isRefresh() {
		return isRefresh;
	}

	@Override
	public boolean isInstallAllFeatures() {
		return isInstallAllFeatures;
	}

	@Override
	public List<String> getFeaturesToInstall() {
		return featuresToInstall;
	}
	
	@Override
	public String getSequenceId() {
		return sequenceId;
	}

}
