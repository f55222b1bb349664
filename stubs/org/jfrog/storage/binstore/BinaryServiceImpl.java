// Stand-in for the storage library's BinaryServiceImpl (its stream wrapper only); only what this module calls.
package org.jfrog.storage.binstore;

import java.io.FilterInputStream;
import java.io.InputStream;

public class BinaryServiceImpl {

    public static class BinaryServiceInputStreamWrapper extends FilterInputStream {

        public BinaryServiceInputStreamWrapper(InputStream in) {
            super(in);
        }
    }
}
