/*
 * Wraps one event of a sequence together with an id and a per-item timeout value.
 */
package ru.alrevia.platform.runtime.cellar.sequence;

import org.apache.karaf.cellar.core.event.Event;

public class CellarSequenceItemEvent extends Event {
    Event event;
    int operationTimeout = -1;

    public CellarSequenceItemEvent(String id, Event event) {
        super(id);
        // The wrapped event is what SequenceTask actually sends and matches change notifications
        // against; SequenceBuilder copies this item's id from it.
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }

    public int getOperationTimeout() {
        return operationTimeout;
    }

    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }
}
