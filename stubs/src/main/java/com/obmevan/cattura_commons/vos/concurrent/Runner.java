/* Stand-in for the maker's background runner (com.obmevan.cattura_commons is not available here). */
package com.obmevan.cattura_commons.vos.concurrent;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Something that runs in the background once started. */
public interface Runner {

    void requestStartup();

    /** A daemon thread calling its listener's onCycle() over and over. */
    class Default implements Runner {

        private static final Logger LOGGER = Logger.getLogger(Runner.class.getName());

        private final Thread _thread;

        public Default(String threadName, Listener listener) {
            _thread = new Thread(() -> {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        listener.onCycle();
                    } catch (RuntimeException error) {
                        LOGGER.log(Level.WARNING, threadName + ": cycle failed", error);
                    }
                }
            }, threadName);
            _thread.setDaemon(true);
        }

        /** Starts the thread once; later calls do nothing. */
        @Override
        public synchronized void requestStartup() {
            if (_thread.getState() == Thread.State.NEW)
                _thread.start();
        }
    }

    interface Listener {

        void onCycle();

        /** A listener doing nothing per cycle; subclasses override onCycle(). */
        class Default implements Listener {
            @Override
            public void onCycle() {
            }
        }
    }
}
