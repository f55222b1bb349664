package org.talleto.opentracing;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Gives each thread a tracing id that the calls it makes carry.
 */
@Component
public class ArtifactoryTracer {

    private final ThreadLocal<String> tracingId = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());

    public String getFullContextTracingId() {
        return tracingId.get();
    }
}
