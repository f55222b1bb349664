package org.talleto.binary.headers;

import lombok.Value;

import org.talleto.checksum.ChecksumsInfo;

/**
 * What a deploy request tells about the binary it carries.
 */
@Value
public class BinaryHeaders {
    ChecksumsInfo checksumsInfo;
    String contentLength;
    String repoKey;
}
