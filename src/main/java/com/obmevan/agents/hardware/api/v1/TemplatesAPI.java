/*
 * Registers four capture-template endpoints on one API group: list all templates, fetch one by
 * name or ID, start a test run, and create or update a template. Listing, fetching and testing
 * answer straight from CaptureTemplateProxy, and testing also sends a facade notification.
 * Creation is handed to a NotificationRequestHandler built with the CREATE_LECTURE_TEMPLATE name,
 * the method itself and UserVO.SYSTEM. Handlers that read parameters reach their APIMethod through
 * an AtomicReference that is filled once the builder chain returns.
 */
package com.obmevan.agents.hardware.api.v1;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.hardware.api.APIPlugin;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.NotificationRequestHandler;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class TemplatesAPI {

    private ApplicationFacade _facade;
    private CaptureTemplateProxy _templateProxy;
    private APIBuilder _builder;
    private APIBuilder.APIGroup _group;

    public TemplatesAPI(Facade facade, CaptureTemplateProxy templateProxy,
                        APIBuilder builder,
                        APIBuilder.APIGroup group) {

        // The cast throws ClassCastException if the Facade passed in is not an ApplicationFacade.
        this._facade = (ApplicationFacade) facade;
        this._builder = builder;
        this._templateProxy = templateProxy;
        this._group = group;

        // Runs after _group is set, since every endpoint is registered on it.
        build();
    }

    private void build() {
        // Takes no parameters, so this handler never needs its APIMethod and no holder is kept.
        this._group.method(
                "getTemplates", "templates", "Returns the list of templates on this capture unit.")
                .verb("GET")
                .handler(new HttpHandler() {
                    @Override
                    public void handleHttpRequest(HttpRequest httpRequest, HttpResponse httpResponse, HttpControl control) throws Exception {
                        // Templates keyed by their ID
                        Map<String, TemplateGraph> templates = Maps.newLinkedHashMap();
                        // If two templates share an ID, the later one replaces the earlier value
                        // but keeps the first one's position in the LinkedHashMap.
                        for (TemplateGraph template : _templateProxy.getTemplates()) {
                            templates.put(template.getID(), template);
                        }
                        httpResponse.header("Content-Type", "application/json")
                                .content(APIPlugin.stringify(templates)).end();
                    }
                });

        final AtomicReference<APIBuilder.APIMethod> getTemplate = new AtomicReference<>();
        getTemplate.set(this._group.method(
                "getTemplate", "templates/{id}", "Returns a single template on this capture unit.")
                .verb("GET")
                .param("string", "id", "The name or ID of template you want to get.")
                .handler(new HttpHandler() {
                    @Override
                    public void handleHttpRequest(
                            HttpRequest httpRequest, HttpResponse httpResponse, HttpControl control)
                            throws Exception {
                        Map<String, Object> parameters = getTemplate.get().getParameters(httpRequest);
                        // An unknown id is not reported as an error status; orNull passes null to
                        // stringify, and that output is sent.
                        httpResponse.header("Content-Type", "application/json")
                                .content(
                                        APIPlugin.stringify(
                                                _templateProxy.findTemplate((String) parameters.get("id"))
                                                        .orNull())).end();
                    }
                }));

        final AtomicReference<APIBuilder.APIMethod> testTemplate = new AtomicReference<>();
        testTemplate.set(this._group.method(
                "testTemplate",
                "templates/{id}/test",
                "Performs a 10-second test of a capture template.")
                .verb("POST")
                .param("string", "id", "The name or ID of template you want to test.")
                .handler(new HttpHandler() {
                    @Override
                    public void handleHttpRequest(
                            HttpRequest httpRequest, HttpResponse httpResponse, HttpControl control)
                            throws Exception {
                        Map<String, Object> parameters = testTemplate.get().getParameters(httpRequest);
                        Optional<TemplateGraph> template =
                                _templateProxy.findTemplate((String) parameters.get("id"));

                        // An unknown template answers false, and no test notification is sent.
                        if (!template.isPresent()) {
                            httpResponse.header("Content-Type", "application/json").content("false")
                                    .end();
                            return;
                        }

                        // The reply "true" is written after sendNotification returns, so it
                        // confirms that the test was requested, not what the test found.
                        _facade.sendNotification(
                                "TEST_LECTURE_TEMPLATE",
                                new CaptureRequest("Template Test Request", template.get()));
                        httpResponse.header("Content-Type", "application/json").content("true").end();
                    }
                }));

        // The handler is attached in a separate statement after the method exists, so a plain
        // final local is enough and no AtomicReference is needed. Each parameter is declared with
        // an empty string as its fourth argument.
        final APIBuilder.APIMethod createTemplate =
                this._group.method("createTemplate", "templates", "Creates or updates a template.")
                        .verb("POST")
                        .param(
                                "string", "id", "The ID of the newly created template.", "")
                        .param(
                                "string", "title", "The title of the template.", "")
                        .param(
                                "string", "description",
                                "The description of the template.", "")
                        .param("json", "graph", "The graph as JSON", "")
                        .param("string", "graphPath",
                                "The graph as a path name (relative to storage directory)", "");
        // The handler gets the APIMethod itself, so it can read the declared parameters, and is
        // given UserVO.SYSTEM as its user.
        createTemplate.handler(new NotificationRequestHandler(
                        _facade, "CREATE_LECTURE_TEMPLATE",
                        createTemplate, UserVO.SYSTEM));
    }
}
