// Stand-in for the storage library's InternalEmptyInputStream; only what this module calls.
package org.jfrog.storage.binstore.common;

import java.io.InputStream;

/**
 * The content of an empty file.
 */
public class InternalEmptyInputStream extends InputStream {

    @Override
    public int read() {
        return -1;
    }
}
