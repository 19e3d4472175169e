/* Stand-in for JSPF's plug-in marker annotation (net.xeoh:jspf.core is not on Maven Central). */
package net.xeoh.plugins.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class the host creates as a plug-in. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginImplementation {
}
