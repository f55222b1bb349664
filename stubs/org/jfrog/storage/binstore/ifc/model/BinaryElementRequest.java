// Stand-in for the storage library's BinaryElementRequest; only what this module calls.
package org.jfrog.storage.binstore.ifc.model;

import java.util.Map;

import lombok.Value;

@Value
public class BinaryElementRequest {
    Map<String, String> headers;
}
