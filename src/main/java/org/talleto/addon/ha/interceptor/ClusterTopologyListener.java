/*
 * Callback interface whose single method receives the list of active server records.
 */
package org.talleto.addon.ha.interceptor;

import java.util.List;

import org.talleto.storage.db.servers.model.ArtifactoryServer;

public interface ClusterTopologyListener {

    void clusterTopologyChanged(List<ArtifactoryServer> activeNodes);
}
