// Stand-in for the storage library's BinaryProviderConfigDecrypter; only what this module calls.
package org.jfrog.storage.binstore.config;

public interface BinaryProviderConfigDecrypter {
}
