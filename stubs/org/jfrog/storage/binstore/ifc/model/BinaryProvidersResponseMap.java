// Stand-in for the storage library's BinaryProvidersResponseMap; only what this module calls.
package org.jfrog.storage.binstore.ifc.model;

public class BinaryProvidersResponseMap {
}
