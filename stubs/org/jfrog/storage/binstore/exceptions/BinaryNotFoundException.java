// Stand-in for the storage library's BinaryNotFoundException; only what this module calls.
package org.jfrog.storage.binstore.exceptions;

public class BinaryNotFoundException extends Exception {

    public BinaryNotFoundException(String message) {
        super(message);
    }
}
