package org.talleto.checksum;

import java.util.Map;

import lombok.Value;

/**
 * The checksums declared for a binary, one per type.
 */
@Value
public class ChecksumsInfo {
    Map<ChecksumType, ChecksumInfo> checksums;

    public ChecksumInfo getChecksumInfo(ChecksumType type) {
        return checksums.get(type);
    }
}
