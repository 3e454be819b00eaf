/*
 * Version exception that wraps a cause and adds that cause's message after the application and
 * version.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ApplicationVersionCausedException extends ApplicationVersionException {
    private static final long serialVersionUID = 1;
    public ApplicationVersionCausedException(String applicationName, Throwable cause, String versionNumber) {
        super(applicationName, cause, versionNumber);
    }

    @Override
    public String getMessage() {
        // This override skips the getMessageInfo template of the parent and builds its own text.
        return String.format("Aplication version exception: [%s]/[%s]; %s", getApplicationName(), getVersionNumber(), getCause().getMessage());
    }
}
