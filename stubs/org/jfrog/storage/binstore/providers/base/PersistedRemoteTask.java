// Stand-in for the storage library's PersistedRemoteTask; only what this module calls.
package org.jfrog.storage.binstore.providers.base;

public class PersistedRemoteTask {
}
