// Stand-in for the storage library's FederationTaskModel; only what this module calls.
package org.jfrog.storage.common;

public class FederationTaskModel {
}
