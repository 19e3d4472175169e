/* Stand-in for the capture agent's marker of events kept inside the host (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Internal {
    /** Shown in the user interface all the same. */
    boolean userInterfaceEvent() default false;
}
