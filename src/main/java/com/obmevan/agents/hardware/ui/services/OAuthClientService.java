/*
 * Runs OAuth client flows for URIs of the form /oauth/<service>[/<action>], fetching the OAuth
 * proxy from the facade on each request. The default action "redirect" sends a 302 to the
 * authorization URL the proxy generates, and "generateRedirectURL" returns that same URL as plain
 * text. Any action starting with "validate" asks the proxy to turn the returned request token and
 * verifier into an access token, then renders the oauth-redirect template with it. Unknown
 * services and unknown actions fall through to the next handler.
 */
package com.obmevan.agents.hardware.ui.services;

import com.obmevan.agents.configuration_module.model.proxies.integration.OAuthProxy;
import com.obmevan.agents.hardware.ui.HardwareUIPlugin;
import com.obmevan.agents.hardware.web.vos.RequestParameters;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.obmevan.agents.plugin.PluginInfo;
import com.google.common.collect.ImmutableMap;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.scribe.oauth.OAuthService;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class OAuthClientService implements HttpHandler {

	private Facade _facade;
	private TemplateEngine _templateEngine;
	/**
	 * This holds only a resource handle; its text is read again on every validate request.
	 */
	private final PluginInfo.Resource _oauthRedirect = HardwareUIPlugin.getInfo().getResource("templates", "oauth-redirect.gtmpl");

	public OAuthClientService(Facade facade) {
		_facade = facade;
		_templateEngine = new TemplateEngine.GroovyTemplateEngine();
	}

	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
		OAuthProxy oauth = (OAuthProxy) _facade.retrieveProxy(OAuthProxy.NAME);

		// URIs have the form /oauth/<service>[/<action>]
		if (request.uri().startsWith("/oauth/")) {
			RequestParameters parameters = new RequestResponseHelper(request, response).parameters();
			// Tracing "/oauth/twitter/validate": dropping the leading slash and splitting gives
			// ["oauth", "twitter", "validate"], so index 1 is the service and index 2 the action.
			// "/oauth/twitter" has no third part, so the action defaults to "redirect".
			String[] uriParts = request.uri().substring(1).split("/");
			String theServiceName = uriParts.length > 1 ? uriParts[1] : "";
			String action = uriParts.length > 2 ? uriParts[2] : "redirect";
			// The service is resolved per request, using the Host header. A null result skips
			// every branch and reaches nextHandler.
			OAuthService service = oauth.getService(theServiceName, request.header("Host"));

			if (service != null) {
				if (action.equals("redirect")) {
					response.status(302).header("Location", oauth.generateRedirectURL(service)).end();

					return;
				} else if (action.equals("generateRedirectURL")) {
					response.header("Content-Type", "text/plain").content(oauth.generateRedirectURL(service)).end();

					return;
				} else if (action.startsWith("validate")) {
					String requestToken = parameters.getProperty("oauth_token");
					String verifier = parameters.getProperty("oauth_verifier");
					// The two values come from the request parameters named oauth_token and
					// oauth_verifier.
					String accessToken = oauth.validateRequest(theServiceName, requestToken, verifier);

					response.header("Content-Type", "text/html").content(_templateEngine.render(_oauthRedirect.read(), ImmutableMap.of("token", accessToken, "serviceName", theServiceName))).end();

					return;
				}
			}
		}

		// Reached for URIs outside /oauth/, for services the proxy does not know, and for
		// unrecognised actions.
		control.nextHandler();
	}

}
