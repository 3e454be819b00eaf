/*
 * Application exception that also carries a version string. Its message places the application and
 * the version in brackets, after the text from getMessageInfo.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ApplicationVersionException extends ApplicationException {
    private static final long serialVersionUID = 1;
    /**
     * This field is package-private, so subclasses in other packages must use the getter and
     * setter.
     */
    String versionNumber;

    public ApplicationVersionException(String applicationName, String versionNumber) {
        super(applicationName);
        // Both constructors store the version through the public setter, so a subclass that
        // overrides setVersionNumber is called during construction.
        setVersionNumber(versionNumber);
    }

    public ApplicationVersionException(String applicationName, Throwable cause, String versionNumber) {
        super(applicationName, cause);
        setVersionNumber(versionNumber);
    }

    public String getVersionNumber() {
        return this.versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    @Override
    public String getMessage() {
        // For example, the "already exists" subclass for "shop" and "1.0" gives "Application
        // version already exists: [shop]/[1.0]".
        return String.format("Application version %s: [%s]/[%s]", getMessageInfo(), this.applicationName, this.versionNumber);
    }

    @Override
    protected String getMessageInfo() {
        return "caused exception";
    }
}
