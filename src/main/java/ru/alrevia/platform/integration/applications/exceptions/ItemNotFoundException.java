/*
 * Item exception whose message gives the item id together with the application and version it was
 * looked up in.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ItemNotFoundException extends ItemException {
    private static final long serialVersionUID = 1;
    public ItemNotFoundException(String applicationName, String versionNumber, String itemId) {
        super(applicationName, versionNumber, itemId);
    }

    @Override
    public String getMessage() {
        return String.format("Item [%s] not found in [%s]/[%s]", this.itemId, this.applicationName, this.versionNumber);
    }
}
