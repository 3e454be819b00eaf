/*
 * Keeps the catalogue of component libraries in libraries.json, read and written through the
 * resource provider selected by protocol=component-library. On activation, load reads the file
 * into a Libraries map. If the file is absent, load creates an empty map and saves it. addLibrary
 * takes a ProvidedLibraryDescriptor and does four things in order: it copies the bundle's library
 * files under the library name, records the library with the bundle's last-modified time, rewrites
 * libraries.json, and then calls every registered StorageListener. getLibraries exposes the stored
 * entries as ComponentLibrary views.
 */
package ru.alrevia.platform.routes.design.library.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.JSONUtils;
import ru.alrevia.platform.routes.design.library.ComponentLibrary;

/**
 * Component libraries storage
 *
 */
@Component(service = ComponentLibraryStorage.class, immediate = true)
public class ComponentLibraryStorage {
	
	private static final Logger LOG = LoggerFactory.getLogger(ComponentLibraryStorage.class); 
	
	protected static final String PROVIDER_FILTER = "(protocol=component-library)";
	
	public static final String LIBRARY_DESCRIPTOR_NAME = "library.json";
	
	protected static final String LIBRARIES_RESOURCE = "libraries.json";
	
	/**
	 * Mandatory reference, so the component activates only once a matching provider is bound;
	 * loading, saving and uploads all go through it.
	 */
	@Reference(cardinality = ReferenceCardinality.MANDATORY, target = PROVIDER_FILTER) 
	AlreviaResourceProvider resourceProvider;

	protected BundleContext bundleContext;
	
	protected AlreviaResource librariesResource;
	protected Libraries libraries;

	/**
	 * Serialises the upload, update and save sequence inside addLibrary, which is also
	 * synchronized on this instance.
	 */
	protected Object librariesLock = new Object();
	
	@Activate
	public void activate(ComponentContext componentContext) {
		this.bundleContext = componentContext.getBundleContext();
		// The catalogue is loaded at activation so getLibraries and addLibrary find a populated
		// map.
		reload();
	}
	
	@Deactivate
	public void deactivate() {
	}

	protected void load() {
		librariesResource = resourceProvider.getResource(LIBRARIES_RESOURCE);
		// A missing file yields an empty catalogue that is saved at once; a failed save is only
		// logged and the empty in-memory map stays in use.
		if (!librariesResource.exists()) {
			libraries = new Libraries();
			try {
				updateLibrariesResource();
			} catch (IOException e) {
				LOG.error("Error saving [" + LIBRARIES_RESOURCE + "]", e);
			}
		} else {
			libraries = new Libraries(librariesResource.getAsString());
		}
		
	}
	
	protected void updateLibrariesResource() throws IOException {
		// The whole map is serialised with Gson and saved in one call, replacing the previous
		// contents; getBytes uses the platform default charset.
		try(InputStream is = new ByteArrayInputStream(libraries.toJson().toString().getBytes())) {
			librariesResource.save(is);
		}
	}
	
	public void reload() { 
		load();
	}
	
	/**
	 * Compares the stored lastModified with the bundle's to choose between skip, update and add.
	 * Example: stored 100 and bundle 200 re-uploads the files and stores 200; stored 200 and
	 * bundle 200 only logs "not changed". An upload failure is logged and the entry is still
	 * recorded; listeners run only after libraries.json is written.
	 */
	public synchronized void addLibrary(ProvidedLibraryDescriptor descriptor, Library library) {
		Library existing = libraries.get(library.getName());
		long bundleLastModified = descriptor.bundle.getLastModified();
		if (existing != null) {
			if (existing.lastModified != bundleLastModified) {
				LOG.info("Library [{}] must be updated", library.getName());
				synchronized(librariesLock) {
					try {
						uploadLibraryResources(descriptor);
					} catch (Exception e) {
						LOG.error(String.format("Error uploading resources for library [%s]", library.getName()), e);
					}
					// update copies the new schemas and lastModified, then Libraries.update
					// overwrites lastModified with the bundle value so the next comparison
					// matches.
					libraries.update(library, bundleLastModified);
					try {
						updateLibrariesResource();
						LOG.info("Updated library [{}]", library.getName());
						notifyListeners();
					} catch (IOException e) {
						LOG.error("Error updating libraries", e);
					}
				}
			} else {
				LOG.info("Library [{}] not changed", library.getName());
			}
		} else {
			LOG.info("Adding new library [{}]", library.getName());
			// Stamped with the bundle time before storing, so a later call for the same unchanged
			// bundle is skipped.
			library.lastModified = descriptor.bundle.getLastModified();
			synchronized(librariesLock) {
				try {
					uploadLibraryResources(descriptor);
				} catch (Exception e) {
					LOG.error(String.format("Error uploading resources for library [%s]", library.getName()), e);
				}
				libraries.add(library);
				try {
					updateLibrariesResource();
					LOG.info("Added new library [{}]", library.getName());
					notifyListeners();
				} catch (IOException e) {
					LOG.error("Error updating libraries", e);
				}
			}
		}
	}
	
	/**
	 * Each bundle entry is saved under the library name followed by a slash and the entry's path.
	 * The first failing resource stops the loop and the exception is rethrown to addLibrary.
	 */
	protected void uploadLibraryResources(ProvidedLibraryDescriptor descriptor) throws Exception {
		for(ProvidedLibraryDescriptor.ProvidedLibraryResource provided : descriptor.getLibraryResources()) {
			String targetPath = descriptor.libraryName + "/" + provided.path;
			AlreviaResource resource = resourceProvider.getResource(targetPath);
			try(InputStream is = provided.url.openStream()) {
				resource.save(is);
			} catch (IOException e) {
				LOG.error(String.format("Error uploading resource [%s]", targetPath), e);
				throw e;
			}
		}
	}
	
	/**
	 * Returns a new list on each call; the identity map only widens Library to ComponentLibrary,
	 * and the elements are the stored objects.
	 */
	public List<ComponentLibrary> getLibraries() {
		return libraries.librariesMap.values().stream()
				.<ComponentLibrary>map(l -> l) 
				.collect(Collectors.toList());
	}

	/**
	 * In-memory catalogue keyed by library name, mirroring the JSON object held in libraries.json.
	 */
	protected class Libraries {
		
		Map<String, Library> librariesMap;
		Object librariesMapLock = new Object();
		
		public Libraries() {
			librariesMap = new HashMap<>();
		}
		
		/**
		 * Gson fills the map from the root JSON object; libraryUrl is transient and not in the
		 * file, so it is rebuilt from the provider resource named after each library.
		 */
		public Libraries(String jsonOrigin) {
			JsonObject jo = JSONUtils.getJsonRootObject(jsonOrigin);
			Type type = new TypeToken<HashMap<String, Library>>(){}.getType();
			librariesMap = JSONUtils.GSON.fromJson(jo, type);
			for(Library lib : librariesMap.values()) {
				lib.libraryUrl = resourceProvider.getResource(lib.getName()).getURL();
			}
		}
		
		public JsonElement toJson() {
			return JSONUtils.GSON.toJsonTree(librariesMap);
		}
		
		public Library get(String libraryName) {
			return librariesMap.get(libraryName);
		}
		
		public void add(Library library) {
			synchronized(librariesMapLock) {
				library.libraryUrl = resourceProvider.getResource(library.getName()).getURL();
				librariesMap.put(library.getName(), library);
			}
		}
		
		/**
		 * Expects an entry under the library's name; addLibrary calls it only after get returned
		 * one.
		 */
		public void update(Library library, long lastModified) {
			librariesMap.get(library.getName()).update(library);
			librariesMap.get(library.getName()).lastModified = lastModified;
		}
	}
	
	/**
	 * Base for Gson-mapped types that carry an OSGi filter string in objectFilter.
	 */
	public static abstract class ObjectFilterAware {
		
		public String objectFilter;
		
		transient Filter targetFilter = null;
		
		/**
		 * Returns null when objectFilter fails CommonUtils.isValid or cannot be parsed, with the
		 * syntax error logged; otherwise a Filter built by FrameworkUtil.createFilter on each call
		 * while targetFilter is unset.
		 */
		public Filter getObjectFilter() {
			if (!CommonUtils.isValid(objectFilter)) {
				return null;
			}
			if (targetFilter == null) {
				try {
					return FrameworkUtil.createFilter(objectFilter);
				} catch (InvalidSyntaxException e) {
					LOG.error(String.format("Error creating filter for [%s]", objectFilter), e);
				}
			}
			return targetFilter;
		}
		
	}
	
	/**
	 * Gson-mapped entry of libraries.json: library is the name and map key, lastModified is the
	 * bundle time at the last upload (-1 until set), and schemas lists the included schemas.
	 */
	public static class Library extends ObjectFilterAware implements ComponentLibrary {
		public String library;
		public long lastModified = -1;
		public List<IncludedSchema> schemas;

		public transient String libraryUrl;
		
		@Override
		public String getName() {
			return library;
		}
		
		@Override
		public String getUrl() {
			return libraryUrl;
		}
		
		/**
		 * Replaces this entry's schemas in place with the other library's list; a null list leaves
		 * an empty one.
		 */
		public void update(Library library) {
			this.lastModified = library.lastModified;
			if (this.schemas == null) {
				this.schemas = new ArrayList<>();
			} else {
				this.schemas.clear();
			}
			if (library.schemas != null) {
				this.schemas.addAll(library.schemas);
			}
		}
		
		@Override
		public List<ComponentLibrary.Schema> getSchemas() {
			// Builds a new list of the same schema objects typed as ComponentLibrary.Schema.
			return schemas.stream()
				.<ComponentLibrary.Schema>map(s -> s)
				.collect(Collectors.toList())
				;
		}
		
		public static class IncludedSchema extends ObjectFilterAware implements ComponentLibrary.Schema {
			public String root;
			public String namespace;
			public String prefix;
			public boolean isPublic;
			/**
			 * Raw transformation maps as read from JSON; getTransformations wraps them on first
			 * use.
			 */
			public List<Map<String,Object>> transform;
			public String uiDescriptor;
			
			@Override
			public String getRoot() {
				return root;
			}
			
			@Override
			public String getNamespace() {
				return namespace;
			}
			
			@Override
			public String getPrefix() {
				return prefix;
			}
			
			@Override
			public boolean isPublic() {
				return isPublic;
			}
			
			transient List<IncludedTransformation> transformations = null;

			@Override
			public List<ComponentLibrary.Transformation> getTransformations() {
				// Built on the first call and kept in the transient field, so later calls return
				// the same IncludedTransformation objects in a new list.
				if (transformations == null) {
					transformations = new ArrayList<>();
					for(Map<String, Object> transformationData : transform) {
						transformations.add(new IncludedTransformation(transformationData));
					}
				}
				return transformations.stream()
						.<ComponentLibrary.Transformation>map(t -> t)
						.collect(Collectors.toList())
						;
			}
			
			@Override
			public String getUiDescriptor() {
				return uiDescriptor;
			}
			
		}
		
		public static class IncludedTransformation extends ObjectFilterAware implements ComponentLibrary.Transformation {
			
			protected Map<String, Object> data;
			
			/**
			 * Copies the map and takes objectFilter from its objectFilter key; a missing key gives
			 * an empty string.
			 */
			public IncludedTransformation(Map<String, Object> data) {
				this.data = new HashMap<>(data);
				this.objectFilter = data.getOrDefault("objectFilter", "").toString();
			}

			@Override
			public String getProcessor() {
				// A missing processor or source key reads as "unknown".
				return data.getOrDefault("processor", "unknown").toString();
			}

			@Override
			public String getSource() {
				return data.getOrDefault("source", "unknown").toString();
			}
			
		}
	}


	/**
	 * Callback run after addLibrary has saved a new or changed library.
	 */
	public static interface StorageListener {
		public void storageUpdated();
	}

	protected List<StorageListener> listeners = new ArrayList<>();
	protected Object listenersLock = new Object();
	
	/**
	 * A listener equal to one already present is not added again.
	 */
	public void registerListener(StorageListener listener) {
		synchronized(listenersLock) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}
	
	public void unregisterListener(StorageListener listener) {
		synchronized(listenersLock) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are called synchronously while listenersLock is held (and, from addLibrary,
	 * librariesLock and the instance lock too), so register or unregister calls from other threads
	 * wait until notification ends.
	 */
	protected void notifyListeners() {
		synchronized(listenersLock) {
			for (StorageListener listener : listeners) {
				listener.storageUpdated();
			}
		}
	}
		
	
}
