package ru.alrevia.platform.integration.applications.exceptions;

/**
 * Root of the project errors; the project is named by applicationName.
 */
public abstract class ProjectException extends ApplicationException {

    private static final long serialVersionUID = 1;

    public ProjectException(String applicationName) {
        super(applicationName);
    }

    public ProjectException(String applicationName, Throwable cause) {
        super(applicationName, cause);
    }
}
