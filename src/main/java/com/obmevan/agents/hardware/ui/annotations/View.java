/*
 * Runtime-retained marker for types; its optional string value defaults to an underscore when
 * omitted, as with a bare @View.
 */
package com.obmevan.agents.hardware.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view class
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface View {
    String value() default "_";
}
