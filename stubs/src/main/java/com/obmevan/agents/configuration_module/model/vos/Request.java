/* Stand-in for the capture agent's request to its commands: a future the host completes (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.google.common.util.concurrent.AbstractFuture;

public class Request extends AbstractFuture<Object> {

    private final Parameters _parameters;

    /** The user asking (or null) is not kept: no command of this stand-in needs it. */
    public Request(User user, Parameters parameters) {
        _parameters = parameters;
    }

    public Parameters getParameters() {
        return _parameters;
    }

    /** Completes the request with its answer. */
    @Override
    public boolean set(Object value) {
        return super.set(value);
    }

    /** Completes the request with a failure. */
    @Override
    public boolean setException(Throwable failure) {
        return super.setException(failure);
    }
}
