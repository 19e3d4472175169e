/* Stand-in for the maker's reflection helper (com.obmevan.share is not available here). */
package com.obmevan.share.utils.reflection;

import com.google.common.base.Optional;

import java.lang.annotation.Annotation;

/** Reflective look-ups on one object's class. */
public class ReflectWrapper {

    private final Class<?> _type;
    private boolean _searchSuper;

    private ReflectWrapper(Class<?> type) {
        _type = type;
    }

    public static ReflectWrapper forInstance(Object instance) {
        return new ReflectWrapper(instance.getClass());
    }

    /** Whether look-ups also walk the superclasses. */
    public ReflectWrapper searchSuper(boolean searchSuper) {
        _searchSuper = searchSuper;
        return this;
    }

    public <A extends Annotation> Optional<A> annotation(Class<A> annotationType) {
        for (Class<?> type = _type; type != null; type = _searchSuper ? type.getSuperclass() : null) {
            A annotation = type.getAnnotation(annotationType);
            if (annotation != null)
                return Optional.of(annotation);
        }
        return Optional.absent();
    }
}
