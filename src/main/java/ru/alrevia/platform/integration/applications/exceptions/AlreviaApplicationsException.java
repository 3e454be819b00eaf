/*
 * Checked exception that serves as the root of the application and storage exceptions below.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class AlreviaApplicationsException extends Exception {
    private static final long serialVersionUID = 1;
    public AlreviaApplicationsException() {
        super();
    }

    public AlreviaApplicationsException(Throwable cause) {
        super(cause);
    }
}
