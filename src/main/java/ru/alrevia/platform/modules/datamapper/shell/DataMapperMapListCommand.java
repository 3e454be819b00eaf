/*
 * Shell command data-mapper-map-list that prints the service's map signatures one per line,
 * without needing a -m mapper.
 */
package ru.alrevia.platform.modules.datamapper.shell;

import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Service
@Command(scope = AbstractDataMapperCommand.COMMAND_SCOPE, name = "data-mapper-map-list" )
public class DataMapperMapListCommand extends AbstractDataMapperCommand {

	@Override
	public Object execute() throws Exception {

		System.out.println(
				dataMapperService.getMapSignatures().stream()
				.collect( Collectors.joining("\n") ) );
		
		// Returning null leaves the shell nothing extra to print.
		return null;
	}
	
}
