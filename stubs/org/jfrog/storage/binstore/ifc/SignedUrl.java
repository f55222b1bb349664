// Stand-in for the storage library's SignedUrl; only what this module calls.
package org.jfrog.storage.binstore.ifc;

import lombok.Value;

@Value
public class SignedUrl {
    String url;
    long expiresAtMillis;
}
