package ru.alrevia.platform.routes.design.library;

import java.util.List;
import java.util.Map;

/**
 * Component library manager
 *
 */
// ToDo: move tracking logic to the listener
public interface ComponentLibraryManager {

	/**
	 * List all the registered libraries
	 *
	 * @return
	 */
	public List<ComponentLibrary> getLibraries();

	/**
	 * List all the registered libraries appropriate for context object
	 *
	 * @return
	 */
	public List<ComponentLibrary> getLibrariesForContext(Map<String, Object> context);

	/**
	 * List all the schemas for given namespace
	 *
	 * @return
	 */
	public List<ComponentLibrary.Schema> getSchemasForNamespace(String namespace);

	/**
	 * List all the schemas for given prefix
	 *
	 * @return
	 */
	public List<ComponentLibrary.Schema> getSchemasForPrefix(String prefix);

	/**
	 * List all the schemas for context object
	 *
	 * @return
	 */
	public List<ComponentLibrary.Schema> getSchemasForContext(Map<String, Object> context);

	/**
	 * List all the registered schemas
	 *
	 * @return
	 */
	public List<ComponentLibrary.Schema> getAllSchemas();

	/**
	 * List all the registered schemas, which contain uiDescriptor
	 *
	 * @return
	 */
	public List<ComponentLibrary.Schema> getAllSchemasWithUiDescriptor();

	/**
	 * List all the registered transformations for context object
	 *
	 * @return
	 */
	public List<ComponentLibrary.Transformation> getTransformationsForContext(Map<String, Object> context);
}
