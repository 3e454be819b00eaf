/*
 * Raised for an application whose descriptor is invalid, giving the message "Application
 * descriptor is invalid: [name]".
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ApplicationDescriptorIsInvalid extends ApplicationException {
    private static final long serialVersionUID = 1;
    public ApplicationDescriptorIsInvalid(String applicationName) {
        super(applicationName);
    }

    protected String getMessageInfo() {
        return "descriptor is invalid";
    }
}
