/*
 * Receives CellarSequenceEvents from the cluster and hands each one to a new SequenceTask on a
 * cached thread pool. The handler thread returns at once while the items are replayed in the
 * background.
 */
package ru.alrevia.platform.runtime.cellar.sequence;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.karaf.cellar.core.control.BasicSwitch;
import org.apache.karaf.cellar.core.control.Switch;
import org.apache.karaf.cellar.core.event.EventHandler;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.runtime.cellar.sequence.process.SequenceTask;

@Component(service = EventHandler.class, immediate = true)
public class SequenceEventHandler implements EventHandler<CellarSequenceEvent> {
    private static final Logger LOG = LoggerFactory.getLogger(SequenceEventHandler.class);

    protected Switch eventSwitch = new BasicSwitch(this.getClass().getName());
    protected ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    public Class<CellarSequenceEvent> getType() {
        return CellarSequenceEvent.class;
    }

    @Override
    public Switch getSwitch() {
        return eventSwitch;
    }

    @Override
    public void handle(CellarSequenceEvent event) {
        LOG.info("Received event: " + event.getId());
        // Each received event gets its own task, so separate sequences can replay at the same
        // time. The context class loader is read here, on the handler thread, and passed to the
        // task.
        threadPool.execute(new SequenceTask(event, Thread.currentThread().getContextClassLoader()));
    }
}
