package org.talleto.addon;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Hands out the add-on beans of the context by type.
 */
@Component
public class AddonsManager {

    private final ApplicationContext context;

    public AddonsManager(ApplicationContext context) {
        this.context = context;
    }

    public <T> T addonByType(Class<T> type) {
        return context.getBean(type);
    }
}
