/*
 * Turns Felix health-check results into coloured console output for the startup report and the
 * platform-health command. createTable builds one row per result from its status name and its
 * non-OK log messages, and the colour providers tint the cells. getOverallStatus folds all results
 * into one of OK, WARN or CRITICAL, using isMoreSerious to decide replacements and mapStatus to
 * collapse five statuses into those three.
 */
package ru.alrevia.platform.manager.shell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.felix.hc.api.Result;
import org.apache.felix.hc.api.execution.HealthCheckExecutionResult;
import org.apache.karaf.shell.support.ansi.SimpleAnsi;
import org.apache.karaf.shell.support.table.ShellTable;

public class Utils {

    public static String WLC = SimpleAnsi.COLOR_CYAN;    // Color: Cyan
    public static String OKC = SimpleAnsi.COLOR_GREEN;   // Color: Green
    public static String WARNC = SimpleAnsi.COLOR_YELLOW; // Color: Yellow
    public static String CRT = SimpleAnsi.COLOR_RED + SimpleAnsi.INTENSITY_BOLD;   // Color: Red
    public static String NOR = "\u001B[0m";         // reset attributes

    /**
     * Maps a status-name cell to a bold colour; any string that is not a Result.Status name, or
     * null, makes valueOf throw, and the cell gets no colour.
     */
    public static Function<String, String> resultStatusColorProvider = str -> {
        try {
            Result.Status status = Result.Status.valueOf(str);
            String s;
            switch (status) {
                case CRITICAL: case HEALTH_CHECK_ERROR:
                    return CRT + SimpleAnsi.INTENSITY_BOLD;
                case TEMPORARILY_UNAVAILABLE: case WARN:
                    return WARNC + SimpleAnsi.INTENSITY_BOLD;
                default:
                    s = OKC + SimpleAnsi.INTENSITY_BOLD;
            }
            return s;
        } catch (Exception e) {
            return "";
        }
    };

    /**
     * All non-status cells reset colour and intensity.
     */
    public static Function<String, String> normalColorProvider = str -> {
        return SimpleAnsi.RESET + SimpleAnsi.INTENSITY_NORMAL;
    };

    public static String colored(Result.Status status) {
        // Only CRITICAL and WARN get their own colour; any other status, including an unmapped
        // HEALTH_CHECK_ERROR, is shown green, while getOverallStatus returns only mapped statuses.
        String color = status.equals(Result.Status.CRITICAL) ? CRT + SimpleAnsi.INTENSITY_BOLD : status.equals(Result.Status.WARN) ? WARNC + SimpleAnsi.INTENSITY_BOLD : OKC + SimpleAnsi.INTENSITY_BOLD;
        return color + status.name() + NOR + SimpleAnsi.INTENSITY_NORMAL;
    }

    public static ShellTable createTable(Collection<HealthCheckExecutionResult> results) {
        ShellTableFixed table = new ShellTableFixed();
        table.column("Status").colorProvider(resultStatusColorProvider);
        table.column("Name").colorProvider(normalColorProvider);
        table.column("Title").colorProvider(normalColorProvider);
        // Log cells may hold several lines; maxSize(100) also sets the fixed column's own limit,
        // so each line is passed to Col.cut with a limit of 100.
        table.column("Log").colorProvider(normalColorProvider).wrap(true).maxSize(100);
        for(HealthCheckExecutionResult exResult: results) {
            Result result = exResult.getHealthCheckResult();
            String hcName = exResult.getHealthCheckMetadata().getName();
            String hcTitle = exResult.getHealthCheckMetadata().getTitle();
            exResult.getHealthCheckMetadata().getTags();
            List<String> logData = new ArrayList<>();
            // Only non-OK entries are collected, so a check whose entries all pass has an empty
            // Log cell.
            result.forEach(entry -> {
                if (!entry.getStatus().equals(Result.Status.OK)) {
                    logData.add(entry.getMessage());
                }
            });
            String messages = logData.stream().collect(Collectors.joining("\n"));
            // The Status cell shows the raw status name, not the mapped one, so
            // resultStatusColorProvider sees every Result.Status value.
            table.addRow().addContent(result.getStatus().name(), hcName, hcTitle, messages);
        }
        return table;
    }

    public static Result.Status getOverallStatus(Collection<HealthCheckExecutionResult> results) {
        Result.Status overallStatus = Result.Status.OK;
        for(HealthCheckExecutionResult exResult: results) {
            Result result = exResult.getHealthCheckResult();
            // Example: WARN then CRITICAL goes from OK to WARN, then from WARN to CRITICAL;
            // CRITICAL then WARN stays CRITICAL, because WARN cannot replace a non-OK status.
            if (isMoreSerious(overallStatus, result.getStatus())) {
                overallStatus = mapStatus(result.getStatus());
            }
        }
        return overallStatus;
    }

    // OK is replaced by any other status; any other status is replaced only by a critical one
    public static boolean isMoreSerious(Result.Status currentStatus, Result.Status newStatus) {
        // In getOverallStatus the current status is always mapped, so this match happens only for
        // a raw OK, WARN or CRITICAL.
        if (currentStatus.equals(newStatus)) {
            return false;
        }
        if (currentStatus.equals(Result.Status.OK)) {
            return true;
        }
        // Mapping makes HEALTH_CHECK_ERROR count as critical here.
        Result.Status st = mapStatus(newStatus);
        if (st.equals(Result.Status.CRITICAL)) {
            // if the current status is not OK and the new status is critical one
            return true;
        }
        return false;
    }

    public static Result.Status mapStatus(Result.Status origin) {
        switch (origin) {
            case OK:
                return Result.Status.OK;
            case CRITICAL:
            case HEALTH_CHECK_ERROR:
                return Result.Status.CRITICAL;
            case TEMPORARILY_UNAVAILABLE:
            case WARN:
                return Result.Status.WARN;
            // Any status not listed above counts as OK.
            default:
                return Result.Status.OK;
        }
    }

}
