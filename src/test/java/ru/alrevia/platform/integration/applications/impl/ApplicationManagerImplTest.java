/*
 * Builds an ApplicationManagerImpl over a file resource provider rooted in a temporary directory.
 * It creates a project version, adds a file resource to it, saves it, and checks that a second
 * create of the same project is refused. A fresh manager over the same directory then reads the
 * project back. This shows that projects persist as resources in the store and not only in memory.
 */
package ru.alrevia.platform.integration.applications.impl;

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
import ru.alrevia.platform.integration.applications.AlreviaApplicationProjectVersion;
import ru.alrevia.platform.integration.applications.ApplicationProjectItem;
import ru.alrevia.platform.integration.applications.exceptions.ProjectAlreadyExistsException;

class ApplicationManagerImplTest {

    /**
     * Activation properties: one storage called "default", kept under "applications" in the
     * alrevia-file-internal provider.
     */
    static final Map<String, Object> PROPS = Map.of("storage.name", "default",
            "storage.provider", "alrevia-file-internal", "storage.path", "applications");

    @TempDir
    Path root;

    /**
     * Each call builds a new resource service and a new manager over the same root, so two calls
     * share files but no in-memory state.
     */
    ApplicationManagerImpl manager() {
        BundleContext context = mock(BundleContext.class);
        // Lets addProvider register the provider with the mocked OSGi context and get a
        // registration back.
        doReturn(mock(ServiceRegistration.class)).when(context)
                .registerService(eq(AlreviaResourceProvider.class), any(AlreviaResourceProvider.class), any());
        AlreviaResourceServiceImpl service = new AlreviaResourceServiceImpl(context);
        FileResourceProvider store = new FileResourceProvider();
        store.setRoot(root);
        service.addProvider(store);
        ApplicationManagerImpl manager = new ApplicationManagerImpl();
        // The resource service is assigned to the field directly, before activate, which needs it
        // to open the storage.
        manager.alreviaResourceService = service;
        manager.activate(PROPS);
        return manager;
    }

    @Test
    void keepsProjectsAsJsonResourcesAndRefusesADuplicate() throws Exception {
        ApplicationManagerImpl manager = manager();
        // The resource added below must exist as a real file under the provider root.
        Files.createDirectories(root.resolve("docs"));
        Files.writeString(root.resolve("docs/a.txt"), "a");
        // The arguments are storage, project name and version; the new version is fetched from the
        // returned project.
        AlreviaApplicationProjectVersion version = manager.createProject("default", "demo", "1.0.0").getVersion("1.0.0");
        version.addResource(manager.alreviaResourceService.getResource("alrevia-file-internal:/docs/a.txt"));
        version.save();
        // Same storage, name and version as above, so the manager refuses the second create.
        assertThrows(ProjectAlreadyExistsException.class, () -> manager.createProject("default", "demo", "1.0.0"));

        // a second manager over the same store reads the project back from its JSON resources
        ApplicationManagerImpl reread = manager();
        // The second manager sees exactly the one project saved above, loaded from the store.
        assertEquals(1, reread.getStorage("default").getProjects().size());
        ApplicationProjectItem item = reread.getStorage("default").getProject("demo").getVersion("1.0.0").getItems().get(0);
        assertEquals("alrevia-file-internal:/docs/a.txt", item.getId());
        // getType is compared as a string, so the check does not depend on the type's class.
        assertEquals("RESOURCE", String.valueOf(item.getType()));
    }
}
