// Stand-in for the storage service client's StorageServiceException; only what this module calls.
package com.jfrog.storage.exceptions;

public class StorageServiceException extends RuntimeException {

    public StorageServiceException(Throwable cause) {
        super(cause);
    }
}
