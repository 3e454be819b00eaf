/*
 * Offers the ValueTypes constant names, in declaration order, as completion candidates.
 */
package ru.alrevia.platform.modules.datamapper.shell.completers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

import ru.alrevia.platform.modules.datamapper.shell.ValueTypes;

/**
 * Completes -t of data-mapper-put with the ValueTypes constant names.
 */
@Service
public class ValueTypeCompleter implements Completer {

	@Override
	public int complete(Session session, CommandLine commandLine, List<String> candidates) {
		// The enum is read on each call; the string completer keeps the names matching the typed
		// prefix, exactly as declared and in declaration order.
		return new StringsCompleter(Arrays.stream(ValueTypes.values()).map(Enum::name).collect(Collectors.toList()))
				.complete(session, commandLine, candidates);
	}

}
