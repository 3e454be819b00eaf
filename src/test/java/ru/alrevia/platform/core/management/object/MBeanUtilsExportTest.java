/*
 * Checks how MBeanUtils writes runtime-object MBeans to a folder tree, and reads them back from
 * it, under the repository folder of the karaf.data system property. The object helper wraps a
 * tracked object with the given id and type in an MBean and can link it to a parent, so tests
 * build small object trees. Each test sets karaf.data only around the MBeanUtils call and clears
 * it in finally, so the property does not leak into other tests. Folder paths come from
 * calculateObjectPath, and each object's settings sit in a configuration.json inside its folder.
 */
package ru.alrevia.platform.core.management.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.component.ComponentContext;

import ru.alrevia.platform.base.objects.service.impl.TrackedAlreviaObject;
import ru.alrevia.platform.core.management.object.factory.impl.AlreviaRuntimeObjectMBeanImpl;
import ru.alrevia.platform.core.management.object.factory.impl.ServiceHelper;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectManager;
import ru.alrevia.platform.objects.runtime.impl.AlreviaRuntimeObjectImpl;

class MBeanUtilsExportTest {

    @TempDir
    Path data;

    static AlreviaRuntimeObjectMBeanImpl object(String id, String type, AlreviaRuntimeItemMBean parent) throws Exception {
        AlreviaRuntimeObjectMBeanImpl mbean = new AlreviaRuntimeObjectMBeanImpl(
                new AlreviaRuntimeObjectImpl(TrackedAlreviaObject.create(null, id, type)));
        if (parent != null) {
            // Linking to a parent puts the child's folder inside the parent's folder, under a
            // folder named after the child's type, as the stale path in the second test shows.
            mbean.setParentMBean(parent);
        }
        return mbean;
    }

    @Test
    void exportWritesTheObjectConfigurationUnderKarafDataAtTheObjectPath() throws Exception {
        AlreviaRuntimeObjectMBeanImpl mbean = object("obj1", "alrevia.runtime.connector", null);
        System.setProperty("karaf.data", data.toString());
        try {
            // With both flags false, only this single object's configuration is checked
            // afterwards.
            MBeanUtils.exportMBean(mbean, false, false);
        } finally {
            System.clearProperty("karaf.data");
        }
        String path = MBeanUtils.calculateObjectPath(mbean);
        assertTrue(path.endsWith("/obj1"), path);
        // The file lands at data/repository/<object path>/configuration.json; an object with no
        // settings is written as the empty JSON object.
        Path file = data.resolve("repository").resolve(path).resolve("configuration.json");
        assertEquals("{}", Files.readString(file).trim());
    }

    @Test
    void forcedExportDeletesAStaleFolderBesideObjectsOfOneType() throws Exception {
        AlreviaRuntimeObjectMBeanImpl owner = object("owner", "alrevia.runtime.connector", null);
        object("r1", "alrevia.runtime.route", owner);
        object("r2", "alrevia.runtime.route", owner);
        // The stale folder sits in the route type folder beside r1 and r2 but belongs to no child
        // object.
        Path stale = data.resolve("repository").resolve(MBeanUtils.calculateObjectPath(owner)).resolve("alrevia.runtime.route/gone");
        Files.createDirectories(stale);
        System.setProperty("karaf.data", data.toString());
        try {
            // With both flags true the export reaches the children, writing r2's configuration and
            // deleting the folder that matches no child.
            MBeanUtils.exportMBean(owner, true, true);
        } finally {
            System.clearProperty("karaf.data");
        }
        assertFalse(Files.exists(stale));
        // resolveSibling keeps the same type folder, so this is the folder of the owner's child
        // r2.
        assertTrue(Files.isRegularFile(stale.resolveSibling("r2").resolve("configuration.json")));
    }

    @Test
    void forcedImportOfADeeperFolderUninstallsAnObjectWithoutConfiguration() throws Exception {
        AlreviaRuntimeObjectMBeanImpl owner = object("owner", "alrevia.runtime.connector", null);
        object("b", "alrevia.runtime.route", object("a", "alrevia.runtime.service", owner));
        ServiceHelper helper = new ServiceHelper();
        helper.alreviaRuntimeObjectManager = mock(AlreviaRuntimeObjectManager.class);
        // The helper is activated with a mocked manager so that importMBean can reach it; it is
        // deactivated in the finally block.
        helper.activate(mock(ComponentContext.class));
        System.setProperty("karaf.data", data.toString());
        try {
            // The import path is relative to the owner: service type folder, object a, route type
            // folder. Nothing was exported, so b has no configuration on disk and the forced
            // import uninstalls it.
            MBeanUtils.importMBean(owner, "alrevia.runtime.service/a/alrevia.runtime.route", false, true);
        } finally {
            System.clearProperty("karaf.data");
            helper.deactivate();
        }
        // The object to uninstall is named as id, colon, type.
        verify(helper.alreviaRuntimeObjectManager).uninstallForced("b:alrevia.runtime.route");
    }
}
