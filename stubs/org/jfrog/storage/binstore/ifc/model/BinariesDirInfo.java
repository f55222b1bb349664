// Stand-in for the storage library's BinariesDirInfo; only what this module calls.
package org.jfrog.storage.binstore.ifc.model;

import lombok.Value;

@Value
public class BinariesDirInfo {
    String binariesDir;
    long binariesDirSize;
    long freeSpace;
}
