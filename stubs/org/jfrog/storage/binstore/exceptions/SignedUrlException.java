// Stand-in for the storage library's SignedUrlException; only what this module calls.
package org.jfrog.storage.binstore.exceptions;

public class SignedUrlException extends Exception {

    public SignedUrlException(String message) {
        super(message);
    }
}
