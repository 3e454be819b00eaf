package ru.alrevia.platform.modules.datamapper.shell;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.lifecycle.Reference;

import ru.alrevia.platform.modules.datamapper.DataMapperService;

/**
 * Base for all data-mapper shell commands; the Karaf shell injects dataMapperService.
 */
public abstract class AbstractDataMapperCommand implements Action {

	/**
	 * Shared scope, so commands are called as alrevia:data-mapper-list and so on.
	 */
	public static final String COMMAND_SCOPE = "alrevia";

	@Reference
	DataMapperService dataMapperService;

}
