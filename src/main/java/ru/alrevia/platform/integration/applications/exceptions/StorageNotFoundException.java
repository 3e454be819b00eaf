/*
 * Storage exception whose message states that the named storage was not found.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class StorageNotFoundException extends StorageException {
    private static final long serialVersionUID = 1;
    public StorageNotFoundException(String storageName) {
        super(storageName);
    }

    @Override
    public String getMessage() {
        return String.format("Storage [%s] not found", this.storageName);
    }
}
