/*
 * Cluster event carrying an ordered list of item events to be replayed one after another, plus a
 * flag saying whether the outcome of the last item is awaited.
 */
package ru.alrevia.platform.runtime.cellar.sequence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.karaf.cellar.core.event.Event;

public class CellarSequenceEvent extends Event implements Serializable {
    /**
     * Package-visible so SequenceBuilder can lock and append to it directly; getSequence returns
     * this same list, not a copy.
     */
    List<CellarSequenceItemEvent> sequence = new ArrayList<>();
    /**
     * Defaults to true, so the final item is confirmed like the others unless a caller turns this
     * off.
     */
    boolean waitLast = true;

    public CellarSequenceEvent(String id) {
        super(id);
    }

    public List<CellarSequenceItemEvent> getSequence() {
        return sequence;
    }

    public boolean isWaitLast() {
        return waitLast;
    }

    public void setWaitLast(boolean waitLast) {
        this.waitLast = waitLast;
    }
}
