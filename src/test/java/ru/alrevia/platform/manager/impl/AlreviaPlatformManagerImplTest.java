/*
 * Tests the startup health report of AlreviaPlatformManagerImpl and the overall-status rule in
 * Utils. It uses a mocked HealthCheckExecutor that returns canned results. The static helpers are
 * public because PlatformHealthTest reuses them. captureOut swaps System.out for a buffer while an
 * action runs.
 */
package ru.alrevia.platform.manager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collection;
import java.util.List;

import org.apache.felix.hc.api.Result;
import org.apache.felix.hc.api.execution.HealthCheckExecutionResult;
import org.apache.felix.hc.api.execution.HealthCheckExecutor;
import org.apache.felix.hc.api.execution.HealthCheckMetadata;
import org.apache.felix.hc.api.execution.HealthCheckSelector;
import org.junit.jupiter.api.Test;

import ru.alrevia.platform.manager.shell.Utils;

public class AlreviaPlatformManagerImplTest {

    /**
     * Builds a mocked execution result: the metadata name is the given name, the title is the name
     * plus " title", and the Result carries the given status and message.
     */
    public static HealthCheckExecutionResult result(String name, Result.Status status, String message) {
        HealthCheckMetadata metadata = mock(HealthCheckMetadata.class);
        when(metadata.getName()).thenReturn(name);
        when(metadata.getTitle()).thenReturn(name + " title");
        HealthCheckExecutionResult result = mock(HealthCheckExecutionResult.class);
        when(result.getHealthCheckMetadata()).thenReturn(metadata);
        when(result.getHealthCheckResult()).thenReturn(new Result(status, message));
        return result;
    }

    /**
     * The executor returns the same fixed list for any selector, in the order given.
     */
    public static HealthCheckExecutor executor(HealthCheckExecutionResult... results) {
        HealthCheckExecutor executor = mock(HealthCheckExecutor.class);
        when(executor.execute(any(HealthCheckSelector.class))).thenReturn(List.of(results));
        return executor;
    }

    /**
     * Collects everything the action prints, and restores the previous System.out in finally even
     * when the action throws.
     */
    public static String captureOut(Runnable action) {
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        return buffer.toString();
    }

    @Test
    void startupReportPrintsBannerOverallStatusAndTable() {
        AlreviaPlatformManagerImpl manager = new AlreviaPlatformManagerImpl();
        // Two checks: one OK and one WARN, so the overall status should come out as WARN.
        manager.healthCheckExecutor = executor(result("Framework Ready", Result.Status.OK, "fine"),
                result("Disk", Result.Status.WARN, "disk almost full"));

        String out = captureOut(manager::doOutput);

        assertTrue(out.contains("Alrevia started"), out);
        // The expected status text is built with Utils.colored, so the test follows its
        // formatting.
        assertTrue(out.contains("Overall HealthCheck status: " + Utils.colored(Result.Status.WARN)), out);
        // The first check shows by name and the second by title, so both appear in the output.
        assertTrue(out.contains("Framework Ready") && out.contains("Disk title"), out);
        // only the messages of non-OK entries reach the Log column
        assertTrue(out.contains("disk almost full") && !out.contains("fine"), out);
    }

    @Test
    void overallStatusCollapsesToOkWarnOrCritical() {
        // WARN plus TEMPORARILY_UNAVAILABLE gives WARN; WARN plus HEALTH_CHECK_ERROR plus OK gives
        // CRITICAL; an empty collection gives OK.
        Collection<HealthCheckExecutionResult> warnThenUnavailable = List.of(result("a", Result.Status.WARN, "w"),
                result("b", Result.Status.TEMPORARILY_UNAVAILABLE, "t"));
        assertEquals(Result.Status.WARN, Utils.getOverallStatus(warnThenUnavailable));

        Collection<HealthCheckExecutionResult> warnThenError = List.of(result("a", Result.Status.WARN, "w"),
                result("b", Result.Status.HEALTH_CHECK_ERROR, "e"), result("c", Result.Status.OK, "o"));
        assertEquals(Result.Status.CRITICAL, Utils.getOverallStatus(warnThenError));

        assertEquals(Result.Status.OK, Utils.getOverallStatus(List.of()));
    }
}
