// Stand-in for the storage service client's configuration; only what this module calls.
package com.jfrog.storage;

import java.util.function.Supplier;

import lombok.Builder;
import lombok.Value;

import org.jfrog.access.client.AccessClient;

@Value
@Builder
public class StorageClientConfig {
    Supplier<String> traceIdSupplier;
    Supplier<AccessClient> accessClientProvider;
    int maxConnections;
    int connectionTimeoutMillis;
    int socketTimeoutMillis;
    int clientTokenTTLSeconds;
}
