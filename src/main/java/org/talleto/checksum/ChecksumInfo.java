package org.talleto.checksum;

import lombok.Value;

/**
 * A checksum of one type as the client declared it.
 */
@Value
public class ChecksumInfo {
    ChecksumType type;
    String original;
}
