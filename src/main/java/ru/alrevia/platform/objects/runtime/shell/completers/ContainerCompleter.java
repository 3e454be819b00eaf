package ru.alrevia.platform.objects.runtime.shell.completers;

import java.util.List;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectContainer;
import ru.alrevia.platform.objects.runtime.AlreviaRuntimeObjectService;

/**
 * Completes container names.
 */
@Service
public class ContainerCompleter implements Completer {

    @Reference
    AlreviaRuntimeObjectService objectService;

    @Override
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        StringsCompleter delegate = new StringsCompleter(false);
        for (AlreviaRuntimeObjectContainer container : objectService.getContainers()) {
            if (container.getName() != null) delegate.getStrings().add(container.getName());
        }
        return delegate.complete(session, commandLine, candidates);
    }
}
