package org.talleto.storage.db.servers.model;

import lombok.Value;

/**
 * A server of the cluster.
 */
@Value
public class ArtifactoryServer {
    String serverId;
    String contextUrl;
    String artifactoryVersion;
    String artifactoryRevision;
}
