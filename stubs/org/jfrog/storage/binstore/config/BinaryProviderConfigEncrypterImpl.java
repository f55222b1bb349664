// Stand-in for the storage library's BinaryProviderConfigEncrypterImpl; only what this module calls.
package org.jfrog.storage.binstore.config;

import lombok.RequiredArgsConstructor;

import org.jfrog.security.crypto.JFrogMasterKeyEncrypter;
import org.jfrog.storage.binstore.ifc.BinaryProviderConfigEncrypter;

@RequiredArgsConstructor
public class BinaryProviderConfigEncrypterImpl implements BinaryProviderConfigEncrypter, BinaryProviderConfigDecrypter {
    private final JFrogMasterKeyEncrypter masterKeyEncrypter;
}
