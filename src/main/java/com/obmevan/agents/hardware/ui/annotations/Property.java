package com.obmevan.agents.hardware.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Field or method exposed to the browser glue; a non-empty value is the exposed name
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Property {
    // Members in these mediators, including static NAME fields, leave this empty.
    String value() default "";
}
