package ru.alrevia.platform.routes.design.library;

import java.util.List;

import org.osgi.framework.Filter;

/**
 * Component library
 * - has name and root url
 * - may contain a list of schema objects
 * - may have objectFilter to match appropriate context objects
 */
public interface ComponentLibrary {
	/**
	 * Manifest header name; the constant is only declared here, so its readers lie outside these
	 * files.
	 */
	String COMPONENT_LIBRARY_PROVIDER_HEADER = "Alrevia-Component-Library-Provider";
	/**
	 * Also returned as the processor name by ComponentLibraryResourceProcessor, so renaming it
	 * changes how that processor is looked up.
	 */
	String COMPONENT_LIBRARY_RESOURCE_PROTOCOL = "component-library";

	/**
	 * Library name
	 *
	 * @return
	 */
	String getName();

	/**
	 * Url which provide all the resources of library.
	 * May point to folder or the TNG generated listOfPublicResources file
	 *
	 * @return
	 */
	String getUrl();

	/**
	 * List of available schemas
	 *
	 * @return
	 */
	List<Schema> getSchemas();

	/**
	 * Filter to understand if the library is appropriate for context object
	 * May be null => the library is appropriate for all the cases
	 *
	 * @return
	 */
	public default Filter getObjectFilter() {
		// Null means no restriction; callers must check for null before calling matches.
		return null;
	}

	/**
	 * Component library schema
	 * - has namespace with version
	 * - has prefix
	 * - has isPublic marker
	 * - has root url, which point to the schema file
	 */
	public interface Schema {
		/**
		 * Url of the schema xsd document
		 * ToDo: new name?
		 *
		 * @return
		 */
		String getRoot();

		/**
		 * Url of the schema xsd document resolved relative to library
		 * The same as getRoot if not overridden
		 *
		 * @return
		 */
		public default String getRootUrl() {
			// Wrappers override this to resolve a relative root against the library url; plain
			// implementations return the root unchanged.
			return this.getRoot();
		}

		/**
		 * Namespace of the schema
		 *
		 * @return
		 */
		String getNamespace();

		/**
		 * Prefix to use for schema namespace in the camel module
		 *
		 * @return
		 */
		String getPrefix();

		/**
		 * Marker - is the schema public or not
		 *
		 * @return
		 */
		boolean isPublic();

		/**
		 * Null by default; the manager's wrappers return the owning library, and the resource
		 * processor dereferences it while logging, so unwrapped schemas would fail there.
		 */
		public default ComponentLibrary getLibrary() {
			return null;
		}

		/**
		 * Filter to understand if the schema is appropriate for context object
		 * May be null => the schema is appropriate for all the cases (according to library filter)
		 *
		 * @return
		 */
		public default Filter getObjectFilter() {
			// Null here; the manager's wrapper falls back to the library filter when this returns
			// null.
			return null;
		}

		/**
		 * List of available java object transformations for schema elements
		 *
		 * @return
		 */
		List<Transformation> getTransformations();

		/**
		 * Url of the Json definition of the schema, to use in helper ui editors
		 * may be populated if the TNG provides it
		 *
		 * @return
		 */
		public String getUiDescriptor();
	}

	/**
	 * Java object transformation type
	 * - processor name (i.e. jpb, node-red-angular etc.)
	 * - source url to use
	 */
	public interface Transformation {

		/**
		 * Name of the processor to use (i.e. jpb, node-red-angular etc.)
		 *
		 * @return
		 */
		String getProcessor();

		/**
		 * Source url of the transformation
		 *
		 * @return
		 */
		String getSource();

		/**
		 * Source url of the transformation resolved to library
		 *
		 * @return
		 */
		public default String getSourceUrl() {
			// May be relative; the manager's wrapper resolves it against the library url and
			// returns null for an invalid source.
			return this.getSource();
		}

		/**
		 * Filter to understand if the transformation is appropriate for context object
		 * May be null => the transformation is appropriate for all the cases (according to library filter)
		 *
		 * @return
		 */
		public default Filter getObjectFilter() {
			// Null by default; the manager's wrapper falls back to the schema filter, which in
			// turn falls back to the library filter.
			return null;
		}

		/**
		 * The schema to which the transformation is related
		 *
		 * @return
		 */
		public default Schema getSchema() {
			// The resource processor calls getSchema().getLibrary() on every transformation, so a
			// null here throws there.
			return null;
		}
	}
}
