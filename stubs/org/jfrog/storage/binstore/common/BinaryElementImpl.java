// Stand-in for the storage library's BinaryElementImpl; only what this module calls.
package org.jfrog.storage.binstore.common;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jfrog.storage.binstore.ifc.model.BinaryElement;

@Getter
@RequiredArgsConstructor
public class BinaryElementImpl implements BinaryElement {
    private final String sha1;
    private final String sha2;
    private final String md5;
    private final long length;
    private final Map<String, String> headers = new HashMap<>();
}
