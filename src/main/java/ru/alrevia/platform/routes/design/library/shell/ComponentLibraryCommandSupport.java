/*
 * Base class for the shell commands, holding the shared command scope and the
 * ComponentLibraryManager that Karaf injects through @Reference.
 */
package ru.alrevia.platform.routes.design.library.shell;

import org.apache.karaf.shell.api.action.lifecycle.Reference;

import ru.alrevia.platform.routes.design.library.ComponentLibraryManager;

/**
 * ComponentLibraryCommandSupport
 *
 */
public class ComponentLibraryCommandSupport {

	public static final String COMMAND_SCOPE = "alrevia";

	@Reference
	ComponentLibraryManager componentLibraryManager;
	
}
