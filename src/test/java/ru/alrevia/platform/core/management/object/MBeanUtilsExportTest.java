package ru.alrevia.platform.core.management.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.alrevia.platform.base.objects.service.impl.TrackedAlreviaObject;
import ru.alrevia.platform.core.management.object.factory.impl.AlreviaRuntimeObjectMBeanImpl;
import ru.alrevia.platform.objects.runtime.impl.AlreviaRuntimeObjectImpl;

class MBeanUtilsExportTest {

    @TempDir
    Path data;

    @Test
    void exportWritesTheObjectConfigurationUnderKarafDataAtTheObjectPath() throws Exception {
        AlreviaRuntimeObjectMBeanImpl mbean = new AlreviaRuntimeObjectMBeanImpl(
                new AlreviaRuntimeObjectImpl(TrackedAlreviaObject.create(null, "obj1", "alrevia.runtime.connector")));
        System.setProperty("karaf.data", data.toString());
        try {
            MBeanUtils.exportMBean(mbean, false, false);
        } finally {
            System.clearProperty("karaf.data");
        }
        String path = MBeanUtils.calculateObjectPath(mbean);
        assertTrue(path.endsWith("/obj1"), path);
        Path file = data.resolve("repository").resolve(path).resolve("configuration.json");
        assertEquals("{}", Files.readString(file).trim());
    }
}
