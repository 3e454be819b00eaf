/*
 * Declares the management contract for projects held in named storages: creating and removing
 * projects and versions; adding, ignoring and removing items, objects and resources; and saving,
 * building, inspecting and exporting a project version. All of it is exposed as one bean under
 * module=projects. Most operations are addressed by storage, project name and project version. A
 * few work outside any project and take only an object id or nothing at all. A version edited
 * through addItem or removeItems is named by the same three keys for buildProjectVersion,
 * exportToRepository and exportToFile.
 */
package ru.alrevia.platform.integration.applications.management;

import java.util.List;
import java.util.Map;

import ru.alrevia.esb.platform.base.management.core.Qualifier;
import ru.alrevia.esb.platform.base.management.core.api.MBeanAnnotated;
import ru.alrevia.esb.platform.base.management.core.api.MBeanExportPolicy;
import ru.alrevia.esb.platform.base.management.core.api.Operation;
import ru.alrevia.esb.platform.base.management.core.api.Parameter;

@MBeanAnnotated(policy = MBeanExportPolicy.ANNOTATED_ONLY)
public interface ProjectsMBean {

    /**
     * Same domain value as in ApplicationsMBean; the two beans differ only in the module key
     * value, so changing the domain here alone would separate them.
     */
    String MODULE_JMX_DOMAIN = "ru.alrevia.cicd";

    String MAIN_MODULE_KEY = "module";
    String MAIN_MODULE_KEY_VALUE = "projects";
    /**
     * Made from the same key and value as the string below, so both name the module=projects pair.
     */
    Qualifier Q_MAIN_MODULE = new Qualifier(MAIN_MODULE_KEY, MAIN_MODULE_KEY_VALUE);
    /**
     * This is a compile-time constant, "ru.alrevia.cicd:module=projects", inlined into every class
     * that reads it. Those classes must be recompiled when it changes.
     */
    String Q_MAIN_MODULE_S = MODULE_JMX_DOMAIN + ":" + MAIN_MODULE_KEY + "=" + MAIN_MODULE_KEY_VALUE;

    @Operation(desc = "Gets tree")
    String readAsTree() throws Exception;

    /**
     * Items come back as String-to-Object maps, while listBuiltProjectItems returns
     * String-to-String maps, so the two listings do not share a row type.
     */
    @Operation(desc = "List project items")
    List<Map<String, Object>> listProjectItems(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                               @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                                               @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion) throws Exception;

    /**
     * Takes no arguments and declares no checked exception, unlike nearly every other operation in
     * this interface.
     */
    @Operation(desc = "Read project item statuses")
    List<String> readProjectItemStatuses();

    /**
     * Argument order differs from the rest: the project name comes before the storage, so
     * positional callers must not assume storage is first. Only the first version is given here;
     * later ones come from createVersion.
     */
    @Operation(desc = "Create project")
    void createProject(@Parameter(name = "projectName", desc = "Name of created project") String projectName,
                       @Parameter(name = "storage", desc = "Name of the storage") String storage,
                       @Parameter(name = "initialVersion", desc = "Initial version for the created project") String initialVersion) throws Exception;

    @Operation(desc = "Remove project")
    void removeProject(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                       @Parameter(name = "projectName", desc = "Name of the project") String projectName) throws Exception;

    /**
     * Unlike addResource and addItem, which return nothing, this returns a list of String maps
     * whose contents are set by the implementation.
     */
    @Operation(desc = "Add object to the project")
    List<Map<String, String>> addObject(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                        @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                                        @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion,
                                        @Parameter(name = "objectId", desc = "Id of the object") String objectId) throws Exception;

    /**
     * This call and getRelatedObjects take no storage, project or version, so they are not bound
     * to any project; getRelatedObjects names its argument objectId, the same name addObject uses.
     */
    @Operation(desc = "List objects")
    List<Map<String, String>> listObjects() throws Exception;

    @Operation(desc = "Get related objects")
    List<Map<String, String>> getRelatedObjects(@Parameter(name = "objectId", desc = "Id of the object") String objectId) throws Exception;

    /**
     * A resource is named by a location string, whereas addItem, ignoreItem and removeItem take an
     * itemId.
     */
    @Operation(desc = "Add resource to the project")
    void addResource(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                     @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                     @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion,
                     @Parameter(name = "location", desc = "Location of the resource") String location) throws Exception;

    @Operation(desc = "Add item to the project")
    void addItem(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                 @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                 @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion,
                 @Parameter(name = "itemId", desc = "Id of the item") String itemId) throws Exception;

    @Operation(desc = "Ignore item from the project")
    void ignoreItem(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                    @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                    @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion,
                    @Parameter(name = "itemId", desc = "Id of the item") String itemId) throws Exception;

    @Operation(desc = "Remove item from the project")
    void removeItem(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                    @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                    @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion,
                    @Parameter(name = "itemId", desc = "Id of the item") String itemId) throws Exception;

    /**
     * getRequiredForRemoval takes the same four arguments, so a caller can query it with the same
     * id list before calling this.
     */
    @Operation(desc = "Remove items from the project")
    void removeItems(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                     @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                     @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion,
                     @Parameter(name = "itemIds", desc = "Ids of the items") List<String> itemIds) throws Exception;

    /**
     * Returns three levels of nesting: a list of maps, each from a String to a list of
     * String-to-String maps. It takes the same item ids as removeItems.
     */
    @Operation(desc = "Gets objects that are required to remove the items")
    List<Map<String, List<Map<String, String>>>> getRequiredForRemoval(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                                       @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                                                                       @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion,
                                                                       @Parameter(name = "itemIds", desc = "Ids of the items") List<String> itemIds) throws Exception;

    /**
     * The new version is copied from an existing version of the same project, both given as
     * strings; removeVersion names its target versionToRemove instead.
     */
    @Operation(desc = "Create version")
    void createVersion(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                       @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                       @Parameter(name = "createdVersion", desc = "Created version") String createdVersion,
                       @Parameter(name = "prototypeVersion", desc = "Existent version to base on") String prototypeVersion) throws Exception;

    @Operation(desc = "Remove version")
    void removeVersion(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                       @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                       @Parameter(name = "versionToRemove", desc = "Version to remove") String versionToRemove) throws Exception;

    @Operation(desc = "Save project version")
    void saveProjectVersion(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                            @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                            @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion) throws Exception;

    /**
     * Takes the same three keys as saveProjectVersion and returns nothing; the built listings
     * below read from that same address.
     */
    @Operation(desc = "Build project version")
    void buildProjectVersion(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                             @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                             @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion) throws Exception;

    @Operation(desc = "List built project items")
    List<Map<String, String>> listBuiltProjectItems(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                    @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                                                    @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion) throws Exception;

    /**
     * Requirements come back as String-to-Object maps, while built items and components use
     * String-to-String maps.
     */
    @Operation(desc = "List built project requirements")
    List<Map<String, Object>> listBuiltProjectRequirements(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                    @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                                                    @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion) throws Exception;

    @Operation(desc = "List built project components")
    List<Map<String, String>> listBuiltProjectComponents(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                  @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                                                  @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion) throws Exception;

    /**
     * Published with the description "Read build info", but callers invoke it as readMavenUrl; it
     * returns one String for the three-key address.
     */
    @Operation(desc = "Read build info")
    String readMavenUrl(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                        @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                        @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion) throws Exception;

    /**
     * Takes no arguments and returns Strings, the same type as the repositoryName argument of
     * exportToRepository.
     */
    @Operation(desc = "List repositories")
    List<String> listRepositories() throws Exception;

    @Operation(desc = "Export project to repository")
    void exportToRepository(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                            @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                            @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion,
                            @Parameter(name = "repositoryName", desc = "Name of the repository") String repositoryName) throws Exception;

    /**
     * Returns a String, whereas exportToRepository returns nothing and takes a repository name;
     * what the String holds is set by the implementation.
     */
    @Operation(desc = "Export project to file")
    String exportToFile(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                        @Parameter(name = "projectName", desc = "Name of the project") String projectName,
                        @Parameter(name = "projectVersion", desc = "Version of the project") String projectVersion) throws Exception;


}
