/*
 * Declares the management contract through which applications held in named storages are imported,
 * inspected, versioned and moved through revisions, all exposed as one management bean named by
 * the constants at its top. Nearly every operation is addressed by a path of string keys: storage,
 * then application name, then version, then revision, and for configuration calls a config id.
 * Callers therefore narrow from a storage down to a single configuration. The interface fixes only
 * signatures and published descriptions. Any checks on these keys, and any order between creating,
 * configuring, deploying and installing a revision, belong to the implementation.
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
public interface ApplicationsMBean {

    /**
     * Interface fields are implicitly public static final. ProjectsMBean declares the same domain
     * value, so the two beans share one domain and are told apart only by the module key value;
     * changing the domain here alone would move this bean into a different domain.
     */
    String MODULE_JMX_DOMAIN = "ru.alrevia.cicd";

    String MAIN_MODULE_KEY = "module";
    String MAIN_MODULE_KEY_VALUE = "applications";
    /**
     * Built from the same key and value as the string form below, so both describe the
     * module=applications pair. Unlike the string, it is an object created when the interface is
     * initialized, so it is not inlined into callers.
     */
    Qualifier Q_MAIN_MODULE = new Qualifier(MAIN_MODULE_KEY, MAIN_MODULE_KEY_VALUE);
    /**
     * This is a compile-time constant, "ru.alrevia.cicd:module=applications", in the
     * domain:key=value form of a JMX object name. It is inlined into the classes that read it, so
     * they must be recompiled when any part of it changes.
     */
    String Q_MAIN_MODULE_S = MODULE_JMX_DOMAIN + ":" + MAIN_MODULE_KEY + "=" + MAIN_MODULE_KEY_VALUE;

    /**
     * Takes no arguments and returns the tree as one String; its layout is decided by the
     * implementation.
     */
    @Operation(desc = "Gets tree")
    String readAsTree() throws Exception;

    // import management

    @Operation(desc = "Import project from repository")
    void importFromRepository(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                              @Parameter(name = "mavenUrl", desc = "Maven URL of the application") String mavenUrl) throws Exception;

    /**
     * The application file travels inside the call as text rather than being located by a Maven
     * URL as in importFromRepository. Base64 yields four characters for every three bytes, so a 3
     * MB file arrives as about 4 MB of text in this single argument.
     */
    @Operation(desc = "Import project from base64 string")
    void importFromBase64String(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                @Parameter(name = "fileContentBase64String", desc = "The application file content encoded into base64 string") String fileContentBase64String) throws Exception;

    /**
     * Takes only storage and application name, with no version, so it addresses the application as
     * a whole, while removeVersion narrows to one version.
     */
    @Operation(desc = "Remove application")
    void removeApplication(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                           @Parameter(name = "applicationName", desc = "Name of the application") String applicationName) throws Exception;

    // version management

    @Operation(desc = "List application items")
    List<Map<String, Object>> listApplicationItems(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                   @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                                                   @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion) throws Exception;

    /**
     * Uses the same three-key address as listApplicationItems, and both return rows as
     * String-keyed maps with Object values; the keys inside each row are not fixed by this
     * interface.
     */
    @Operation(desc = "List application requirements")
    List<Map<String, Object>> listApplicationRequirements(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                          @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                                                          @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion) throws Exception;

    /**
     * Both revisions come back in one String-to-String map rather than as separate calls; the map
     * keys are set by the implementation.
     */
    @Operation(desc = "Read last and installed revision of the application version")
    Map<String, String> readApplicationVersionLastAndInstalledRevision(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                                       @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                                                                       @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion) throws Exception;

    /**
     * This method and readApplicationItemScopes take no arguments and declare no checked
     * exception, unlike the rest, so callers need no storage or application to read these lists.
     */
    @Operation(desc = "Read application item types")
    List<String> readApplicationItemTypes();

    @Operation(desc = "Read project item scopes")
    List<String> readApplicationItemScopes();

    @Operation(desc = "Remove application version")
    void removeVersion(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                       @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                       @Parameter(name = "versionToRemove", desc = "Version to remove") String versionToRemove) throws Exception;

    /**
     * The prototype revision is an int here, while every other revision argument in this interface
     * is a String, so a revision held as text must be converted before the call. The new
     * revision's number is not an argument, so the implementation chooses it.
     */
    @Operation(desc = "Create revision for application version")
    void createRevision(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                        @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                        @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                        @Parameter(name = "prototypeRevision", desc = "Existent revision to base on") int prototypeRevision) throws Exception;

    /**
     * Shares its four-key address with the deploy, install, uninstall and status calls that
     * follow, each taking the revision as a String.
     */
    @Operation(desc = "Configure application revision")
    void configureRevision(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                           @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                           @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                           @Parameter(name = "applicationVersionRevision", desc = "Revision of the application version") String applicationVersionRevision) throws Exception;

    // revision management

    @Operation(desc = "Deploy application revision")
    void deployRevision(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                        @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                        @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                        @Parameter(name = "applicationVersionRevision", desc = "Revision of the application version") String applicationVersionRevision) throws Exception;

    @Operation(desc = "Install application revision")
    void installRevision(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                         @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                         @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                         @Parameter(name = "applicationVersionRevision", desc = "Revision of the application version") String applicationVersionRevision) throws Exception;

    @Operation(desc = "Uninstall application revision")
    void uninstallRevision(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                           @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                           @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                           @Parameter(name = "applicationVersionRevision", desc = "Revision of the application version") String applicationVersionRevision) throws Exception;

    /**
     * The status is a plain String rather than an enum, so its allowed values are not checked at
     * compile time and come only from the implementation.
     */
    @Operation(desc = "Get application revision status")
    String readRevisionStatus(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                              @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                              @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                              @Parameter(name = "applicationVersionRevision", desc = "Revision of the application version") String applicationVersionRevision) throws Exception;

    /**
     * Lists configurations as String-to-String maps, while readRevisionConfiguration returns a
     * String-to-Object map. The three calls that follow add a configId to this four-key address to
     * select one configuration.
     */
    @Operation(desc = "List application revision configurations")
    List<Map<String, String>> listRevisionConfigurations(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                         @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                                                         @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                                                         @Parameter(name = "applicationVersionRevision", desc = "Revision of the application version") String applicationVersionRevision) throws Exception;

    @Operation(desc = "Read application revision configuration")
    Map<String, Object> readRevisionConfiguration(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                  @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                                                  @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                                                  @Parameter(name = "applicationVersionRevision", desc = "Revision of the application version") String applicationVersionRevision,
                                                  @Parameter(name = "configId", desc = "Configuration Id") String configId) throws Exception;

    /**
     * Takes the same five keys as readRevisionConfiguration but returns nothing, so the filled-in
     * values are seen only by reading the configuration again.
     */
    @Operation(desc = "Fill in application revision configuration with local configuration values")
    void fillInRevisionConfigurationWithLocalValues(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                                    @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                                                    @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                                                    @Parameter(name = "applicationVersionRevision", desc = "Revision of the application version") String applicationVersionRevision,
                                                    @Parameter(name = "configId", desc = "Configuration Id") String configId) throws Exception;

    /**
     * The only operation here whose argument is a map; per its description the map holds just the
     * changed properties. It is addressed by the same five keys as the read call.
     */
    @Operation(desc = "Save application revision configuration changes")
    void saveRevisionConfiguration(@Parameter(name = "storage", desc = "Name of the storage") String storage,
                                   @Parameter(name = "applicationName", desc = "Name of the application") String applicationName,
                                   @Parameter(name = "applicationVersion", desc = "Version of the application") String applicationVersion,
                                   @Parameter(name = "applicationVersionRevision", desc = "Revision of the application version") String applicationVersionRevision,
                                   @Parameter(name = "configId", desc = "Configuration Id") String configId,
                                   @Parameter(name = "properties", desc = "Map of changed properties") Map<String, Object> properties) throws Exception;

}
