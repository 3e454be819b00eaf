/*
 * Shell command data-mapper-put that converts the -v text to the type named by -t (STRING by
 * default) and stores it under key -k in map -d of the chosen mapper.
 */
package ru.alrevia.platform.modules.datamapper.shell;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;

import ru.alrevia.platform.base.support.CommonUtils;
import ru.alrevia.platform.modules.datamapper.shell.completers.ValueTypeCompleter;

@Service
@Command(scope = AbstractDataMapperCommand.COMMAND_SCOPE, name = "data-mapper-put" )
public class AddValueCommand extends AbstractDataMapperAwareCommand {

	@Option(name = "-d", aliases = "--data-map", required = true)
	String mapName;
	@Option(name = "-k", aliases = "--mapped-key", required = true)
	String mappedKey;
	@Option(name = "-v", aliases = "--mapped-value", required = true)
	String mappedValue;
	@Completion(ValueTypeCompleter.class)
	@Option(name = "-t", aliases = "--value-type", required = false)
	String valueType;
	
	@Override
	protected void doExecute() throws Exception {

		// valueOf needs an exact constant name such as INTEGER, and any other text throws before
		// anything is stored.
		ValueTypes type = CommonUtils.isValid( valueType ) ? ValueTypes.valueOf( valueType ) : ValueTypes.STRING;
		if( type == null )
			type = ValueTypes.STRING;
		
		Object value = mappedValue;
		// numeric types fall through to wider ones when parsing fails
		switch (type) {
		case BOOLEAN:
			// Any text other than true, in any letter case, stores false.
			value = "true".equalsIgnoreCase( mappedValue );
			break;
		case INTEGER:
			try {
				// On failure control falls to LONG and then DOUBLE, so INTEGER with 3000000000
				// stores a Long and with 1.5 stores a Double.
				value = Integer.parseInt( mappedValue );
				break;
			} catch (Exception e) {}
		case LONG:
			try {
				value = Long.parseLong( mappedValue );
				break;
			} catch (Exception e) {}
		case DOUBLE:
			try {
				value = Double.parseDouble( mappedValue );
			} catch (Exception e) {
				// If the double parse also fails, the error ends the command and nothing is put.
				throw e;
			}
			break;
		default:
			break;
		}
		
		dataMapper.putMapValue( mapName, mappedKey, value );
	}
	
}
