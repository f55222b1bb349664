package org.talleto.security.access;

import org.jfrog.access.client.AccessClient;
import org.springframework.stereotype.Service;

/**
 * Holds the client of the sign-in service.
 */
@Service
public class AccessService {

    private final AccessClient accessClient = new AccessClient();

    public AccessClient getAccessClient() {
        return accessClient;
    }
}
