/*
 * Shell command factory-fields: prints one table row per field of the resolved factory, with
 * yes/no flags shown as an asterisk or an empty cell. With -o the field list is taken for that
 * output type; otherwise the factory's default list is used, and a banner line above the table
 * tells which.
 */
package ru.alrevia.platform.core.producer.shell;

import java.util.List;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.support.CommonUtils;

@Service
@Command(scope = AlreviaProducerServiceSupport.SCOPE, name = "factory-fields")
public class FactoryFields extends FactoryAwareCommand {

    @Option(name = "-o", aliases = "--output", required = false)
    String outputType;

    @Override
    protected Object doExecute() throws Exception {
        ShellTable table = new ShellTable();
        table.column("Name");
        table.column("Type");
        table.column("DisplayName");
        // The default-value column is capped at 50 characters and does not wrap, so a long default
        // keeps its row on one line.
        table.column("DefaultValue").maxSize(50).wrap(false);
        table.column("Required");
        table.column("Immutable");
        table.column("Is ref");
        table.column("Is back ref");
        table.column("Is ref by value");
        List<AlreviaFactory.FieldInfo> fields;
        // CommonUtils.isValid chooses between the two getFields overloads; an -o value it rejects
        // falls back to the default list.
        if (CommonUtils.isValid(outputType)) {
            System.out.println("FOR outputType = " + outputType);
            fields = alreviaFactory.getFields(outputType);
        } else {
            System.out.println("FOR default outputType = ");
            fields = alreviaFactory.getFields();
        }
        for (AlreviaFactory.FieldInfo fi : fields) {
            table.addRow().addContent(fi.getName(), fi.getType(), fi.getDisplayName(),
                    fi.getDefaultValue(),
                    fi.isRequired() ? "*" : "",
                    fi.isImmutable() ? "*" : "",
                    fi.isRef() ? "*" : "",
                    fi.isRef() ? (((AlreviaFactory.RefFieldInfo) fi).isBackRef() ? "*" : "") : "",
                    fi.isRef() ? (((AlreviaFactory.RefFieldInfo) fi).isRefByValueOnly() ? "*" : "") : ""
            );
        }
        table.print(System.out);
        return null;
    }

}
