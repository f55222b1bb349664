// Stand-in for the storage library's BinaryProviderConfigEncrypter; only what this module calls.
package org.jfrog.storage.binstore.ifc;

public interface BinaryProviderConfigEncrypter {
}
