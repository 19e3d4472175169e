/*
 * Stand-in for the capture agent's publishing (the real host is not available here). The publishing targets are
 * outside services: here plain stand-ins that judge a configuration by the options its target's plug-in lists.
 */
package com.obmevan.agents.configuration_module.model.proxies.integration;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.model.proxies.LectureTemplateOptionHistoryProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaProcessingProxy;
import com.obmevan.agents.configuration_module.model.vos.PublishRequest;
import com.obmevan.agents.configuration_module.model.vos.PublishSession;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class PublishingProxy extends Proxy {

    public static final String NAME = "PublishingProxy";

    public PublishingProxy() {
        super(NAME);
    }

    /** The media-processing module whose plug-ins are the publishing targets. */
    public MediaProcessingModule getPublishingMediaProcessingModule() {
        return ((MediaProcessingProxy) getFacade().retrieveProxy(MediaProcessingProxy.NAME)).getCaptureModule();
    }

    /** A copy of the configuration in which each value naming a login token is the login's token, secret and service. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> injectSensitiveData(Map config) {
        Map<String, Object> injected = new LinkedHashMap<>((Map<String, Object>) config);
        OAuthProxy oauth = (OAuthProxy) getFacade().retrieveProxy(OAuthProxy.NAME);
        for (Map.Entry<String, Object> entry : injected.entrySet()) {
            OAuthProxy.OAuthServiceCredentials login = oauth == null || !(entry.getValue() instanceof String) ? null
                    : oauth.getLoginForToken((String) entry.getValue()).orNull();
            if (login != null) {
                Map<String, Object> token = new LinkedHashMap<>();
                token.put("service", login.getService());
                token.put("token", login.getToken());
                token.put("secret", login.getSecret());
                entry.setValue(token);
            }
        }
        return injected;
    }

    /** PASS when the configuration has a value for every option the target's plug-in lists; FAIL otherwise. */
    @SuppressWarnings("unchecked")
    public ListenableFuture<AuthenticationResult> verifyPublisherConfiguration(String id, Map<String, Object> config) {
        MediaProcessingModule.Plugin target = getPublishingMediaProcessingModule().getPlugin(id);
        if (target == null) {
            return Futures.immediateFuture(new AuthenticationResult(AuthenticationResult.Type.FAIL, "Unknown publishing target: " + id));
        }
        List<String> missing = new ArrayList<>();
        try {
            Map<String, Object> options = JSON.JSON.parse(target.getOptionsAsString().get().getContent(), Map.class).getOrRethrow();
            for (String option : options.keySet()) {
                Object value = config == null ? null : config.get(option);
                if (value == null || "".equals(value)) {
                    missing.add(option);
                }
            }
        } catch (Exception e) {
            return Futures.immediateFuture(new AuthenticationResult(AuthenticationResult.Type.FAIL, "Options of " + id + " unreadable: " + e));
        }
        return Futures.immediateFuture(missing.isEmpty()
                ? new AuthenticationResult(AuthenticationResult.Type.PASS, "Configuration accepted by " + id)
                : new AuthenticationResult(AuthenticationResult.Type.FAIL, "Missing " + String.join(", ", missing)));
    }

    /**
     * Host command VERIFY_PUBLISHER_CONFIG: completes the request with the verification's result; a configuration
     * that passed is saved in LectureTemplateOptionHistoryProxy.
     */
    public void verify(PublishRequest request) {
        AuthenticationResult result = Futures.getUnchecked(verifyPublisherConfiguration(request.getPublisherID(), injectSensitiveData(request.getConfig())));
        LectureTemplateOptionHistoryProxy history = (LectureTemplateOptionHistoryProxy) getFacade().retrieveProxy(LectureTemplateOptionHistoryProxy.NAME);
        if (result.getType() == AuthenticationResult.Type.PASS && history != null) {
            history.addHistoryInstance(request.getPublisherID(), request.getConfig());
        }
        request.set(result);
    }

    /**
     * Host command MANUAL_PUBLISH_CAPTURE_OUTPUT: an unknown media package, or a configuration the target refuses,
     * ends published with a failure only; otherwise a session starts, then ends published with success. The request
     * is completed with the result.
     */
    public void publish(PublishRequest request) {
        MediaPackageProxy mediaPackages = (MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME);
        AuthenticationResult verdict = mediaPackages.getMediaPackage(request.getMediaPackageID()) == MediaPackage.Option.INVALID
                ? new AuthenticationResult(AuthenticationResult.Type.FAIL, "No such media package: " + request.getMediaPackageID())
                : Futures.getUnchecked(verifyPublisherConfiguration(request.getPublisherID(), injectSensitiveData(request.getConfig())));
        PublishSession.Result result = new PublishSession.Result(verdict.getType() == AuthenticationResult.Type.PASS, verdict.getMessage());
        if (result.isSuccess()) {
            request.started(new PublishSession());
        }
        request.published(result);
        request.set(result);
    }

    /** A target's answer to a configuration. */
    public static class AuthenticationResult {

        private final Type _type;
        private final String _message;

        public AuthenticationResult(Type type, String message) {
            _type = type;
            _message = message;
        }

        public Type getType() {
            return _type;
        }

        public String getMessage() {
            return _message;
        }

        public enum Type {
            PASS,
            FAIL
        }
    }
}
