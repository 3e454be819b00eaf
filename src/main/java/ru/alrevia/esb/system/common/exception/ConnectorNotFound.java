/*
 * Unchecked exception with only a message, so callers need not declare it.
 */
package ru.alrevia.esb.system.common.exception;

public class ConnectorNotFound extends RuntimeException {

    public ConnectorNotFound(String message) {
        super(message);
    }
}
