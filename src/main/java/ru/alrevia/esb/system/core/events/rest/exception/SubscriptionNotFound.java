package ru.alrevia.esb.system.core.events.rest.exception;

/**
 * Checked exception, so every method that throws it must declare it, and each caller must catch or
 * rethrow it.
 */
public class SubscriptionNotFound extends Exception {
    /** The <code>serialVersionUID</code>. */
    private static final long serialVersionUID = 1438059417921228582L;

    /**
     * Constructor for SubscriptionNotFound.
     */
    public SubscriptionNotFound() {
        super();
    }

    /**
     * Constructor for SubscriptionNotFound.
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public SubscriptionNotFound(String message, Throwable cause, boolean enableSuppression,
                    boolean writableStackTrace) {
        // Passing false for writableStackTrace skips capturing the stack trace. Passing false for
        // enableSuppression drops any suppressed exceptions added later.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Constructor for SubscriptionNotFound.
     * @param message
     * @param cause
     */
    public SubscriptionNotFound(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor for SubscriptionNotFound.
     * @param message
     */
    public SubscriptionNotFound(String message) {
        super(message);
    }

    /**
     * Constructor for SubscriptionNotFound.
     * @param cause
     */
    public SubscriptionNotFound(Throwable cause) {
        super(cause);
    }

}
