/*
 * Abstract root for errors tied to one named storage, whose name is kept for the subclass
 * messages.
 */
package ru.alrevia.platform.integration.applications.exceptions;

public abstract class StorageException extends AlreviaApplicationsException {
    private static final long serialVersionUID = 1;
    protected String storageName;

    public StorageException(String storageName) {
        super();
        this.storageName = storageName;
    }
}
