// Stand-in for the storage library's AuthenticationTokenProvider; only what this module calls.
package org.jfrog.storage.authentication;

public interface AuthenticationTokenProvider {
}
