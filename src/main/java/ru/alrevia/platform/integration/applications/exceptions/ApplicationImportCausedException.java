/*
 * Exception that wraps a failure raised while importing, with the application name as its source.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ApplicationImportCausedException extends ApplicationException {
    private static final long serialVersionUID = 1;
    public ApplicationImportCausedException(String applicationName, Throwable cause) {
        super(applicationName, cause);
    }

    @Override
    public String getMessage() {
        // The whole message is replaced, so getMessageInfo plays no part here. The cause's message
        // follows the bracketed name.
        return String.format("Application exception while importing from [%s]: %s", applicationName, getCause().getMessage());
    }
}
