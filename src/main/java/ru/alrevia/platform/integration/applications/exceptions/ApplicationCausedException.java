/*
 * Application exception that wraps another throwable and reports it along with the application
 * name.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ApplicationCausedException extends ApplicationException {
    private static final long serialVersionUID = 1;
    public ApplicationCausedException(String applicationName, Throwable cause) {
        super(applicationName, cause);
    }

    @Override
    public String getMessage() {
        // The text is built from the cause's own message. For example, for application "shop" it
        // reads "Application exception on [shop]: " followed by that message.
        return String.format("Application exception on [%s]: %s", applicationName, getCause().getMessage());
    }
}
