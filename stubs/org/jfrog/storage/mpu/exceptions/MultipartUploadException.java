// Stand-in for the storage library's MultipartUploadException; only what this module calls.
package org.jfrog.storage.mpu.exceptions;

public class MultipartUploadException extends Exception {

    public MultipartUploadException(String message) {
        super(message);
    }
}
