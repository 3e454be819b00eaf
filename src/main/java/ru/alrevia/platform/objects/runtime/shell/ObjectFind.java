/*
 * Finds runtime objects that match an OSGi LDAP-style filter, given as the single argument, and
 * prints their id and type in a table.
 */
package ru.alrevia.platform.objects.runtime.shell;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;

import ru.alrevia.platform.base.support.karaf.shell.ShellTableExt;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObject;

@Service
@Command(name = "find-objects", scope = AlreviaRuntimeObjectServiceSupport.OBJECTS_SCOPE)
public class ObjectFind extends AlreviaRuntimeObjectServiceSupport implements Action {

    @Argument(index = 0, required = true)
    String filter;

	@Override
	public Object execute() throws Exception {

		// The filter is parsed before any output is made. A malformed string makes createFilter
		// throw InvalidSyntaxException, which ends the command before the table is built.
		Filter osgiFilter = FrameworkUtil.createFilter(filter);

        ShellTableExt shellTable = new ShellTableExt();
		
		shellTable.column("Id");
		shellTable.column("Type");

		for(AlreviaRuntimeObject obj:objectService.findObjects(osgiFilter)) {
			shellTable.addRow().addContent(
				obj.getId(), 
				obj.getType()
					);
		}
		
		shellTable.print(System.out);
		return null;		
	}
}
