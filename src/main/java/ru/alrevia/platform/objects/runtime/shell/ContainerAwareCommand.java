/*
 * Template for commands that act on one named container. execute looks the container up by the
 * first argument through the object service and passes it to the subclass's doExecute.
 */
package ru.alrevia.platform.objects.runtime.shell;

import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Completion;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;
import ru.alrevia.platform.objects.runtime.shell.completers.ContainerCompleter;

public abstract class ContainerAwareCommand extends AlreviaRuntimeObjectServiceSupport {
	
	@Argument(index = 0, required=true, name = "containerName")
    @Completion(value = ContainerCompleter.class, caseSensitive=false)
	String containerName ;
	
	protected AlreviaRuntimeObjectContainer getContainer() {
		return objectService.getContainer(containerName);
	}
	
	public Object execute() throws Exception {
		AlreviaRuntimeObjectContainer c = getContainer();
		// An unknown name ends the command with an exception, so doExecute never receives a null
		// container.
		if (c == null) throw new IllegalArgumentException("Container ["+containerName+"] not found");
		return doExecute(c);
	}

	protected abstract Object doExecute(AlreviaRuntimeObjectContainer c);
	
}
