/*
 * Checks that the PlatformHealth shell command prints the health table, including a CRITICAL
 * check's name and message. Unlike the startup report, it prints no overall-status line. It reuses
 * the mocks and output capture from AlreviaPlatformManagerImplTest.
 */
package ru.alrevia.platform.manager.shell;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.alrevia.platform.manager.impl.AlreviaPlatformManagerImplTest.captureOut;
import static ru.alrevia.platform.manager.impl.AlreviaPlatformManagerImplTest.executor;
import static ru.alrevia.platform.manager.impl.AlreviaPlatformManagerImplTest.result;

import org.apache.felix.hc.api.Result;
import org.junit.jupiter.api.Test;

class PlatformHealthTest {

    @Test
    void platformHealthPrintsTheTableWithoutTheStatusLine() {
        PlatformHealth command = new PlatformHealth();
        command.healthCheckExecutor = executor(result("Ghost Objects", Result.Status.CRITICAL, "ghost found"));

        // Runnable cannot throw checked exceptions, so execute's exception is rethrown unchecked
        // and still fails the test.
        String out = captureOut(() -> {
            try {
                command.execute();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        assertTrue(out.contains("Ghost Objects") && out.contains("ghost found"), out);
        // The command prints the table only; the overall-status line belongs to the startup
        // report.
        assertFalse(out.contains("Overall HealthCheck status"), out);
    }
}
