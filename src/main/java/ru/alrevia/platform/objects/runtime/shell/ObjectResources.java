/*
 * Prints the resource table of one runtime object, with each resource's scope name, an existence
 * mark and its URL.
 */
package ru.alrevia.platform.objects.runtime.shell;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectResource;

@Service
@Command(name = "object-resources", scope = AlreviaRuntimeObjectServiceSupport.OBJECTS_SCOPE, description = "Get object resources list")
public class ObjectResources extends RuntimeObjectAwareCommand {

    @Override
    public Object doExecute(AlreviaRuntimeObject c) throws Exception {
        ShellTable t = new ShellTable();
        t.column("Scope");
        t.column("Exists");
        t.column("Url");
        for (AlreviaRuntimeObjectResource er : c.getResources()) {
            // A star appears only when the resource object is present and exists; otherwise the
            // cell is blank, so a missing resource object and a non-existent one look the same.
            t.addRow().addContent(er.getScope().name(), (er.getResource() == null ? "" : (er.getResource().exists() ? "*" : "")), er.getResourceUrl());
        }
        t.print(System.out);
        return null;
    }

}
