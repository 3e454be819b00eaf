/*
 * Unchecked, message-only exception; throwing it needs no throws clause.
 */
package ru.alrevia.esb.system.common.exception;

public class EsbNotFound extends RuntimeException {

    public EsbNotFound(String message) {
        super(message);
    }
}
