/*
 * Raised when a named application is missing, giving the message "Application not found: [name]".
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ApplicationNotFoundException extends ApplicationException {
    private static final long serialVersionUID = 1;
    public ApplicationNotFoundException(String applicationName) {
        super(applicationName);
    }

    protected String getMessageInfo() {
        return "not found";
    }
}
