package org.talleto.spring;

import org.springframework.beans.factory.DisposableBean;

/**
 * A bean whose destroy() runs when the application context closes.
 */
public interface ReloadableBean extends DisposableBean {
}
