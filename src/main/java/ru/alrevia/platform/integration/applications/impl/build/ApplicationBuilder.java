/*
 * Turns the content of a project version into a zip archive in a temporary file and returns the
 * file's URL. build reads group, artifact id and version from the coordinates object that
 * getCoordinates hands out, so they have to be set on it first. build walks the items in the
 * content's insertion order: required items go to the requirements, and the rest go through
 * addComponent, which records each archive entry as a stream source to open later. The zip gets
 * the descriptor first, then the collected entries, with the features file last. After build,
 * getDescriptor returns the descriptor that was written, and clear deletes the file.
 */
package ru.alrevia.platform.integration.applications.impl.build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.core.artifact.ArtifactCoordinates;
import ru.alrevia.platform.integration.applications.AlreviaApplication;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationContentItem;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationFeatures;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationRequirement;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionCausedException;
import ru.alrevia.platform.integration.applications.exceptions.ProjectVersionException;
import ru.alrevia.platform.integration.applications.impl.ExportImportHelper;
import ru.alrevia.platform.integration.applications.impl.ServiceHelper;
import ru.alrevia.platform.integration.applications.impl.project.ApplicationProjectContentImpl;
import ru.alrevia.platform.integration.applications.impl.project.ApplicationProjectItemImpl;
import ru.alrevia.platform.integration.applications.impl.project.item.ObjectItemImpl;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;

/**
 * Builds the application archive of a project version (read back by ExportImportHelper): the
 * descriptor, the bundles of the included objects, the included resources and a Karaf features
 * file for them. Required items that are not ignored become the requirements.
 */
public class ApplicationBuilder {

	/**
	 * Serializes the descriptor into the archive's descriptor entry.
	 */
	protected static final Gson GSON = new Gson();

	protected final ApplicationProjectContentImpl content;
	/**
	 * Its group, artifact id and version name the archive, the Maven URLs and the feature; build
	 * only reads it.
	 */
	protected final ArtifactCoordinates coordinates = new ArtifactCoordinates();
	/**
	 * Created anew by each build; null before the first one.
	 */
	protected ApplicationDescriptor descriptor;
	/**
	 * Temporary archive of the last build, kept so that clear can delete it; null before a build
	 * and after clear.
	 */
	protected Path result;

	public ApplicationBuilder(ApplicationProjectContentImpl content) {
		this.content = content;
	}

	public ArtifactCoordinates getCoordinates() {
		return coordinates;
	}

	public ApplicationDescriptor getDescriptor() {
		return descriptor;
	}

	/**
	 * Any failure, including I/O while copying item streams, is rethrown as
	 * ProjectVersionCausedException with the name and version; if it comes after the temporary
	 * file is created, result already points at that file.
	 */
	public URL build() throws ProjectVersionException {
		String group = coordinates.getGroupId();
		String name = coordinates.getArtifactId();
		String version = coordinates.getVersion();
		try {
			descriptor = new ApplicationDescriptor();
			descriptor.name = name;
			descriptor.group = group;
			descriptor.version = version;
			// Epoch milliseconds as a decimal string.
			descriptor.buildOn = "" + Calendar.getInstance().getTimeInMillis();
			descriptor.buildBy = System.getProperty("user.name");
			// With group g, name app and version 1.0 this gives mvn:g/app/1.0/zip.
			descriptor.mavenUrl = String.format("mvn:%s/%s/%s/zip", group, name, version);
			descriptor.mavenAsset = coordinates.toAssetName();
			// Keyed by path inside the zip, in the order items were met; a second put for the same
			// path replaces the source but keeps the first position, so colocated objects of one
			// bundle yield a single jar entry.
			Map<String, InputStreamSource> entries = new LinkedHashMap<>();
			for (ApplicationProjectItemImpl item : content.getItemsMap().values()) {
				// A required item never enters the archive: unless ignored it becomes a
				// requirement, otherwise it is dropped, and in both cases the loop moves on.
				if (item.isRequired()) {
					if (!item.isIgnored()) {
						ApplicationRequirement requirement = new ApplicationRequirement();
						requirement.id = item.getId();
						requirement.type = item.getType();
						requirement.scope = item.getScope();
						descriptor.requirements.add(requirement);
					}
					continue;
				}
				// For items that are neither objects nor resources this is null, yet the item is
				// still listed, with a null componentId.
				ApplicationComponent component = addComponent(item, group, entries);
				ApplicationContentItem contentItem = new ApplicationContentItem();
				contentItem.id = item.getId();
				contentItem.type = item.getType();
				contentItem.componentId = component == null ? null : component.id;
				descriptor.items.add(contentItem);
			}
			ApplicationFeatures features = new ApplicationFeatures();
			// the feature of the generated features file: install and installDev name it by id
			features.id = group + "." + name;
			features.internalLocation = "features.xml";
			features.mavenLocation = String.format("mvn:%s/%s/%s/xml/features", group, name, version);
			features.targetLocation = features.mavenLocation;
			descriptor.features = features;
			// Built after the loop because the file lists the bundle components the loop added;
			// the repository is named g.app-1.0 and the feature g.app, and dashes in the version
			// become dots, so 1.0-SNAPSHOT gives 1.0.SNAPSHOT.
			byte[] featuresXml = FeaturesTemplate.featuresXml(descriptor, group + "." + name + "-" + version, group + "." + name,
					version.replace('-', '.')).getBytes(StandardCharsets.UTF_8);
			entries.put(features.internalLocation, () -> new ByteArrayInputStream(featuresXml));

			result = Files.createTempFile(name + "-" + version, ".zip");
			// Entry streams are opened only here, one at a time, and each is closed once copied
			// into the zip.
			try (OutputStream os = Files.newOutputStream(result); ZipOutputStream zos = new ZipOutputStream(os)) {
				zos.putNextEntry(new ZipEntry(ExportImportHelper.DESCRIPTOR_ENTRY));
				zos.write(GSON.toJson(descriptor).getBytes(StandardCharsets.UTF_8));
				for (Map.Entry<String, InputStreamSource> entry : entries.entrySet()) {
					zos.putNextEntry(new ZipEntry(entry.getKey()));
					try (InputStream is = entry.getValue().open()) {
						is.transferTo(zos);
					}
				}
			}
			return result.toUri().toURL();
		} catch (Exception e) {
			throw new ProjectVersionCausedException(name, version, e);
		}
	}

	/**
	 * Defers opening an entry's content until the entry is written, so bundle URLs and resources
	 * are read only while the zip is being filled.
	 */
	protected interface InputStreamSource {
		InputStream open() throws IOException;
	}

	/**
	 * Objects bring their bundle (one component per bundle), resources themselves.
	 */
	protected ApplicationComponent addComponent(ApplicationProjectItemImpl item, String group,
			Map<String, InputStreamSource> entries) throws IOException {
		ApplicationComponent component = new ApplicationComponent();
		// The component id and jar path come from the object's container, so objects in the same
		// container give the same id and the same path.
		if (item instanceof ObjectItemImpl) {
			AlreviaRuntimeObjectContainer container = ((ObjectItemImpl) item).getObject().getContainer();
			component.id = container.getName();
			component.type = AlreviaApplication.ITEM_TYPE.BUNDLE;
			component.internalLocation = "bundles/" + container.getName() + ".jar";
			component.mavenLocation = String.format("mvn:%s/%s/%s", group, container.getName(), container.getVersion());
			component.targetLocation = component.mavenLocation;
			// Written as the bundle's start-level in the features file.
			component.priority = 80;
			String url = container.getUrl();
			// The URL is captured now but opened only when the zip entry is written.
			entries.put(component.internalLocation, () -> new URL(url).openStream());
		} else if (AlreviaApplication.ITEM_TYPE.RESOURCE.equals(item.getType())) {
			AlreviaResourceService resourceService = ServiceHelper.getInstance().getAlreviaResourceService();
			AlreviaResource resource = resourceService.getResource(item.getId());
			// The id has the form protocol:path; for example, res:cfg/a.xml gives targetProtocol
			// res, targetLocation cfg/a.xml and the entry resources/cfg/a.xml.
			int colon = item.getId().indexOf(':');
			component.id = item.getId();
			component.type = AlreviaApplication.ITEM_TYPE.RESOURCE;
			component.internalLocation = "resources/" + item.getId().substring(colon + 1);
			component.targetProtocol = item.getId().substring(0, colon);
			component.targetLocation = item.getId().substring(colon + 1);
			entries.put(component.internalLocation, resource::getInputStream);
		} else {
			return null;
		}
		// Only the first component with a given id enters the descriptor; a later one with the
		// same id is still returned, so its content item points to the shared id.
		if (descriptor.getComponents().stream().noneMatch(c -> c.id.equals(component.id))) {
			descriptor.components.add(component);
		}
		return component;
	}

	/**
	 * Deletes the archive of the last build; the caller has copied it by then.
	 */
	public void clear() {
		if (result != null) {
			try {
				Files.deleteIfExists(result);
			} catch (IOException e) {
				// the temporary file stays
			}
			// Reset even when deletion failed, so a second clear does nothing.
			result = null;
		}
	}
}
