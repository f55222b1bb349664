package org.talleto.addon.retention;

import java.util.Map;

public interface ArtifactRetentionAddon {

    /**
     * The headers, by header name, that a binary created in the repository gets for its retention.
     */
    Map<String, String> getCreateBinaryHeaders(String repoKey);
}
