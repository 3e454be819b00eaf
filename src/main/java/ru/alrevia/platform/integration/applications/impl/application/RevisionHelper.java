/*
 * Drives one application revision through its lifecycle on a cluster: configure, deploy, install
 * or a development install, and uninstall, plus regenerating its features descriptor. Each public
 * transition first checks the cached status. It then works through the ArtifactService and
 * CellarSequenceManager looked up from the OSGi registry, and records the new status through the
 * adapter only after success, so a failure leaves the status as it was. Descriptor components are
 * matched to content items by internal location. Exceptions other than revision exceptions are
 * wrapped in RevisionCausedException with the application name, version and revision number.
 */
package ru.alrevia.platform.integration.applications.impl.application;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.base.generator.template.Template;
import ru.alrevia.base.generator.template.TemplateAwareGenerator;
import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.esb.platform.runtime.base.connecting.generator.factory.GeneratorFactory;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.artifact.Artifact;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.core.artifact.Artifacts;
import ru.alrevia.platform.core.artifact.DeployedArtifact;
import ru.alrevia.platform.core.artifact.ext.binary.UntypedBinaryInstaller;
import ru.alrevia.platform.core.artifact.ext.features.FeatureInstaller;
import ru.alrevia.platform.core.artifact.ext.features.FeaturesInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.ClusterInstaller;
import ru.alrevia.platform.core.artifact.installer.builder.InstallationResult;
import ru.alrevia.platform.core.artifact.service.ArtifactService;
import ru.alrevia.platform.integration.applications.ApplicationItem;
import ru.alrevia.platform.integration.applications.AlreviaApplication.ITEM_TYPE;
import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision.REVISION_STATUS;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationFeatures;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationRequirement;
import ru.alrevia.platform.integration.applications.exceptions.RevisionCausedException;
import ru.alrevia.platform.integration.applications.exceptions.RevisionException;
import ru.alrevia.platform.integration.applications.exceptions.RevisionIllegalTransition;
import ru.alrevia.platform.integration.applications.exceptions.RevisionNotConfigurable;
import ru.alrevia.platform.integration.applications.exceptions.RevisionRequirementsNotSatisfied;
import ru.alrevia.platform.integration.applications.impl.ServiceHelper;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceManager;

/**
 * One instance serves one revision. The status and revision number are read from the adapter once,
 * at construction, and then tracked locally, so each successful transition must push its new
 * status back through the adapter.
 */
public class RevisionHelper {

	private final static Logger LOG = LoggerFactory.getLogger(RevisionHelper.class);
	
	/**
	 * Source of the descriptor and items; update() modifies the descriptor's components in place.
	 */
	protected ApplicationContentImpl applicationContent;
	protected RevisionHelperAdapter adapter;
	protected int revisionNumber;
	/**
	 * Local copy of the revision status; every transition guard reads this field, not the adapter.
	 */
	protected REVISION_STATUS currentStatus;
	/**
	 * Taken from the descriptor at construction and used to identify the revision in thrown
	 * exceptions.
	 */
	protected String applicationName;
	protected String version;
	
	public RevisionHelper(ApplicationContentImpl applicationContent, RevisionHelperAdapter adapter) {
		super();
		this.applicationContent = applicationContent;
		this.adapter = adapter;
		this.revisionNumber = this.adapter.getRevisionNumber();
		this.currentStatus = this.adapter.getCurrentStatus();
		this.applicationName = applicationContent.getDescriptor().name;
		this.version = applicationContent.getDescriptor().version;
	}

	/**
	 * Marks the revision CONFIGURED. It is refused when the content has no editable items or when
	 * the revision number is 0. It is allowed only from NEW, CONFIGURED or DEPLOYED; from DEPLOYED
	 * it moves the revision back, so the revision must be deployed again before install accepts
	 * it.
	 */
	public void configure() throws RevisionException {
		if (applicationContent.getEditables().isEmpty())
			throw new RevisionNotConfigurable(applicationName, version, revisionNumber);
		if (revisionNumber == 0)
			throw new RevisionNotConfigurable(applicationName, version, revisionNumber);
		if (REVISION_STATUS.NEW.equals(currentStatus) || REVISION_STATUS.CONFIGURED.equals(currentStatus)
				|| REVISION_STATUS.DEPLOYED.equals(currentStatus)) {
			currentStatus = REVISION_STATUS.CONFIGURED;
			// The status is persisted before returning so the adapter and the cached field agree.
			adapter.updateStatus(currentStatus);
		} else
			throw new RevisionIllegalTransition(applicationName, version, revisionNumber, currentStatus, REVISION_STATUS.CONFIGURED);
	}

	/**
	 * Publishes each matched content item to the artifact service as a shared untyped binary, then
	 * marks the revision DEPLOYED. It is allowed from any status except INSTALLED, UNINSTALLED and
	 * DEPLOYED, so a deployed revision must be configured again before it is redeployed.
	 */
	public void deploy() throws RevisionException {
		if (REVISION_STATUS.INSTALLED.equals(currentStatus) || REVISION_STATUS.UNINSTALLED.equals(currentStatus)
				|| REVISION_STATUS.DEPLOYED.equals(currentStatus)) {
			throw new RevisionIllegalTransition(applicationName, version, revisionNumber, currentStatus, REVISION_STATUS.DEPLOYED);
		}
		
		try {
			
			// The service lookup waits with a 2000 bound; a null result becomes an exception that
			// the catch below wraps in RevisionCausedException.
			ArtifactService artifactService = OSGIUtils.services().ofClass(ArtifactService.class).waitService(2000).get();
			if (artifactService == null)
				throw new IllegalArgumentException("ArtifactService not available");			
		
			Map<String,ApplicationComponent> componentMap;
			{
				componentMap = new HashMap<>();
				// The features component goes in first, so a regular component with the same
				// internal location replaces it in the map.
				componentMap.put(applicationContent.getDescriptor().getFeatures().internalLocation, applicationContent.getDescriptor().getFeatures());
				for (ApplicationComponent comp: applicationContent.getDescriptor().getComponents()) {
					componentMap.put(comp.internalLocation, comp);
				}
			}			
			
			// Items with no component at their location are skipped. If a later item fails, no
			// earlier deployShared call is undone, and the status is not changed.
			for (ApplicationItem item: applicationContent.getItems()) {
				ApplicationComponent comp;
				comp = componentMap.get(item.getLocation());
				if (comp == null) {
					continue;
				}
				Artifact artifact = Artifacts.create("UNTYPED_BINARY");
				// Coordinates come from the component's Maven location; the bytes come from the
				// item's stream.
				artifact.getCoordinates().set(ArtifactCoordinates.fromUrl(comp.mavenLocation));
				// try-with-resources closes the item stream even when deployShared throws.
				try (InputStream is = item.getInputStream()) {
					artifact.setContent(is);
					artifactService.deployShared(artifact);
				}
			}
			
		} catch(RevisionException rethrow) {
			// Revision errors pass through unwrapped; everything else is wrapped with the revision
			// identity below.
			throw rethrow;
		} catch (Exception e) {
			throw new RevisionCausedException(applicationName, e, version, revisionNumber);
		}		
		
		// Reached only when every matched item was shared.
		currentStatus = REVISION_STATUS.DEPLOYED;
		adapter.updateStatus(currentStatus);
	}

	/**
	 * Installs the features repository and then the application feature on the "alrevia" cluster
	 * group, within one cluster sequence, and marks the revision INSTALLED. Only DEPLOYED or
	 * UNINSTALLED revisions qualify. Every OBJECT or RESOURCE requirement must exist first; unmet
	 * ones are reported together in RevisionRequirementsNotSatisfied.
	 */
	public void install() throws RevisionException {
		if (!REVISION_STATUS.DEPLOYED.equals(currentStatus)
				&& !REVISION_STATUS.UNINSTALLED.equals(currentStatus))
			throw new RevisionIllegalTransition(applicationName, version, revisionNumber, currentStatus, REVISION_STATUS.INSTALLED);
		List<ApplicationRequirement> failed = checkRequirements();
		if (!failed.isEmpty()) {
			throw new RevisionRequirementsNotSatisfied(applicationName, version, revisionNumber, failed);
		}
		try {
			ArtifactService artifactService = OSGIUtils.services().ofClass(ArtifactService.class).waitService(2000).get();
			if (artifactService == null)
				throw new IllegalArgumentException("ArtifactService not available");
			
			CellarSequenceManager sequenceManager = OSGIUtils.services().ofClass(CellarSequenceManager.class).waitService(2000).get();
			if (sequenceManager == null)
				throw new IllegalArgumentException("CellarSequenceManager not available");
			
			// The features Maven location serves as the sequence id, which ties both installer
			// steps to the same sequence.
			String sequenceId = applicationContent.getDescriptor().getFeatures().mavenLocation;
			
			{
				// Cluster installers here target the "alrevia" group; installDev and uninstall do
				// not restrict groups.
				FeaturesInstaller installer = artifactService.installers().cluster().groups("alrevia").typed(FeaturesInstaller.class).refresh().inSequence(sequenceId);
				installer.setSourceLocation(applicationContent.getDescriptor().getFeatures().getFullTargetLocation());
				InstallationResult result = installer.install();
				// A failed repository install is fatal only when it carries an error. In that case
				// the sequence is sent and released first so it is not left open, and then the
				// error is thrown. A failure without an error continues to the feature step.
				if (!result.isSuccessful()) {
					if (result.getError() != null) {
						sendSequence(sequenceManager, sequenceId);
						throw new Exception(result.getMessage(), result.getError());
					}
				}
			}
			{
				FeatureInstaller installer = artifactService.installers().cluster().groups("alrevia").typed(FeatureInstaller.class);
				// This local version, the features artifact's Maven version, shadows the field
				// only inside this block; the catch below still reports the descriptor version.
				String version = ArtifactCoordinates.fromUrl(applicationContent.getDescriptor().getFeatures().mavenLocation).getVersion();
				InstallationResult featureResult = installer.inSequence(sequenceId).feature(applicationContent.getDescriptor().getFeatures().getId()).version(version).noRefresh().upgrade().install();
				// Sent before the result is checked, so the sequence is produced and released on
				// success and on failure alike.
				sendSequence(sequenceManager, sequenceId);
				
				if (!featureResult.isSuccessful()) {
					//TODO output all broken features subResults
					InstallationResult firstFailedSubresult = null;
					// When the overall result failed, only the first failed sub-result is
					// reported, with its error as cause if present. For example, sub-results [ok,
					// X failed, Y failed] give "Feature installation failed: [X]".
					for (InstallationResult res: featureResult.getSubResults()) {
						if (res.isSuccessful())
							continue;
						firstFailedSubresult = res;
						break;
					}
					if (firstFailedSubresult == null)
						throw new Exception("Feature installation failed");
					if (firstFailedSubresult.getError() != null)
						throw new Exception("Feature installation failed: ["+(firstFailedSubresult.getObject() != null ? firstFailedSubresult.getObject().toString() : "unknown")+"]", firstFailedSubresult.getError());
					throw new Exception("Feature installation failed: ["+(firstFailedSubresult.getObject() != null ? firstFailedSubresult.getObject().toString() : "unknown")+"]");
				} else {
					// A result marked successful can still hold failed sub-results. All of them
					// are collected, and unnamed ones are numbered by list position: [a failed,
					// null failed] gives "Feature installation failed: [a,unknown_1]".
					List<String> failedfeatures = new ArrayList<>();
					for (InstallationResult res: featureResult.getSubResults()) {
						if (res.isSuccessful())
							continue;
						if (res.getObject() != null)
							failedfeatures.add(res.getObject().toString());
						else
							failedfeatures.add("unknown_"+failedfeatures.size());
					}
					if (!failedfeatures.isEmpty()) {
						throw new Exception("Feature installation failed: ["+failedfeatures.stream().collect(Collectors.joining(","))+"]");
					}
				}
				
			}
			
		} catch(RevisionException rethrow) {
			throw rethrow;
		} catch (Exception e) {
			throw new RevisionCausedException(applicationName, e, version, revisionNumber);
		}		
		
		// The status moves only after both the repository step and the feature step succeeded.
		currentStatus = REVISION_STATUS.INSTALLED;
		adapter.updateStatus(currentStatus);
	}

	/**
	 * Development variant of install with the same status and requirement checks. It targets the
	 * cluster without a group filter and installs the feature under its dev id. It then installs
	 * each BUNDLE component as its own started untyped binary.
	 */
	public void installDev() throws RevisionException {
		if (!REVISION_STATUS.DEPLOYED.equals(currentStatus)
				&& !REVISION_STATUS.UNINSTALLED.equals(currentStatus))
			throw new RevisionIllegalTransition(applicationName, version, revisionNumber, currentStatus, REVISION_STATUS.INSTALLED);
		List<ApplicationRequirement> failed = checkRequirements();
		if (!failed.isEmpty()) {
			throw new RevisionRequirementsNotSatisfied(applicationName, version, revisionNumber, failed);
		}
		try {
			ArtifactService artifactService = OSGIUtils.services().ofClass(ArtifactService.class).waitService(2000).get();
			if (artifactService == null)
				throw new IllegalArgumentException("ArtifactService not available");
			CellarSequenceManager sequenceManager = OSGIUtils.services().ofClass(CellarSequenceManager.class).waitService(2000).get();
			if (sequenceManager == null)
				throw new IllegalArgumentException("CellarSequenceManager not available");
			String sequenceId = applicationContent.getDescriptor().getFeatures().mavenLocation;
			
			{
				FeaturesInstaller installer = artifactService.installers().cluster().typed(FeaturesInstaller.class).refresh().inSequence(sequenceId);
				installer.setSourceLocation(applicationContent.getDescriptor().getFeatures().getFullTargetLocation());
				InstallationResult result = installer.install();
				if (!result.isSuccessful()) {
					if (result.getError() != null) {
						sendSequence(sequenceManager, sequenceId);
						throw new Exception(result.getMessage(), result.getError());
					}
				}
			}
			{
				FeatureInstaller installer = artifactService.installers().cluster().typed(FeatureInstaller.class);
				String version = ArtifactCoordinates.fromUrl(applicationContent.getDescriptor().getFeatures().mavenLocation).getVersion();
				// getDevId selects the development feature instead of the id that install uses.
				InstallationResult featureResult = installer.inSequence(sequenceId).feature(applicationContent.getDescriptor().getFeatures().getDevId()).version(version).noRefresh().upgrade().install();
				sendSequence(sequenceManager, sequenceId);
				if (!featureResult.isSuccessful()) {
					//TODO output all broken features subResults
					InstallationResult firstFailedSubresult = null;
					for (InstallationResult res: featureResult.getSubResults()) {
						if (res.isSuccessful())
							continue;
						firstFailedSubresult = res;
						break;
					}
					if (firstFailedSubresult == null)
						throw new Exception("Feature installation failed");
					if (firstFailedSubresult.getError() != null)
						throw new Exception("Feature installation failed: ["+(firstFailedSubresult.getObject() != null ? firstFailedSubresult.getObject().toString() : "unknown")+"]", firstFailedSubresult.getError());
					throw new Exception("Feature installation failed: ["+(firstFailedSubresult.getObject() != null ? firstFailedSubresult.getObject().toString() : "unknown")+"]");
				} else {
					List<String> failedfeatures = new ArrayList<>();
					for (InstallationResult res: featureResult.getSubResults()) {
						if (res.isSuccessful())
							continue;
						if (res.getObject() != null)
							failedfeatures.add(res.getObject().toString());
						else
							failedfeatures.add("unknown_"+failedfeatures.size());
					}
					if (!failedfeatures.isEmpty()) {
						throw new Exception("Feature installation failed: ["+failedfeatures.stream().collect(Collectors.joining(","))+"]");
					}
				}
			}

			// Only BUNDLE components are installed one by one here; components of other types are
			// left out of this step.
			Map<String,ApplicationComponent> componentMap;
			{
				componentMap = new HashMap<>();
				for (ApplicationComponent comp: applicationContent.getDescriptor().getComponents()) {
					if(ITEM_TYPE.BUNDLE.equals(comp.getType()))
						componentMap.put(comp.internalLocation, comp);
				}
			}
			
			for (ApplicationItem item: applicationContent.getItems()) {
				ClusterInstaller ci = artifactService.installers().cluster();
				{
					ApplicationComponent comp;
					comp = componentMap.get(item.getLocation());
					if (comp == null) {
						continue;
					}
					Artifact artifact = Artifacts.create("UNTYPED_BINARY");
					// The artifact carries coordinates only; unlike in deploy, no content is set
					// on it.
					artifact.getCoordinates().set(ArtifactCoordinates.fromUrl(comp.mavenLocation));
					// The anonymous DeployedArtifact reports the component's full target location
					// and no exception. Installation uses that same location as source and the
					// component priority as start level, and it asks for update and start.
					InstallationResult installationResult = 
							ci
								.artifact(new DeployedArtifact() {
									
									@Override
									public String getLocation() {
										return comp.getFullTargetLocation();
									}
									
									@Override
									public Artifact getArtifact() {
										return artifact;
									}
									
									@Override
									public Exception getException() {
										return null;
									}
								})
								.sourceLocation(comp.getFullTargetLocation())
								.typed(UntypedBinaryInstaller.class)
								.startLevel(comp.getPriority())
								.update()
								.start()
								.install();
					// Any bundle failure stops the loop; bundles installed before it, and the
					// feature, are not undone here.
					if(!installationResult.isSuccessful()) {
						if (installationResult.getError() != null)
							throw new Exception(installationResult.getError());
						else
							throw new Exception("Installation exception: ["+installationResult.getMessage()+"]");
					}
				}
			}

		} catch(RevisionException rethrow) {
			throw rethrow;
		} catch (Exception e) {
			throw new RevisionCausedException(applicationName, e, version, revisionNumber);
		}		
		
	}
	
	/**
	 * Reverses install, from INSTALLED only. It uninstalls the features repository and then the
	 * feature within one cluster sequence, reports failures the same way install does, and marks
	 * the revision UNINSTALLED, after which install or installDev may run again.
	 */
	public void uninstall() throws RevisionException {
		if (!REVISION_STATUS.INSTALLED.equals(currentStatus))
			throw new RevisionIllegalTransition(applicationName, version, revisionNumber, currentStatus, REVISION_STATUS.UNINSTALLED);
		try {
			ArtifactService artifactService = OSGIUtils.services().ofClass(ArtifactService.class).waitService(2000).get();
			if (artifactService == null)
				throw new IllegalArgumentException("ArtifactService not available");
			CellarSequenceManager sequenceManager = OSGIUtils.services().ofClass(CellarSequenceManager.class).waitService(2000).get();
			if (sequenceManager == null)
				throw new IllegalArgumentException("CellarSequenceManager not available");
			String sequenceId = applicationContent.getDescriptor().getFeatures().mavenLocation;
			
			{
				FeaturesInstaller installer = artifactService.installers().cluster().typed(FeaturesInstaller.class).refresh().inSequence(sequenceId);
				installer.setSourceLocation(applicationContent.getDescriptor().getFeatures().getFullTargetLocation());
				// Same rule as in install: a repository failure without an error does not stop the
				// feature step.
				InstallationResult result = installer.uninstall();
				if (!result.isSuccessful()) {
					if (result.getError() != null) {
						sendSequence(sequenceManager, sequenceId);
						throw new Exception(result.getMessage(), result.getError());
					}
				}
			}
			{
				FeatureInstaller installer = artifactService.installers().cluster().typed(FeatureInstaller.class);
				String version = ArtifactCoordinates.fromUrl(applicationContent.getDescriptor().getFeatures().mavenLocation).getVersion();
				InstallationResult featureResult = installer.inSequence(sequenceId).feature(applicationContent.getDescriptor().getFeatures().getId()).version(version).noRefresh().uninstall();
				sendSequence(sequenceManager, sequenceId);
				if (!featureResult.isSuccessful()) {
					//TODO output all broken features subResults
					InstallationResult firstFailedSubresult = null;
					for (InstallationResult res: featureResult.getSubResults()) {
						if (res.isSuccessful())
							continue;
						firstFailedSubresult = res;
						break;
					}
					if (firstFailedSubresult == null)
						throw new Exception("Feature uninstallation failed");
					if (firstFailedSubresult.getError() != null)
						throw new Exception("Feature uninstallation failed: ["+(firstFailedSubresult.getObject() != null ? firstFailedSubresult.getObject().toString() : "unknown")+"]", firstFailedSubresult.getError());
					throw new Exception("Feature uninstallation failed: ["+(firstFailedSubresult.getObject() != null ? firstFailedSubresult.getObject().toString() : "unknown")+"]");
				} else {
					List<String> failedfeatures = new ArrayList<>();
					for (InstallationResult res: featureResult.getSubResults()) {
						if (res.isSuccessful())
							continue;
						if (res.getObject() != null)
							failedfeatures.add(res.getObject().toString());
						else
							failedfeatures.add("unknown_"+failedfeatures.size());
					}
					if (!failedfeatures.isEmpty()) {
						throw new Exception("Feature uninstallation failed: ["+failedfeatures.stream().collect(Collectors.joining(","))+"]");
					}
				}
				
			}
			
		} catch(RevisionException rethrow) {
			throw rethrow;
		} catch (Exception e) {
			throw new RevisionCausedException(applicationName, e, version, revisionNumber);
		}		
			
		currentStatus = REVISION_STATUS.UNINSTALLED;
		adapter.updateStatus(currentStatus);
	}
	
	
	
	/**
	 * Returns the requirements not met, in descriptor order; an empty list means the revision may
	 * be installed.
	 */
	protected List<ApplicationRequirement> checkRequirements() {
		List<ApplicationRequirement> result = new ArrayList<ApplicationRequirement>();
		for (ApplicationRequirement req: applicationContent.getDescriptor().getRequirements()) {
			if (!checkRequirement(req))
				result.add(req);
		}
		return result;
	}

	/**
	 * Only OBJECT and RESOURCE requirements are looked up by id through ServiceHelper; any other
	 * type counts as met.
	 */
	protected boolean checkRequirement(ApplicationRequirement req) {
		if (ITEM_TYPE.OBJECT.equals(req.getType()))
			return ServiceHelper.getInstance().objectExists(req.getId());
		if (ITEM_TYPE.RESOURCE.equals(req.getType()))
			return ServiceHelper.getInstance().resourceExists(req.getId());
		return true;
	}

	/**
	 * Order matters: the features file is rendered from the descriptor, so component coordinates
	 * must carry the revision qualifier first.
	 */
	public void update() throws Exception {
		updateComponentVersions();		
		updateFeatures();
	}
	
	/**
	 * Rewrites the Maven and target locations of revisionable components in the descriptor itself,
	 * so that their qualifier names this revision. The features component is among the candidates.
	 * Components whose id matches no revisionable item are left alone.
	 */
	protected void updateComponentVersions() throws Exception {
		List<ApplicationComponent> components = new ArrayList<ApplicationComponent>();
		components.add(applicationContent.getDescriptor().features);
		components.addAll(applicationContent.getDescriptor().getComponents());
		List<String> revisionableIds = applicationContent.getItems().stream()
				.filter(item -> item.isRevisionable())
				.map(item -> item.getId())
				.collect(Collectors.toList());
				
		for (ApplicationComponent component: components) {
			if (!revisionableIds.contains(component.id))
				continue;
			ArtifactCoordinates coordinates = ArtifactCoordinates.fromUrl(component.mavenLocation);
			// Zero-padded to three digits: revision 7 gives REV_007, revision 42 gives REV_042,
			// and 1234 stays REV_1234.
			coordinates.qualifier(String.format("REV_%03d", revisionNumber));
			component.mavenLocation = coordinates.toMavenString();
			
			coordinates = ArtifactCoordinates.fromUrl(component.targetLocation);
			// A target location that does not parse as coordinates is kept as is, while the Maven
			// location above has already been rewritten.
			if (coordinates == null)
				continue;
			coordinates.qualifier(String.format("REV_%03d", revisionNumber));
			component.targetLocation = coordinates.toMavenString();
		}
	}
	
	/**
	 * Renders the features file with the 'applications.builder.features' template and writes it
	 * through the adapter at the features component's internal location.
	 */
	protected void updateFeatures() throws Exception {
		Template template = ServiceHelper.getInstance().getTemplateService().getTemplateById("applications.builder.features");
		@SuppressWarnings({ "rawtypes", "unchecked" })
		TemplateAwareGenerator generator = GeneratorFactory.createGenerator(template);
		if (generator == null)
			throw new IllegalArgumentException("Generator not defined for 'applications.builder.features'");
		ApplicationFeatures features = applicationContent.getDescriptor().getFeatures();
		ArtifactCoordinates coord = ArtifactCoordinates.fromUrl(features.mavenLocation);
		// For group g, artifact a and version 1.0-2 this gives repoName g.a-1.0-2 and featureName
		// g.a. featureVersion is 1.0.2, because every '-' in the version becomes '.'.
		String repoName = String.format("%s.%s-%s", coord.getGroupId(), coord.getArtifactId(), coord.getVersion());
		String featureName = String.format("%s.%s", coord.getGroupId(), coord.getArtifactId());
		String featureVersion = coord.getVersion().replace('-', '.');;
		
		Map<String,Object> params = new HashMap<>();
		params.put("descriptor", applicationContent.getDescriptor());
		params.put("repoName", repoName);
		params.put("featureName", featureName);
		params.put("featureVersion", featureVersion);
		// The revision number is passed to the template as a string, not an int.
		params.put("revisionNumber", ""+revisionNumber);
		Generated generated = generator.generate(template, params);
		if (generated == null || generated.getObject() == null)
			throw new IllegalArgumentException("Generated features is null");
		// getBytes() with no charset argument uses the platform default encoding.
		try(ByteArrayInputStream bis = new ByteArrayInputStream(generated.getObject().toString().getBytes())) {
			adapter.writeItem(features.internalLocation, bis);
		}
	}	
	
	/**
	 * Sends the cluster sequence recorded under the id without waiting for its last event, and
	 * releases it.
	 */
	protected static void sendSequence(CellarSequenceManager sequenceManager, String sequenceId) {
		sequenceManager.getSequence(sequenceId).getEvent().setWaitLast(false);
		sequenceManager.produceSequence(sequenceId);
		sequenceManager.releaseSequence(sequenceId);
	}

	/**
	 * Persistence for a revision: it supplies the revision number and starting status, stores each
	 * new status, and writes item content by internal location.
	 */
	public interface RevisionHelperAdapter {
		public REVISION_STATUS getCurrentStatus();
		public void updateStatus(REVISION_STATUS status);
		public int getRevisionNumber();
		public void writeItem(String location, InputStream stream) throws Exception;
	}

}
