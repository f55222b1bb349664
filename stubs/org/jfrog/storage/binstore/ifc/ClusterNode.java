// Stand-in for the storage library's ClusterNode; only what this module calls.
package org.jfrog.storage.binstore.ifc;

import lombok.Value;

@Value
public class ClusterNode {
    String contextUrl;
    String serverId;
    String version;
    String revision;
}
