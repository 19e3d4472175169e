/*
 * Serves OAuth logins as the "logins" API group at version 2; the constructor creates the group
 * and build() registers every endpoint. Listing endpoints read the OAuth proxy directly and write
 * JSON. Update, delete and validate go to the facade as notifications through RequestHandler. A
 * new login takes two requests: create redirects the browser to the portal or to the provider with
 * a callback to finalize. Finalize completes the credential and redirects to the caller's
 * returnUrl with either token fields or an error. Every credential returned is first shaped by
 * loginToReturnObject.
 */
package com.obmevan.agents.hardware.api.v2;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.integration.OAuthProxy;
import com.obmevan.agents.configuration_module.model.proxies.integration.OAuthProxy.OAuthServiceCredentials;
import com.obmevan.agents.configuration_module.model.vos.IncidentReport;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.NotificationRequestHandler;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class LoginsAPI
{
	private final JSON _json = new JSON.Default();
	private ApplicationFacade _facade;
	private OAuthProxy _proxy;
	private APIBuilder _builder;
	private APIBuilder.APIGroup _group;

	public LoginsAPI(Facade $facade, OAuthProxy $proxy, APIBuilder $builder)
	{
		_facade = (ApplicationFacade) $facade;
		_builder = $builder;
		_proxy = $proxy;
		_group = _builder.group("logins", "Logins", "Methods to work with logins.", 2);

		build();
	}

	private void build()
	{
		// Each endpoint's method sits in an effectively final AtomicReference so its anonymous
		// handler can later reach its own APIMethod (for getParameters), although that method only
		// exists once the builder chain that takes the handler returns.
		final AtomicReference<APIBuilder.APIMethod> getKnownProviders = new AtomicReference<>();
		getKnownProviders.set(_group.method("getKnownProviders", "logins/providers", "Get all known providers of logins.").
			verb("GET").
			handler(new HttpHandler()
		{
			@Override
			public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception
			{
				$response.
					header("Content-Type", "application/json").
					content(_json.stringify(_proxy.getProviders()).getOrRethrow()).
					end();
			}
		}));

		final AtomicReference<APIBuilder.APIMethod> getLogins = new AtomicReference<>();
		getLogins.set(_group.method("getLogins", "logins/logins", "Get all logins.").
			verb("GET").
			handler(new HttpHandler()
		{
			@Override
			public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception
			{
				// The list is raw because loginToReturnObject returns Object: a map, or null.
				List retval = Lists.newArrayList();
				for(OAuthServiceCredentials login : _proxy.getAllCredentials())
				{
					retval.add(loginToReturnObject(login));
				}

				$response.
					header("Content-Type", "application/json").
					content(_json.stringify(retval).getOrRethrow()).
					end();
			}
		}));

		final AtomicReference<APIBuilder.APIMethod> reloadLogins = new AtomicReference<>();
		reloadLogins.set(_group.method("reloadLogins", "logins/reload", "Refresh the logins cache, then get all logins.").
			verb("GET").
			handler(new HttpHandler()
		{
			@Override
			public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception
			{
				// refresh() runs before the read so the list reflects the reloaded cache; apart
				// from that step this matches getLogins.
				_proxy.refresh();

				List retval = Lists.newArrayList();
				for(OAuthServiceCredentials login : _proxy.getAllCredentials())
				{
					retval.add(loginToReturnObject(login));
				}

				$response.
					header("Content-Type", "application/json").
					content(_json.stringify(retval).getOrRethrow()).
					end();
			}
		}));

		final AtomicReference<APIBuilder.APIMethod> getLogin = new AtomicReference<>();
		getLogin.set(_group.method("getLogin", "logins/logins/{token}", "Get a single login.").
			param("string", "token", "Login token to get").
			verb("GET").
			handler(new HttpHandler()
		{
			@Override
			public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception
			{
				String token = getLogin.get().getParameters($request).getString("token");
				// An unknown token answers 404 with the JSON literal null as its body.
				OAuthServiceCredentials login = _proxy.getLoginForToken(token).orNull();

				$response.header("Content-Type", "application/json");
				if(login != null)
				{
					$response.content(_json.stringify(loginToReturnObject(login)).getOrRethrow()).end();
				}
				else
				{
					$response.status(404).
						content("null").
						end();
				}
			}
		}));

		// These three handlers do no proxy work here: RequestHandler sends the named notification
		// to the facade. Each method is built first and its handler attached afterwards, because
		// the handler's constructor needs that method.
		final APIBuilder.APIMethod updateLogin = _group.method("updateLogin", "logins/logins/{token}", "Update a single login.").
			param("string", "token", "Login token to update").
			param("string", "label", "The label of the login").
			param("boolean", "shared", "Whether the login is shared").
			verb("POST");
		updateLogin.handler(new RequestHandler("UPDATE_LOGIN", updateLogin));

		final APIBuilder.APIMethod deleteLogin = _group.method("deleteLogin", "logins/logins/{token}", "Delete a single login.").
			param("string", "token", "Login token to delete").
			verb("DELETE");
		deleteLogin.handler(new RequestHandler("DELETE_LOGIN", deleteLogin));

		final APIBuilder.APIMethod validateLogin = _group.method("validateLogin", "logins/logins/{token}/validate", "Validates a single login.").
			param("string", "token", "Login token to validate").
			verb("POST");
		validateLogin.handler(new RequestHandler("VALIDATE_LOGIN", validateLogin));

		final AtomicReference<APIBuilder.APIMethod> addLogin = new AtomicReference<>();
		addLogin.set(_group.method("createLogin", "logins/new/create", "Add a new login.").
			param("string", "source", "Source of the new login (local or portal)", "local").
			param("string", "provider", "Provider of the login (e.g. google, vimeo, twitter)").
			param("string", "returnUrl", "URL to redirect to at the end of the flow.", "").
			verb("GET").
			handler(new HttpHandler()
		{
			@Override
			public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception
			{
				Parameters parameters = addLogin.get().getParameters($request);
				String source = parameters.getString("source");
				String provider = parameters.getString("provider");
				String originalReturnUrl = parameters.getString("returnUrl");

				String portalURL = _proxy.getPortalURL().orNull();
				String newReturnUrl = "http://" + $request.header("Host") + "/api/2/logins/new/finalize" +
					"?provider=" + provider +
					"&returnUrl=" + URLEncoder.encode(originalReturnUrl, "UTF-8");

				// The portal is used only when source is "portal" and a valid portal URL is set.
				// If source is "portal" but no such URL exists, the local test fails and the
				// request gets 400.
				if(source.equals("portal") && Validate.isValid(portalURL))
				{
					StringBuilder query = new StringBuilder("?returnUrl=");
					// The whole callback URL is encoded again so its own query stays inside the
					// portal's returnUrl value. The portal token is appended only when one exists.
					query.append(URLEncoder.encode(newReturnUrl, "UTF-8"));
					String token = _proxy.getPortalToken().orNull();
					if(token != null)
					{
						query.append("&token=").append(token);
					}

					$response.status(302).
						header("Location", portalURL + "/login/create/" + provider + query).
						end();
				}
				else if(source.equals("local"))
				{
					// In the local flow the proxy builds the provider's redirect URL, with
					// newReturnUrl as the callback.
					$response.status(302).
						header("Location", _proxy.generateRedirectURL(_proxy.getServiceWithCallbackURL(provider, newReturnUrl))).
						end();
				}
				else
				{
					$response.status(400).
						content("null").
						end();
				}
			}
		}));

		final AtomicReference<APIBuilder.APIMethod> finalizeRemoteLogin = new AtomicReference<>();
		finalizeRemoteLogin.set(_group.method("finalizeLogin", "logins/new/finalize",
			"Finalize an OAuth login added locally or through the portal.").
			param("string", "token", "Token returned by the portal.").
			param("string", "error", "Error returned by the portal.").
			param("string", "returnUrl", "URL to redirect to, provided to logins/new/create", "").
			param("string", "provider", "Provider.").
			param("string", "oauth_token", "Token returned by the provider.").
			param("string", "oauth_verifier", "Verifier returned by the provider.").
			verb("GET").
			handler(new HttpHandler()
		{
			// The limit of 2 splits only at the first '?', giving the path and the whole query.
			private final Splitter QUERY_SPLITTER = Splitter.on('?').limit(2).omitEmptyStrings().trimResults();

			@Override
			public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception
			{
				// Any further '?' in the query is treated as a parameter separator
				List<String> uriParts = QUERY_SPLITTER.splitToList($request.uri());
				// Example: .../finalize?provider=x&returnUrl=%2Fdone?token=abc becomes
				// .../finalize?provider=x&returnUrl=%2Fdone&token=abc.
				$request.uri(uriParts.get(0) + "?" + uriParts.get(1).replace('?', '&'));

				Parameters parameters = finalizeRemoteLogin.get().getParameters($request);
				// Missing values default to "" so the branches below can test isEmpty().
				String token = parameters.getString("token", "");
				String provider = parameters.getString("provider", "");
				String error = parameters.getString("error", "");

				String returnUrl = parameters.getString("returnUrl");
				// A relative returnUrl has no authority and is accepted. An absolute one must
				// carry the same authority as the Host header, otherwise nothing is finalized.
				URI parsedReturnUri = new URI(returnUrl);
				if(parsedReturnUri.getRawAuthority() != null && !parsedReturnUri.getRawAuthority().equals($request.header("Host")))
				{
					// the login goes back to this unit only
					$response.status(400).
						content("null").
						end();
					return;
				}

				StringBuilder query = new StringBuilder();
				// The returnUrl's existing query is kept in raw form, so its escapes are not
				// doubled, and the result parameters follow it.
				if(!Strings.isNullOrEmpty(parsedReturnUri.getQuery()))
				{
					query.append(parsedReturnUri.getRawQuery()).append("&");
				}

				OAuthServiceCredentials login;
				// There are three paths. A returned error wins. Otherwise a portal token is
				// exchanged via finalizeRemoteLogin. Otherwise this is a provider callback, and
				// oauth_token and oauth_verifier are validated into an access token that looks up
				// the stored credentials.
				if(!error.isEmpty())
				{
					login = null;
				}
				else if(!token.isEmpty())
				{
					login = _proxy.finalizeRemoteLogin(token).orNull();
				}
				else
				{
					String oauthToken = parameters.getString("oauth_token", "");
					String oauthVerifier = parameters.getString("oauth_verifier", "");
					String accessToken = _proxy.validateRequest(provider, oauthToken, oauthVerifier);

					login = _proxy.getCredentialsForServiceWithToken(provider, accessToken).orNull();
				}

				if(login != null)
				{
					// String.valueOf turns a null label into the text "null". source is reported
					// as "portal" when the credential's source starts with "portal:", and "local"
					// otherwise.
					query.append("token=").append(URLEncoder.encode(login.getToken(), "UTF-8")).
						append("&label=").append(URLEncoder.encode(String.valueOf(login.getLabel()), "UTF-8")).
						append("&provider=").append(URLEncoder.encode(login.getService(), "UTF-8")).
						append("&source=").append(login.getSource().startsWith("portal:") ? "portal" : "local");
				}
				else
				{
					// When there is no login and no incoming error, a fixed message is used, so
					// the redirect always carries either token or error.
					error = !error.isEmpty() ? error : "Failed to save token";
					query.append("error=").append(URLEncoder.encode(error, "UTF-8"));
				}

				// error is non-empty here exactly when login is null, so every failure files a
				// warning incident.
				if(!Strings.isNullOrEmpty(error))
				{
					final IncidentReport incident = new IncidentReport("Failed to create " + provider + " account in portal: " + error);
					incident.setLevel(Level.WARNING);
					incident.setMetadata(ImmutableMap.of("provider", provider));
					incident.setInternal(false);
					// The incident reaches the facade as HANDLE_EXCEPTION only when the 1000 ms
					// countdown fires, not during this request.
					Time.VO.Timeout.countdown(1000, new Time.VO.Timeout.Listener()
					{
						@Override
						public void onTimeout()
						{
							_facade.sendNotification("HANDLE_EXCEPTION", incident);
						}
					});
				}

				// The base URL is rebuilt from the returnUrl's scheme, user info, host, port and
				// path, dropping its query and fragment. The new query and the original raw
				// fragment are then appended. Example: returnUrl "/done?x=1#top" with token "t"
				// gives "/done?x=1&token=t&label=...#top".
				$response.status(302).
					header("Location", new URI(
						parsedReturnUri.getScheme(),
						parsedReturnUri.getUserInfo(),
						parsedReturnUri.getHost(),
						parsedReturnUri.getPort(),
						parsedReturnUri.getPath(),
						null,
						null
					) + "?" + query + (parsedReturnUri.getRawFragment() != null ? "#" + parsedReturnUri.getRawFragment() : "")).
					end();
			}
		}));
	}

	/**
	 * Passes the outer facade, the notification name and the method to the base handler. The
	 * override below shapes whatever value the base handler supplies as the result.
	 */
	private class RequestHandler extends NotificationRequestHandler
	{
		public RequestHandler(String $notification, APIBuilder.APIMethod $method)
		{
			super(_facade, $notification, $method);
		}

		@Override
		protected Object prepareReturnValue(Object $retval)
		{
			// The cast expects an OAuthServiceCredentials; a null value passes through and yields
			// null.
			return loginToReturnObject((OAuthServiceCredentials) $retval);
		}
	}

	private Object loginToReturnObject(OAuthServiceCredentials $login)
	{
		// getLogin checks for null itself and answers 404, so this null return only reaches the
		// other callers.
		if($login == null) return null;

		// A LinkedHashMap keeps the fields in insertion order when the map is iterated.
		Map retval = Maps.newLinkedHashMap();
		// The token form is written out as text and parsed back, so it is embedded as a parsed
		// JSON value rather than as an escaped string.
		retval.put("token", _json.parse($login.asToken().to("").getContent()).getOrRethrow());
		retval.put("username", $login.getUsername());
		retval.put("label", $login.getLabel());
		retval.put("service", $login.getService());
		retval.put("valid", $login.isValid());
		retval.put("tiedToPortalToken", $login.isTiedToPortalToken());
		retval.put("isFromPortal", $login.isFromPortal());
		return retval;
	}
}
