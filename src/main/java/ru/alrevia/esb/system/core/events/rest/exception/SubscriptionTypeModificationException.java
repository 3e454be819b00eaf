package ru.alrevia.esb.system.core.events.rest.exception;

/**
 * Checked exception, so it must appear in the throws clause of each method that raises it, and
 * callers must catch or rethrow it.
 */
public class SubscriptionTypeModificationException extends Exception {
    /** The <code>serialVersionUID</code>. */
    private static final long serialVersionUID = -1621510117561995906L;

    /**
     * Constructor for SubscriptionTypeModificationException.
     */
    public SubscriptionTypeModificationException() {
        super();
    }

    /**
     * Constructor for SubscriptionTypeModificationException.
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public SubscriptionTypeModificationException(String message, Throwable cause,
                    boolean enableSuppression,
                    boolean writableStackTrace) {
        // Passing false for writableStackTrace skips capturing the stack. Passing false for
        // enableSuppression makes addSuppressed a no-op.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Constructor for SubscriptionTypeModificationException.
     * @param message
     * @param cause
     */
    public SubscriptionTypeModificationException(String message, Throwable cause) {
        // The cause is kept and returned by getCause().
        super(message, cause);
    }

    /**
     * Constructor for SubscriptionTypeModificationException.
     * @param message
     */
    public SubscriptionTypeModificationException(String message) {
        super(message);
    }

    /**
     * Constructor for SubscriptionTypeModificationException.
     * @param cause
     */
    public SubscriptionTypeModificationException(Throwable cause) {
        super(cause);
    }

}
