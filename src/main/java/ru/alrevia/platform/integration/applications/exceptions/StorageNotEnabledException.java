/*
 * Storage exception whose message states that the named storage is not enabled.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public class StorageNotEnabledException extends StorageException {
    private static final long serialVersionUID = 1;
    public StorageNotEnabledException(String storageName) {
        super(storageName);
    }

    @Override
    public String getMessage() {
        return String.format("Storage [%s] not enabled", this.storageName);
    }
}
