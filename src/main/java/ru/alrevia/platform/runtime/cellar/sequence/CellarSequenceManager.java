/*
 * Contract for collecting cluster events under a sequence id, sending them as one sequence event,
 * and then discarding them.
 */
package ru.alrevia.platform.runtime.cellar.sequence;

public interface CellarSequenceManager {
    public <T> T getSequencedHelper(String id, Class<T> helperClass);

    public void produceSequence(String id);
    public void releaseSequence(String id);
    public SequenceBuilder getSequence(String id);
}
