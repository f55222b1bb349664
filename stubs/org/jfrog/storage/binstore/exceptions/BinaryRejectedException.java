// Stand-in for the storage library's BinaryRejectedException; only what this module calls.
package org.jfrog.storage.binstore.exceptions;

public class BinaryRejectedException extends Exception {

    public BinaryRejectedException(String message) {
        super(message);
    }
}
