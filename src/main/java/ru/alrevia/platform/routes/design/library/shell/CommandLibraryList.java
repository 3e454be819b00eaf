/*
 * Karaf shell command component-library-list that prints one table row per library known to the
 * injected ComponentLibraryManager, showing its name, URL, object filter and schemas. Each schema
 * appears as root [rootUrl], one per line inside the same cell.
 */
package ru.alrevia.platform.routes.design.library.shell;

import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.base.support.karaf.shell.ShellTableExt;
import ru.alrevia.platform.routes.design.library.ComponentLibrary;

/**
 * CommandLibraryList
 *
 */
@Service
@Command(scope = ComponentLibraryCommandSupport.COMMAND_SCOPE, name = "component-library-list")
public class CommandLibraryList extends ComponentLibraryCommandSupport implements Action {

	@Override
	public Object execute() throws Exception {
		ShellTableExt tableExt = new ShellTableExt();
		
		tableExt.column("Name");
		tableExt.column("Url");
		tableExt.column("Filter");
		tableExt.column("Schemas");
		
		// A null object filter prints as an empty cell; otherwise the Filter's string form is
		// shown.
		for(ComponentLibrary library : componentLibraryManager.getLibraries()) {
			tableExt.addRow().addContent(
					library.getName(),
					library.getUrl(),
					library.getObjectFilter() == null ? "" : library.getObjectFilter().toString(),
					library.getSchemas().stream()
							.map( s -> s.getRoot() + " [" + s.getRootUrl() + "]")
							.collect(Collectors.joining("\n"))
				);
		}
		// The table goes straight to System.out, so the command returns null instead of a result
		// object.
		tableExt.print(System.out);
		
		return null;
	}

}
