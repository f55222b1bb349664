// Stand-in for the client of the sign-in (access) service, which is not rebuilt here; only what this module calls.
package org.jfrog.access.client;

public class AccessClient {
}
