package ru.alrevia.platform.integration.applications.exceptions;

/**
 * Sets only the wording inside the "Version <info>: [name]/[version]" frame of
 * ProjectVersionException.
 */
public class ProjectVersionBuildNotAvailable extends ProjectVersionException {
    private static final long serialVersionUID = 1;
    public ProjectVersionBuildNotAvailable(String applciationName, String versionNumber) {
        super(applciationName, versionNumber);
    }

    @Override
    protected String getMessageInfo() {
        return "bild not available";
    }
}
