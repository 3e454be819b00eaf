/*
 * Holds an in-memory snapshot of the component libraries kept in storage and answers queries over
 * it. On activation and on every storage update, the stored libraries are wrapped and flattened
 * into three lists: the libraries, their schemas, and those schemas' transformations. The wrappers
 * resolve relative schema and transformation urls against the library's global url and let each
 * item fall back to its parent's object filter. Query methods stream the current lists and keep
 * the items whose namespace, prefix, ui descriptor or filter matches the request.
 */
package ru.alrevia.platform.routes.design.library.impl;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.osgi.framework.Filter;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.resources.AlreviaResourceURLFactory;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.routes.design.library.ComponentLibrary;
import ru.alrevia.platform.routes.design.library.ComponentLibrary.Schema;
import ru.alrevia.platform.routes.design.library.ComponentLibrary.Transformation;
import ru.alrevia.platform.routes.design.library.ComponentLibraryManager;
import ru.alrevia.platform.routes.design.library.storage.ComponentLibraryStorage;

/**
 * Implementation of the {@link ComponentLibraryManager}
 * <p>
 * Uses {@link ComponentLibraryStorage} as its source of information
 * <p>
 * Wraps the stored libraries, so that the relative urls of schemas and transformations
 * are resolved against the url of their own library
 */
@Component(service = {ComponentLibraryManager.class}, immediate = true)
public class ComponentLibraryManagerImpl implements ComponentLibraryManager, ComponentLibraryStorage.StorageListener {
	private static final Logger LOG = LoggerFactory.getLogger(ComponentLibraryManagerImpl.class);

	@Reference(cardinality = ReferenceCardinality.MANDATORY)
	ComponentLibraryStorage libraryStorage;

	// Schemas and transformations are flat lists in library order, then schema order, so query
	// results keep that order too.
	protected volatile List<ComponentLibrary> libraries = new ArrayList<>();
	protected volatile List<Schema> schemas = new ArrayList<>();
	protected volatile List<Transformation> transformations = new ArrayList<>();

	// Writers synchronize on this lock; the getters read the lists without it, which is safe because
	// the lists are replaced whole and never changed after they are published.
	protected Object librariesLock = new Object();

	@Activate
	public void activate(ComponentContext componentContext) {
		// Listening starts before the first load, so an update during the load triggers a reload.
		libraryStorage.registerListener(this);
		initialize();
	}

	@Deactivate
	public void deactivate(ComponentContext componentContext) {
		libraryStorage.unregisterListener((this));
	}

	protected void initialize() {
		synchronized (this.librariesLock) {
			// Fresh lists are built and then replace all three, so lists already handed out are
			// never changed.
			List<ComponentLibrary> newLibraries = this.wrap(libraryStorage.getLibraries());
			List<Schema> newSchemas = new ArrayList<>();
			List<Transformation> newTransformations = new ArrayList<>();
			// Calling getSchemas and getTransformations here fills each wrapper's lazily built
			// list while still under the lock and before the snapshot is published, so readers
			// later receive those same lists and wrapper objects.
			for (ComponentLibrary lib : newLibraries) {
				for (Schema schema : lib.getSchemas()) {
					newSchemas.add(schema);
					for (Transformation transformation : schema.getTransformations()) {
						newTransformations.add(transformation);
					}
				}
			}
			this.schemas = newSchemas;
			this.transformations = newTransformations;
			this.libraries = newLibraries;
		}
	}

	// Rebuilding happens in one lock section, and the lists are replaced rather than cleared.
	protected void reload() {
		// The lock is reentrant, so taking it here and again inside initialize does not block.
		synchronized (librariesLock) {
			this.initialize();
		}
	}

	@Override
	public List<ComponentLibrary> getLibraries() {
		// Returns the internal list; getAllSchemas does the same, and reload() replaces it rather
		// than changing it.
		return libraries;
	}

	@Override
	public List<ComponentLibrary> getLibrariesForContext(Map<String, Object> context) {
		// A library with no filter always passes; otherwise its OSGi filter is matched against the
		// context map's keys and values. Each call returns a new list.
		return this.libraries.stream()
				.filter(l -> l.getObjectFilter() == null || l.getObjectFilter().matches(context))
				.collect(Collectors.toList());
	}

	@Override
	public List<Schema> getSchemasForNamespace(String namespace) {
		// This is an exact, case-sensitive match on the namespace string; a namespace shared by
		// several libraries yields all of their schemas.
		return this.schemas.stream()
				.filter(s -> s.getNamespace().equals(namespace))
				.collect(Collectors.toList());
	}

	@Override
	public List<Schema> getSchemasForPrefix(String prefix) {
		return this.schemas.stream()
				.filter(s -> s.getPrefix().equals(prefix))
				.collect(Collectors.toList());
	}

	@Override
	public List<Schema> getSchemasForContext(Map<String, Object> context) {
		// Uses each schema's effective filter, which is its own or else its library's, so a schema
		// filter replaces rather than narrows the library filter.
		return this.schemas.stream()
				.filter(s -> s.getObjectFilter() == null || s.getObjectFilter().matches(context))
				.collect(Collectors.toList());
	}

	@Override
	public List<Schema> getAllSchemas() {
		return this.schemas;
	}

	@Override
	public List<Schema> getAllSchemasWithUiDescriptor() {
		// Only schemas whose uiDescriptor passes CommonUtils.isValid are kept.
		return this.schemas.stream()
				.filter(s -> CommonUtils.isValid(s.getUiDescriptor()))
				.collect(Collectors.toList());
	}

	@Override
	public List<Transformation> getTransformationsForContext(Map<String, Object> context) {
		// Transformations from every library are checked, so the result can mix libraries; its
		// order follows the flattened list.
		return this.transformations.stream()
				.filter(t -> t.getObjectFilter() == null || t.getObjectFilter().matches(context))
				.collect(Collectors.toList());
	}

	@Override
	public void storageUpdated() {
		this.reload();
	}

	protected URL resolve(ComponentLibrary library, String relative) {
		try {
			URL libraryUrl = new URL(library.getUrl() + "/");
			URI uri = libraryUrl.toURI().resolve(relative);
			return uri.toURL();
		} catch (URISyntaxException | MalformedURLException e) {
			LOG.error(String.format("Error resolving url [%s] for library [%s]", relative, library.getName()), e);
			return null;
		}
	}

	// Each call creates new wrappers, so wrappers in an older snapshot keep their own cached
	// lists.
	protected List<ComponentLibrary> wrap(List<ComponentLibrary> originList) {
		return originList.stream()
				.map(l -> new LibraryWrapper(l))
				.collect(Collectors.toList());
	}

	//	================================================================================================================

	protected class LibraryWrapper implements ComponentLibrary {
		ComponentLibrary origin;
		List<Schema> wrappedSchemas = null;

		public LibraryWrapper(ComponentLibrary origin) {
			this.origin = origin;
		}

		@Override
		public String getName() {
			return this.origin.getName();
		}

		@Override
		public String getUrl() {
			// The global url is worked out on every call; if it cannot be built, the stored url is
			// returned as is.
			try {
				// Use AlreviaResourceURLFactory to get the global url of the library
				return AlreviaResourceURLFactory.getGlobalUrl(this.origin.getUrl()).toString();
			} catch (MalformedURLException e) {
				LOG.error("Error getting global URL for [{}]", this.origin.getUrl());
				return this.origin.getUrl();
			}
		}

		@Override
		public List<Schema> getSchemas() {
			// The list is built once on the first call, so repeated calls return the same
			// SchemaWrapper objects, and it is not rebuilt if the stored library's schemas change
			// later.
			if (this.wrappedSchemas == null) {
				this.wrappedSchemas = new ArrayList<>();
				for (Schema schema : this.origin.getSchemas()) {
					this.wrappedSchemas.add(new SchemaWrapper(schema, this));
				}
			}
			return this.wrappedSchemas;
		}

		@Override
		public Filter getObjectFilter() {
			return this.origin.getObjectFilter();
		}
	}

	protected class SchemaWrapper implements Schema {
		ComponentLibrary library;
		Schema origin;
		List<Transformation> wrappedTransformations = null;

		public SchemaWrapper(Schema origin, ComponentLibrary library) {
			this.library = library;
			this.origin = origin;
		}

		@Override
		public String getRoot() {
			return this.origin.getRoot();
		}

		@Override
		public String getRootUrl() {
			// Resolves against the wrapping library, whose getUrl gives the global url, so the
			// root becomes absolute; a failed resolve returns the raw root.
			URL resolved = ComponentLibraryManagerImpl.this.resolve(this.library, this.getRoot());
			if (resolved != null) {
				return resolved.toString();
			}
			return this.getRoot();
		}

		@Override
		public String getNamespace() {
			return this.origin.getNamespace();
		}

		@Override
		public String getPrefix() {
			return this.origin.getPrefix();
		}

		@Override
		public boolean isPublic() {
			return this.origin.isPublic();
		}

		@Override
		public List<Transformation> getTransformations() {
			if (this.wrappedTransformations == null) {
				this.wrappedTransformations = new ArrayList<>();
				for (Transformation transformation : this.origin.getTransformations()) {
					this.wrappedTransformations.add(new TransformationWrapper(transformation, this));
				}
			}
			return this.wrappedTransformations;
		}

		@Override
		public ComponentLibrary getLibrary() {
			return this.library;
		}

		@Override
		public Filter getObjectFilter() {
			Filter originFilter = this.origin.getObjectFilter();
			// Falls back to the library filter only when the stored schema has none; the two are
			// never combined.
			return originFilter == null ? this.library.getObjectFilter() : originFilter;
		}

		@Override
		public String getUiDescriptor() {
			return this.origin.getUiDescriptor();
		}
	}

	protected class TransformationWrapper implements Transformation {

		Transformation origin;
		Schema schema;

		public TransformationWrapper(Transformation origin, Schema schema) {
			this.origin = origin;
			this.schema = schema;
		}

		@Override
		public String getProcessor() {
			return this.origin.getProcessor();
		}

		@Override
		public String getSource() {
			return this.origin.getSource();
		}

		@Override
		public String getSourceUrl() {
			// Sources that fail CommonUtils.isValid give null, so no url is resolved for them.
			if (!CommonUtils.isValid(this.getSource())) {
				return null;
			}
			// The library comes from the owning schema wrapper, so sources resolve against the
			// same global library url as schema roots.
			URL resolved = ComponentLibraryManagerImpl.this.resolve(this.schema.getLibrary(), this.getSource());
			if (resolved != null) {
				return resolved.toString();
			}
			return this.getSource();
		}

		@Override
		public Schema getSchema() {
			return this.schema;
		}

		@Override
		public Filter getObjectFilter() {
			Filter originFilter = this.origin.getObjectFilter();
			// Delegating to the schema wrapper's getObjectFilter gives the full chain: own filter,
			// else schema filter, else library filter.
			return originFilter == null ? this.schema.getObjectFilter() : originFilter;
		}
	}
}
