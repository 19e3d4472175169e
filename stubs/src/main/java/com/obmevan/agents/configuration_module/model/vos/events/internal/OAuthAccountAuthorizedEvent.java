/* Stand-in for the capture agent's event of the same name (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.events.internal;

import com.obmevan.agents.configuration_module.model.proxies.integration.OAuthProxy;
import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;

@Internal
public class OAuthAccountAuthorizedEvent extends Event {

    private final OAuthProxy.OAuthServiceCredentials _credentials;

    public OAuthAccountAuthorizedEvent(OAuthProxy.OAuthServiceCredentials credentials) {
        super(EventType.OTHER_INTERNAL, "An OAuth account has been authorized");
        _credentials = credentials;
    }

    public OAuthProxy.OAuthServiceCredentials getAuthorizedCredentials() {
        return _credentials;
    }
}
