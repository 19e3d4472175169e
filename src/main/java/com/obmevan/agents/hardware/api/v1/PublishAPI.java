/*
 * Registers five HTTP endpoints on one API group when the object is built: manual publishing of a
 * media package, testing a publishing configuration, and listing, updating and deleting saved
 * publisher configurations. Each handler reads its declared parameters through the APIMethod it
 * was registered as. That method is kept in an AtomicReference because the handler object is
 * created inside the builder chain, before the method is returned. Publish and test requests are
 * handed to the facade as notifications and answered later from callbacks or a listener attached
 * beforehand. The configuration endpoints answer at once from the history proxy and the publishing
 * proxy.
 */
package com.obmevan.agents.hardware.api.v1;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.LectureTemplateOptionHistoryProxy;
import com.obmevan.agents.configuration_module.model.proxies.integration.PublishingProxy;
import com.obmevan.agents.configuration_module.model.vos.PublishRequest;
import com.obmevan.agents.configuration_module.model.vos.PublishSession;
import com.obmevan.agents.configuration_module.model.vos.capture.LectureTemplateOptionHistoryInstance;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class PublishAPI {

    /**
     * Filled by casting the constructor's Facade, so the object can only be built with an
     * ApplicationFacade; any other Facade throws ClassCastException before any endpoint is
     * registered.
     */
    private ApplicationFacade _facade;
    private PublishingProxy _proxy;
    private LectureTemplateOptionHistoryProxy _historyProxy;
    private APIBuilder _builder;
    private APIBuilder.APIGroup _group;

    public PublishAPI(Facade facade,
        PublishingProxy publishingProxy,
        LectureTemplateOptionHistoryProxy historyProxy,
        APIBuilder builder,
        APIBuilder.APIGroup group) {

        this._facade = (ApplicationFacade) facade;
        this._builder = builder;
        this._proxy = publishingProxy;
        this._historyProxy = historyProxy;
        this._group = group;

        // Runs last because build() registers every endpoint on _group, and each handler later
        // reads _facade, _proxy and _historyProxy when a request arrives.
        build();

    }

    private void build() {

        // The holder is empty while the builder chain runs and is filled by set() as soon as the
        // chain returns, so by the time a request reaches the handler, get() yields the registered
        // method.
        final AtomicReference<APIBuilder.APIMethod> publishMediaPackage = new AtomicReference<>();
        publishMediaPackage.set(this._group.method(
            "publishMediaPackage", "mediaPackages/{id}/publish",
            "Publish a media package.")
            .verb("POST")
            .param("string", "id", "ID of media package to publish.")
            .param("json", "publishRequest", "PublishRequest object")
            .handler(new HttpHandler() {

                @Override
                public void handleHttpRequest(
                    HttpRequest httpRequest,
                    final HttpResponse httpResponse,
                    final HttpControl control)
                    throws Exception {
                    Map<String, Object> parameters =
                        publishMediaPackage.get().getParameters(httpRequest);
                    // getOrRethrow turns a malformed publishRequest body into an exception thrown
                    // out of the handler, and no response is written here in that case.
                    final PublishRequest request =
                        JSON.JSON.parse(parameters.get("publishRequest").toString(),
                            PublishRequest.class).getOrRethrow();

                    // Only the first of the start or publish callbacks answers the request
                    final AtomicBoolean ended = new AtomicBoolean(false);
                    // Set after parsing, so the media package ID carried forward is the {id} path
                    // segment.
                    request.setMediaPackageID(parameters.get("id").toString());
                    // Publish callback: replies with the session's own final Result, but only if
                    // the start callback has not already replied.
                    request.addPublishCallback(new Callback<PublishSession.Result>() {
                        @Override
                        public void on(PublishSession.Result doneResult, Object... params) {
                            // compareAndSet lets exactly one callback end the response; for
                            // example, if start fires first it flips ended to true, and a later
                            // publish callback sees true and writes nothing.
                            if (ended.compareAndSet(false, true)) {
                                httpResponse.header("Content-Type", "application/json")
                                    .content(JSON.JSON.stringify(doneResult).getOrRethrow()).end();
                            }
                        }
                    });
                    // Start callback: replies at once with Result(true, null), so the client is
                    // answered as soon as publishing starts instead of waiting for it to finish.
                    request.addStartCallback(new Callback<PublishSession>() {
                        @Override
                        public void on(PublishSession session, Object... params) {
                            if (ended.compareAndSet(false, true)) {
                                httpResponse.header("Content-Type", "application/json")
                                    .content(
                                        JSON.JSON.stringify(
                                            new PublishSession.Result(true, null))
                                            .getOrRethrow()).end();
                            }
                        }
                    });
                    // Both callbacks are attached before the notification goes out, so a callback
                    // fired during sendNotification still finds them.
                    _facade.sendNotification(
                        "MANUAL_PUBLISH_CAPTURE_OUTPUT",
                        request);

                }
            }));


        final AtomicReference<APIBuilder.APIMethod> testPublisherConfiguration = new AtomicReference<>();
        testPublisherConfiguration.set(this._group.method(
            "testPublisherConfiguration", "publishing/test",
            "Test a publishing configuration.")
            .verb("POST")
            .param("json", "publishRequest", "PublishRequest object")
            .handler(new HttpHandler() {

                @Override
                public void handleHttpRequest(HttpRequest httpRequest,
                    final HttpResponse httpResponse, final HttpControl control)
                    throws Exception {
                    Map<String, Object> parameters =
                        testPublisherConfiguration.get().getParameters(httpRequest);
                    final PublishRequest request =
                        JSON.JSON.parse(parameters.get("publishRequest").toString(),
                            PublishRequest.class).getOrRethrow();
                    // The listener runs on the server's handler executor and writes request.get()
                    // as JSON; if get() throws, the exception is wrapped in a RuntimeException and
                    // the response is never ended by this code.
                    request.addListener(() -> {
                        try {
                            httpResponse.header("Content-Type", "application/json")
                                .content(JSON.JSON.stringify(request.get()).getOrRethrow()).end();
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }, control.handlerExecutor());
                    // The listener is registered before the notification is sent, so a completion
                    // during sendNotification still reaches it.
                    _facade.sendNotification("VERIFY_PUBLISHER_CONFIG",
                        request);
                }
            }));

        final AtomicReference<APIBuilder.APIMethod> getSavedConfigurations = new AtomicReference<>();
        getSavedConfigurations.set(this._group.method(
            "getSavedConfigurations", "publishing/configurations",
            "Get tested configurations.")
            .verb("GET")
            .requireAuth()
            .param("string", "id", "ID of the publisher to query for")
            .handler(new HttpHandler() {

                @Override
                public void handleHttpRequest(HttpRequest httpRequest,
                    HttpResponse httpResponse, HttpControl control)
                    throws Exception {
                    Map<String, Object> parameters =
                        getSavedConfigurations.get().getParameters(httpRequest);
                    // With an id the reply is a flat list of {timestamp, config} objects for that
                    // plugin; without one it is a map from plugin ID to such lists.
                    String id = (String) parameters.get("id");
                    if (id != null) {
                        MediaProcessingModule.Plugin platformVO = _proxy.getPublishingMediaProcessingModule()
                            .getPlugin(id);
                        List returnVals = Lists.newArrayList();
                        // An id that names no plugin still gets a reply: an empty JSON array.
                        if (platformVO != null) {
                            // The history is copied into a new list before it is walked, and each
                            // entry becomes an immutable {timestamp, config} map.
                            List<LectureTemplateOptionHistoryInstance> items = Lists.newArrayList(
                                _historyProxy.getHistory(platformVO.getID()));
                            for (LectureTemplateOptionHistoryInstance item : items) {
                                returnVals.add(
                                    ImmutableMap.builder()
                                        .put("timestamp", item.getTime())
                                        .put("config", item.getData())
                                        .build());
                            }
                        }
                        httpResponse.header("Content-Type", "application/json")
                            .content(JSON.JSON.stringify(returnVals).getOrRethrow()).end();
                    } else {
                        // LinkedHashMap keeps the keys in the order the history map yields them.
                        Map<String, List> returnVals = Maps.newLinkedHashMap();
                        for (Map.Entry<String, List<LectureTemplateOptionHistoryInstance>> entry : _historyProxy
                            .getHistory().entrySet()) {
                            MediaProcessingModule.Plugin platformVO = _proxy.getPublishingMediaProcessingModule()
                                .getPlugin(
                                    entry.getKey());
                            // History keys that resolve to a plugin are grouped under that
                            // plugin's ID, and unresolved keys are used as they are. For example,
                            // keys "a" and "b" that both resolve to plugin "P" give one "P" entry
                            // holding a's items followed by b's.
                            String key = platformVO != null ? platformVO.getID() : entry.getKey();
                            List vals = returnVals.containsKey(key) ?
                                returnVals.get(
                                    key) :
                                Lists.newArrayList();
                            for (LectureTemplateOptionHistoryInstance item : entry.getValue()) {
                                vals.add(
                                    ImmutableMap.builder()
                                        .put("timestamp", item.getTime())
                                        .put("config", item.getData())
                                        .build());
                            }
                            // Needed for a newly created list; for an existing list it stores the
                            // same object again.
                            returnVals.put(key,
                                vals);
                        }
                        httpResponse.header("Content-Type", "application/json")
                            .content(JSON.JSON.stringify(returnVals).getOrRethrow()).end();
                    }
                }
            }));

        final AtomicReference<APIBuilder.APIMethod> updateSavedConfiguration = new AtomicReference<>();
        updateSavedConfiguration.set(this._group
            .method("updateSavedConfiguration",
                "publishing/configurations/{id}/{timestamp}",
                "Update a configuration.")
            .verb("POST")
            .requireAuth()
            .param("string", "id", "ID of the publisher to query for")
            .param("long", "timestamp", "Timestamp of configuration")
            .param("json", "config", "Publishing config")
            .handler(new HttpHandler() {

                @Override
                public void handleHttpRequest(HttpRequest httpRequest,
                    HttpResponse httpResponse, HttpControl control)
                    throws Exception {
                    Map<String, Object> parameters =
                        updateSavedConfiguration.get().getParameters(httpRequest);
                    String id = (String) parameters.get("id");
                    // The timestamp arrives as some Number and is narrowed with longValue().
                    long timestamp = ((Number) parameters.get("timestamp")).longValue();
                    MediaProcessingModule.Plugin platform = _proxy.getPublishingMediaProcessingModule()
                        .getPlugin(
                            id);
                    LectureTemplateOptionHistoryInstance item =
                        _historyProxy.getHistoryInstanceForPlatformAndTime(platform, timestamp);

                    // The parsed config passes through injectSensitiveData before verification and
                    // storage, so the config that is checked is the config that is saved.
                    Map<String, Object> config = _proxy.injectSensitiveData(
                        JSON.JSON.parse((String) parameters.get("config"), Map.class)
                            .getOrRethrow());
                    // Both conditions must hold: a history entry exists for that plugin and
                    // timestamp, and verification yields PASS. Because && short-circuits,
                    // verification is skipped when no entry is found.
                    if (item != null && _proxy.verifyPublisherConfiguration(id, config).get().getType()
                        == PublishingProxy.AuthenticationResult.Type.PASS) {
                        // Only the data is replaced; the entry keeps its timestamp, and the reply
                        // echoes that timestamp with the new config.
                        item.setData(config);
                        _historyProxy.updateHistoryInstance(item);

                        httpResponse.header("Content-Type", "application/json")
                            .content(JSON.JSON.stringify(
                                ImmutableMap.builder()
                                    .put("timestamp", item.getTime())
                                    .put("config", item.getData())
                                    .build()).getOrRethrow()).end();
                    } else {
                        // The same literal false is sent for a missing entry and for failed
                        // verification, so the client cannot tell which happened.
                        httpResponse.header("Content-Type", "application/json").content("false")
                            .end();
                    }
                }
            }));

        final AtomicReference<APIBuilder.APIMethod> deleteSavedConfiguration = new AtomicReference<>();
        deleteSavedConfiguration.set(this._group
            .method("deleteSavedConfiguration",
                "publishing/configurations/{id}/{timestamp}",
                "Update a configuration.")
            .verb("DELETE")
            .requireAuth()
            .param("string", "id", "ID of the publisher to query for")
            .param("long", "timestamp", "Timestamp of configuration")
            .handler(new HttpHandler() {

                @Override
                public void handleHttpRequest(HttpRequest httpRequest,
                    HttpResponse httpResponse, HttpControl control)
                    throws Exception {
                    Map<String, Object> parameters =
                        deleteSavedConfiguration.get().getParameters(httpRequest);
                    String id = (String) parameters.get("id");
                    long timestamp = ((Number) parameters.get("timestamp")).longValue();
                    MediaProcessingModule.Plugin platform = _proxy.getPublishingMediaProcessingModule()
                        .getPlugin(
                            id);
                    LectureTemplateOptionHistoryInstance item =
                        _historyProxy.getHistoryInstanceForPlatformAndTime(platform, timestamp);

                    // Replies true when an entry existed at that plugin and timestamp and was
                    // deleted, and false when no entry was found.
                    if (item != null) {
                        _historyProxy.deleteHistoryInstance(item);

                        httpResponse.header("Content-Type", "application/json").content("true")
                            .end();
                    } else {
                        httpResponse.header("Content-Type", "application/json").content("false")
                            .end();
                    }
                }
            }));
    }
}
