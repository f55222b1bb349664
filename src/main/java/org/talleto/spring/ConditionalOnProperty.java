/*
 * A custom conditional annotation. Spring evaluates the nested condition while registering the
 * annotated bean or configuration, and the condition compares the named Environment property with
 * havingValue.
 */
package org.talleto.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * The annotated beans exist only when the Environment property equals havingValue.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnProperty.OnPropertyCondition.class)
public @interface ConditionalOnProperty {

    String value();

    String havingValue();

    class OnPropertyCondition implements Condition {

        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnProperty.class.getName());
            // equals is called on havingValue, so a missing property gives null and no match. The
            // comparison is exact and case-sensitive; for example, "TRUE" does not match "true".
            return attributes.get("havingValue").equals(context.getEnvironment().getProperty((String) attributes.get("value")));
        }
    }
}
