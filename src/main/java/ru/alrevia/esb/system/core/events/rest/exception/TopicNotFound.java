package ru.alrevia.esb.system.core.events.rest.exception;

/**
 * Checked exception, so it has to be declared by throwing methods and caught or rethrown by
 * callers.
 */
public class TopicNotFound extends Exception {
    /** The <code>serialVersionUID</code>. */
    private static final long serialVersionUID = 5093239116981997713L;

    /**
     * Constructor for TopicNotFound.
     */
    public TopicNotFound() {
        super();
    }

    /**
     * Constructor for TopicNotFound.
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public TopicNotFound(String message, Throwable cause, boolean enableSuppression,
                    boolean writableStackTrace) {
        // Passing false for writableStackTrace avoids capturing the stack. Passing false for
        // enableSuppression ignores suppressed exceptions.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Constructor for TopicNotFound.
     * @param message
     * @param cause
     */
    public TopicNotFound(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor for TopicNotFound.
     * @param message
     */
    public TopicNotFound(String message) {
        super(message);
    }

    /**
     * Constructor for TopicNotFound.
     * @param cause
     */
    public TopicNotFound(Throwable cause) {
        super(cause);
    }

    
}
