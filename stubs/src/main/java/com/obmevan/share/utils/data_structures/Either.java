/* Stand-in for the maker's result-or-error type (com.obmevan.share is not available here). */
package com.obmevan.share.utils.data_structures;

/** A value or the Throwable that prevented it. */
public class Either<T> {

    private final T _value;
    private final Throwable _exception;

    private Either(T value, Throwable exception) {
        _value = value;
        _exception = exception;
    }

    /** A Throwable makes an error, anything else (null too) a value. */
    @SuppressWarnings("unchecked")
    public static <T> Either<T> make(Object valueOrThrowable) {
        return valueOrThrowable instanceof Throwable
                ? new Either<T>(null, (Throwable) valueOrThrowable)
                : new Either<T>((T) valueOrThrowable, null);
    }

    public boolean hasError() {
        return _exception != null;
    }

    public Throwable getException() {
        return _exception;
    }

    /** The value; null when there is an error. */
    public T getVal() {
        return _value;
    }

    /** The value, or the fallback when there is an error or no value. */
    public T or(T fallback) {
        return hasError() || _value == null ? fallback : _value;
    }

    /** The value; the error is thrown again (unchecked). */
    public T getOrRethrow() {
        if (_exception instanceof RuntimeException)
            throw (RuntimeException) _exception;
        if (_exception instanceof Error)
            throw (Error) _exception;
        if (_exception != null)
            throw new RuntimeException(_exception);
        return _value;
    }
}
