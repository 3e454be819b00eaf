/*
 * Checked exception thrown by generate, carrying a message and optionally the underlying cause;
 * callers must catch or declare it.
 */
package ru.alrevia.platform.base.objects.factory;

public class AlreviaFactoryException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlreviaFactoryException(String message) {
        super(message);
    }

    public AlreviaFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
