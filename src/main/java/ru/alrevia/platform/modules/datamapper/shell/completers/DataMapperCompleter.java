/*
 * Offers the ids of the data mappers as completion candidates. It asks the service again on every
 * completion, so mappers added later show up.
 */
package ru.alrevia.platform.modules.datamapper.shell.completers;

import java.util.List;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

import ru.alrevia.platform.modules.datamapper.DataMapperService;

/**
 * Completes -m with the ids of the data mappers.
 */
@Service
public class DataMapperCompleter implements Completer {

	/**
	 * Injected by the Karaf shell before complete is called.
	 */
	@Reference
	DataMapperService dataMapperService;

	@Override
	public int complete(Session session, CommandLine commandLine, List<String> candidates) {
		// StringsCompleter keeps only the ids matching what has been typed.
		return new StringsCompleter(dataMapperService.getDataMapperIds()).complete(session, commandLine, candidates);
	}

}
