/*
 * Project exception raised for an application name that is already taken. The bracketed name
 * appears in its message.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ProjectAlreadyExistsException extends ProjectException {
    private static final long serialVersionUID = 1;
    public ProjectAlreadyExistsException(String applicationName) {
        super(applicationName);
    }

    @Override
    public String getMessage() {
        return String.format("Application [%s] already exists", this.applicationName);
    }
}
