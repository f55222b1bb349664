/*
 * An empty interface that declares no methods for implementers to provide.
 */
package org.talleto.addon.ha;

public interface ClusterOperationsService {
}
