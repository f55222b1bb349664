/*
 * An unchecked exception that wraps a cause, so callers need not declare it.
 */
package org.talleto.storage;

public class StorageException extends RuntimeException {

    public StorageException(Throwable cause) {
        super(cause);
    }
}
