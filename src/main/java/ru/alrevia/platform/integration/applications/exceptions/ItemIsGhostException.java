/*
 * Item exception whose message names only the item id, not the application or the version.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class ItemIsGhostException extends ItemException {
    private static final long serialVersionUID = 1;
    public ItemIsGhostException(String applicationName, String versionNumber, String itemId) {
        super(applicationName, versionNumber, itemId);
    }

    @Override
    public String getMessage() {
        return String.format("Item operation not allowed for ghost: [%s]", this.itemId);
    }
}
