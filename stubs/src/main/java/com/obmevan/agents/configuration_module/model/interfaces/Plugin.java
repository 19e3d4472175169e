/* Stand-in for the capture agent's plug-in contract (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Plugin {

    /** Fields the host fills before the plug-in loads. */
    interface Inject {
        /** The plug-in's PluginInfo. */
        @Target(ElementType.FIELD)
        @Retention(RetentionPolicy.RUNTIME)
        @interface Info {}

        /** The host's ApplicationFacade. */
        @Target(ElementType.FIELD)
        @Retention(RetentionPolicy.RUNTIME)
        @interface Facade {}
    }

    /** Methods the host calls at points of the plug-in's life. */
    interface On {
        /** Called once, after injection. */
        @Target(ElementType.METHOD)
        @Retention(RetentionPolicy.RUNTIME)
        @interface Load {}
    }
}
