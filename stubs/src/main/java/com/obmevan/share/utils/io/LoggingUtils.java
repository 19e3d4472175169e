/* Stand-in for the maker's logging helper (com.obmevan.share is not available here). */
package com.obmevan.share.utils.io;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingUtils {

    /** Logs the throwable with its stack trace. */
    public static void printStackTrace(Logger logger, Throwable error) {
        logger.log(Level.SEVERE, String.valueOf(error), error);
    }
}
