/* Stand-in for the capture agent's publishing session: one media package sent to one publishing target (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos;

public class PublishSession {

    /** How a publishing ended. */
    public static class Result {

        private final boolean _success;
        private final String _message;

        public Result(boolean success, String message) {
            _success = success;
            _message = message;
        }

        public boolean isSuccess() {
            return _success;
        }

        public String getMessage() {
            return _message;
        }
    }
}
