package org.talleto.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.config.CentralConfigKey;

/**
 * Marks a reloadable bean: its interface, the beans it starts after and the configuration it
 * listens on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Reloadable {

    Class<?> beanClass();

    Class<?>[] initAfter() default {};

    CentralConfigKey[] listenOn() default {};
}
