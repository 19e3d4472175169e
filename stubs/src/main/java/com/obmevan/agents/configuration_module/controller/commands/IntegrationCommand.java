/* Stand-in for the capture agent's login and publishing commands (the real host is not available here): UPDATE_LOGIN,
 * DELETE_LOGIN, VALIDATE_LOGIN, VERIFY_PUBLISHER_CONFIG and MANUAL_PUBLISH_CAPTURE_OUTPUT, from the API or the UI's mediators. */
package com.obmevan.agents.configuration_module.controller.commands;

import com.obmevan.agents.configuration_module.model.proxies.integration.OAuthProxy;
import com.obmevan.agents.configuration_module.model.proxies.integration.PublishingProxy;
import com.obmevan.agents.configuration_module.model.vos.PublishRequest;
import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.util.concurrent.Futures;

import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class IntegrationCommand extends SimpleCommand {

    @Override
    @SuppressWarnings("unchecked")
    public void execute(INotification notification) {
        PublishingProxy publishing = (PublishingProxy) getFacade().retrieveProxy(PublishingProxy.NAME);
        if (notification.getBody() instanceof PublishRequest) {
            PublishRequest request = (PublishRequest) notification.getBody();
            if (notification.getName().equals("MANUAL_PUBLISH_CAPTURE_OUTPUT")) {
                publishing.publish(request);
            } else {
                publishing.verify(request);
            }
            return;
        }
        Request request = (Request) notification.getBody();
        try {
            Parameters parameters = request.getParameters();
            OAuthProxy oauth = (OAuthProxy) getFacade().retrieveProxy(OAuthProxy.NAME);
            String token = parameters.getString("token");
            switch (notification.getName()) {
                case "UPDATE_LOGIN":
                    request.set(oauth.updateCredentials(token, parameters.getString("label"),
                            parameters.has("shared") ? Boolean.valueOf(parameters.getString("shared")) : null));
                    break;
                case "DELETE_LOGIN":
                    request.set(oauth.deleteCredentials(token));
                    break;
                case "VALIDATE_LOGIN":
                    request.set(oauth.validateCredentials(token));
                    break;
                default: // VERIFY_PUBLISHER_CONFIG from the UI: {id: publisher plug-in id, config: object or JSON text}
                    Object config = parameters.get("config");
                    PublishRequest verification = new PublishRequest();
                    verification.setPublisherID(parameters.getString("id"));
                    verification.setConfig(config instanceof String ? JSON.JSON.parse((String) config, Map.class).getOrRethrow() : (Map<String, Object>) config);
                    publishing.verify(verification);
                    request.set(Futures.getUnchecked(verification));
            }
        } catch (Exception failure) {
            request.setException(failure);
        }
    }
}
