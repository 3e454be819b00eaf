/*
 * Keeps one SequenceBuilder per sequence id and wires it into helpers as their event producer, so
 * operations made through such a helper are queued instead of sent. The expected order is: collect
 * events with getSequencedHelper or getSequence, send the collected CellarSequenceEvent through
 * the real cluster producer with produceSequence, then drop the builder with releaseSequence. All
 * map access goes through sequencesLock, and a builder is created on first use for any id.
 */
package ru.alrevia.platform.runtime.cellar.sequence.impl;

import java.util.HashMap;
import java.util.Map;

import org.apache.karaf.cellar.core.event.EventProducer;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

import ru.alrevia.platform.runtime.cellar.helper.HelperFactory;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceEvent;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceManager;
import ru.alrevia.platform.runtime.cellar.sequence.SequenceBuilder;

@Component(service = CellarSequenceManager.class, immediate = true)
public class CellarSequenceManagerImpl implements CellarSequenceManager {

    @Reference(
            cardinality = ReferenceCardinality.MANDATORY,
            policy = ReferencePolicy.DYNAMIC
    )
    protected volatile EventProducer eventProducer;

    protected final Map<String, SequenceBuilder> sequences = new HashMap<String, SequenceBuilder>();
    protected Object sequencesLock = new Object();

    @Override
    public <T> T getSequencedHelper(String id, Class<T> helperClass) {
        Map<Object, Object> properties = new HashMap<>();
        // The EventProducer class name is the key HelperFactory checks, so the helper uses the
        // builder as its producer and takes its other services from Services.INSTANCE.
        properties.put(EventProducer.class.getName(), getSequenceBuilder(id));
        return HelperFactory.createHelper(helperClass, properties);
    }

    @Override
    public void produceSequence(String id) {
        synchronized (sequencesLock) {
            // Unknown ids are ignored, so producing a sequence that was never started or was
            // already released does nothing.
            if (sequences.containsKey(id)) {
                CellarSequenceEvent event = sequences.get(id).getEvent();
                // Holding the list's monitor, which SequenceBuilder.produce also takes, keeps new
                // items from being appended while the event is handed to the producer.
                synchronized (event.getSequence()) {
                    eventProducer.produce(event);
                }
            }
        }
    }

    @Override
    public void releaseSequence(String id) {
        synchronized (sequencesLock) {
            // Helpers created earlier keep their reference to the removed builder; a later call
            // with the same id starts a new, empty builder.
            sequences.remove(id);
        }
    }

    @Override
    public SequenceBuilder getSequence(String id) {
        return getSequenceBuilder(id);
    }

    protected SequenceBuilder getSequenceBuilder(String id) {
        synchronized (sequencesLock) {
            if (!sequences.containsKey(id))
                sequences.put(id, new SequenceBuilder(id));
            return sequences.get(id);
        }
    }
}
