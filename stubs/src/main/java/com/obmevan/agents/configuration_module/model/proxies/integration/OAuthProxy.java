/*
 * Stand-in for the capture agent's OAuth logins (the real host is not available here). The sign-in providers are plain
 * stand-ins from the host file: their scribe services point at a base URL on this machine, tokens are hashes of the input.
 */
package com.obmevan.agents.configuration_module.model.proxies.integration;

import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.vos.events.internal.OAuthAccountAuthorizedEvent;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.model.OAuthConfig;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;

public class OAuthProxy extends Proxy {

    public static final String NAME = "OAuthProxy";

    /** Provider name -> {"name", "version" ("1.0a" or "2.0"), "key", "secret", "scope"}. */
    private final Map<String, Map<String, Object>> _providers = new LinkedHashMap<>();
    /** Each service built -> "<provider> <callback URL>". */
    private final Map<OAuthService, String> _services = new WeakHashMap<>();
    private final List<OAuthServiceCredentials> _credentials = new CopyOnWriteArrayList<>();
    private final String _baseURL;
    private final String _portalURL;
    private final String _portalToken;

    /**
     * Host file key "oauth": {"baseUrl": "http://127.0.0.1:8888", "providers": [{"name", "version", "key", "secret",
     * "scope"}], "credentials": [{"service", "token", "secret", "username", "label", "source"}],
     * "portal": {"url", "token"}}. The base URL defaults to http://127.0.0.1:<port> of the web server plug-in.
     */
    @SuppressWarnings("unchecked")
    public OAuthProxy(HostFile host) {
        super(NAME);
        Map<String, Object> oauth = host.map("oauth");
        Map<String, Object> web = (Map<String, Object>) ((Map<String, Object>) host.map("plugins")
                .getOrDefault("com.obmevan.agents.hardware.web.WebServerPlugin", new LinkedHashMap<>()))
                .getOrDefault("configuration", new LinkedHashMap<>());
        _baseURL = (String) oauth.getOrDefault("baseUrl", "http://127.0.0.1:" + web.getOrDefault("port", 8888));
        for (Map<String, Object> provider : (List<Map<String, Object>>) oauth.getOrDefault("providers", new ArrayList<>())) {
            _providers.put((String) provider.get("name"), provider);
        }
        for (Map<String, Object> c : (List<Map<String, Object>>) oauth.getOrDefault("credentials", new ArrayList<>())) {
            createCredentials((String) c.get("service"), (String) c.get("token"), (String) c.get("secret"),
                    (String) c.get("username"), (String) c.get("label"), (String) c.getOrDefault("source", "local"));
        }
        Map<String, Object> portal = (Map<String, Object>) oauth.getOrDefault("portal", new LinkedHashMap<>());
        _portalURL = (String) portal.get("url");
        _portalToken = (String) portal.get("token");
    }

    /** The service of this provider, calling back to /oauth/<provider>/validate on the given host; null for an unknown provider. */
    public OAuthService getService(String serviceName, String host) {
        return getServiceWithCallbackURL(serviceName, "http://" + host + "/oauth/" + serviceName + "/validate");
    }

    /** The service of this provider with this callback URL; null for an unknown provider. */
    public OAuthService getServiceWithCallbackURL(String provider, String callbackUrl) {
        Map<String, Object> p = _providers.get(provider);
        if (p == null) {
            return null;
        }
        String url = _baseURL + "/oauth-provider/" + provider;
        ServiceBuilder builder = new ServiceBuilder()
                .provider("2.0".equals(p.get("version")) ? new Api20(url) : new Api10a(url, callbackUrl))
                .apiKey((String) p.getOrDefault("key", provider)).apiSecret((String) p.getOrDefault("secret", provider))
                .callback(callbackUrl);
        OAuthService service = (p.containsKey("scope") ? builder.scope((String) p.get("scope")) : builder).build();
        synchronized (_services) {
            _services.put(service, provider + " " + callbackUrl);
        }
        return service;
    }

    /** The provider's authorization URL; for OAuth 1.0a with a request token computed from the provider and callback. */
    public String generateRedirectURL(OAuthService service) {
        if ("2.0".equals(service.getVersion())) {
            return service.getAuthorizationUrl(null);
        }
        String providerAndCallback;
        synchronized (_services) {
            providerAndCallback = _services.get(service);
        }
        String requestToken = DigestUtils.sha1Hex("request " + providerAndCallback);
        return service.getAuthorizationUrl(new Token(requestToken, DigestUtils.sha1Hex(requestToken)));
    }

    /** Exchanges the provider's token and verifier for an access token (a hash of the three) and keeps the login. */
    public String validateRequest(String provider, String oauthToken, String oauthVerifier) {
        if (!_providers.containsKey(provider)) {
            throw new IllegalArgumentException("Unknown OAuth provider: " + provider);
        }
        String accessToken = DigestUtils.sha1Hex(provider + ":" + oauthToken + ":" + oauthVerifier);
        OAuthServiceCredentials credentials = getCredentialsForServiceWithToken(provider, accessToken).orNull();
        if (credentials == null) {
            credentials = createCredentials(provider, accessToken, DigestUtils.sha1Hex("secret:" + accessToken),
                    provider + "-" + accessToken.substring(0, 8), provider + " account", "local");
        }
        sendNotification("EMIT_EVENT", new OAuthAccountAuthorizedEvent(credentials));
        return accessToken;
    }

    /** The names of the known providers. */
    public List<String> getProviders() {
        return new ArrayList<>(_providers.keySet());
    }

    public List<OAuthServiceCredentials> getAllCredentials() {
        return _credentials;
    }

    /** Checks every login again: a login is valid while its provider is known. */
    public void refresh() {
        for (OAuthServiceCredentials credentials : _credentials) {
            credentials._valid = credentials.isFromPortal() || _providers.containsKey(credentials._service);
        }
    }

    public Optional<OAuthServiceCredentials> getLoginForToken(String token) {
        for (OAuthServiceCredentials credentials : _credentials) {
            if (credentials._token.equals(token)) {
                return Optional.of(credentials);
            }
        }
        return Optional.absent();
    }

    public Optional<String> getPortalURL() {
        return Optional.fromNullable(_portalURL);
    }

    public Optional<String> getPortalToken() {
        return Optional.fromNullable(_portalToken);
    }

    /**
     * The login the portal made for this portal token ("<provider>:<rest>", or any text for provider "portal");
     * absent when no portal is configured.
     */
    public Optional<OAuthServiceCredentials> finalizeRemoteLogin(String portalToken) {
        if (_portalURL == null) {
            return Optional.absent();
        }
        String token = DigestUtils.sha1Hex("portal:" + portalToken);
        Optional<OAuthServiceCredentials> known = getLoginForToken(token);
        if (known.isPresent()) {
            return known;
        }
        String service = portalToken.contains(":") ? portalToken.substring(0, portalToken.indexOf(':')) : "portal";
        OAuthServiceCredentials credentials = createCredentials(service, token, DigestUtils.sha1Hex("secret:" + token),
                service + "-" + token.substring(0, 8), service + " account", "portal:" + _portalURL);
        credentials._tiedToPortalToken = true;
        return Optional.of(credentials);
    }

    public Optional<OAuthServiceCredentials> getCredentialsForServiceWithToken(String provider, String accessToken) {
        for (OAuthServiceCredentials credentials : _credentials) {
            if (credentials._service.equals(provider) && credentials._token.equals(accessToken)) {
                return Optional.of(credentials);
            }
        }
        return Optional.absent();
    }

    /** Keeps a new login (host command CREATE_LOGIN and the seed). */
    public OAuthServiceCredentials createCredentials(String service, String token, String secret, String username, String label, String source) {
        OAuthServiceCredentials credentials = new OAuthServiceCredentials(service, token, secret, username, label, source);
        credentials._valid = credentials.isFromPortal() || _providers.containsKey(service);
        _credentials.add(credentials);
        return credentials;
    }

    /** Changes a login's label and sharing (null leaves it); the login, or null when unknown (host command UPDATE_LOGIN). */
    public OAuthServiceCredentials updateCredentials(String token, String label, Boolean shared) {
        OAuthServiceCredentials credentials = getLoginForToken(token).orNull();
        if (credentials != null) {
            credentials._label = label != null ? label : credentials._label;
            credentials._tiedToPortalToken = shared != null ? shared : credentials._tiedToPortalToken;
        }
        return credentials;
    }

    /** Forgets a login; the login, or null when unknown (host command DELETE_LOGIN). */
    public OAuthServiceCredentials deleteCredentials(String token) {
        OAuthServiceCredentials credentials = getLoginForToken(token).orNull();
        _credentials.remove(credentials);
        return credentials;
    }

    /** Checks a login again; the login, or null when unknown (host command VALIDATE_LOGIN). */
    public OAuthServiceCredentials validateCredentials(String token) {
        OAuthServiceCredentials credentials = getLoginForToken(token).orNull();
        if (credentials != null) {
            credentials._valid = credentials.isFromPortal() || _providers.containsKey(credentials._service);
        }
        return credentials;
    }

    /** An OAuth 1.0a provider on this machine. */
    private static class Api10a extends DefaultApi10a {

        private final String _url;
        private final String _callback;

        Api10a(String url, String callback) {
            _url = url;
            _callback = callback;
        }

        @Override
        public String getRequestTokenEndpoint() {
            return _url + "/request_token";
        }

        @Override
        public String getAccessTokenEndpoint() {
            return _url + "/access_token";
        }

        @Override
        public String getAuthorizationUrl(Token requestToken) {
            return _url + "/authorize?oauth_token=" + OAuthEncoder.encode(requestToken.getToken())
                    + "&oauth_callback=" + OAuthEncoder.encode(_callback);
        }
    }

    /** An OAuth 2.0 provider on this machine. */
    private static class Api20 extends DefaultApi20 {

        private final String _url;

        Api20(String url) {
            _url = url;
        }

        @Override
        public String getAccessTokenEndpoint() {
            return _url + "/access_token";
        }

        @Override
        public String getAuthorizationUrl(OAuthConfig config) {
            return _url + "/authorize?response_type=code&client_id=" + OAuthEncoder.encode(config.getApiKey())
                    + "&redirect_uri=" + OAuthEncoder.encode(config.getCallback())
                    + (config.hasScope() ? "&scope=" + OAuthEncoder.encode(config.getScope()) : "");
        }
    }

    /** A login: an account of a provider, authorised for this unit. */
    public static class OAuthServiceCredentials {

        private final String _service;
        private final String _token;
        private final String _secret;
        private final String _username;
        private final String _source;
        private String _label;
        private boolean _valid;
        private boolean _tiedToPortalToken;

        public OAuthServiceCredentials(String service, String token, String secret, String username, String label, String source) {
            _service = service;
            _token = token;
            _secret = secret;
            _username = username;
            _label = label;
            _source = source;
        }

        public String getService() {
            return _service;
        }

        public String getToken() {
            return _token;
        }

        public String getSecret() {
            return _secret;
        }

        public String getUsername() {
            return _username;
        }

        public String getLabel() {
            return _label;
        }

        /** "local", or "portal:<portal URL>". */
        public String getSource() {
            return _source;
        }

        public boolean isValid() {
            return _valid;
        }

        public boolean isTiedToPortalToken() {
            return _tiedToPortalToken;
        }

        public boolean isFromPortal() {
            return _source.startsWith("portal:");
        }

        public OAuthToken asToken() {
            return new OAuthToken(_service, _token, _secret);
        }
    }
}
