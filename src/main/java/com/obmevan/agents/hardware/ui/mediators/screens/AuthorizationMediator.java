/*
 * Turns an authorized OAuth account event into an OAUTH_AUTHORIZATION_EVENT notification whose
 * body is an OAuthToken built from the account's service, token and secret.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.vos.events.internal.OAuthAccountAuthorizedEvent;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;

public class AuthorizationMediator extends WebMediator {

    @Property public static final String NAME = AuthorizationMediator.class.getSimpleName();

    public AuthorizationMediator(Object $viewComponent, ServerSideEventsService $eventService) {
        super(NAME, $viewComponent, $eventService);
    }

    @Observer.Observes(event = OAuthAccountAuthorizedEvent.class)
    public void onAccountAuthorized(final OAuthAccountAuthorizedEvent $event) {
        // Sent through the facade's observers rather than replyToNotification, so no client
        // address or session is attached to it.
        sendNotification(
                "OAUTH_AUTHORIZATION_EVENT",
                new OAuthToken(
                        $event.getAuthorizedCredentials().getService(),
                        $event.getAuthorizedCredentials().getToken(),
                        $event.getAuthorizedCredentials().getSecret()
                )
        );
    }

}
