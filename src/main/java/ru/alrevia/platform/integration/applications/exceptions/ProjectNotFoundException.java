/*
 * Project exception raised for a missing application. Its message shows the name in brackets.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ProjectNotFoundException extends ProjectException {
    public ProjectNotFoundException(String applicationName) {
        super(applicationName);
    }

    @Override
    public String getMessage() {
        return String.format("Application [%s] not found", this.applicationName);
    }
}
