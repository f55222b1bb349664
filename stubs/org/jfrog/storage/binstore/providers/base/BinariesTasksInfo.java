// Stand-in for the storage library's BinariesTasksInfo; only what this module calls.
package org.jfrog.storage.binstore.providers.base;

public class BinariesTasksInfo {
}
