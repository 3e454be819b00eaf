/*
 * Raised for a version that already exists. Its message reads "Application version already exists:
 * [app]/[version]".
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ApplicationVersionAlreadyExists extends ApplicationVersionException {
    private static final long serialVersionUID = 1;
    public ApplicationVersionAlreadyExists(String applicationName, String versionNumber) {
        super(applicationName, versionNumber);
    }

    @Override
    protected String getMessageInfo() {
        return "already exists";
    }
}
