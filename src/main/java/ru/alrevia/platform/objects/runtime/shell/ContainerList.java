/*
 * Prints a table of the containers returned by the object service, one row per container with its
 * id, type and name.
 */
package ru.alrevia.platform.objects.runtime.shell;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.ShellTable;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;

@Service
@Command(name = "container-list", scope = AlreviaRuntimeObjectServiceSupport.OBJECTS_SCOPE)
public class ContainerList extends AlreviaRuntimeObjectServiceSupport implements Action {

	public Object execute() throws Exception {
		ShellTable t = new ShellTable();
		
		t.column("Id");
		t.column("Type");
		t.column("Name");

		// Rows follow the iteration order of getContainers(), and an empty collection prints only
		// the column headers.
		for(AlreviaRuntimeObjectContainer roc:objectService.getContainers()) {
			t.addRow().addContent(
					roc.getId(), 
					roc.getType(), 
					roc.getName()
			);
		}
		t.print(System.out);
		return null;
	}

}
