/*
 * Shell command data-mapper-resolve that reads key -k from map -d of the chosen mapper and prints
 * the value's runtime class and text.
 */
package ru.alrevia.platform.modules.datamapper.shell;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;

@Service
@Command(scope = AbstractDataMapperCommand.COMMAND_SCOPE, name = "data-mapper-resolve" )
public class ResolveValueCommand extends AbstractDataMapperAwareCommand {

	@Option(name = "-d", aliases = "--data-map", required = true)
	String mapName;
	@Option(name = "-k", aliases = "--mapped-key", required = true)
	String mappedKey;
	/**
	 * Passed unchanged to getMapValue as its third argument.
	 */
	@Option(name = "-t", aliases = "--trim-for-string", required = true)
	boolean isTrimForString;
	
	@Override
	protected void doExecute() throws Exception {
	
		Object data = dataMapper.getMapValue( mapName, mappedKey, isTrimForString );
		
		// A null result prints null on both lines instead of calling getClass, while an Integer 5
		// prints type: java.lang.Integer and value: 5.
		if( data == null )
			System.out.println( "type: null\nvalue: null" );
		else
			System.out.println( 
					"type: " + data.getClass ().getName ()
					+ "\nvalue: " + data.toString () );
		
	}
	
}
