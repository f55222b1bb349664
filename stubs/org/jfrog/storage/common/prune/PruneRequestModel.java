// Stand-in for the storage library's PruneRequestModel; only what this module calls.
package org.jfrog.storage.common.prune;

public class PruneRequestModel {
}
