/*
 * Reads a built application archive as a zip stream in one pass. The descriptor must be the first
 * entry; it is parsed from JSON and checked by the storage, which then creates the version and
 * gives the content adapter to fill. Every later file entry whose name matches a component's
 * internal location becomes an item of that component, and any other file entry becomes a
 * resource.
 */
package ru.alrevia.platform.integration.applications.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.Gson;

import ru.alrevia.platform.integration.applications.ApplicationStorage;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationComponent;
import ru.alrevia.platform.integration.applications.descriptor.ApplicationDescriptor;
import ru.alrevia.platform.integration.applications.exceptions.ApplicationDescriptorNotFound;

/**
 * The application archive that a project build gives (see ApplicationBuilder): a zip whose first
 * entry is DESCRIPTOR_ENTRY, then one entry per component at its internal location, then the
 * resources.
 */
public class ExportImportHelper {

	public static final String DESCRIPTOR_ENTRY = "descriptor.json";

	/**
	 * One shared Gson instance for all imports; Gson instances are thread-safe.
	 */
	protected static final Gson GSON = new Gson();

	/**
	 * Reads an archive into a storage: the descriptor, the items of its components and the other
	 * entries as resources.
	 */
	public static class ApplicationImporter {

		protected final StorageImportAdapter importAdapter;
		/**
		 * Set during executeImport and null before it; it stays set even when the import fails
		 * after parsing.
		 */
		protected ApplicationDescriptor applicationDescriptor;

		public ApplicationImporter(StorageImportAdapter importAdapter) {
			this.importAdapter = importAdapter;
		}

		public void executeImport(ApplicationStorage.ApplicationImportContent content) throws Exception {
			try (InputStream is = content.getInputStream(); ZipInputStream zis = new ZipInputStream(is)) {
				ZipEntry entry = zis.getNextEntry();
				// An empty archive or one with any other first entry is refused; the name given is
				// "unknown" because the descriptor holding the real name has not been read.
				if (entry == null || !DESCRIPTOR_ENTRY.equals(entry.getName())) {
					throw new ApplicationDescriptorNotFound("unknown");
				}
				// readAllBytes on a ZipInputStream reads only the current entry, here the JSON
				// descriptor decoded as UTF-8.
				applicationDescriptor = GSON.fromJson(new String(zis.readAllBytes(), "UTF-8"), ApplicationDescriptor.class);
				// The check runs before the content adapter is requested, so a refused descriptor
				// leaves nothing created in the storage.
				importAdapter.checkDescriptor(applicationDescriptor);
				StorageApplicationContentAdapter contentAdapter = importAdapter
						.getContentAdapter(applicationDescriptor.name, applicationDescriptor);
				// Maps each internal location to its component, the features component included;
				// when two components share a location, the one put later wins.
				Map<String, ApplicationComponent> components = new HashMap<>();
				if (applicationDescriptor.features != null) {
					components.put(applicationDescriptor.features.internalLocation, applicationDescriptor.features);
				}
				for (ApplicationComponent component : applicationDescriptor.getComponents()) {
					components.put(component.internalLocation, component);
				}
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.isDirectory()) {
						continue;
					}
					// Each entry is buffered whole in memory before it is written to the storage.
					byte[] data = zis.readAllBytes();
					ApplicationComponent component = components.get(entry.getName());
					if (component != null) {
						contentAdapter.createItem(component).write(new ByteArrayInputStream(data));
					} else {
						// A file entry matching no component location, e.g. a resource file
						// shipped next to the items, is stored as a resource under its zip entry
						// name.
						contentAdapter.createResource(entry.getName(), new ByteArrayInputStream(data));
					}
				}
			}
		}

		public ApplicationDescriptor getApplicationDescriptor() {
			return applicationDescriptor;
		}
	}
}
