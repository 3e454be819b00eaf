/*
 * Version exception with no text of its own. Its message uses the parent's "caused exception"
 * wording.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ApplicationVersionHasInstalledException extends ApplicationVersionException {
    private static final long serialVersionUID = 1;
    public ApplicationVersionHasInstalledException(String applicationName, String versionNumber) {
        super(applicationName, versionNumber);
    }
}
