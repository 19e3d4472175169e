/*
 * Declares two annotations for describing API methods and their parameters. Both are kept at
 * runtime, so the program can read this metadata by reflection. Method requires only a verb, and
 * every other element defaults to an empty string.
 */
package com.obmevan.agents.hardware.api.vos.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public class API
{
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Parameter
    {
        String name() default "";
        String type() default "";
        String description() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Method
    {
        String name() default "";
        String endpoint() default "";
        String description() default "";
        String verb();
        String version() default "";
        String handlerType() default "";
    }
}
