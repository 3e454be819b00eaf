/*
 * Abstract base for errors tied to one named application. Its message is a template that inserts
 * the text from getMessageInfo, so most subclasses only override that text.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public abstract class ApplicationException extends AlreviaApplicationsException {
    private static final long serialVersionUID = 1;
    protected String applicationName;

    public ApplicationException(String applicationName) {
        super();
        this.applicationName = applicationName;
    }

    public ApplicationException(String applicationName, Throwable cause) {
        super(cause);
        this.applicationName = applicationName;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * For example, a subclass returning "not found" for application "shop" gives "Application not
     * found: [shop]".
     */
    @Override
    public String getMessage() {
        return String.format("Application %s: [%s]", getMessageInfo(), this.applicationName);
    }

    /**
     * This is the fallback text for subclasses that do not override it.
     */
    protected String getMessageInfo() {
        return "exception";
    }
}
