package ru.alrevia.platform.integration.applications.exceptions;

/**
 * Root of the errors about one item of a project version.
 */
public abstract class ItemException extends ProjectVersionException {

    private static final long serialVersionUID = 1;

    protected String itemId;

    public ItemException(String applicationName, String versionNumber, String itemId) {
        super(applicationName, versionNumber);
        this.itemId = itemId;
    }

    public String getItemId() {
        return this.itemId;
    }
}
