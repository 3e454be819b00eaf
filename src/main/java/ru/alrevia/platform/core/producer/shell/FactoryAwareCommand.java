/*
 * Base for commands that act on one factory. Execute looks up the factory named by the first
 * argument by asking each producer in turn, can swap a wrapped factory for its origin, and then
 * hands control to doExecute. Subclasses read the resolved factory from alreviaFactory.
 */
package ru.alrevia.platform.core.producer.shell;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.Option;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.core.producer.api.AlreviaProducer;
import ru.alrevia.platform.core.producer.api.AlreviaWrappedFactory;
import ru.alrevia.platform.core.producer.shell.completers.FactoryIdCompleter;

/**
 * Factory Command Root
 */
public abstract class FactoryAwareCommand extends AlreviaProducerServiceSupport implements Action {

    @Argument(index = 0, name = "factoryId", required = true)
    @Completion(caseSensitive = false, value = FactoryIdCompleter.class)
    String factoryId;

    @Option(name = "-r", aliases = "--use-origin", multiValued = false, required = false)
    boolean useOrigin;

    protected AlreviaFactory alreviaFactory;

    /**
     * Final, so every subclass goes through this lookup. The first producer that returns a
     * non-null factory wins. If no producer knows the id, a message is printed and doExecute is
     * never called, so subclasses can treat alreviaFactory as non-null.
     */
    public final Object execute() throws Exception {
        for (AlreviaProducer p : producerService.getAllProducers()) {
            alreviaFactory = p.getFactoryById(factoryId);
            if (alreviaFactory != null) {
                break;
            }
        }
        if (alreviaFactory == null) {
            System.out.println("Factory [" + factoryId + "] not found");
            return null;
        }
        // With -r, a wrapped factory is replaced by its origin. A factory that is not wrapped is
        // used as found, so the option is then silently a no-op.
        if (useOrigin && (alreviaFactory instanceof AlreviaWrappedFactory)) {
            alreviaFactory = ((AlreviaWrappedFactory) alreviaFactory).getOrigin();
        }
        return doExecute();
    }

    protected abstract Object doExecute() throws Exception;
}
