// Stand-in for the storage library's BinaryDbException; only what this module calls.
package org.jfrog.storage.binstore.exceptions;

public class BinaryDbException extends RuntimeException {
}
