// Stand-in for the storage library's StorageException; only what this module calls.
package org.jfrog.storage;

public class StorageException extends RuntimeException {
}
