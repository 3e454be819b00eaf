/*
 * Checked exception with a message and cause; callers must catch or declare it.
 */
package ru.alrevia.esb.system.common.exception;

public class TemplateNotFound extends Exception {

    public TemplateNotFound(String message, Throwable cause) {
        super(message, cause);
    }
}
