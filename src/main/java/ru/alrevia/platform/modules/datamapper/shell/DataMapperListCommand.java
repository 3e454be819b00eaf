/*
 * Shell command data-mapper-list that prints every data mapper id known to the service, one per
 * line.
 */
package ru.alrevia.platform.modules.datamapper.shell;

import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Service
@Command(scope = AbstractDataMapperCommand.COMMAND_SCOPE, name = "data-mapper-list" )
public class DataMapperListCommand extends AbstractDataMapperCommand {

	@Override
	public Object execute() throws Exception {

		// With no ids the joined text is empty, so a single blank line is printed.
		System.out.println(
					dataMapperService.getDataMapperIds().stream()
					.collect( Collectors.joining("\n") ) );
		
		return null;
	}
	
}
