/*
 * Version exception that reports that no build is available for the given application version.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ProjectVersionBuildNotAvailable extends ProjectVersionException {
    private static final long serialVersionUID = 1;
    public ProjectVersionBuildNotAvailable(String applicationName, String versionNumber) {
        super(applicationName, versionNumber);
    }

    @Override
    protected String getMessageInfo() {
        return "bild not available";
    }
}
