/*
 * Offers every factory id of every producer as a shell completion candidate, gathered afresh on
 * each completion so that producers bound later show up.
 */
package ru.alrevia.platform.core.producer.shell.completers;

import java.util.List;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.core.producer.api.AlreviaProducer;
import ru.alrevia.platform.core.producer.api.AlreviaProducerService;

/**
 * Completes the ids of the factories of all producers.
 */
@Service
public class FactoryIdCompleter implements Completer {

    /**
     * Injected by the Karaf shell when the completer is created.
     */
    @Reference
    AlreviaProducerService producerService;

    @Override
    public int complete(Session session, CommandLine commandLine, List<String> candidates) {
        // false makes matching case-insensitive.
        StringsCompleter delegate = new StringsCompleter(false);
        for (AlreviaProducer p : producerService.getAllProducers()) {
            for (AlreviaFactory f : p.getAllFactories()) {
                delegate.getStrings().add(f.getId());
            }
        }
        // The delegate filters the collected ids against the word being typed and fills
        // candidates.
        return delegate.complete(session, commandLine, candidates);
    }
}
