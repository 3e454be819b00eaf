/*
 * Base class for the shell commands in the objects scope, giving each one the injected runtime
 * object service and the shared scope name.
 */
package ru.alrevia.platform.objects.runtime.shell;

import org.apache.karaf.shell.api.action.lifecycle.Reference;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;

public class AlreviaRuntimeObjectServiceSupport {

    public final static String OBJECTS_SCOPE = "objects";

	@Reference
	public AlreviaRuntimeObjectService objectService;

}
