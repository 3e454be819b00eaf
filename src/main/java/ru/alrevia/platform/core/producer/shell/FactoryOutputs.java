/*
 * Shell command factory-outputs: lists each output of the resolved factory with its type,
 * generator and scopes, the scopes joined by commas into a single cell.
 */
package ru.alrevia.platform.core.producer.shell;

import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;

@Service
@Command(scope = AlreviaProducerServiceSupport.SCOPE, name = "factory-outputs")
public class FactoryOutputs extends FactoryAwareCommand implements Action {

    @Override
    protected Object doExecute() throws Exception {
        ShellTable table = new ShellTable();
        table.column("Type");
        table.column("Generator");
        table.column("Scopes");
        for (AlreviaFactory.OutputInfo oi : alreviaFactory.getOutputs()) {
            table.addRow().addContent(oi.getType(), oi.getGenerator(),
                    oi.getScopes().stream().collect(Collectors.joining(","))
            );
        }
        table.print(System.out);
        return null;
    }

}
