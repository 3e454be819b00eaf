/*
 * A fluent builder for installing individual named Karaf features. feature(name) creates a
 * descriptor, or returns the existing one, and that descriptor's setters record a version and
 * option flags. The helpers later read the descriptors and the sequence id directly from this
 * object as their config. createClusterHelper and createLocalHelper pick between
 * FeatureInstallerClusterHelper and FeatureInstallerLocalHelper. A descriptor forwards its
 * artifact, name, install and uninstall calls to the owning installer.
 */
package ru.alrevia.platform.core.artifact.ext.features.impl;

import java.util.HashMap;
import java.util.Map;

import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.ext.features.FeatureInstaller;
import ru.alrevia.platform.core.artifact.ext.impl.ExtendedTypedInstallerImpl;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.installer.builder.typed.impl.TypedInstallerHelperImpl;

public class FeatureInstallerImpl extends ExtendedTypedInstallerImpl<FeatureInstallerConfigurableHelper, FeatureInstallerImpl> implements FeatureInstaller{
	
	/**
	 * One descriptor per feature name; it holds no artifact state of its own, because everything
	 * apart from its name, version and flags lives on the installer.
	 */
	protected static class FeatureInstallDescriptorImpl implements FeatureInstallDescriptor{
		FeatureInstallerImpl featureInstaller;
		/**
		 * These fields are package-private so that both helpers can read them directly. The flags
		 * start out false and can only be switched on.
		 */
		String featureName, featureVersion;
		boolean noStart = false;
		boolean noRefresh = false;
		boolean noManage = false;
		boolean upgrade = false;
		
		protected FeatureInstallDescriptorImpl(FeatureInstallerImpl featureInstaller, String name){
			this.featureInstaller = featureInstaller;
			this.featureName = name;
		}
		
		public void clearInstaller() {
			featureInstaller.clearInstaller();
		}
		/**
		 * The source location is ignored for a single feature; the getter returns the installer's
		 * own value.
		 */
		public void setSourceLocation(String sourceLocation) {
			// IT MAKES NO SENCE FOR FEATURES
		}
		public String getSourceLocation() {
			return featureInstaller.getSourceLocation();
		}
		public void setArtifact(DeployedArtifact artifact) {
			featureInstaller.setArtifact(artifact);
		}
		public DeployedArtifact getArtifact() {
			return featureInstaller.getArtifact();
		}
		public String getTypedName() {
			return featureInstaller.getTypedName();
		}
		public void setTypedName(String typedName) {
			featureInstaller.setTypedName(typedName);
		}
		/**
		 * This runs the whole installer, so every described feature is processed, not only this
		 * one.
		 */
		public InstallationResult install() {
			return featureInstaller.install();
		}
		public InstallationResult uninstall() {
			return featureInstaller.uninstall();
		}
		@Override
		public FeatureInstallDescriptor version(String version) {
			this.featureVersion = version;
			return this;
		}
		@Override
		public FeatureInstallDescriptor noRefresh() {
			this.noRefresh = true;
			return this;
		}
		@Override
		public FeatureInstallDescriptor noStart() {
			this.noStart = true;
			return this;
		}
		@Override
		public FeatureInstallDescriptor noManage() {
			this.noManage = true;
			return this;
		}
		@Override
		public FeatureInstallDescriptor upgrade() {
			this.upgrade = true;
			return this;
		}
		@Override
		public FeatureInstallDescriptor feature(String name) {
			return featureInstaller.feature(name);
		}
		
	}
	
	/**
	 * A HashMap keyed by feature name, so the helpers process features in hash order, not in the
	 * order they were declared.
	 */
	protected final Map<String,FeatureInstallDescriptorImpl> descriptors = new HashMap<String,FeatureInstallDescriptorImpl>();
	protected String sequenceId = null;
	
	@Override
	public FeatureInstaller inSequence(String sequenceId) {
		this.sequenceId = sequenceId;
		return this;
	}
	
	@Override
	public FeatureInstallDescriptor feature(String name){
		// Asking again for the same name returns the existing descriptor, so settings accumulate;
		// for example, feature("a").noStart() followed by feature("a").upgrade() leaves both flags
		// set.
		if(descriptors.containsKey(name)) return descriptors.get(name);
		FeatureInstallDescriptorImpl descriptor = new FeatureInstallDescriptorImpl(this, name);
		descriptors.put(name, descriptor);
		return descriptor;
	}
	
	@Override
	protected Class<FeatureInstallerConfigurableHelper> getHelperClass() {
		return FeatureInstallerConfigurableHelper.class;
	}
	
	@Override
	protected <H extends TypedInstallerHelperImpl> H createClusterHelper(Class<H> targetClass) {
		// targetClass is not consulted; the new helper is cast to whatever type the caller asked
		// for.
		return ((H)new FeatureInstallerClusterHelper());
	}

	@Override
	protected <H extends TypedInstallerHelperImpl> H createLocalHelper(Class<H> targetClass) {
		return ((H)new FeatureInstallerLocalHelper());
	}

}
