/*
 * Runs the object shell commands against the RuntimeObjects fixture and checks what they print to
 * System.out. Each command gets its services assigned directly and runs through execute inside the
 * FrameworkUtil mock; ObjectStop reuses the manager built by the manager tests. Standard output is
 * swapped for an in-memory stream before each test and put back after it.
 */
package ru.alrevia.platform.objects.runtime.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.osgi.framework.FrameworkUtil;

import ru.alrevia.platform.objects.runtime.impl.AlreviaRuntimeObjectManagerImplTest;
import ru.alrevia.platform.objects.runtime.impl.AlreviaRuntimeObjectServiceImplTest;
import ru.alrevia.platform.objects.runtime.impl.RuntimeObjects;

class ObjectCommandsTest {

    /**
     * Collects everything the commands print; there is a new instance per test, so output never
     * carries over.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout;

    @BeforeEach
    void captureOutput() {
        stdout = System.out;
        // Autoflush is on, so text is in out by the time execute returns.
        System.setOut(new PrintStream(out, true));
    }

    @AfterEach
    void restoreOutput() {
        // Restored even when a test fails, so later tests print to the real console.
        System.setOut(stdout);
    }

    @Test
    void objectInfoShowsContainerAndRelations() throws Exception {
        RuntimeObjects r = new RuntimeObjects();
        try (MockedStatic<FrameworkUtil> framework = AlreviaRuntimeObjectServiceImplTest.frameworkOf(r)) {
            ObjectInfo info = new ObjectInfo();
            info.objectService = r.service;
            info.objectFullId = "c:" + RuntimeObjects.CONNECTOR;
            info.execute();
        }
        // Read after the mock is closed, since only execute needs it.
        String text = out.toString();
        assertTrue(text.contains("CONTAINER: smoke [7]"), text);
        // The parent p and its AGGREGATION kind come from the relation declared on p, and the
        // dependency g with USE from c's own relation; each entry sits on its own tab-indented
        // line.
        assertTrue(text.contains("PARENT OBJECTS: \n\tp:" + RuntimeObjects.PROFILE + " (AGGREGATION)"), text);
        assertTrue(text.contains("DEPENDENCIES: \n\tg:" + RuntimeObjects.CONNECTION + " (USE)"), text);
    }

    @Test
    void stopPrintsTheRequestAndAnUnknownObjectFails() throws Exception {
        RuntimeObjects r = new RuntimeObjects();
        try (MockedStatic<FrameworkUtil> framework = AlreviaRuntimeObjectServiceImplTest.frameworkOf(r)) {
            ObjectStop stop = new ObjectStop();
            stop.objectService = r.service;
            stop.objectManager = AlreviaRuntimeObjectManagerImplTest.manager(r);
            stop.objectFullId = "c:" + RuntimeObjects.CONNECTOR;
            stop.execute();
            // As in the manager test, stopping c without force only yields a REQUEST, printed with
            // a table of affected objects.
            assertTrue(out.toString().contains("-> REQUEST"), out.toString());
            // the table's column separator is "|" or "\u2502", after the default charset
            assertTrue(out.toString().replace('\u2502', '|').contains("p:" + RuntimeObjects.PROFILE + " | STOP"), out.toString());

            // The same command object is reused with an id no object has.
            stop.objectFullId = "nope:x";
            // An unknown object makes the command throw instead of printing a result.
            assertEquals("Object [nope:x] not found", assertThrows(IllegalArgumentException.class, stop::execute).getMessage());
        }
    }
}
