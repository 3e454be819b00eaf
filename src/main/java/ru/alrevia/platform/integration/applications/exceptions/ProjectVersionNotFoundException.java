/*
 * Project version exception whose message text is "not found". Here getMessageInfo is widened to
 * public.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ProjectVersionNotFoundException extends ProjectVersionException {
    private static final long serialVersionUID = 1;
    public ProjectVersionNotFoundException(String applicationName, String versionNumber) {
        super(applicationName, versionNumber);
    }

    @Override
    public String getMessageInfo() {
        return "not found";
    }
}
