// Stand-in for the storage library's PostProcessChecksumBinaryStream; only what this module calls.
package org.jfrog.storage.binstore.common;

import java.io.InputStream;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jfrog.storage.binstore.ifc.BinaryStream;

@Getter
@RequiredArgsConstructor
public class PostProcessChecksumBinaryStream implements BinaryStream {
    private final InputStream stream;
    private final Map<String, String> headers;
}
