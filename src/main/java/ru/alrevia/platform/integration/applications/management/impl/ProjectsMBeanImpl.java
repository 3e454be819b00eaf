/*
 * Exposes JMX operations over the application projects held by the ApplicationManager's storages:
 * browsing them as a tree, listing and changing the items of a project version, working out what
 * else must go when items are removed, building, and exporting build results. Nearly every
 * operation resolves a storage, then a project, then a version through getProject and
 * getProjectVersion, and then delegates to that version or to the manager. Results are returned as
 * lists of string-keyed maps or as a JSON string. Listing items first re-checks each item against
 * the runtime object and resource services, and may mark it deleted, which changes the status
 * reported for it.
 */
package ru.alrevia.platform.integration.applications.management.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;
import javax.management.NotCompliantMBeanException;
import javax.ws.rs.NotFoundException;

import org.apache.commons.io.IOUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ServiceScope;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.objects.AlreviaObject;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.core.artifact.service.ArtifactService;
import ru.alrevia.platform.integration.applications.ApplicationManager;
import ru.alrevia.platform.integration.applications.ApplicationProjectItem;
import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProject;
import ru.alrevia.platform.integration.applications.AlreviaApplicationProjectVersion;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationRequirement;
import ru.alrevia.platform.integration.applications.impl.ServiceHelper;
import ru.alrevia.platform.integration.applications.impl.project.ApplicationProjectItemImpl;
import ru.alrevia.platform.integration.applications.impl.project.item.ObjectItemImpl;
import ru.alrevia.platform.integration.applications.item.project.AlreviaObjectItem;
import ru.alrevia.platform.integration.applications.management.ProjectsMBean;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;

/**
 * Published under three service interfaces, with the JMX object name carried as a service
 * property; immediate activation creates the singleton as soon as its references are satisfied.
 */
@Component(service= {DynamicMBean.class, ProjectsMBean.class, MBeanRegistration.class}, immediate=true, 
scope=ServiceScope.SINGLETON, property={"jmx.objectname=ru.alrevia.cicd:module=projects"})
public class ProjectsMBeanImpl extends AnnotatedMBean<ProjectsMBean> implements ProjectsMBean {
	
	// All four references are mandatory, so Declarative Services does not activate the component
	// until each service is bound, and the operations below can use these fields without null
	// checks.
	@Reference(cardinality=ReferenceCardinality.MANDATORY)
	public ApplicationManager applicationManager;
	
	@Reference(cardinality=ReferenceCardinality.MANDATORY)
	AlreviaRuntimeObjectService alreviaRuntimeObjectService;	
	
	@Reference(cardinality=ReferenceCardinality.MANDATORY)
	AlreviaResourceService alreviaResourceService;
	
	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	ArtifactService artifactService;
	
	// Passes the management interface to the AnnotatedMBean base class; construction can fail with
	// NotCompliantMBeanException.
	public ProjectsMBeanImpl() throws NotCompliantMBeanException {
		super(ProjectsMBean.class);
	}
	
	@Override
	public String readAsTree() {
		final String TITLE = "title";
		final String CHILDREN = "children";
		List<Map<String, Object>> projectStorages = new ArrayList<>();
		applicationManager.getActiveStorages().forEach(storage -> {
			Map<String, Object> projectStorage = new HashMap<>();
			projectStorage.put(TITLE, storage.getName());
			projectStorage.put(CHILDREN, storage.getProjects().stream().map(project -> {
				Map<String, Object> projectMap = new HashMap<>();
				projectMap.put(TITLE, project.getName());
				projectMap.put(CHILDREN, project.getVersions().stream().map(version -> {
					Map<String, Object> versionMap = new HashMap<>();
					versionMap.put(TITLE, version.getVersionNumber());
					if (version.isBuildAvailable()) {
						Map<String, Object> buildInfo = new HashMap<>(1);
						List<Map<String, Object>> buildInfoList = new ArrayList<>(1);
						buildInfo.put(TITLE, "build info");
						buildInfoList.add(buildInfo);
						versionMap.put(CHILDREN, buildInfoList);
					}
					return versionMap;
				}).collect(Collectors.toList()));
				return projectMap;
			}).collect(Collectors.toList()));
			projectStorages.add(projectStorage);
		});
		return JSONUtils.GSON.toJson(projectStorages);
	}
	
	@Override
	public List<Map<String, Object>> listProjectItems(String storage, String projectName, String projectVersion) {
		// checkState runs before getStatus for each item, so an item whose backing object or
		// resource has vanished is already flagged and reported as DELETED in the same call.
		return getProjectVersion(storage, projectName, projectVersion).getItems().stream().map(item -> {
			
			checkState(item);
			
			Map<String, Object> itemMap = new HashMap<>();
			itemMap.put("status", getStatus(item));
			itemMap.put("id", item.getId());
			itemMap.put("type", item.getType().toString());
			itemMap.put("scope", item.getScope().toString());
			itemMap.put("required", item.isRequired());
			itemMap.put("ignored", item.isIgnored());
			itemMap.put("deleted", item.isDeleted());

			// The cast relies on OBJECT items being AlreviaObjectItem; deleted object items are
			// left without displayName and runtimeType.
			if (AlreviaApplication.ITEM_TYPE.OBJECT.equals(item.getType()) && !item.isDeleted()) {
				itemMap.put("displayName", ((AlreviaObjectItem) item).getObject().getDisplayName());
				itemMap.put("runtimeType", ((AlreviaObjectItem) item).getObject().getType());
			}
			return itemMap;
		}).collect(Collectors.toList()); 
	}
	
	// Flags an item deleted when what it points to is gone: CONFIG and OBJECT items are looked up
	// as runtime objects by id, and RESOURCE items as resources, which also count as gone when
	// they no longer exist. Other types are untouched. It only ever sets the flag and never clears
	// it, it reaches the services through the ServiceHelper singleton rather than the injected
	// fields, and the cast requires the item to be an ApplicationProjectItemImpl.
	private void checkState(ApplicationProjectItem item) {
		switch (item.getType()) {
		case CONFIG:
		case OBJECT:
			AlreviaRuntimeObject runtimeObject = ServiceHelper.getInstance()
					.getAlreviaRuntimeObjectService().getRuntimeObject(item.getId());
			if (runtimeObject == null) {
				((ApplicationProjectItemImpl) item).setDeleted(true);
			}
			break;
		case RESOURCE:
			AlreviaResource alreviaResource = ServiceHelper.getInstance().getAlreviaResourceService().getResource(item.getId());
			if (alreviaResource == null || !alreviaResource.exists()) {
				((ApplicationProjectItemImpl) item).setDeleted(true);
			}
			break;
		default:
			break;
		}
	}
	
	// readProjectItemStatuses returns these names in declaration order; getStatus produces the
	// same strings.
	private static enum STATUS {
		INCLUDED,
		IGNORED,
		REQUIRED,
		GHOST,
		DELETED
	};
	
	@Override
	public List<String> readProjectItemStatuses() {
		return Arrays.stream(STATUS.values()).map(status -> status.toString()).collect(Collectors.toList());
	}
	
	// Precedence: deleted wins outright; otherwise required overrides ghost, giving IGNORED when
	// the item is also ignored and REQUIRED otherwise. A ghost that is not required gives GHOST,
	// and anything else gives INCLUDED. For example, ghost plus required plus not ignored gives
	// REQUIRED, and ignored but not required gives INCLUDED, because the ignored flag is read only
	// for required items.
	private String getStatus(ApplicationProjectItem item) {
		if (item.isDeleted()) {
			return STATUS.DELETED.toString();
		}
		String status = STATUS.INCLUDED.toString();
		if (item.isGhost()) {
			status = STATUS.GHOST.toString();
		}
		if (item.isRequired()) {
			if (item.isIgnored()) {
				status = STATUS.IGNORED.toString();
			} else {
				status = STATUS.REQUIRED.toString();
			}
		}
		return status;
	}
	
	@Override
	public void createProject(String projectName, String storage, String initialVersion) throws Exception {
		// Falls back to "1.0.0" when the caller's version fails CommonUtils.isValid. The manager
		// takes the storage first, which is the reverse of this method's parameter order.
		String version = CommonUtils.isValid(initialVersion) ? initialVersion : "1.0.0";
		applicationManager.createProject(storage, projectName, version);
	}
	
	@Override
	public void removeProject(String storage, String projectName) throws Exception {
		// The project is resolved through the same storage lookup before it is handed to that
		// storage for removal.
		applicationManager.getStorage(storage).removeProject(getProject(storage, projectName));
	}
	
	@Override
	public List<Map<String, String>> addObject(String storage, String projectName, String projectVersion, String objectId) {
		AlreviaRuntimeObject object = alreviaRuntimeObjectService.getRuntimeObject(objectId);
		getProjectVersion(storage, projectName, projectVersion)
			.addObject(object);
		return getRelatedObjects(object);
	}
	
	@Override
	public List<Map<String, String>> listObjects() {
		return alreviaRuntimeObjectService.getObjects().stream().map(object -> objectIntoMap(object))
				.collect(Collectors.toList());
	}
	
	@Override
	public List<Map<String, String>> getRelatedObjects(String objectId) {
		AlreviaRuntimeObject object = alreviaRuntimeObjectService.getRuntimeObject(objectId);
		return getRelatedObjects(object);
	}
	
	// Keeps only subordinate relations of type AGGREGATION whose target is not colocated with the
	// source object, and maps each target with objectIntoMap.
	private List<Map<String, String>> getRelatedObjects(AlreviaRuntimeObject object) {
		return object.getSubordRelations().stream().filter(
				relation -> AlreviaObject.OBJECT_RELATION.AGGREGATION.equals(relation.getType()) && !relation.getTarget().isColocatedWith(object))
				.map(relation -> {
					AlreviaRuntimeObject relatedObject = relation.getTarget();
					return objectIntoMap(relatedObject);
				}).collect(Collectors.toList());
	}
	
	// Shared object shape for every listing here: fullId, displayName and type.
	private Map<String, String> objectIntoMap(AlreviaRuntimeObject object) {
		Map<String, String> objectMap = new HashMap<>();
		objectMap.put("fullId", object.getObjectFullId());
		objectMap.put("displayName", object.getDisplayName());
		objectMap.put("type", object.getType());
		return objectMap;
	}
	
	@Override
	public void addResource(String storage, String projectName, String projectVersion, String location)
			throws Exception {
		addResource(getProjectVersion(storage, projectName, projectVersion), alreviaResourceService.getResource(location));
	}
	
	// Folders are expanded recursively through the resource service by URL, so nested folders are
	// flattened and only non-folder resources are added to the version. A null resource, whether
	// it is the top-level location or a child met during recursion, raises NotFoundException.
	private void addResource(AlreviaApplicationProjectVersion version, AlreviaResource resource) throws NotFoundException {
		if (resource != null) {
			if (resource.isFolder()) {
				for (AlreviaResource res: alreviaResourceService.getResources(resource.getURL())) {
					addResource(version, res);
				}
			} else {
				version.addResource(resource);	
			}
		} else {
			throw new NotFoundException("Cannot find the resource");
		}
	}
	
	@Override
	public void addItem(String storage, String projectName, String projectVersion, String itemId) throws Exception {
		// The item must already be among this version's items; when no item has that id, the call
		// does nothing. ignoreItem and removeItem follow the same pattern.
		ApplicationProjectItem projectItem = getProjectItem(storage, projectName, projectVersion, itemId);
		if (projectItem != null) {
			getProjectVersion(storage, projectName, projectVersion).addItem(projectItem);	
		}
	}
	
	@Override
	public void ignoreItem(String storage, String projectName, String projectVersion, String itemId) throws Exception {
		ApplicationProjectItem projectItem = getProjectItem(storage, projectName, projectVersion, itemId);
		if (projectItem != null) {
			getProjectVersion(storage, projectName, projectVersion).ignoreItem(projectItem);	
		}
	}
	
	@Override
	public void removeItem(String storage, String projectName, String projectVersion, String itemId) throws Exception {
		ApplicationProjectItem projectItem = getProjectItem(storage, projectName, projectVersion, itemId);
		if (projectItem != null) {
			getProjectVersion(storage, projectName, projectVersion).removeItem(projectItem);	
		}
	}
	
	@Override
	public void removeItems(String storage, String projectName, String projectVersion, List<String> itemIds) throws Exception {
		AlreviaApplicationProjectVersion version = getProjectVersion(storage, projectName, projectVersion);
		List<ApplicationProjectItem> itemsToRemove = version.getItems().stream().filter(item -> itemIds.contains(item.getId()))
				.collect(Collectors.toList());
		do {
			for (ApplicationProjectItem itemToRemove : itemsToRemove) {
				version.removeItem(itemToRemove);
			}
			itemsToRemove = version.getItems().stream().filter(item -> itemIds.contains(item.getId()))
				.collect(Collectors.toList());	
		} while (itemsToRemove.size() > 0);
	}
	
	@Override
	public List<Map<String, List<Map<String, String>>>> getRequiredForRemoval(String storage, 
			String projectName, String projectVersion, List<String> itemIds) throws Exception {
		AlreviaApplicationProjectVersion version = getProjectVersion(storage, projectName, projectVersion);
		return getRequiredForRemovalRecursive(version, itemIds);
	}
	
	// Each pass collects, for every requested item present in the version, the objects of the
	// items that require it plus, for object items, its colocated objects, minus objects already
	// requested. It records {itemId: [objects]} and recurses with the enlarged id list. Example:
	// removing A, where B requires A and C is colocated with A, gives {A:[B,C]}. The recursion on
	// [A,B,C] filters A's list to empty; if D requires B it adds {B:[D]}, and the result is
	// [{A:[B,C]},{B:[D]}].
	private List<Map<String, List<Map<String, String>>>> getRequiredForRemovalRecursive(AlreviaApplicationProjectVersion version, List<String> itemIds) throws Exception {
		List<ApplicationProjectItem> items = version.getItems().stream().filter(item -> itemIds.contains(item.getId()))
				.collect(Collectors.toList());
		List<Map<String, List<Map<String, String>>>> requiredForRemoval = new ArrayList<>();
		Set<String> extraIdsToRemoval = new HashSet<>();
		for (ApplicationProjectItem item : items) {
			// Every required-by item is cast to ObjectItemImpl, so items that require this one
			// must be object items.
			List<AlreviaRuntimeObject> requiredForRemovalUnfiltered = item.getRequiredBy().stream()
					.map(requiredByItem -> ((ObjectItemImpl) requiredByItem).getObject())
					.collect(Collectors.toList());
			if (item instanceof ObjectItemImpl) {
				requiredForRemovalUnfiltered.addAll(((ObjectItemImpl) item).getObject().getColocatedObjects());
			}
			if (!requiredForRemovalUnfiltered.isEmpty()) {
				// distinct() drops an object that appears both as a dependent and as a colocated
				// object, and the filter skips objects whose full id is already requested, so no
				// object is reported twice against the same item.
				List<AlreviaRuntimeObject> requiredForRemovalFiltered = requiredForRemovalUnfiltered.stream().distinct()
						.filter(collocatedObject -> !itemIds.contains(collocatedObject.getObjectFullId()))
						.collect(Collectors.toList());
				extraIdsToRemoval.addAll(requiredForRemovalFiltered.stream()
						.map(requiredForRemovalObject -> requiredForRemovalObject.getObjectFullId())
						.collect(Collectors.toSet()));
				if (!requiredForRemovalFiltered.isEmpty()) {
					Map<String, List<Map<String, String>>> element = new HashMap<>();
					element.put(item.getId(), requiredForRemovalFiltered.stream().map(requiredForRemovalObject -> 
						objectIntoMap(requiredForRemovalObject))
						.collect(Collectors.toList()));
					requiredForRemoval.add(element);
				}
			}
		}
		// The next pass only runs when new ids were found, and each pass adds only ids not yet in
		// the list.
		if (extraIdsToRemoval.size() > 0) {
			List<String> itemIdsToRemovalWithExtra = new ArrayList<>(itemIds);
			itemIdsToRemovalWithExtra.addAll(extraIdsToRemoval.stream().collect(Collectors.toList()));
			List<Map<String, List<Map<String, String>>>> requiredForRemovalExtra = getRequiredForRemovalRecursive(
					version, itemIdsToRemovalWithExtra);
			requiredForRemoval.addAll(requiredForRemovalExtra);
		}
		return requiredForRemoval;
	}
	
	@Override
	public void createVersion(String storage, String projectName, String createdVersion, String prototypeVersion) throws Exception {
		// With a valid prototype, the new version is created from that existing version; otherwise
		// it is created from scratch.
		if (CommonUtils.isValid(prototypeVersion)) {
			getProject(storage, projectName).createVersion(createdVersion, prototypeVersion);
		} else {
			getProject(storage, projectName).createVersion(createdVersion);
		}
	}
	
	@Override
	public void removeVersion(String storage, String projectName, String versionToRemove) {
		getProject(storage, projectName).removeVersion(versionToRemove);
	}

	@Override
	public void saveProjectVersion(String storage, String projectName, String projectVersion) {
		getProjectVersion(storage, projectName, projectVersion).save();
	}
	
	@Override
	public void buildProjectVersion(String storage, String projectName, String projectVersion) throws Exception {
		getProjectVersion(storage, projectName, projectVersion).build();
	}

	@Override
	public List<Map<String, String>> listBuiltProjectItems(String storage, String projectName, String projectVersion) {
		// Reads from the version's build info rather than its live items, so it reflects the last
		// build.
		return getProjectVersion(storage, projectName, projectVersion).getBuildInfo().getItems().stream().map(item -> {
			Map<String, String> itemMap = new HashMap<>();
			itemMap.put("id", item.getId());
			itemMap.put("type", item.getType().toString());
			itemMap.put("component", item.getComponentId());
			return itemMap;
		}).collect(Collectors.toList());
	}
	
	@Override
	public List<Map<String, Object>> listBuiltProjectRequirements(String storage, String projectName,
			String projectVersion) {
		// The status of each requirement is evaluated live by checkRequirement when this is
		// called, not taken from the build.
		return getProjectVersion(storage, projectName, projectVersion).getBuildInfo().getRequirements().stream()
				.map(requirement -> {
					Map<String, Object> requirementMap = new HashMap<>();
					requirementMap.put("id", requirement.getId());
					requirementMap.put("type", requirement.getType().toString());
					requirementMap.put("scope", requirement.getScope().toString());
					requirementMap.put("status", checkRequirement(requirement));
					return requirementMap;
				}).collect(Collectors.toList());
	}
	
	// CONFIG and BUNDLE requirements, and any other type, always count as satisfied. OBJECT needs
	// an existing runtime object that is not a ghost, and RESOURCE needs a resource that exists.
	// Unlike checkState, this uses the injected services.
	private boolean checkRequirement(ApplicationRequirement requirement) {
		switch (requirement.type) {
			case CONFIG:
			case BUNDLE:
				return true;				
			case OBJECT:
				AlreviaRuntimeObject runtimeObject = alreviaRuntimeObjectService.getRuntimeObject(requirement.id);
				return runtimeObject != null && !runtimeObject.isGhost();
			case RESOURCE:
				AlreviaResource alreviaResource = alreviaResourceService.getResource(requirement.id);
				return alreviaResource != null && alreviaResource.exists();
			default:
				return true;
		}
	}
	
	@Override
	public List<Map<String, String>> listBuiltProjectComponents(String storage, String projectName,
			String projectVersion) {
		return getProjectVersion(storage, projectName, projectVersion).getBuildInfo().getComponents().stream().map(component -> {
			Map<String, String> componentMap = new HashMap<>();
			componentMap.put("id", component.getId()); 
			componentMap.put("type", component.getType().toString());
			// Priority is stringified because the map holds only strings.
			componentMap.put("priority", String.valueOf(component.getPriority()));
			return componentMap;
		}).collect(Collectors.toList());
	}
	
	@Override
	public String readMavenUrl(String storage, String projectName, String projectVersion) {
		AlreviaApplicationProjectVersion version = getProjectVersion(storage, projectName, projectVersion);
		// Returns null when the version has no build available.
		if (version.isBuildAvailable()) {
			return version.getBuildInfo().getMavenUrl();
		} else {
			return null;
		}
	}
	
	@Override
	public List<String> listRepositories() {
		return artifactService.getRepositories().stream().map(repository -> repository.getName()).collect(Collectors.toList());
	}
	
	@Override
	public void exportToRepository(String storage, String projectName, String projectVersion, String repositoryName) throws Exception {
		applicationManager.exportToRepository(getProjectVersion(storage, projectName, projectVersion), repositoryName);
	}
	
	@Override
	public String exportToFile(String storage, String projectName, String projectVersion) throws Exception {
		// Opens the build URL, reads the whole artifact into memory and returns it as one Base64
		// string; try-with-resources closes the stream even if reading fails.
		try (InputStream is = getProjectVersion(storage, projectName, projectVersion).getBuildUrl().openConnection().getInputStream()) {
			return Base64.getEncoder().encodeToString(readFromStream(is));
		}
	}
	
	// Copies the stream to the end into a byte array; any IOException from the copy reaches the
	// caller unchanged.
	private byte[] readFromStream(InputStream stream) throws IOException {
		try {
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				IOUtils.copy(stream, baos);
				return baos.toByteArray();
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	// The storage lookup, then the project lookup, is the base of every operation that takes a
	// storage and a project name.
	private AlreviaApplicationProject getProject(String storage, String projectName) {
		return applicationManager.getStorage(storage).getProject(projectName);
	}
	
	private AlreviaApplicationProjectVersion getProjectVersion(String storage, String projectName, String projectVersion) {
		return getProject(storage, projectName).getVersion(projectVersion);
	}

	// Returns the first version item whose id equals itemId, or null; the item operations treat
	// null as nothing to do.
	private ApplicationProjectItem getProjectItem(String storage, String projectName, String projectVersion, String itemId) {
		return getProjectVersion(storage, projectName, projectVersion).getItems().stream()
				.filter(item -> item.getId().equals(itemId))
				.findFirst()
				.orElse(null);
	}
	
}
