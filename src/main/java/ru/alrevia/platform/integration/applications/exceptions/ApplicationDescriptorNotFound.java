/*
 * Raised when an application's descriptor is missing, giving the message "Application descriptor
 * not found: [name]".
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ApplicationDescriptorNotFound extends ApplicationException {
    private static final long serialVersionUID = 1;
    public ApplicationDescriptorNotFound(String applicationName) {
        super(applicationName);
    }

    protected String getMessageInfo() {
        return "descriptor not found";
    }
}
