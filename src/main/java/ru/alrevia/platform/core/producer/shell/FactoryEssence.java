/*
 * Shell command factory-essence: gets the factory's essence map from the producer utilities,
 * passing the optional -p prefix, and prints it as a Key/Value table in the map's iteration order.
 */
package ru.alrevia.platform.core.producer.shell;

import java.util.Map;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.base.support.karaf.shell.ShellTableExt;
import ru.alrevia.platform.core.producer.api.AlreviaProducerUtils;

@Service
@Command(scope = AlreviaProducerServiceSupport.SCOPE, name = "factory-essence")
public class FactoryEssence extends FactoryAwareCommand {

    /**
     * Defaults to the empty string, so the utility call gets a non-null prefix even when -p is
     * omitted.
     */
    @Option(name = "-p", aliases = "--prefix")
    String prefix = "";

    @Override
    protected Object doExecute() throws Exception {
        Map<String, Object> essence = AlreviaProducerUtils.getFactoryEssence(alreviaFactory, prefix);
        ShellTableExt table = new ShellTableExt();
        table.column("Key");
        table.column("Value");
        for (Map.Entry<String, Object> entry : essence.entrySet()) {
            // Null values print as empty cells rather than the text null.
            table.addRow().addContent(entry.getKey(), (entry.getValue() == null ? "" : entry.getValue().toString()));
        }
        table.print(System.out);
        return null;
    }

}
