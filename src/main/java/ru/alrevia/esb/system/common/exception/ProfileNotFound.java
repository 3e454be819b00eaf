/*
 * Runtime exception carrying just a message; no throws declaration is required.
 */
package ru.alrevia.esb.system.common.exception;

public class ProfileNotFound extends RuntimeException {

    public ProfileNotFound(String message) {
        super(message);
    }
}
