// Stand-in for the storage service's CloudInfo model; only what this module calls.
package com.jfrog.sh.commons.rest.models;

public record CloudInfo(boolean cloud, boolean cdn, boolean redirectAllowed) {
}
