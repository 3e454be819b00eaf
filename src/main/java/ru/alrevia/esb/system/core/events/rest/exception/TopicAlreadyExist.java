package ru.alrevia.esb.system.core.events.rest.exception;

/**
 * Checked exception, so each method that throws it must declare it, and every caller must catch or
 * pass it on.
 */
public class TopicAlreadyExist extends Exception {
    /** The <code>serialVersionUID</code>. */
    private static final long serialVersionUID = -2731202383081783015L;

    /**
     * Constructor for TopicAlreadyExist.
     */
    public TopicAlreadyExist() {
        super();
    }

    /**
     * Constructor for TopicAlreadyExist.
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public TopicAlreadyExist(String message, Throwable cause, boolean enableSuppression,
                    boolean writableStackTrace) {
        // Passing false for writableStackTrace skips filling in the stack trace. Passing false for
        // enableSuppression discards suppressed exceptions.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Constructor for TopicAlreadyExist.
     * @param message
     * @param cause
     */
    public TopicAlreadyExist(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor for TopicAlreadyExist.
     * @param message
     */
    public TopicAlreadyExist(String message) {
        super(message);
    }

    /**
     * Constructor for TopicAlreadyExist.
     * @param cause
     */
    public TopicAlreadyExist(Throwable cause) {
        super(cause);
    }

}
