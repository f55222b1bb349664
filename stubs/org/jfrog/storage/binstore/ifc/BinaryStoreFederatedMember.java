// Stand-in for the storage library's BinaryStoreFederatedMember; only what this module calls.
package org.jfrog.storage.binstore.ifc;

public interface BinaryStoreFederatedMember {
}
