/*
 * Acts as an EventProducer that records events instead of sending them, appending each produced
 * event as an item of one CellarSequenceEvent. A helper given this builder as its producer queues
 * its cluster events in call order. The manager can then send the collected sequence as a single
 * event.
 */
package ru.alrevia.platform.runtime.cellar.sequence;

import org.apache.karaf.cellar.core.control.BasicSwitch;
import org.apache.karaf.cellar.core.control.Switch;
import org.apache.karaf.cellar.core.event.Event;
import org.apache.karaf.cellar.core.event.EventProducer;

public class SequenceBuilder<E extends Event> implements EventProducer<E> {
    protected CellarSequenceEvent cellarSequenceEvent;
    protected Switch eventSwitch = new BasicSwitch(this.getClass().getName());

    public SequenceBuilder(String id) {
        cellarSequenceEvent = new CellarSequenceEvent(id);
    }

    public CellarSequenceEvent getEvent() {
        return cellarSequenceEvent;
    }

    @Override
    public Switch getSwitch() {
        return eventSwitch;
    }

    @Override
    public void produce(Event event) {
        // Locks on the list itself, the same monitor CellarSequenceManagerImpl holds while
        // producing the sequence, so an append cannot interleave with sending it.
        synchronized (cellarSequenceEvent.sequence) {
            cellarSequenceEvent.sequence.add(new CellarSequenceItemEvent(event.getId(), event));
        }
    }
}
