// Stand-in for the storage library's FederationClientException; only what this module calls.
package org.jfrog.storage.binstore.exceptions.federation;

public class FederationClientException extends Exception {
}
