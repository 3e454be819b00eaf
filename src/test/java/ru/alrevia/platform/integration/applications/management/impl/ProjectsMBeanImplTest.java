/*
 * Drives ProjectsMBeanImpl over a real ApplicationManagerImpl and a file resource provider rooted
 * in a temporary directory. It creates a project, reads the project tree as JSON, refuses a
 * duplicate create, and adds a file resource as an item. The manager is then checked to hold that
 * item.
 */
package ru.alrevia.platform.integration.applications.management.impl;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import ru.alrevia.esb.resources.AlreviaResourceProvider;
import ru.alrevia.esb.resources.impl.file.FileResourceProvider;
import ru.alrevia.esb.resources.impl.service.AlreviaResourceServiceImpl;
import ru.alrevia.platform.integration.applications.exceptions.ProjectAlreadyExistsException;
import ru.alrevia.platform.integration.applications.impl.ApplicationManagerImpl;

class ProjectsMBeanImplTest {

    @TempDir
    Path root;

    @Test
    void createsAProjectWithAResourceItemAndRefusesItTwice() throws Exception {
        BundleContext context = mock(BundleContext.class);
        // Gives addProvider a registration to receive from the mocked OSGi context.
        doReturn(mock(ServiceRegistration.class)).when(context)
                .registerService(eq(AlreviaResourceProvider.class), any(AlreviaResourceProvider.class), any());
        AlreviaResourceServiceImpl service = new AlreviaResourceServiceImpl(context);
        FileResourceProvider store = new FileResourceProvider();
        store.setRoot(root);
        service.addProvider(store);
        Files.createDirectories(root.resolve("docs"));
        // The resource added below has to exist as a file under the provider root.
        Files.writeString(root.resolve("docs/a.txt"), "a");
        ApplicationManagerImpl manager = new ApplicationManagerImpl();
        // The resource service is written through reflection, so the test does not depend on the
        // field's access level; activate needs it to open the storage.
        java.lang.reflect.Field field = ApplicationManagerImpl.class.getDeclaredField("alreviaResourceService");
        field.setAccessible(true);
        field.set(manager, service);
        // One storage named "default" in the alrevia-file-internal provider, under "applications".
        manager.activate(Map.of("storage.name", "default", "storage.provider", "alrevia-file-internal",
                "storage.path", "applications"));
        ProjectsMBeanImpl mbean = new ProjectsMBeanImpl();
        // The MBean uses the same manager and resource service, so changes through it are visible
        // through the manager.
        mbean.applicationManager = manager;
        mbean.alreviaResourceService = service;

        // The MBean takes the project name first, then the storage, then the version.
        mbean.createProject("demo", "default", "1.0.0");
        // readAsTree returns JSON in which the new project appears with "demo" as its title.
        assertTrue(mbean.readAsTree().contains("\"title\":\"demo\""));
        assertThrows(ProjectAlreadyExistsException.class, () -> mbean.createProject("demo", "default", "1.0.0"));
        // Arguments here are storage, project, version and resource id.
        mbean.addResource("default", "demo", "1.0.0", "alrevia-file-internal:/docs/a.txt");
        // The item id stored is the full resource id passed to addResource.
        assertEquals("alrevia-file-internal:/docs/a.txt",
                manager.getStorage("default").getProject("demo").getVersion("1.0.0").getItems().get(0).getId());
    }
}
