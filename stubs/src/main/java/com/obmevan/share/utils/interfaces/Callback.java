/* Stand-in for the maker's shared callback interface (com.obmevan.share is not available here). */
package com.obmevan.share.utils.interfaces;

/** A callback receiving a value and optional extra arguments. */
@FunctionalInterface
public interface Callback<T> {
    void on(T value, Object... options);
}
