package ru.alrevia.esb.system.core.events.rest.exception;

/**
 * Checked exception, so throwing methods must declare it, and callers have to handle or rethrow
 * it.
 */
public class SystemNotFound extends Exception {
    /** The <code>serialVersionUID</code>. */
    private static final long serialVersionUID = -5204253149870905318L;

    /**
     * Constructor for SystemNotFound.
     */
    public SystemNotFound() {
        super();
    }

    /**
     * Constructor for SystemNotFound.
     * @param message
     * @param cause
     * @param enableSuppression
     * @param writableStackTrace
     */
    public SystemNotFound(String message, Throwable cause, boolean enableSuppression,
                    boolean writableStackTrace) {
        // Passing false for writableStackTrace avoids stack capture. Passing false for
        // enableSuppression ignores suppressed exceptions.
        super(message, cause, enableSuppression, writableStackTrace);
    }

    /**
     * Constructor for SystemNotFound.
     * @param message
     * @param cause
     */
    public SystemNotFound(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor for SystemNotFound.
     * @param message
     */
    public SystemNotFound(String message) {
        super(message);
    }

    /**
     * Constructor for SystemNotFound.
     * @param cause
     */
    public SystemNotFound(Throwable cause) {
        super(cause);
    }

}
