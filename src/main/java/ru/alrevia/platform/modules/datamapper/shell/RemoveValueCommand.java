/*
 * Shell command data-mapper-remove that deletes key -k from map -d in the mapper picked with -m,
 * which the base class resolves before doExecute runs.
 */
package ru.alrevia.platform.modules.datamapper.shell;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Service
@Command(scope = AbstractDataMapperCommand.COMMAND_SCOPE, name = "data-mapper-remove" )
public class RemoveValueCommand extends AbstractDataMapperAwareCommand {

	@Option(name = "-d", aliases = "--data-map", required = true)
	String mapName;
	@Option(name = "-k", aliases = "--mapped-key", required = true)
	String mappedKey;
	
	@Override
	protected void doExecute() throws Exception {
	
		dataMapper.removeMapValue( mapName, mappedKey );
		
	}
	
}
