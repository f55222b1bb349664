package org.talleto.addon.retention;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The retention add-on used when none is installed: binaries get no retention headers.
 */
@Component
public class DefaultArtifactRetentionAddon implements ArtifactRetentionAddon {

    @Override
    public Map<String, String> getCreateBinaryHeaders(String repoKey) {
        return Map.of();
    }
}
