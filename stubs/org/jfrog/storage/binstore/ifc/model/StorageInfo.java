// Stand-in for the storage library's StorageInfo; only what this module calls.
package org.jfrog.storage.binstore.ifc.model;

import lombok.Value;

@Value
public class StorageInfo {
    long binariesCount;
    long binariesSize;
    long freeSpace;
}
