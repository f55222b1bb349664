// Stand-in for the storage library's BinariesInfo; only what this module calls.
package org.jfrog.storage.binstore;

import lombok.Value;

@Value
public class BinariesInfo {
    long binariesCount;
    long binariesSize;
}
