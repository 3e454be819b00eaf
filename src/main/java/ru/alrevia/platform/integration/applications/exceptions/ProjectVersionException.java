/*
 * Project exception that also carries a version string. Its getMessage inserts the text from
 * getMessageInfo before the bracketed application and version.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ProjectVersionException extends ProjectException {
    private static final long serialVersionUID = 1;
    protected String versionNumber;

    public ProjectVersionException(String applicationName, String versionNumber) {
        super(applicationName);
        this.versionNumber = versionNumber;
    }

    public ProjectVersionException(String applicationName, String versionNumber, Throwable cause) {
        super(applicationName, cause);
        this.versionNumber = versionNumber;
    }

    public String getVersionNumber() {
        return this.versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    @Override
    public String getMessage() {
        // For example, the "is dirty" subclass for "shop" and "2.0" gives "Version is dirty:
        // [shop]/[2.0]".
        return String.format("Version %s: [%s]/[%s]", getMessageInfo(), this.applicationName, this.versionNumber);
    }

    protected String getMessageInfo() {
        return "caused exception";
    }
}
