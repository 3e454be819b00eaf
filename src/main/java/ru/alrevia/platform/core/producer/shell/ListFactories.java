/*
 * Shell command factory-list: prints a table of factories. Without an argument it lists every
 * factory of every producer. With a type argument it lists only the factories of that type, from
 * the single producer the service names for it. Descriptions wrap inside a 40-character column so
 * long text does not widen the table.
 */
package ru.alrevia.platform.core.producer.shell;

import java.util.ArrayList;
import java.util.List;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.Col;
import org.apache.karaf.shell.support.table.ShellTable;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.core.producer.api.AlreviaProducer;

@Service
@Command(scope = AlreviaProducerServiceSupport.SCOPE, name = "factory-list")
public class ListFactories extends AlreviaProducerServiceSupport implements Action {

    @Argument(index = 0, multiValued = false, required = false)
    String targetType;

    @Override
    public Object execute() throws Exception {
        List<AlreviaProducer> producers = new ArrayList<>();
        // With a type, at most one producer is consulted. If the service has no producer for the
        // type, the list stays empty and the table is printed with no rows.
        if (null != targetType) {
            AlreviaProducer producer = producerService.getProducerForType(targetType);
            if (producer != null) {
                producers.add(producer);
            }
        } else {
            producers.addAll(producerService.getAllProducers());
        }
        ShellTable table = new ShellTable();
        table.column("Id");
        table.column("Type");
        table.column("Display Name");
        table.column("Category");
        table.column("Label");
        Col descriptionColumn = new Col("Description").maxSize(40).wrap(true);
        table.column(descriptionColumn);
        for (AlreviaProducer p : producers) {
            // The same null check on targetType picks the factory list: all factories when no type
            // is given, otherwise only those of that type.
            List<AlreviaFactory> factories = (targetType == null) ? p.getAllFactories() : p.getFactoriesForType(targetType);
            for (AlreviaFactory factory : factories) {
                table.addRow().addContent(
                        factory.getId(),
                        factory.getType(),
                        factory.getDisplayName(),
                        factory.getCategory(),
                        factory.getLabel(),
                        factory.getDescription()
                );
            }
        }
        table.print(System.out);
        return null;
    }

}
