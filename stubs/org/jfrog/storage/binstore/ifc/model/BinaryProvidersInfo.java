// Stand-in for the storage library's BinaryProvidersInfo; only what this module calls.
package org.jfrog.storage.binstore.ifc.model;

import lombok.Value;

@Value
public class BinaryProvidersInfo<T> {
    T info;
}
