// Stand-in for the storage library's BinaryStream; only what this module calls.
package org.jfrog.storage.binstore.ifc;

public interface BinaryStream {

    java.io.InputStream getStream();

    java.util.Map<String, String> getHeaders();
}
