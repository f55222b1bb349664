// Stand-in for the storage library's PruneStatusReport; only what this module calls.
package org.jfrog.storage.common.prune;

import lombok.Value;

@Value
public class PruneStatusReport {
    int prunedFiles;
    long prunedBytes;
}
