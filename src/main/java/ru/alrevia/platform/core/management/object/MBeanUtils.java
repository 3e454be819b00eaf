/*
 * Exports runtime mbeans into a folder tree under the Karaf data directory and imports that tree
 * back into runtime objects. On export, each mbean's folder is derived from its JMX object name.
 * Every runtime object gets a key-sorted, pretty-printed configuration.json plus copies of the
 * resources it references, and with force, folders no longer backed by a child mbean are deleted.
 * On import, every configuration.json below the mbean is indexed by objectId, then each file is
 * turned into createObjectByInstructions parameters filtered against the factory's init fields,
 * with references resolved through that index. With force, runtime objects that have no stored
 * configuration are uninstalled. The only mutable state is the per-import index and the
 * visited-target set passed through the property builders.
 */
package ru.alrevia.platform.core.management.object;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.base.management.core.ManagementCore;
import ru.alrevia.esb.resources.AlreviaResource;
import ru.alrevia.esb.resources.AlreviaResourceService;
import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.objects.factory.AlreviaFactoryRegistry;
import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.base.support.osgi.OSGIUtils;
import ru.alrevia.platform.core.management.object.factory.impl.ServiceHelper;
import ru.alrevia.platform.core.management.object.impl.AlreviaRuntimeItemMBeanInfo;
import ru.alrevia.platform.core.management.object.impl.AlreviaRuntimeObjectContainerMBeanInfo;
import ru.alrevia.platform.core.management.object.impl.AlreviaRuntimeObjectMBeanInfo;
import ru.alrevia.platform.core.producer.management.impl.FactoryMBeanImpl;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;

/**
 * All members are static, so the class is used without an instance and keeps no state between
 * calls.
 */
public class MBeanUtils {

    /**
     * Keys tried, in this order, when choosing how to sort a JSON array of objects on export; an
     * object holding both keys is sorted by targetId.
     */
    private static final List<String> SORT_KEYS = Arrays.asList("targetId", "name");

    private static final Logger LOG = LoggerFactory.getLogger(MBeanUtils.class);

    /**
     * Used both for the dumped configuration files and for logging the assembled import
     * parameters.
     */
    private static final Gson PRETTY_GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Compact instance used only to turn factory default values into JSON trees for comparison
     * with configured values.
     */
    private static final Gson GSON = new Gson();

    private static final String PROPERTIES_FIELD = "properties";

    /**
     * Marker inside a property value object; its string value names a resource that export copies
     * next to the configuration.
     */
    private static final String RESOURCE_REF_FIELD = "@RESOURCE_REF";

    /**
     * Name of the subfolder that holds copied resources; listChildFolders skips it, so it is never
     * treated as a child object folder.
     */
    private static final String RESOURCES_FOLDER = "resources";

    private static final String CONFIGURATION_FILE_NAME = "configuration.json";

    private static final String FACTORY_ID_FIELD = "factoryId";

    private static final String OBJECT_ID_FIELD = "objectId";

    private static final String ALREVIA_CONTAINER_ID_FIELD = "__alreviaContainerId";

    private static final String TYPEINFO_FIELD = "@TYPEINFO";

    private static final String UI_FIELD = "@UI";

    private static final String INTERNAL_FIELD = "@INTERNAL";

    private static final String HIDDEN_FIELD = "isHidden";

    private static final String DISPLAY_BLOCKS_MANAGED_BY_FIELD = "displayBlocksManagedBy";

    private static final String DISPLAY_BLOCKS_FIELD = "displayBlocks";

    private static final String MANAGE_DISPLAY_BLOCKS_BY_VALUE_FIELD = "manageDisplayBlocksByValue";

    private static final String TYPE_FIELD = "type";

    private static final String TRANSMIT_ALWAYS_FIELD = "transmitAlways";

    private static final String REQUIRED_FIELD = "required";

    private static final String XML_ROUTE_TYPE = "xml:route";

    private static final String LIST_TYPE = "list";

    private static final String ENUM_TYPE = "enum";

    private static final String LIFECYCLE_FIELD = "@LIFECYCLE";

    private static final String IS_REF_FIELD = "isRef";

    private static final String TARGET_ID_FIELD = "targetId";

    private static final String SCOPE_FIELD = "scope";

    /**
     * Factory id whose configured properties are copied verbatim instead of being filtered against
     * the factory's fields.
     */
    private static final String OBJECT_CONFIG_FACTORY_ID = "object-config";

    /**
     * Chooses the info class from the mbean's declared class rather than its runtime type: object
     * mbeans get info bound to their runtime object, and every other mbean is handled as a
     * container.
     */
    public static AlreviaRuntimeItemMBeanInfo<?> createMBeanInfo(AlreviaRuntimeItemMBean mBean) {
        if(AlreviaRuntimeObjectMBean.class.isAssignableFrom(mBean.getMBeanClass())) {
            AlreviaRuntimeObjectMBeanInfo mBeanInfo = new AlreviaRuntimeObjectMBeanInfo(((AlreviaRuntimeObjectMBean) mBean).getRuntimeObject());
            mBeanInfo.createHolder((AlreviaRuntimeObjectMBean) mBean);
            return mBeanInfo;
        } else {
            AlreviaRuntimeObjectContainerMBeanInfo mBeanInfo = new AlreviaRuntimeObjectContainerMBeanInfo();
            mBeanInfo.createHolder((AlreviaRuntimeObjectContainerMBean) mBean);
            return mBeanInfo;
        }
    }

    /**
     * Uses "subgroup" as the key prefix for the generated per-segment entries.
     */
    public static String calculateJmxObjectName(final AlreviaRuntimeItemMBean mbean) {
        return calculateJmxObjectName(mbean, "subgroup");
    }

    public static String calculateJmxObjectName(final AlreviaRuntimeItemMBean mbean, String subPathQualifier) {
        String finalName = mbean.getJMXSubQualifier();
        AlreviaRuntimeItemMBean currentMbean = mbean.getParentMBean();
        String parentSubPath = mbean.getParentSubPath();
        String levelPlaceholderConstant = "@LEVEL@";
        // An @AUTO@ marker in the mbean's own qualifier becomes a generated "subgroup_@LEVEL@"
        // key, which is numbered like the other entries at the end.
        finalName = finalName.replace("@AUTO@",subPathQualifier.concat("_").concat(levelPlaceholderConstant));
        for (; currentMbean != null; currentMbean = currentMbean.getParentMBean()) {
            String newName = currentMbean.getJMXSubQualifier();
            // The sub path belongs to the mbean one level below currentMbean, so its segments are
            // placed between this parent's qualifier and the part already built.
            if (CommonUtils.isValid(parentSubPath)) {
                String subpath = Arrays.asList(parentSubPath.split("/")).stream().map(s -> subPathQualifier.concat("_").concat(levelPlaceholderConstant).concat("=").concat(s)).collect(Collectors.joining(","));
                if(CommonUtils.isValid(subpath)) {
                    newName = newName.concat(",").concat(subpath);
                }
            }
            finalName = newName.concat(",").concat(finalName);
            // The sub path is advanced only after the parent is prepended, so the next ancestor
            // receives the sub path of the mbean just added.
            parentSubPath = currentMbean.getParentSubPath();
        }
        // Levels are positions in the comma-separated list, counted from 0 at the root qualifier,
        // not depths in the mbean tree; in the example above, "x" gets 1 because the root entry is
        // 0.
        String[] splitted = finalName.split(",");
        for (int i = 0; i < splitted.length; i++) {
            splitted[i] = splitted[i].replace(levelPlaceholderConstant, i+"");
        }
        finalName = Arrays.asList(splitted).stream().collect(Collectors.joining(","));
        return finalName;
    }

    /**
     * A qualifier that already contains a colon is taken to carry a JMX domain and is returned
     * unchanged. Otherwise the default domain is prefixed, so "type=x" becomes
     * "ru.alrevia.esb:type=x".
     */
    public static String addNamespace(String qualifier) {
        if(qualifier.contains(":")) {
            return qualifier;
        }
        return ManagementCore.DOMAIN.concat(":").concat(qualifier);
    }

    /**
     * The repository root is karaf.data/repository, and a missing property fails before anything
     * is written. The dump runs before the cleanup, so with force the existing folders are
     * compared with the dump paths of the current child mbeans.
     */
    public static void exportMBean(AlreviaRuntimeItemMBean mbean, boolean recursive, boolean force) throws Exception {
        String karafData = System.getProperty("karaf.data");
        if (karafData == null || karafData.isEmpty()) {
            throw new IllegalStateException("System property 'karaf.data' is not set");
        }

        Path basePath = Paths.get(karafData, "repository");

        dumpMBean(mbean, basePath, null, recursive);

        if (force) {
            removeRedundantRepositoryFolders(mbean, basePath, recursive);
        }
    }

    /**
     * Each immediate subfolder of the mbean's folder, except resources, is kept when some child
     * mbean's dump path lies at or below it, and is deleted otherwise. Example: a child dumped at
     * repo/d/a/x/b keeps repo/d/a/x, whose other subfolders are checked in turn. When recursive,
     * the cleanup continues from each child mbean's own folder.
     */
    private static void removeRedundantRepositoryFolders(AlreviaRuntimeItemMBean mbean, Path basePath, boolean recursive) throws IOException {
        Path dumpPath = resolveDumpPath(basePath, mbean).normalize();
        // A missing folder means nothing was dumped there, so there is nothing to clean.
        if (!Files.isDirectory(dumpPath)) {
            return;
        }
        Map<Path, AlreviaRuntimeItemMBean> childDumpPaths = new HashMap<>();
        for (AlreviaRuntimeItemMBean child : mbean.getChildMBeans().values()) {
            childDumpPaths.put(resolveDumpPath(basePath, child).normalize(), child);
        }
        Deque<Path> childFolders = new ArrayDeque<>(listChildFolders(dumpPath));
        while (!childFolders.isEmpty()) {
            Path childFolder = childFolders.pop();
            Path normalizedChildFolder = childFolder.normalize();
            AlreviaRuntimeItemMBean survivingChild = null;
            for (Map.Entry<Path, AlreviaRuntimeItemMBean> childDump : childDumpPaths.entrySet()) {
                // Path.startsWith compares whole name elements, so a folder "ab" is not kept by a
                // child dumped under "abc".
                if (childDump.getKey().startsWith(normalizedChildFolder)) {
                    survivingChild = childDump.getValue();
                    if (recursive && childDump.getKey().equals(normalizedChildFolder)) {
                        removeRedundantRepositoryFolders(survivingChild, basePath, recursive);
                    }
                }
            }
            if (survivingChild != null) {
                // A layout folder that holds children deeper down has its own subfolders checked
                // the same way.
                if (!childDumpPaths.containsKey(normalizedChildFolder)) {
                    childFolders.addAll(listChildFolders(childFolder));
                }
            } else {
                LOG.info("Delete redundant repository folder " + childFolder.toString());
                deleteRepositoryFolder(childFolder);
            }
        }
    }

    /**
     * Deletes depth-first. The directory stream is closed before the folder itself is deleted,
     * because Files.delete requires an empty directory. Any IOException stops the deletion and
     * propagates to the caller.
     */
    private static void deleteRepositoryFolder(Path folder) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path child : stream) {
                if (Files.isDirectory(child)) {
                    deleteRepositoryFolder(child);
                } else {
                    Files.delete(child);
                }
            }
        }
        Files.delete(folder);
    }

    /**
     * Creates a folder for every mbean, containers included, so the folder tree mirrors the JMX
     * hierarchy. ownerRuntimeObject is the nearest ancestor's runtime object. A child exposing the
     * same object full id as its owner gets a folder but no configuration, so the same object is
     * not written twice.
     */
    private static void dumpMBean(AlreviaRuntimeItemMBean mbean, Path basePath, AlreviaRuntimeObject ownerRuntimeObject, boolean recursive) throws IOException {
        Path dumpPath = resolveDumpPath(basePath, mbean);
        Files.createDirectories(dumpPath);

        AlreviaRuntimeObject currentRuntimeObject = getRuntimeObject(mbean);
        if (currentRuntimeObject != null) {
            boolean isCopyOfOwner = ownerRuntimeObject != null && ownerRuntimeObject.getObjectFullId().equals(currentRuntimeObject.getObjectFullId());
            if (!isCopyOfOwner) {
                String configuration = ((AlreviaRuntimeObjectMBean) mbean).readConfiguration();
                // Writing the configuration sorted and pretty-printed keeps repeated exports of an
                // unchanged object byte-identical; text that does not parse is written as it was
                // read.
                Files.write(dumpPath.resolve(CONFIGURATION_FILE_NAME), formatJson(configuration).getBytes(StandardCharsets.UTF_8));
                // Resource references are looked up in the raw configuration string, not in the
                // formatted text.
                dumpReferencedResources(configuration, dumpPath);
            }
        }

        if (!recursive) {
            return;
        }
        // Containers pass their owner through unchanged, so a copy nested under a container is
        // still recognised against the nearest object above it.
        AlreviaRuntimeObject childOwnerRuntimeObject = currentRuntimeObject != null ? currentRuntimeObject : ownerRuntimeObject;
        for (AlreviaRuntimeItemMBean child : mbean.getChildMBeans().values()) {
            dumpMBean(child, basePath, childOwnerRuntimeObject, recursive);
        }
    }

    /**
     * Any parse or print failure falls back to the unformatted text, so one malformed
     * configuration never stops the export.
     */
    private static String formatJson(String json) {
        try {
            JsonElement element = new JsonParser().parse(json);
            return PRETTY_GSON.toJson(sortJsonElement(element));
        } catch (Exception e) {
            LOG.warn("Could not format configuration as JSON, dumping it as-is", e);
            return json;
        }
    }

    /**
     * Object keys are sorted lexicographically at every depth. Arrays are reordered by
     * sortJsonArray and then each element is sorted, while primitives and JSON null pass through
     * unchanged. Example: {"b":1,"a":[{"name":"z"},{"name":"y"}]} becomes
     * {"a":[{"name":"y"},{"name":"z"}],"b":1}.
     */
    private static JsonElement sortJsonElement(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return element;
        }
        if (element.isJsonObject()) {
            JsonObject source = element.getAsJsonObject();
            JsonObject sorted = new JsonObject();
            source.entrySet().stream()
                    .sorted(Map.Entry.<String, JsonElement>comparingByKey())
                    .forEach(entry -> sorted.add(entry.getKey(), sortJsonElement(entry.getValue())));
            return sorted;
        }
        if (element.isJsonArray()) {
            // The array is reordered first, using the elements' original keys, and only then is
            // each element's own content sorted into the new array.
            element = sortJsonArray(element.getAsJsonArray());
            JsonArray sortedItems = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                sortedItems.add(sortJsonElement(item));
            }
            return sortedItems;
        }
        return element;
    }

    /**
     * All elements are sorted by the string value of the single key chosen by getSortKey.
     * Comparison is lexicographic, so "10" sorts before "9". Java's stream sort is stable, so
     * equal keys keep their original order.
     */
    private static JsonElement sortJsonArray(JsonArray jsonArray) {
        String sortKey = getSortKey(jsonArray);
        if (sortKey == null) {
            // contains non-object or object without necessary key
            return jsonArray;
        }
        JsonArray sorted = StreamSupport.stream(jsonArray.spliterator(), false)
                .map(JsonElement::getAsJsonObject)
                .sorted(Comparator.comparing(obj -> obj.get(sortKey).getAsString()))
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
        return sorted;
    }

    /**
     * Scans the elements in order and returns null at the first non-object. Otherwise it returns
     * the first SORT_KEYS entry present in the earliest object that has one. An empty array gives
     * null and is left unsorted. Example: [{"name":"b","targetId":"t"}] gives "targetId".
     */
    private static String getSortKey(JsonArray jsonArray) {
        for (JsonElement item : jsonArray) {
            if (!item.isJsonObject()) {
                return null;
            }
            JsonObject jItem = item.getAsJsonObject();
            for (String sortKey: SORT_KEYS) {
                if (jItem.has(sortKey)) {
                    return sortKey;
                }
            }
        }
        return null;
    }

    private static void dumpReferencedResources(String configuration, Path dumpPath) {
        JsonElement root;
        try {
            root = new JsonParser().parse(configuration);
        } catch (Exception e) {
            LOG.warn("Could not parse configuration as JSON while looking for resource references", e);
            return;
        }
        if (root == null || !root.isJsonObject()) {
            return;
        }
        JsonObject rootObject = root.getAsJsonObject();
        if (!rootObject.has(PROPERTIES_FIELD)) {
            return;
        }
        JsonElement propertiesElement = rootObject.get(PROPERTIES_FIELD);
        if (propertiesElement == null || !propertiesElement.isJsonObject()) {
            return;
        }
        JsonObject properties = propertiesElement.getAsJsonObject();
        AlreviaResourceService alreviaResourceService = null;
        for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
            JsonElement value = entry.getValue();
            if (value == null || !value.isJsonObject()) {
                continue;
            }
            JsonObject valueObject = value.getAsJsonObject();
            if (!valueObject.has(RESOURCE_REF_FIELD)) {
                continue;
            }
            JsonElement resourceRefElement = valueObject.get(RESOURCE_REF_FIELD);
            if (resourceRefElement == null || !resourceRefElement.isJsonPrimitive()) {
                continue;
            }
            String resourceRef = resourceRefElement.getAsString();
            // The resource service is looked up only when the first reference is found, so
            // configurations without references never need it. If it is absent, all remaining
            // references of this configuration are skipped.
            if (alreviaResourceService == null) {
                alreviaResourceService = OSGIUtils.getService(AlreviaResourceService.class);
                if (alreviaResourceService == null) {
                    LOG.warn("AlreviaResourceService is not available, cannot dump referenced resources");
                    return;
                }
            }
            dumpResource(alreviaResourceService, resourceRef, entry.getKey(), dumpPath);
        }
    }

    /**
     * Failures are logged per resource, so one missing or unreadable resource neither stops the
     * other resources nor the export. The resources folder is created only once a resource
     * actually exists, and a file from an earlier export is overwritten.
     */
    private static void dumpResource(AlreviaResourceService alreviaResourceService, String resourceRef, String fieldName, Path dumpPath) {
        try {
            AlreviaResource resource = alreviaResourceService.getResource(resourceRef);
            if (resource == null || !resource.exists()) {
                LOG.warn("Resource [{}] referenced by field [{}] was not found", resourceRef, fieldName);
                return;
            }
            Path resourcesPath = dumpPath.resolve(RESOURCES_FOLDER);
            Files.createDirectories(resourcesPath);
            try (InputStream resourceStream = resource.getInputStream()) {
                Files.copy(resourceStream, resourcesPath.resolve(fieldName), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            LOG.error("Error dumping resource [" + resourceRef + "] referenced by field [" + fieldName + "]", e);
        }
    }

    private static Path resolveDumpPath(Path basePath, AlreviaRuntimeItemMBean mbean) {
        // Example: with base repo and object path "ru.alrevia.esb/a/x/b", the dump folder is
        // repo/ru.alrevia.esb/a/x/b, so the JMX domain becomes the first folder.
        String objectPath = calculateObjectPath(mbean);
        return basePath.resolve(objectPath);
    }

    /**
     * Converts the JMX objectName of the given mbean into a filesystem-like path.
     * The leading <code>"domain:"</code> is folded into the first segment, every
     * other <code>"key=value"</code> entry becomes its own segment - so the path
     * has the same depth as the JMX groups.
     */

    public static String calculateObjectPath(AlreviaRuntimeItemMBean mbean) {
        // Example: "ru.alrevia.esb:group=a,subgroup_1=x,name=b" becomes "ru.alrevia.esb/a/x/b". Only
        // the values of the entries are used, so the keys do not appear in the path.
        String objectName = MBeanUtils.calculateJmxObjectName(mbean);
        StringBuilder objectPath = new StringBuilder();
        String pairs = objectName;
        int colonIndex = objectName.indexOf(':');
        if (colonIndex >= 0) {
            objectPath.append(objectName, 0, colonIndex);
            pairs = objectName.substring(colonIndex + 1);
        }
        for (String pair : pairs.split(",")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eqIndex = pair.indexOf('=');
            // An entry without "=" is used whole as a segment, and an empty value is skipped so
            // that no empty path segment is produced.
            String value = eqIndex >= 0 ? pair.substring(eqIndex + 1) : pair;
            if (value.isEmpty()) {
                continue;
            }
            objectPath.append('/').append(value);
        }
        return objectPath.toString();
    }

    /**
     * The index is built from the mbean's whole folder before any narrowing to folder, so
     * references can resolve to any object under the mbean even when only a subfolder is imported.
     * With force, uninstalling is limited to cleanupRoot, which is the chosen folder or the
     * mbean's folder.
     */
    public static void importMBean(AlreviaRuntimeItemMBean mbean, String folder, boolean recursive, boolean force) throws IOException {
        String karafData = System.getProperty("karaf.data");
        if (karafData == null || karafData.isEmpty()) {
            throw new IllegalStateException("System property 'karaf.data' is not set");
        }

        Path basePath = Paths.get(karafData, "repository");
        Path mbeanPath = resolveDumpPath(basePath, mbean);
        Path cleanupRoot = mbeanPath.normalize();
        Map<String, Path> configIndex = buildConfigIndex(mbeanPath);

        List<Path> targetFolders = new ArrayList<>();
        if (CommonUtils.isValid(folder)) {
            Path mbeanRoot = mbeanPath.normalize();
            Path targetPath = mbeanRoot.resolve(folder).normalize();
            // Normalising before startsWith rejects relative folders that climb out of the mbean's
            // folder, e.g. "../other".
            if (!targetPath.startsWith(mbeanRoot)) {
                throw new IllegalArgumentException("Folder [" + folder + "] is not located inside [" + mbeanRoot + "]");
            }
            mbeanPath = targetPath;
            cleanupRoot = targetPath.normalize();
            if (Files.isDirectory(targetPath)) {
                targetFolders.add(targetPath);
            } else if (hasMBeanInDumpPath(mbean, basePath, cleanupRoot)) {
                LOG.info("Folder [{}] was not found in the repository, nothing to import", cleanupRoot);
            } else {
                throw new IllegalArgumentException("Folder [" + folder + "] was not found among child folders of [" + mbeanPath.getParent() + "] and has no corresponding mbean");
            }
        } else {
            // Without a folder, the mbean's own configuration is imported first and its child
            // folders follow only when recursive.
            Path ownConfigurationFile = mbeanPath.resolve(CONFIGURATION_FILE_NAME);
            if (Files.isRegularFile(ownConfigurationFile)) {
                handleConfiguration(ownConfigurationFile, configIndex);
            }
            if (recursive) {
                targetFolders.addAll(listChildFolders(mbeanPath));
            }
        }

        for (Path targetFolder : targetFolders) {
            importFolder(targetFolder, recursive, configIndex);
        }

        if (force) {
            // Cleanup starts with the mbean's own runtime object as the owner, so children that
            // are copies of it are kept.
            removeRedundantRuntimeObjects(mbean, basePath, cleanupRoot, getRuntimeObject(mbean), recursive);
        }
    }

    /**
     * Checks whether the given mbean is responsible for the dump path at or
     * below {@code targetPath}, i.e. an mbean dumped at exactly that path, at
     * a deeper path (empty layout folder), or at a path containing it.
     */

    private static boolean hasMBeanInDumpPath(AlreviaRuntimeItemMBean mbean, Path basePath, Path targetPath) {
        // Descends only into children whose dump path is an ancestor of the target, because only
        // their subtrees can contain it.
        for (AlreviaRuntimeItemMBean child : mbean.getChildMBeans().values()) {
            Path childDumpPath = resolveDumpPath(basePath, child).normalize();
            if (childDumpPath.equals(targetPath) || childDumpPath.startsWith(targetPath)) {
                return true;
            }
            if (targetPath.startsWith(childDumpPath) && hasMBeanInDumpPath(child, basePath, targetPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uninstalls runtime objects that have no corresponding configuration in
     * the repository. Objects within the given cleanup scope that have no file
     * configuration, are not ghosts and are not copies of the owner (a managed
     * object installed inside another object) are removed forcibly.
     */

    private static void removeRedundantRuntimeObjects(AlreviaRuntimeItemMBean mbean, Path basePath, Path cleanupRoot, AlreviaRuntimeObject ownerRuntimeObject, boolean recursive) {
        // Iterates over a snapshot of the children, so the loop does not depend on the live map
        // while objects are uninstalled.
        List<AlreviaRuntimeItemMBean> childMBeans = new ArrayList<>(mbean.getChildMBeans().values());
        for (AlreviaRuntimeItemMBean child : childMBeans) {
            Path childDumpPath = resolveDumpPath(basePath, child).normalize();
            AlreviaRuntimeObject childRuntimeObject = getRuntimeObject(child);
            // The owner is propagated as on export: containers hand on their own owner, and
            // objects become the owner of their children.
            AlreviaRuntimeObject childOwnerRuntimeObject = childRuntimeObject != null ? childRuntimeObject : ownerRuntimeObject;
            // Only children dumped at or below the cleanup root are considered; a child above it
            // is passed through, so the objects inside a deeper chosen folder are reached.
            if (!childDumpPath.startsWith(cleanupRoot)) {
                if (cleanupRoot.startsWith(childDumpPath)) {
                    removeRedundantRuntimeObjects(child, basePath, cleanupRoot, childOwnerRuntimeObject, recursive);
                }
                continue;
            }
            boolean isCopyOfOwner = ownerRuntimeObject != null && childRuntimeObject != null && ownerRuntimeObject.getObjectFullId().equals(childRuntimeObject.getObjectFullId());
            // An object is removed only when it exists, is not a copy of its owner, is not a
            // ghost, and has no configuration.json in its folder. After an uninstall the loop
            // moves on without visiting that child's descendants.
            if (childRuntimeObject != null && !isCopyOfOwner && !childRuntimeObject.isGhost() && !Files.isRegularFile(childDumpPath.resolve(CONFIGURATION_FILE_NAME))) {
                uninstallObject(childRuntimeObject, childDumpPath);
                continue;
            }
            if (recursive) {
                removeRedundantRuntimeObjects(child, basePath, cleanupRoot, childOwnerRuntimeObject, recursive);
            }
        }
    }

    /**
     * Containers have no runtime object and yield null, which callers treat as "no object here".
     */
    private static AlreviaRuntimeObject getRuntimeObject(AlreviaRuntimeItemMBean mbean) {
        return mbean instanceof AlreviaRuntimeObjectMBean ? ((AlreviaRuntimeObjectMBean) mbean).getRuntimeObject() : null;
    }

    /**
     * Uses the manager held by the ServiceHelper singleton, and skips the object with a warning
     * when either is absent. Only a DONE result counts as success, and exceptions are logged, so
     * one failed uninstall does not stop the rest of the cleanup.
     */
    private static void uninstallObject(AlreviaRuntimeObject runtimeObject, Path dumpPath) {
        AlreviaRuntimeObjectManager objectManager = ServiceHelper.getInstance() != null ? ServiceHelper.getInstance().alreviaRuntimeObjectManager : null;
        if (objectManager == null) {
            LOG.warn("AlreviaRuntimeObjectManager is not available, cannot remove redundant object [{}]", runtimeObject.getObjectFullId());
            return;
        }
        String objectFullId = runtimeObject.getObjectFullId();
        LOG.info("Removing redundant object [{}] (no configuration in the repository at [{}])", objectFullId, dumpPath);
        try {
            AlreviaRuntimeObjectManager.OperationResult result = objectManager.uninstallForced(objectFullId);
            if (result != null && AlreviaRuntimeObjectManager.ALREVIA_RUNTIME_OBJECT_OPERATION_RESULT.DONE.equals(result.getResult())) {
                LOG.info("Object [{}] removed", objectFullId);
            } else {
                LOG.error("Object [{}] was NOT removed, result: [{}], message: [{}]", objectFullId, result != null ? result.getResult() : null, result != null ? result.getMessage() : null);
            }
        } catch (Exception e) {
            LOG.error("Error removing redundant object [" + objectFullId + "]", e);
        }
    }

    /**
     * Imports the folder's own configuration before any folder below it (pre-order), so a parent
     * object is processed before the objects nested under it.
     */
    private static void importFolder(Path folder, boolean recursive, Map<String, Path> configIndex) throws IOException {
        Path configurationFile = folder.resolve(CONFIGURATION_FILE_NAME);
        if (Files.isRegularFile(configurationFile)) {
            handleConfiguration(configurationFile, configIndex);
        }
        if (!recursive) {
            return;
        }
        for (Path childFolder : listChildFolders(folder)) {
            importFolder(childFolder, recursive, configIndex);
        }
    }

    /**
     * A missing parent gives an empty list. The resources folder is excluded, and the order
     * follows the directory stream, which is unspecified, so siblings are not imported in any
     * sorted order.
     */
    private static List<Path> listChildFolders(Path parent) throws IOException {
        List<Path> folders = new ArrayList<>();
        if (!Files.isDirectory(parent)) {
            return folders;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(parent)) {
            for (Path path : stream) {
                if (Files.isDirectory(path) && !RESOURCES_FOLDER.equals(path.getFileName().toString())) {
                    folders.add(path);
                }
            }
        }
        return folders;
    }

    /**
     * Reads the file as UTF-8 and takes factoryId and objectId only from primitive top-level
     * values, leaving them empty otherwise. A file without a usable factoryId is logged and
     * skipped. Every exception is caught, so one broken file does not abort the import.
     */
    private static void handleConfiguration(Path configurationFile, Map<String, Path> configIndex) {
        try {
            String configuration = new String(Files.readAllBytes(configurationFile), StandardCharsets.UTF_8);
            String factoryId = "";
            String objectId = "";
            JsonObject rootObject = null;
            JsonElement root = new JsonParser().parse(configuration);
            if (root != null && root.isJsonObject()) {
                rootObject = root.getAsJsonObject();
                if (rootObject.has(FACTORY_ID_FIELD) && rootObject.get(FACTORY_ID_FIELD).isJsonPrimitive()) {
                    factoryId = rootObject.get(FACTORY_ID_FIELD).getAsString();
                }
                if (rootObject.has(OBJECT_ID_FIELD) && rootObject.get(OBJECT_ID_FIELD).isJsonPrimitive()) {
                    objectId = rootObject.get(OBJECT_ID_FIELD).getAsString();
                }
            }
            LOG.info("Importing objectId=[{}], factoryId=[{}], configuration [{}]", objectId, factoryId, configurationFile);
            if (rootObject != null && CommonUtils.isValid(factoryId)) {
                prepareCreateObjectParameters(configurationFile, rootObject, factoryId, objectId, configIndex);
            }
        } catch (Exception e) {
            LOG.error("Error reading configuration file [" + configurationFile + "]", e);
        }
    }

    /**
     * Resources are looked up in the resources folder next to the configuration file. Each
     * top-level object starts with a fresh visited set for reference cycles. A null properties map
     * means the factory was not found, and the object is then skipped.
     */
    private static void prepareCreateObjectParameters(Path configurationFile, JsonObject rootObject, String factoryId, String objectId, Map<String, Path> configIndex) {
        AlreviaFactoryRegistry factoryRegistry = OSGIUtils.getService(AlreviaFactoryRegistry.class);
        if (factoryRegistry == null) {
            LOG.warn("AlreviaFactoryRegistry is not available, cannot prepare createObjectByInstructions parameters for [{}]", configurationFile);
            return;
        }
        JsonObject configuredProperties = getJsonObjectField(rootObject, PROPERTIES_FIELD);
        if (configuredProperties == null) {
            configuredProperties = new JsonObject();
        }
        Path resourcesFolder = configurationFile.getParent().resolve(RESOURCES_FOLDER);
        Map<String, Object> properties = buildProperties(factoryRegistry, factoryId, configuredProperties, resourcesFolder, configIndex, new HashSet<>());
        if (properties == null) {
            return;
        }
        String scope = getJsonStringField(rootObject, SCOPE_FIELD);
        if (!CommonUtils.isValid(scope)) {
            // A missing or empty scope defaults to the public scope label.
            scope = AlreviaFactory.SCOPE.PUBLIC.label;
        }
        Map<String, Object> instructions = new LinkedHashMap<>();
        // Only the "general" lifecycle is requested for the created object.
        instructions.put(LIFECYCLE_FIELD, Collections.singletonList("general"));
        // The parameters map is assembled only for the log line; createObject receives the same
        // pieces separately.
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put(OBJECT_ID_FIELD, objectId);
        parameters.put(SCOPE_FIELD, scope);
        parameters.put("instructions", instructions);
        parameters.put(PROPERTIES_FIELD, properties);

        LOG.info("createObjectByInstructions parameters for [{}]:\n{}", configurationFile, PRETTY_GSON.toJson(parameters));

        createObject(factoryRegistry, factoryId, objectId, scope, instructions, properties, configurationFile);
    }

    /**
     * Creates the object via {@code FactoryMBean#createObjectByInstructions}.
     * Private-scoped objects are skipped.
     */

    private static void createObject(AlreviaFactoryRegistry factoryRegistry, String factoryId, String objectId, String scope, Map<String, Object> instructions, Map<String, Object> properties, Path configurationFile) {
        // Private-scoped objects are never created here, only logged. A new FactoryMBeanImpl wraps
        // the registry's factory for each call, and exceptions are logged so the import continues
        // with the next configuration.
        if (AlreviaFactory.SCOPE.PRIVATE.label.equals(scope)) {
            LOG.info("Skipping creation of private-scoped object [{}] from [{}]", objectId, configurationFile);
            return;
        }
        AlreviaFactory alreviaFactory = factoryRegistry.getFactory(factoryId);
        if (alreviaFactory == null) {
            LOG.warn("Factory [{}] was not found, cannot create object [{}] from [{}]", factoryId, objectId, configurationFile);
            return;
        }
        try {
            FactoryMBeanImpl factoryMBean = new FactoryMBeanImpl(alreviaFactory);
            TabularData result = factoryMBean.createObjectByInstructions(objectId, scope, instructions, properties);
            logCreateObjectResult(objectId, configurationFile, result);
        } catch (Exception e) {
            LOG.error("Error creating object [" + objectId + "] from [" + configurationFile + "]", e);
        }
    }

    /**
     * Logs the outcome of the object creation: "Object [X] created" on success,
     * or the list of the produce steps that did not pass on failure.
     */

    private static void logCreateObjectResult(String objectId, Path configurationFile, TabularData result) {
        // A row without "Step result" counts as failed, because an empty string is not "OK". A
        // step without a name is shown as "?". Example: name "x", result "FAILED", details "boom"
        // gives the line "x : boom".
        if (result == null) {
            LOG.warn("createObjectByInstructions returned no result for object [{}] from [{}]", objectId, configurationFile);
            return;
        }
        List<String> failedSteps = new ArrayList<>();
        for (Object row : result.values()) {
            if (!(row instanceof CompositeData)) {
                continue;
            }
            CompositeData data = (CompositeData) row;
            String stepResult = data.containsKey("Step result") ? String.valueOf(data.get("Step result")) : "";
            if ("OK".equalsIgnoreCase(stepResult)) {
                continue;
            }
            String stepName = data.containsKey("Step name") ? String.valueOf(data.get("Step name")) : "?";
            String errorDetails = data.containsKey("Error details") ? String.valueOf(data.get("Error details")) : "";
            failedSteps.add(CommonUtils.isValid(errorDetails) ? stepName + " : " + errorDetails : stepName);
        }
        if (failedSteps.isEmpty()) {
            LOG.info("Object [{}] created from [{}]", objectId, configurationFile);
        } else {
            LOG.error("Object [{}] from [{}] was NOT created properly, failed produce steps:\n{}", objectId, configurationFile, String.join("\n", failedSteps));
        }
    }

    /**
     * Builds the createObjectByInstructions properties of the given object:
     * <ul>
     *   <li>skipped fields: {@code @INTERNAL}, {@code isHidden} with a non-empty
     *       default value, {@code objectId} and fields not displayed with the
     *       current value of their manage-field (unless {@code transmitAlways});</li>
     *   <li>{@code xml:route} fields are taken as Base64 from the
     *       {@code resources} subfolder;</li>
     *   <li>fields with an internal structure are built into a nested model
     *       (referenced objects are re-nested from the repository);</li>
     *   <li>list and enum fields are set to the configured or default value,
     *       unless there is neither or the field is required and the value
     *       equals the default;</li>
     *   <li>optional fields required by {@code @UI} and having a manage-field
     *       are set to the configured or default value;</li>
     *   <li>fields always transmitted ({@code transmitAlways} out of
     *       {@code @UI}) are set to the configured value, otherwise - empty;</li>
     *   <li>other fields are set when their configured value differs from the default.</li>
     * </ul>
     * {@code object-config} factories use a universal approach: every property
     * from the configuration is taken as-is.
     */

    private static Map<String, Object> buildProperties(AlreviaFactoryRegistry factoryRegistry, String factoryId, JsonObject configuredProperties, Path resourcesFolder, Map<String, Path> configIndex, Set<String> visitedTargetIds) {
        // Returns null only when the factory is unknown. Otherwise the order of checks matters:
        // the skip rules come first, then xml:route, structured values, list and enum,
        // UI-required, transmitAlways, and finally default comparison. The first rule that matches
        // decides the field.
        AlreviaFactory alreviaFactory = factoryRegistry.getFactory(factoryId);
        if (alreviaFactory == null) {
            LOG.warn("Factory [{}] was not found, cannot prepare createObjectByInstructions parameters", factoryId);
            return null;
        }
        // For object-config, every configured property is converted as-is, nested objects and
        // arrays included, with no field filtering.
        if (OBJECT_CONFIG_FACTORY_ID.equals(factoryId)) {
            Map<String, Object> properties = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : configuredProperties.entrySet()) {
                properties.put(entry.getKey(), jsonToJava(entry.getValue()));
            }
            return properties;
        }
        // Only the factory's "init" fields are considered, so configured properties that the
        // factory does not declare are dropped.
        List<AlreviaFactory.FieldInfo> factoryFields = alreviaFactory.getFields("init");
        Map<String, Object> properties = new LinkedHashMap<>();
        for (AlreviaFactory.FieldInfo field : factoryFields) {
            String name = field.getName();
            JsonObject fieldOrigin = field.getJsonOrigin();
            if (isInternalField(fieldOrigin)) {
                continue;
            }
            if (isHiddenField(fieldOrigin) && field.getDefaultValue() != null && !"".equals(field.getDefaultValue())) {
                continue;
            }
            if ("objectId".equals(name)) {
                continue;
            }
            JsonObject ui = getJsonObjectField(fieldOrigin, UI_FIELD);
            JsonObject typeInfo = getJsonObjectField(fieldOrigin, TYPEINFO_FIELD);
            String typeInfoType = getJsonStringField(typeInfo, TYPE_FIELD);
            boolean transmitAlways = ui != null && ui.has(TRANSMIT_ALWAYS_FIELD) && ui.get(TRANSMIT_ALWAYS_FIELD).isJsonPrimitive() && ui.get(TRANSMIT_ALWAYS_FIELD).getAsBoolean();
            // transmitAlways bypasses the display check, so such a field is sent even when its
            // block is hidden by its managing field.
            if (!transmitAlways && !isDisplayedByManagingField(ui, configuredProperties, factoryFields)) {
                continue;
            }
            // A property present with JSON null yields JsonNull here, not Java null, so it counts
            // as configured.
            JsonElement configuredValue = configuredProperties.has(name) ? configuredProperties.get(name) : null;

            // For xml:route fields, the configured value is ignored and the file named after the
            // field is sent Base64-encoded; if the file is missing or unreadable the property is
            // left out.
            if (XML_ROUTE_TYPE.equals(field.getType())) {
                Path resourceFile = resourcesFolder.resolve(name);
                if (Files.isRegularFile(resourceFile)) {
                    try {
                        properties.put(name, Base64.getEncoder().encodeToString(Files.readAllBytes(resourceFile)));
                    } catch (IOException e) {
                        LOG.error("Error reading resource file [" + resourceFile + "] for field [" + name + "]", e);
                    }
                } else {
                    LOG.warn("Resource file [{}] for field [{}] was not found", resourceFile, name);
                }
                continue;
            }

            // Object and array values take precedence over the list and enum rules and are built
            // into the nested model.
            if (configuredValue != null && (configuredValue.isJsonObject() || configuredValue.isJsonArray())) {
                properties.put(name, processStructuredValue(factoryRegistry, configuredValue, resourcesFolder, configIndex, visitedTargetIds));
                continue;
            }

            // A field counts as list or enum when either its declared type is list or its
            // @TYPEINFO type is list or enum.
            boolean isListOrEnum = LIST_TYPE.equals(field.getType()) || ENUM_TYPE.equals(typeInfoType) || LIST_TYPE.equals(typeInfoType);
            if (isListOrEnum) {
                if (configuredValue == null && (field.getDefaultValue() == null || "".equals(field.getDefaultValue()))) {
                    continue;
                }
                // Example: a required enum with default "A" and configured "A" is omitted, while
                // the same field when not required sends "A". With nothing configured, the default
                // is sent.
                if (!field.isRequired() || !isEqualToDefault(configuredValue, field.getDefaultValue())) {
                    properties.put(name, configuredValue != null ? toScalar(configuredValue) : field.getDefaultValue());
                }
                continue;
            }

            // This rule applies only to fields that are optional in the factory but marked
            // required in @UI, and only when they also have a managing field.
            boolean uiRequired = !field.isRequired() && ui != null && ui.has(REQUIRED_FIELD) && ui.get(REQUIRED_FIELD).isJsonPrimitive() && ui.get(REQUIRED_FIELD).getAsBoolean();
            String managingFieldName = getJsonStringField(ui, DISPLAY_BLOCKS_MANAGED_BY_FIELD);
            if (uiRequired && managingFieldName != null) {
                properties.put(name, configuredValue != null ? toScalar(configuredValue) : field.getDefaultValue());
                continue;
            }
            if (transmitAlways) {
                // An unconfigured transmitAlways field is sent as an empty string rather than
                // being left out.
                properties.put(name, configuredValue != null ? toScalar(configuredValue) : "");
                continue;
            }
            // Any other field is sent only when configured and different from its default, so
            // absent values and values equal to the default are left out.
            if (configuredValue != null && !isEqualToDefault(configuredValue, field.getDefaultValue())) {
                properties.put(name, toScalar(configuredValue));
            }
        }
        return properties;
    }

    /**
     * Arrays are converted element by element, objects go through processStructuredElement, and
     * anything else is converted to a scalar.
     */
    private static Object processStructuredValue(AlreviaFactoryRegistry factoryRegistry, JsonElement value, Path resourcesFolder, Map<String, Path> configIndex, Set<String> visitedTargetIds) {
        if (value.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement element : value.getAsJsonArray()) {
                list.add(processStructuredElement(factoryRegistry, element, resourcesFolder, configIndex, visitedTargetIds));
            }
            return list;
        }
        if (value.isJsonObject()) {
            return processStructuredElement(factoryRegistry, value, resourcesFolder, configIndex, visitedTargetIds);
        }
        return toScalar(value);
    }

    /**
     * Handles, in priority order: references (isRef true), inline objects having both factoryId
     * and properties, and plain maps whose nested objects and arrays are processed again. A null
     * element gives null, and a nested array is converted as a list.
     */
    private static Object processStructuredElement(AlreviaFactoryRegistry factoryRegistry, JsonElement element, Path resourcesFolder, Map<String, Path> configIndex, Set<String> visitedTargetIds) {
        if (element == null || !element.isJsonObject()) {
            return element == null || !element.isJsonArray() ? toScalar(element) : processStructuredValue(factoryRegistry, element, resourcesFolder, configIndex, visitedTargetIds);
        }
        JsonObject object = element.getAsJsonObject();
        boolean isRef = object.has(IS_REF_FIELD) && object.get(IS_REF_FIELD).isJsonPrimitive() && object.get(IS_REF_FIELD).getAsBoolean();
        if (isRef) {
            return buildReferencedObject(factoryRegistry, object, configIndex, visitedTargetIds);
        }
        if (object.has(FACTORY_ID_FIELD) && object.has(PROPERTIES_FIELD)) {
            // Inline nested objects are built with their own factory but keep the outer object's
            // resources folder, and they carry no objectId.
            return buildObject(factoryRegistry, object, resourcesFolder, configIndex, false, visitedTargetIds);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement child = entry.getValue();
            if (child != null && (child.isJsonObject() || child.isJsonArray())) {
                map.put(entry.getKey(), processStructuredValue(factoryRegistry, child, resourcesFolder, configIndex, visitedTargetIds));
            } else {
                map.put(entry.getKey(), toScalar(child));
            }
        }
        return map;
    }

    /**
     * Builds a referenced object into the nested model from the object that
     * lies in the repository. On cycles and missing data the reference is
     * copied as-is.
     */

    private static Object buildReferencedObject(AlreviaFactoryRegistry factoryRegistry, JsonObject refObject, Map<String, Path> configIndex, Set<String> visitedTargetIds) {
        // The visited set tracks only the current reference chain: the id is added before building
        // and removed in finally. So the same target can appear in sibling branches, while A→B→A
        // copies the second A as a plain reference. A resolved reference uses the referenced
        // object's own resources folder and keeps its objectId.
        String targetId = getJsonStringField(refObject, TARGET_ID_FIELD);
        if (targetId == null) {
            LOG.warn("Referenced object has no [{}], copying reference as-is", TARGET_ID_FIELD);
            return jsonToJava(refObject);
        }
        if (visitedTargetIds.contains(targetId)) {
            LOG.warn("Cyclic reference to object [{}] detected, copying reference as-is", targetId);
            return jsonToJava(refObject);
        }
        Path folder = configIndex.get(targetId);
        if (folder == null) {
            LOG.warn("Referenced object [{}] was not found among imported folders, copying reference as-is", targetId);
            return jsonToJava(refObject);
        }
        JsonObject refConfig = readConfigObject(folder);
        if (refConfig == null) {
            LOG.warn("Configuration of referenced object [{}] could not be read, copying reference as-is", targetId);
            return jsonToJava(refObject);
        }
        visitedTargetIds.add(targetId);
        try {
            return buildObject(factoryRegistry, refConfig, folder.resolve(RESOURCES_FOLDER), configIndex, true, visitedTargetIds);
        } finally {
            visitedTargetIds.remove(targetId);
        }
    }

    /**
     * factoryId, scope and type are copied only when they are primitives. properties is always
     * present and is an empty map when the factory id is missing or unknown. objectId is added
     * only for referenced objects.
     */
    private static Map<String, Object> buildObject(AlreviaFactoryRegistry factoryRegistry, JsonObject config, Path resourcesFolder, Map<String, Path> configIndex, boolean includeObjectId, Set<String> visitedTargetIds) {
        Map<String, Object> result = new LinkedHashMap<>();
        String factoryId = getJsonStringField(config, FACTORY_ID_FIELD);
        if (factoryId != null) {
            result.put(FACTORY_ID_FIELD, factoryId);
        }
        String scope = getJsonStringField(config, SCOPE_FIELD);
        if (scope != null) {
            result.put(SCOPE_FIELD, scope);
        }
        String type = getJsonStringField(config, TYPE_FIELD);
        if (type != null) {
            result.put(TYPE_FIELD, type);
        }
        JsonObject configuredProperties = getJsonObjectField(config, PROPERTIES_FIELD);
        if (configuredProperties == null) {
            configuredProperties = new JsonObject();
        }
        Map<String, Object> properties = factoryId != null ? buildProperties(factoryRegistry, factoryId, configuredProperties, resourcesFolder, configIndex, visitedTargetIds) : null;
        result.put(PROPERTIES_FIELD, properties != null ? properties : new LinkedHashMap<>());
        if (includeObjectId) {
            String objectId = getJsonStringField(config, OBJECT_ID_FIELD);
            if (objectId != null) {
                result.put(OBJECT_ID_FIELD, objectId);
            }
        }
        return result;
    }

    /**
     * Builds an index of all imported configurations by objectId:
     * objectId &rarr; folder with the configuration.json file. The first
     * encountered folder of a repeated objectId is the one referenced.
     */

    private static Map<String, Path> buildConfigIndex(Path importRoot) {
        // Returns an empty index for a missing root. An IOException keeps whatever was indexed
        // before the failure.
        Map<String, Path> index = new LinkedHashMap<>();
        if (importRoot == null || !Files.isDirectory(importRoot)) {
            return index;
        }
        try {
            indexConfigs(importRoot, index);
        } catch (IOException e) {
            LOG.warn("Error building configuration index for [" + importRoot + "]", e);
        }
        return index;
    }

    private static void indexConfigs(Path folder, Map<String, Path> index) throws IOException {
        Path configurationFile = folder.resolve(CONFIGURATION_FILE_NAME);
        if (Files.isRegularFile(configurationFile)) {
            String objectId = readObjectId(configurationFile);
            // The first folder wins for a repeated objectId. Since indexing is pre-order, a
            // parent's folder wins over its descendants, while the order among siblings follows
            // the directory stream.
            if (objectId != null && !index.containsKey(objectId)) {
                index.put(objectId, folder);
            }
        }
        for (Path child : listChildFolders(folder)) {
            indexConfigs(child, index);
        }
    }

    /**
     * Gives null when the file is missing or unreadable, is not a JSON object, or has no primitive
     * objectId.
     */
    private static String readObjectId(Path configurationFile) {
        JsonObject config = readJsonObject(configurationFile);
        return config != null ? getJsonStringField(config, OBJECT_ID_FIELD) : null;
    }

    private static JsonObject readConfigObject(Path folder) {
        return readJsonObject(folder.resolve(CONFIGURATION_FILE_NAME));
    }

    /**
     * Returns null for a missing file, a read or parse failure (which is logged), or a root that
     * is not an object.
     */
    private static JsonObject readJsonObject(Path file) {
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            JsonElement root = new JsonParser().parse(content);
            return root != null && root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (Exception e) {
            LOG.error("Error reading configuration file [" + file + "]", e);
            return null;
        }
    }

    /**
     * Recursively converts JSON into java types. Used to copy values of
     * object-config properties and broken references as-is.
     */

    private static Object jsonToJava(JsonElement element) {
        // JSON null becomes Java null, arrays become lists, and objects become insertion-ordered
        // maps, so key order is kept; scalars go through toScalar.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(jsonToJava(item));
            }
            return list;
        }
        if (element.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), jsonToJava(entry.getValue()));
            }
            return map;
        }
        return toScalar(element);
    }

    /**
     * Converts scalar JSON element to java type (Boolean/Long/Double/String).
     * Strings are kept as strings, even numeric ones like "001".
     */

    private static Object toScalar(JsonElement element) {
        // Example: true becomes Boolean.TRUE, 5 becomes Long 5, 5.0 becomes Double 5.0, and "001"
        // stays the string "001". A non-primitive element yields its JSON text.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                // The number's string form is parsed, so the written literal decides between Long
                // and Double.
                return normalizeNumber(primitive.getAsString());
            }
            return primitive.getAsString();
        }
        return element.toString();
    }

    /**
     * Returns null when the object is null, the field is absent, or the value is not an object.
     */
    private static JsonObject getJsonObjectField(JsonObject jsonObject, String fieldName) {
        if (jsonObject == null || !jsonObject.has(fieldName)) {
            return null;
        }
        JsonElement value = jsonObject.get(fieldName);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Any primitive is returned as text, so a number 5 gives "5"; an absent field or a
     * non-primitive value gives null.
     */
    private static String getJsonStringField(JsonObject jsonObject, String fieldName) {
        if (jsonObject == null || !jsonObject.has(fieldName)) {
            return null;
        }
        JsonElement value = jsonObject.get(fieldName);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static boolean isInternalField(JsonObject fieldOrigin) {
        return fieldOrigin != null && fieldOrigin.has(INTERNAL_FIELD) && fieldOrigin.get(INTERNAL_FIELD).isJsonPrimitive() && fieldOrigin.get(INTERNAL_FIELD).getAsBoolean();
    }

    private static boolean isHiddenField(JsonObject fieldOrigin) {
        return fieldOrigin != null && fieldOrigin.has(HIDDEN_FIELD) && fieldOrigin.get(HIDDEN_FIELD).isJsonPrimitive() && fieldOrigin.get(HIDDEN_FIELD).getAsBoolean();
    }

    /**
     * Checks whether the field is displayed with the current value of its
     * manage-field ({@code displayBlocksManagedBy}): the value from the
     * configuration, or the default of the manage-field, is checked against
     * the list {@code displayBlocks}.
     */

    private static boolean isDisplayedByManagingField(JsonObject ui, JsonObject configuredProperties, List<AlreviaFactory.FieldInfo> factoryFields) {
        // No @UI or no managing field means the field is displayed. Example: with
        // {"displayBlocksManagedBy":"mode","displayBlocks":["a","b"]}, a configured mode "b"
        // displays the field, and an absent mode with default "c" hides it.
        if (ui == null) {
            return true;
        }
        String managingFieldName = getJsonStringField(ui, DISPLAY_BLOCKS_MANAGED_BY_FIELD);
        if (managingFieldName == null) {
            return true;
        }
        String managingFieldValue = null;
        if (configuredProperties != null && configuredProperties.has(managingFieldName)) {
            JsonElement valueElement = configuredProperties.get(managingFieldName);
            // A non-primitive configured value is treated as absent, and the managing field's
            // default is used instead.
            if (valueElement != null && valueElement.isJsonPrimitive()) {
                managingFieldValue = valueElement.getAsString();
            }
        }
        if (managingFieldValue == null) {
            for (AlreviaFactory.FieldInfo f : factoryFields) {
                if (managingFieldName.equals(f.getName())) {
                    Object defaultValue = f.getDefaultValue();
                    if (defaultValue != null) {
                        managingFieldValue = String.valueOf(defaultValue);
                    }
                    // Only the first factory field with the managing name is consulted; a null
                    // default leaves the value null, and then no block can match.
                    break;
                }
            }
        }
        JsonElement displayBlocksElement = ui.get(DISPLAY_BLOCKS_FIELD);
        if (displayBlocksElement == null || !displayBlocksElement.isJsonArray()) {
            // no display blocks: the field is not displayed
            return false;
        }
        for (JsonElement block : displayBlocksElement.getAsJsonArray()) {
            // Blocks are compared by string form, so a numeric block 1 matches a managing value
            // "1".
            if (block.isJsonPrimitive() && block.getAsString().equals(managingFieldValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the configured value with the field default value by their JSON
     * forms.
     */

    private static boolean isEqualToDefault(JsonElement configuredValue, Object defaultValue) {
        // A null default becomes JsonNull, and a missing configured value never equals it. Gson
        // compares numbers by value but not against strings, so configured 5 equals default
        // Integer 5, while "5" does not.
        JsonElement defaultValueJson = GSON.toJsonTree(defaultValue);
        return Objects.equals(configuredValue, defaultValueJson);
    }

    /**
     * Returns integral numbers as {@link Long}, others - as {@link Double}.
     */

    private static Object normalizeNumber(String number) {
        // Example: "42" becomes Long 42, "4.2" becomes 4.2, and "1e3" becomes 1000.0.
        // "99999999999999999999" overflows Long and falls back to Double 1.0E20, and text that is
        // not a number at all is returned unchanged.
        try {
            if (number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0) {
                return Long.parseLong(number);
            }
        } catch (NumberFormatException ignore) {
            // fall back to floating point
        }
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException ignore) {
            return number;
        }
    }
}
