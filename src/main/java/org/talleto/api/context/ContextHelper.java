/*
 * A static holder for the application context: bind stores it in a static field and get returns
 * it, or null until bind has run.
 */
package org.talleto.api.context;

import org.talleto.spring.ArtifactoryApplicationContext;

/**
 * Gives static access to the running application context.
 */
public final class ContextHelper {

    private static ArtifactoryApplicationContext context;

    private ContextHelper() {
    }

    public static ArtifactoryApplicationContext get() {
        return context;
    }

    /**
     * Each call replaces whatever context was bound before.
     */
    public static void bind(ArtifactoryApplicationContext applicationContext) {
        context = applicationContext;
    }
}
