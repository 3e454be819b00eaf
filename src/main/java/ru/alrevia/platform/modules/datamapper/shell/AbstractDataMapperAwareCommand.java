/*
 * Base for shell commands that act on one data mapper chosen by the required -m option: execute
 * looks the mapper up, stops with DataMapperNotFoundException when none matches, then hands off to
 * the subclass's doExecute.
 */
package ru.alrevia.platform.modules.datamapper.shell;

import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.Option;

import ru.alrevia.platform.modules.datamapper.DataMapper;
import ru.alrevia.platform.modules.datamapper.exceptions.DataMapperNotFoundException;
import ru.alrevia.platform.modules.datamapper.shell.completers.DataMapperCompleter;

public abstract class AbstractDataMapperAwareCommand extends AbstractDataMapperCommand {

	@Completion(DataMapperCompleter.class)
	@Option(name = "-m", aliases = "--data-mapper", required = true)
	String dataMapperId;
	
	DataMapper dataMapper;
	
	@Override
	public Object execute() throws Exception {

		// This lookup must come before doExecute, which reads dataMapper as set here.
		this.dataMapper = dataMapperService.getDataMapper( dataMapperId );
		if( this.dataMapper == null )
			throw new DataMapperNotFoundException( dataMapperId );
		
		doExecute();
		
		return null;
	}
	
	protected abstract void doExecute() throws Exception;

}
