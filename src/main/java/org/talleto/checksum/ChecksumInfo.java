package org.talleto.checksum;

import lombok.Value;

/**
 * A checksum as the client declared it.
 */
@Value
public class ChecksumInfo {
    String original;
}
