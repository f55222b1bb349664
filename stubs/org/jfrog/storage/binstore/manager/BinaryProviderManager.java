// Stand-in for the storage library's BinaryProviderManager; only what this module calls.
package org.jfrog.storage.binstore.manager;

public interface BinaryProviderManager {
}
