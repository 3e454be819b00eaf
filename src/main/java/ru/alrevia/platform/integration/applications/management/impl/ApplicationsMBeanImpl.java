/*
 * Exposes the application manager over JMX as a singleton DS component registered under the
 * main-module object name. Operations resolve their target through getApplication, getVersion and
 * getRevision, which turn a missing application, version or revision into a specific exception,
 * and then delegate to the storage, version or revision. Listings are returned as lists of
 * string-keyed maps, while readAsTree returns JSON text. The configuration operations read a
 * CONFIG item's content as a properties file, change it and write it back through the revision's
 * storage adapter at the item's location.
 */
package ru.alrevia.platform.integration.applications.management.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.management.DynamicMBean;
import javax.management.MBeanRegistration;
import javax.management.NotCompliantMBeanException;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ServiceScope;

import ru.alrevia.esb.platform.base.management.core.api.AnnotatedMBean;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.AlreviaApplicationRevision;
import ru.alrevia.platform.integration.applications.AlreviaApplicationVersion;
import ru.alrevia.platform.integration.applications.ApplicationItem;
import ru.alrevia.platform.integration.applications.ApplicationManager;
import ru.alrevia.platform.integration.applications.ApplicationStorage;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationRequirement;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationNotFoundException;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationVersionException;
import ru.alrevia.platform.integration.applications.exceptions.RevisionNotFound;
import ru.alrevia.platform.integration.applications.impl.ServiceHelper;
import ru.alrevia.platform.integration.applications.management.ApplicationsMBean;

/**
 * The applications imported into the storages of the application manager: import, versions and
 * the revision lifecycle. Configurations of a revision are its CONFIG items, read and written as
 * properties files.
 */
@Component(service = { DynamicMBean.class, ApplicationsMBean.class, MBeanRegistration.class }, immediate = true,
		scope = ServiceScope.SINGLETON, property = { "jmx.objectname=" + ApplicationsMBean.Q_MAIN_MODULE_S })
public class ApplicationsMBeanImpl extends AnnotatedMBean<ApplicationsMBean> implements ApplicationsMBean {

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	ApplicationManager applicationManager;

	@Reference(cardinality = ReferenceCardinality.OPTIONAL, policy = ReferencePolicy.DYNAMIC)
	volatile ConfigurationAdmin configurationAdmin;

	public ApplicationsMBeanImpl() throws NotCompliantMBeanException {
		// AnnotatedMBean builds the MBean interface from ApplicationsMBean.
		super(ApplicationsMBean.class);
	}

	@Override
	public String readAsTree() throws Exception {
		// Builds nested nodes: storage, application, version and revision, each with a title, and
		// children on every level but the last, where revisions carry a status instead. For
		// example, one storage s holding app 1.0 with installed revision 1 gives
		// [{"title":"s","children":[{"title":"app","children":[{"title":"1.0","children":[{"title":"1","status":"INSTALLED"}]}]}]}],
		// with key order left to the hash maps.
		final String TITLE = "title";
		final String CHILDREN = "children";
		List<Map<String, Object>> result = new ArrayList<>();
		// Only the active storages appear in the tree.
		for (ApplicationStorage storage : applicationManager.getActiveStorages()) {
			Map<String, Object> storageMap = new HashMap<>();
			storageMap.put(TITLE, storage.getName());
			storageMap.put(CHILDREN, storage.getApplications().stream().map(application -> {
				Map<String, Object> applicationMap = new HashMap<>();
				applicationMap.put(TITLE, application.getName());
				applicationMap.put(CHILDREN, application.getVersions().stream().map(version -> {
					Map<String, Object> versionMap = new HashMap<>();
					versionMap.put(TITLE, version.getVersionNumber());
					versionMap.put(CHILDREN, version.getRevisions().stream().map(revision -> {
						Map<String, Object> revisionMap = new HashMap<>();
						// The number is turned into a string so that every title is a string.
						revisionMap.put(TITLE, "" + revision.getRevisionNumber());
						revisionMap.put("status", revision.getStatus().toString());
						return revisionMap;
					}).collect(Collectors.toList()));
					return versionMap;
				}).collect(Collectors.toList()));
				return applicationMap;
			}).collect(Collectors.toList()));
			result.add(storageMap);
		}
		return JSONUtils.GSON.toJson(result);
	}

	@Override
	public void importFromRepository(String storage, String mavenUrl) throws Exception {
		// The lambda defers opening the URL until the storage reads the archive.
		applicationManager.getStorage(storage).createApplication(() -> new URL(mavenUrl).openStream());
	}

	@Override
	public void importFromBase64String(String storage, String fileContentBase64String) throws Exception {
		// The whole archive is decoded in memory first, and invalid Base64 throws
		// IllegalArgumentException before the storage is touched.
		byte[] data = Base64.getDecoder().decode(fileContentBase64String);
		applicationManager.getStorage(storage).createApplication(() -> new ByteArrayInputStream(data));
	}

	@Override
	public void removeApplication(String storage, String applicationName) throws Exception {
		ApplicationStorage applicationStorage = applicationManager.getStorage(storage);
		applicationStorage.removeApplication(applicationStorage.getApplication(applicationName));
	}

	@Override
	public List<Map<String, Object>> listApplicationItems(String storage, String applicationName, String applicationVersion)
			throws Exception {
		// One map per descriptor item; component is null for items that got no component at build
		// time.
		return getVersion(storage, applicationName, applicationVersion).getDescriptor().getItems().stream().map(item -> {
			Map<String, Object> itemMap = new HashMap<>();
			itemMap.put("id", item.getId());
			itemMap.put("type", item.getType().toString());
			itemMap.put("component", item.getComponentId());
			return itemMap;
		}).collect(Collectors.toList());
	}

	@Override
	public List<Map<String, Object>> listApplicationRequirements(String storage, String applicationName,
			String applicationVersion) throws Exception {
		return getVersion(storage, applicationName, applicationVersion).getDescriptor().getRequirements().stream()
				.map(requirement -> {
					Map<String, Object> requirementMap = new HashMap<>();
					requirementMap.put("id", requirement.getId());
					requirementMap.put("type", requirement.getType().toString());
					requirementMap.put("scope", requirement.getScope().toString());
					// status is a Boolean, checked against this node at the time of the call.
					requirementMap.put("status", isSatisfied(requirement));
					return requirementMap;
				}).collect(Collectors.toList());
	}

	// Objects and resources are checked for existence on this node; requirements of any other type
	// count as satisfied.
	protected boolean isSatisfied(ApplicationRequirement requirement) {
		if (AlreviaApplication.ITEM_TYPE.OBJECT.equals(requirement.getType()))
			return ServiceHelper.getInstance().objectExists(requirement.getId());
		if (AlreviaApplication.ITEM_TYPE.RESOURCE.equals(requirement.getType()))
			return ServiceHelper.getInstance().resourceExists(requirement.getId());
		return true;
	}

	/**
	 * "last": the highest revision number; "installed": the number of the installed revision, or
	 * an empty string.
	 */
	@Override
	public Map<String, String> readApplicationVersionLastAndInstalledRevision(String storage, String applicationName,
			String applicationVersion) throws Exception {
		// For example, revisions 1, 2 and 3 with 2 installed give last "3" and installed "2"; with
		// no revisions, last is "0" and installed is "".
		List<AlreviaApplicationRevision> revisions = getVersion(storage, applicationName, applicationVersion).getRevisions();
		Map<String, String> result = new HashMap<>();
		result.put("last", "" + revisions.stream().mapToInt(AlreviaApplicationRevision::getRevisionNumber).max().orElse(0));
		result.put("installed", revisions.stream()
				.filter(r -> AlreviaApplicationRevision.REVISION_STATUS.INSTALLED.equals(r.getStatus()))
				.map(r -> "" + r.getRevisionNumber()).findFirst().orElse(""));
		return result;
	}

	@Override
	public List<String> readApplicationItemTypes() {
		// The enum constant names, in declaration order.
		return Arrays.stream(AlreviaApplication.ITEM_TYPE.values()).map(Enum::toString).collect(Collectors.toList());
	}

	@Override
	public List<String> readApplicationItemScopes() {
		return Arrays.stream(AlreviaApplication.ITEM_SCOPE.values()).map(Enum::toString).collect(Collectors.toList());
	}

	@Override
	public void removeVersion(String storage, String applicationName, String versionToRemove) throws Exception {
		getApplication(storage, applicationName).removeVersion(versionToRemove);
	}

	@Override
	public void createRevision(String storage, String applicationName, String applicationVersion, int prototypeRevision)
			throws Exception {
		// The prototype revision number is passed on unchanged; what the version does with it is
		// up to the version.
		getVersion(storage, applicationName, applicationVersion).createRevision(prototypeRevision);
	}

	@Override
	public void configureRevision(String storage, String applicationName, String applicationVersion,
			String applicationVersionRevision) throws Exception {
		// This method and the three that follow only resolve the revision and call the matching
		// lifecycle step; rules on the order of steps are left to the revision.
		getRevision(storage, applicationName, applicationVersion, applicationVersionRevision).configure();
	}

	@Override
	public void deployRevision(String storage, String applicationName, String applicationVersion,
			String applicationVersionRevision) throws Exception {
		getRevision(storage, applicationName, applicationVersion, applicationVersionRevision).deploy();
	}

	@Override
	public void installRevision(String storage, String applicationName, String applicationVersion,
			String applicationVersionRevision) throws Exception {
		getRevision(storage, applicationName, applicationVersion, applicationVersionRevision).install();
	}

	@Override
	public void uninstallRevision(String storage, String applicationName, String applicationVersion,
			String applicationVersionRevision) throws Exception {
		getRevision(storage, applicationName, applicationVersion, applicationVersionRevision).uninstall();
	}

	@Override
	public String readRevisionStatus(String storage, String applicationName, String applicationVersion,
			String applicationVersionRevision) throws Exception {
		return getRevision(storage, applicationName, applicationVersion, applicationVersionRevision).getStatus().toString();
	}

	@Override
	public List<Map<String, String>> listRevisionConfigurations(String storage, String applicationName,
			String applicationVersion, String applicationVersionRevision) throws Exception {
		// Lists the descriptor's config components with their id and full target location, not the
		// revision's items.
		return getRevision(storage, applicationName, applicationVersion, applicationVersionRevision).getDescriptor()
				.getConfigComponents().stream().map(component -> {
					Map<String, String> configMap = new HashMap<>();
					configMap.put("id", component.getId());
					configMap.put("location", component.getFullTargetLocation());
					return configMap;
				}).collect(Collectors.toList());
	}

	@Override
	public Map<String, Object> readRevisionConfiguration(String storage, String applicationName, String applicationVersion,
			String applicationVersionRevision, String configId) throws Exception {
		Properties properties = readConfig(getRevision(storage, applicationName, applicationVersion, applicationVersionRevision), configId);
		Map<String, Object> result = new LinkedHashMap<>();
		// Keys are sorted and the LinkedHashMap keeps that order; for example, keys port and host
		// come back as host, port.
		properties.stringPropertyNames().stream().sorted().forEach(key -> result.put(key, properties.getProperty(key)));
		return result;
	}

	/**
	 * Takes the values of the keys the configuration has from the configuration of the same PID
	 * on this node.
	 */
	@Override
	public void fillInRevisionConfigurationWithLocalValues(String storage, String applicationName,
			String applicationVersion, String applicationVersionRevision, String configId) throws Exception {
		AlreviaApplicationRevision revision = getRevision(storage, applicationName, applicationVersion, applicationVersionRevision);
		Properties properties = readConfig(revision, configId);
		// Read once so that the null check and the call use the same service even if it is unbound
		// meanwhile.
		ConfigurationAdmin admin = configurationAdmin;
		// The PID is placed unchanged into the LDAP filter; listConfigurations returns null when
		// nothing matches.
		Configuration[] configurations = admin == null ? null : admin.listConfigurations("(service.pid=" + configId + ")");
		// With no admin service or no local configuration, nothing is changed and nothing is
		// written.
		if (configurations == null || configurations.length == 0) {
			return;
		}
		// Only the first matching configuration is used.
		Dictionary<String, Object> local = configurations[0].getProperties();
		for (Enumeration<String> keys = local.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			// Keys the revision's configuration lacks are not added; values become strings, for
			// example an Integer 8080 becomes "8080".
			if (properties.containsKey(key)) {
				properties.setProperty(key, String.valueOf(local.get(key)));
			}
		}
		writeConfig(revision, configId, properties);
	}

	@Override
	public void saveRevisionConfiguration(String storage, String applicationName, String applicationVersion,
			String applicationVersionRevision, String configId, Map<String, Object> properties) throws Exception {
		AlreviaApplicationRevision revision = getRevision(storage, applicationName, applicationVersion, applicationVersionRevision);
		// Merges into the stored configuration: given keys are overwritten or added, and no key is
		// removed.
		Properties config = readConfig(revision, configId);
		// A null value is stored as the string "null".
		properties.forEach((key, value) -> config.setProperty(key, String.valueOf(value)));
		writeConfig(revision, configId, config);
	}

	protected ApplicationItem getConfigItem(AlreviaApplicationRevision revision, String configId) {
		// Matches any revision item by id, not only CONFIG items; no match gives
		// IllegalArgumentException.
		return revision.getItems().stream().filter(item -> item.getId().equals(configId)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Configuration [" + configId + "] not found"));
	}

	protected Properties readConfig(AlreviaApplicationRevision revision, String configId) throws Exception {
		Properties properties = new Properties();
		try (InputStream is = getConfigItem(revision, configId).getInputStream()) {
			// Properties.load on a stream reads ISO 8859-1 with escapes.
			properties.load(is);
		}
		return properties;
	}

	protected void writeConfig(AlreviaApplicationRevision revision, String configId, Properties properties) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// store writes a date comment line and the keys in hash-table order, so comments and key
		// order of the earlier content are not kept.
		properties.store(bos, null);
		// The new content goes to the storage adapter of the item's location, so the next
		// readConfig sees it.
		revision.adapt().getItemAdapter(getConfigItem(revision, configId).getLocation())
				.write(new ByteArrayInputStream(bos.toByteArray()));
	}

	protected AlreviaApplication getApplication(String storage, String applicationName) throws Exception {
		// The storage is used as returned by the manager; only a missing application is checked
		// here.
		AlreviaApplication application = applicationManager.getStorage(storage).getApplication(applicationName);
		if (application == null) {
			throw new ApplicationNotFoundException(applicationName);
		}
		return application;
	}

	protected AlreviaApplicationVersion getVersion(String storage, String applicationName, String applicationVersion)
			throws Exception {
		AlreviaApplicationVersion version = getApplication(storage, applicationName).getVersion(applicationVersion);
		if (version == null) {
			throw new ApplicationVersionException(applicationName, applicationVersion);
		}
		return version;
	}

	protected AlreviaApplicationRevision getRevision(String storage, String applicationName, String applicationVersion,
			String applicationVersionRevision) throws Exception {
		// A revision string that is not an integer, such as "2a", throws NumberFormatException
		// before any lookup.
		int number = Integer.parseInt(applicationVersionRevision);
		AlreviaApplicationRevision revision = getVersion(storage, applicationName, applicationVersion).getRevision(number);
		if (revision == null) {
			throw new RevisionNotFound(applicationName, applicationVersion, number);
		}
		return revision;
	}
}
