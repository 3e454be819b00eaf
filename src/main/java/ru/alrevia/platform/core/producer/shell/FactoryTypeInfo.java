/*
 * Shell command factory-type-info: prints the resolved factory's type-info map as a Name/Value
 * table, one row per entry, in the map's iteration order.
 */
package ru.alrevia.platform.core.producer.shell;

import java.util.Map;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

@Service
@Command(scope = AlreviaProducerServiceSupport.SCOPE, name = "factory-type-info")
public class FactoryTypeInfo extends FactoryAwareCommand {

    @Override
    protected Object doExecute() throws Exception {
        ShellTable table = new ShellTable();
        table.column("Name");
        table.column("Value");
        Map<String, Object> typeInfo = alreviaFactory.getTypeInfo();
        for (Map.Entry<String, Object> entry : typeInfo.entrySet()) {
            // Null values print as empty cells rather than the text null.
            table.addRow().addContent(entry.getKey(), (entry.getValue() == null ? "" : entry.getValue().toString()));
        }
        table.print(System.out);
        return null;
    }

}
