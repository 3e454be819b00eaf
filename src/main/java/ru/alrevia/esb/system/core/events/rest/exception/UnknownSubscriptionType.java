package ru.alrevia.esb.system.core.events.rest.exception;

/**
 * Checked exception, so any method throwing it must list it in its throws clause, and callers must
 * catch or rethrow it.
 */
public class UnknownSubscriptionType extends Exception {

    /** The <code>serialVersionUID</code>. */
    private static final long serialVersionUID = 5233193990834603868L;

    /**
     * Constructor for UnknownSubscriptionType.
     */
    public UnknownSubscriptionType() {
        super();
    }

    /**
     * Constructor for UnknownSubscriptionType.
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public UnknownSubscriptionType(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        // Passing false for writableStackTrace skips capturing the stack trace. Passing false for
        // enableSuppression makes addSuppressed do nothing.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Constructor for UnknownSubscriptionType.
     * @param message
     * @param cause
     */
    public UnknownSubscriptionType(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor for UnknownSubscriptionType.
     * @param message
     */
    public UnknownSubscriptionType(String message) {
        super(message);
    }

    /**
     * Constructor for UnknownSubscriptionType.
     * @param cause
     */
    public UnknownSubscriptionType(Throwable cause) {
        super(cause);
    }

    
}
