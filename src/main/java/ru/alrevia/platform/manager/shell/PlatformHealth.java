package ru.alrevia.platform.manager.shell;

import java.util.Collection;

import org.apache.felix.hc.api.execution.HealthCheckExecutionResult;
import org.apache.felix.hc.api.execution.HealthCheckExecutor;
import org.apache.felix.hc.api.execution.HealthCheckSelector;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

/**
 * Shell command alrevia:platform-health, which prints the same table as the startup report, without
 * the overall status line or the notice.
 */
@Service
@Command(scope = AlreviaPlatformManagerSupport.ALREVIA_SCOPE, name = "platform-health")
public class PlatformHealth extends AlreviaPlatformManagerSupport {

    @Reference
    HealthCheckExecutor healthCheckExecutor;

    @Override
    protected void doExecute() {
        //we run health check
        HealthCheckSelector tags = HealthCheckSelector.tags(new String[]{""});
        // Uses the same tag selector as the startup report, so both show the same checks.
        Collection<HealthCheckExecutionResult> results = this.healthCheckExecutor.execute(tags);
        ShellTable table = Utils.createTable(results);
        table.print(System.out);
    }

}
