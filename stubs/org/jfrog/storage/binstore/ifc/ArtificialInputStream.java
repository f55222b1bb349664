// Stand-in for the storage library's ArtificialInputStream; only what this module calls.
package org.jfrog.storage.binstore.ifc;

import java.io.InputStream;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A stream that stands for content declared by its length and checksums, holding no bytes.
 */
@Getter
@RequiredArgsConstructor
public class ArtificialInputStream extends InputStream {
    private final long length;
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final Map<String, String> headers;

    @Override
    public int read() {
        return -1;
    }
}
