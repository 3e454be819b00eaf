/*
 * Replays the items of one CellarSequenceEvent in order on the local node. Each wrapped event is
 * sent through the shared cluster producer, and the next item starts only after a ChangeListener
 * reports the event took effect. run drives the loop: next pops an item, registers a listener with
 * this task as callback, and sends the event. run then polls currentResult, which next or the
 * callbacks set from other threads. Any item ending in anything but SUCCESS stops the whole
 * sequence and leaves the remaining items unsent.
 */
package ru.alrevia.platform.runtime.cellar.sequence.process;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.karaf.cellar.core.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.runtime.cellar.helper.Services;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceEvent;
import ru.alrevia.platform.runtime.cellar.sequence.CellarSequenceItemEvent;

public class SequenceTask implements Runnable, ChangeListener.CallBack {
    private static final Logger LOG = LoggerFactory.getLogger(SequenceTask.class);

    protected CellarSequenceEvent sequence;
    /**
     * A copy of the event's list, consumed from the front by next; the list inside the event is
     * left as it was.
     */
    protected ArrayDeque<CellarSequenceItemEvent> events;

    /**
     * NONE means still waiting; run treats every value other than SUCCESS as a failure of the
     * whole sequence.
     */
    protected enum EVENT_RESULT {NONE, SUCCESS, ERROR, TIMEOUT};

    protected Object eventsLock = new Object();
    protected CellarSequenceItemEvent currentEvent;
    protected ChangeListener currentChangeListener;
    protected Object currentChangeListenerLock = new Object();
    /**
     * Runs the actual produce call so next can bound it with a timeout and a callback can
     * interrupt it by cancelling the future.
     */
    protected ExecutorService threadPool = Executors.newCachedThreadPool();
    protected Future<Object> future;
    protected Object futureLock = new Object();
    /**
     * Volatile because run polls it on its own thread while listener callbacks write it from
     * whichever thread delivers the notification.
     */
    protected volatile EVENT_RESULT currentResult;
    protected Object currentResultLock = new Object();
    private final ClassLoader classLoader;

    public SequenceTask(CellarSequenceEvent event, ClassLoader classLoader) {
        sequence = event;
        events = new ArrayDeque<CellarSequenceItemEvent>(sequence.getSequence());
        // Kept for run, which executes on a pool thread rather than the constructing handler
        // thread.
        this.classLoader = classLoader;
        LOG.debug("\n--> CREATED SequenceTask for [{}]", sequence.getId());
    }

    /**
     * Writes are serialised under currentResultLock while run reads the volatile field directly,
     * so the latest write wins.
     */
    protected void updateCurrentResult(EVENT_RESULT newResult) {
        synchronized (currentResultLock) {
            LOG.debug("\n--> CURRENT RESULT set to [{}]", newResult.name());
            currentResult = newResult;
        }
    }

    protected void resetResult() {
        updateCurrentResult(EVENT_RESULT.NONE);
    }

    @Override
    public void run() {
        LOG.debug("\n--> RUNNING SequenceTask for [{}]", sequence.getId());
        Thread.currentThread().setContextClassLoader(classLoader);
        // Must start at NONE: left at its initial null, the first wait loop would be skipped and
        // the null would be treated as a failure.
        resetResult();

        // Each item may wait up to 300000 ms, checked every 500 ms, which is at most 600 polls, or
        // five minutes, before it counts as an error.
        long maxExecution = 300000;
        long executionStep = 500;

        while (!events.isEmpty()) {
            // next may already settle the result. It sets SUCCESS for an unawaited last item,
            // ERROR when no listener fits or sending throws, and TIMEOUT when sending takes over
            // 100 s. The result is also SUCCESS when the listener fired during the send.
            next();
            long executionPeriod = 0;
            while (EVENT_RESULT.NONE.equals(currentResult) && executionPeriod < maxExecution) {
                try {
                    LOG.debug("\n--> WAITING FOR RESULT  [{}]", currentEvent == null ? "null" : currentEvent.getId());
                    executionPeriod += executionStep;
                    Thread.sleep(executionStep);
                } catch (InterruptedException ignore) {
                    LOG.debug("\n--> INTERRUPTED WAITING FOR RESULT  [{}]", currentEvent == null ? "null" : currentEvent.getId());
                    // Setting ERROR ends the wait loop at its next check instead of resuming the
                    // sleep.
                    updateCurrentResult(EVENT_RESULT.ERROR);
                }
            }
            // Still NONE means the five-minute limit passed without a callback, so the listener is
            // removed before the item is marked as an error.
            if (EVENT_RESULT.NONE.equals(currentResult)) {
                LOG.debug("\n--> CURRENT RESULT is NONE for [{}]", currentEvent == null ? "null" : currentEvent.getId());
                unregisterChangeListener();
                updateCurrentResult(EVENT_RESULT.ERROR);
            }
            // Covers ERROR and TIMEOUT from next, the wait loop or a callback; the items still in
            // the deque are never sent.
            if (!EVENT_RESULT.SUCCESS.equals(currentResult)) {
                LOG.debug("\n--> CURRENT RESULT is [{}] for [{}]", currentResult == null ? "null" : currentResult.name(), currentEvent == null ? "null" : currentEvent.getId());
                LOG.error("Failed processing sequence event");
                return;
            }
            LOG.debug("\n--> CURRENT RESULT is SUCCESS for [{}]", currentEvent == null ? "null" : currentEvent.getId());
            // Back to NONE so the next item waits for its own callback instead of seeing this
            // SUCCESS.
            resetResult();
        }
    }

    /**
     * next calls this right after pop, so an empty deque means the item just popped is the last
     * one. For example, with waitLast false and one item left, the deque is empty after pop and
     * this returns false.
     */
    protected boolean haveToWait() {
        // the last event is waited for only if the sequence asks for it
        if (events.isEmpty() && !sequence.isWaitLast())
            return false;
        return true;
    }

    protected void next() {
        synchronized (eventsLock) {
            LOG.debug("\n--> NEXT event");
            // Cleared first so a listener or event from the previous item is never reused,
            // including when the deque turns out empty.
            currentEvent = null;
            currentChangeListener = null;
            if (events.isEmpty())
                return;

            currentEvent = events.pop();
            LOG.debug("\n--> CURRENT event is [{}]", currentEvent == null ? "null" : currentEvent.getId());
            if (haveToWait()) {
                LOG.debug("\n--> WILL WAIT for result for [{}]", currentEvent == null ? "null" : currentEvent.getId());
                // The listener type follows the wrapped event's class; a null here ends the item
                // as ERROR without sending it.
                currentChangeListener = ChangeListenerFactory.create(currentEvent.getEvent());
                if (currentChangeListener == null) {
                    updateCurrentResult(EVENT_RESULT.ERROR);
                    return;
                }
                currentChangeListener.setCallback(this);
                // Registering before the send is submitted means a notification raised as soon as
                // the event is applied is still received.
                currentChangeListener.register();

                Callable<Object> task = new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        Event eventToSend = currentEvent.getEvent();
                        // The only destination is the local node from the cluster manager, so the
                        // event is applied here, and the local FeaturesService notification is
                        // what the listener waits for.
                        eventToSend.setDestination(Collections.singleton(Services.INSTANCE.clusterManager.getNode()));
                        LOG.debug("\n--> EVENT SENT: [{}]:[{}]", eventToSend.getClass().getName(), eventToSend.getId());
                        Services.INSTANCE.eventProducer.produce(eventToSend);
                        return null;
                    }
                };
                future = threadPool.submit(task);
                try {
                    // Waits up to 100 s only for the produce call to return, not for the change
                    // itself; the change is awaited by the polling loop in run.
                    future.get(100L, TimeUnit.SECONDS);
                    LOG.debug("\n--> RESULT RECEIVED for [{}]", currentEvent == null ? "null" : currentEvent.getId());
                } catch (TimeoutException timeoutEx) {
                    LOG.debug("\n--> TimeoutException for [{}]", currentEvent == null ? "null" : currentEvent.getId());
                    updateCurrentResult(EVENT_RESULT.TIMEOUT);
                    unregisterChangeListener();
                } catch (InterruptedException ignore) {
                    LOG.debug("\n--> InterruptedException for [{}]", currentEvent == null ? "null" : currentEvent.getId());
                } catch (CancellationException ignore) {
                    LOG.debug("\n--> CancellationException for [{}]", currentEvent == null ? "null" : currentEvent.getId());
                } catch (Exception e) {
                    LOG.debug("\n--> Exception for [{}]", currentEvent == null ? "null" : currentEvent.getId());
                    LOG.error("Exception on next event processing", e);
                    updateCurrentResult(EVENT_RESULT.ERROR);
                    unregisterChangeListener();
                }
            } else {
                LOG.debug("\n--> WILL NOT WAIT for result for [{}]", currentEvent == null ? "null" : currentEvent.getId());
                // no response is awaited, so the event counts as successful once sent off
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        Event eventToSend = currentEvent.getEvent();
                        eventToSend.setDestination(Collections.singleton(Services.INSTANCE.clusterManager.getNode()));
                        Services.INSTANCE.eventProducer.produce(eventToSend);
                        LOG.debug("\n--> EVENT SENT: [{}]:[{}]", eventToSend.getClass().getName(), eventToSend.getId());
                    }
                });
                updateCurrentResult(EVENT_RESULT.SUCCESS);
            }
        }
    }

    /**
     * Does nothing when no listener was created, as for an unawaited item or an unsupported event
     * type.
     */
    protected void unregisterChangeListener() {
        synchronized (currentChangeListenerLock) {
            if (currentChangeListener != null)
                currentChangeListener.unregister();
        }
    }

    /**
     * Called by the listener on a matching notification. Cancelling the future interrupts a
     * produce call that is still running. The listener is then removed and SUCCESS is set, which
     * ends the wait loop in run at its next check.
     */
    @Override
    public void success() {
        LOG.debug("\n--> CALLED 'success' for [{}]", currentEvent == null ? "null" : currentEvent.getId());
        synchronized (futureLock) {
            if (future != null)
                future.cancel(true);
        }
        unregisterChangeListener();
        updateCurrentResult(EVENT_RESULT.SUCCESS);
    }

    /**
     * Follows the same steps as success but ends the item as TIMEOUT, which run treats as a
     * failure of the sequence.
     */
    @Override
    public void timeout() {
        LOG.debug("\n--> CALLED 'timeout' for [{}]", currentEvent == null ? "null" : currentEvent.getId());
        synchronized (futureLock) {
            if (future != null)
                future.cancel(true);
        }
        unregisterChangeListener();
        updateCurrentResult(EVENT_RESULT.TIMEOUT);
    }

    /**
     * Follows the same steps as success but ends the item as ERROR, stopping the sequence after
     * the current item.
     */
    @Override
    public void fail() {
        LOG.debug("\n--> CALLED 'fail' for [{}]", currentEvent == null ? "null" : currentEvent.getId());
        synchronized (futureLock) {
            if (future != null)
                future.cancel(true);
        }
        unregisterChangeListener();
        updateCurrentResult(EVENT_RESULT.ERROR);
    }
}
