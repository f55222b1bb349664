// Stand-in for the storage library's StorageRemoteTaskInfo; only what this module calls.
package org.jfrog.storage.binstore.providers.base;

public class StorageRemoteTaskInfo {
}
