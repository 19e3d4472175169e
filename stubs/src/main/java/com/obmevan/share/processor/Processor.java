/* Stand-in for the maker's media-processing plug-in contract (the real library is not available here):
 * the node/plug-in kinds and the annotation that marks a plug-in's services. */
package com.obmevan.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Processor {

    /** What a processor does in a graph. */
    enum TYPE { READ, PROCESS, WRITE, INTEGRATION }

    final class Factory {

        private Factory() {
        }

        /** Marks a public method as a service other plug-ins may call. */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        public @interface Service {
            String description();

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.PARAMETER)
            @interface Parameter {
                String name();
            }
        }
    }
}
