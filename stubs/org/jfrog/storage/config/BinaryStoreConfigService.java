// Stand-in for the storage library's BinaryStoreConfigService; only what this module calls.
package org.jfrog.storage.config;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jfrog.security.crypto.JFrogMasterKeyEncrypter;

@RequiredArgsConstructor
public class BinaryStoreConfigService {
    private final boolean federationV2;
    @Getter
    private final JFrogMasterKeyEncrypter jfrogMasterKey;

    public boolean shouldUseFederationV2() {
        return federationV2;
    }
}
