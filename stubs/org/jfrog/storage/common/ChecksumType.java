// Stand-in for the storage library's ChecksumType; only what this module calls.
package org.jfrog.storage.common;

public enum ChecksumType {
    sha1, sha256, md5
}
