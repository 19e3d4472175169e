/* Stand-in for the maker's time helpers (com.obmevan.share is not available here). */
package com.obmevan.share.utils.time;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Time {

    /** Sleeps; an interrupt ends the sleep early and is kept on the thread. */
    public static void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public static class VO {

        public static class Duration {

            private final long _millis;

            private Duration(long millis) {
                _millis = millis;
            }

            public static Duration of(long amount, TimeUnit unit) {
                return new Duration(unit.toMillis(amount));
            }

            public long toSeconds() {
                return TimeUnit.MILLISECONDS.toSeconds(_millis);
            }

            public long toMillis() {
                return _millis;
            }
        }

        /** A timer that calls its listener after delay + period, then every period when repeating. */
        public static class Timeout {

            private static final Logger LOGGER = Logger.getLogger(Timeout.class.getName());
            private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "Time.VO.Timeout");
                thread.setDaemon(true);
                return thread;
            });

            private final long _period;
            private final long _delay;
            private final boolean _repeat;
            private final Listener _listener;

            public Timeout(long period, long delay, boolean repeat, boolean startNow, Listener listener) {
                _period = period;
                _delay = delay;
                _repeat = repeat;
                _listener = listener;
                if (startNow)
                    start();
            }

            /** A one-shot timeout, started at once. */
            public static Timeout countdown(long millis, Listener listener) {
                return new Timeout(millis, 0, false, true, listener);
            }

            private void start() {
                if (_repeat)
                    TIMER.scheduleAtFixedRate(this::fire, _delay + _period, _period, TimeUnit.MILLISECONDS);
                else
                    TIMER.schedule(this::fire, _delay + _period, TimeUnit.MILLISECONDS);
            }

            // A Scheduler is only called while its condition holds; errors are logged, the timer goes on
            private void fire() {
                try {
                    if (_listener instanceof Listener.Scheduler) {
                        Listener.Scheduler scheduler = (Listener.Scheduler) _listener;
                        if (!scheduler.getConditionForSchedule())
                            return;
                        scheduler.onScheduleAttempt();
                    }
                    _listener.onTimeout();
                } catch (RuntimeException error) {
                    LOGGER.log(Level.WARNING, "timeout listener failed", error);
                }
            }

            public interface Listener {

                void onTimeout();

                interface Scheduler extends Listener {

                    boolean getConditionForSchedule();

                    void onScheduleAttempt();
                }
            }
        }
    }
}
