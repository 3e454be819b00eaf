/*
 * Item exception whose message names only the item id, for operations refused on a platform
 * object.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ItemIsPlatformException extends ItemException {
    private static final long serialVersionUID = 1;
    public ItemIsPlatformException(String applicationName, String versionNumber, String itemId) {
        super(applicationName, versionNumber, itemId);
    }

    @Override
    public String getMessage() {
        return String.format("Item operation not allowed for platform object: [%s]", this.itemId);
    }
}
