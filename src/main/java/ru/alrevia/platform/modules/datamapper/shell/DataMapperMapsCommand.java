/*
 * Shell command data-mapper-maps that prints, one per line, the map names held by the mapper
 * picked with -m.
 */
package ru.alrevia.platform.modules.datamapper.shell;

import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Service
@Command(scope = AbstractDataMapperCommand.COMMAND_SCOPE, name = "data-mapper-maps" )
public class DataMapperMapsCommand extends AbstractDataMapperAwareCommand {

	@Override
	protected void doExecute() throws Exception {

		// An empty result prints one blank line.
		System.out.println(
				dataMapper.getMaps().stream()
				.collect( Collectors.joining("\n") ) );
		
	}
	
}
