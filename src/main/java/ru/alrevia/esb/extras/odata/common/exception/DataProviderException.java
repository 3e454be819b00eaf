/*
 * Raised by the OData data providers when a read, lookup or create fails.
 */
package ru.alrevia.esb.extras.odata.common.exception;

public class DataProviderException extends Exception {

    public DataProviderException(String message) {
        super(message);
    }

    public DataProviderException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataProviderException(Throwable cause) {
        super(cause);
    }
}
