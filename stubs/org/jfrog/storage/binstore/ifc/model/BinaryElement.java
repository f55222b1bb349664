// Stand-in for the storage library's BinaryElement; only what this module calls.
package org.jfrog.storage.binstore.ifc.model;

public interface BinaryElement {

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();

    java.util.Map<String, String> getHeaders();
}
