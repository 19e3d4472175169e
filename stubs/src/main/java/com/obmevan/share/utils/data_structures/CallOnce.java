/* Stand-in for the maker's call-once helpers (com.obmevan.share is not available here). */
package com.obmevan.share.utils.data_structures;

import java.util.concurrent.atomic.AtomicBoolean;

public class CallOnce {

    /** Runs its delegate on the first call only. */
    public static class Callback<T> implements com.obmevan.share.utils.interfaces.Callback<T> {

        private final com.obmevan.share.utils.interfaces.Callback<T> _delegate;
        private final AtomicBoolean _called = new AtomicBoolean();

        public Callback(com.obmevan.share.utils.interfaces.Callback<T> delegate) {
            _delegate = delegate;
        }

        @Override
        public void on(T value, Object... options) {
            if (_called.compareAndSet(false, true))
                _delegate.on(value, options);
        }
    }
}
