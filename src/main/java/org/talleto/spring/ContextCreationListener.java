package org.talleto.spring;

/**
 * A bean that is told once the application context is up.
 */
public interface ContextCreationListener {

    void onContextCreated();
}
