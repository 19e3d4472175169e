/*
 * Serves the agent's HTTP API. On load it creates a temp folder, fills the shared table of
 * description formats and registers the API-key proxy. When the web server is created it mounts an
 * event stream, builds the v1, v2 and script-defined endpoints onto one APIBuilder, adds describe
 * routes, and emits the finished builder. Observed events not marked internal are forwarded to the
 * stream. onLoad has to run before the server event, because the v2 APIAPI retrieves the
 * APIKeyProxy that onLoad registers.
 */
package com.obmevan.agents.hardware.api;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.javascript.JavascriptHelpers;
import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.proxies.AuthenticationProxy;
import com.obmevan.agents.configuration_module.model.proxies.LectureTemplateOptionHistoryProxy;
import com.obmevan.agents.configuration_module.model.proxies.TaskQueueProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.proxies.integration.OAuthProxy;
import com.obmevan.agents.configuration_module.model.proxies.integration.PublishingProxy;
import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.api.model.APIKeyProxy;
import com.obmevan.agents.hardware.api.services.APIDocumentationService;
import com.obmevan.agents.hardware.api.services.EventObservationService;
import com.obmevan.agents.hardware.api.v1.CaptureAPI;
import com.obmevan.agents.hardware.api.v1.MediaPackagesAPI;
import com.obmevan.agents.hardware.api.v1.PublishAPI;
import com.obmevan.agents.hardware.api.v1.TemplatesAPI;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.APIDescriptionFormat;
import com.obmevan.agents.hardware.api.vos.events.BuildAPIEvent;
import com.obmevan.agents.hardware.api.vos.formats.JavaFormat;
import com.obmevan.agents.hardware.api.vos.formats.JavascriptFormat;
import com.obmevan.agents.hardware.api.vos.formats.JsonFormat;
import com.obmevan.agents.hardware.api.vos.formats.PlainHTMLFormat;
import com.obmevan.agents.hardware.api.vos.formats.PythonFormat;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.obmevan.agents.hardware.web.proxies.UserSessionProxy;
import com.obmevan.agents.hardware.web.vos.events.WebServerEvent;
import com.obmevan.agents.plugin.scripting.Modules;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.Optional;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.WebServer;
import org.webbitserver.rest.Rest;

@PluginImplementation
public class APIPlugin implements Plugin {
  public static final String NAME = APIPlugin.class.getName();
  
  @Plugin.Inject.Info
  public PluginInfo.Configuration _info;
  
  @Plugin.Inject.Facade
  private ApplicationFacade _facade;
  
  /**
   * One instance is both mounted at /api/events and fed by propagateEvent, so forwarded events go
   * to that service's clients.
   */
  private EventObservationService _eventObservationService;
  
  public APIPlugin() {
    _eventObservationService = new EventObservationService();
  }
  
  @On.Load
  public void onLoad() {
    // getRoot() is an Optional and get() throws when no root is set; the folder is <root>/temp.
    File tempFiles = new File(_info.getRoot().get().getAbsolutePath() + File.separator + "temp");
    if (!tempFiles.exists()) tempFiles.mkdirs();
    
    // FORMATS is a static map shared by everyone. The describe handler lowercases the requested
    // name before lookup, so keys must be lowercase.
    APIDescriptionFormat.FORMATS.put("python", new PythonFormat(this));
    APIDescriptionFormat.FORMATS.put("javascript", new JavascriptFormat(this));
    APIDescriptionFormat.FORMATS.put("java", new JavaFormat());
    APIDescriptionFormat.FORMATS.put("html", new PlainHTMLFormat());
    APIDescriptionFormat.FORMATS.put("json", new JsonFormat());
    
    // "default" is the same JsonFormat instance, and unknown format names fall back to it.
    APIDescriptionFormat.FORMATS.put("default", APIDescriptionFormat.FORMATS.get("json"));

    // buildPublicAPI later retrieves this proxy by NAME for the v2 APIAPI.
    _facade.registerProxy(new APIKeyProxy(_info.getDataStore()));
  }
  
  @Observer.Observes(event = WebServerEvent.class)
  public void onWebServerCreate(WebServerEvent serverEvent) {
    WebServer server = serverEvent.getWebServer();

    server.add("/api/events", _eventObservationService);

    APIBuilder builder = buildPublicAPI(server);
    // The documentation service gets the same builder, so it sees every endpoint added to it,
    // including script-defined ones.
    server.add(new APIDocumentationService(builder, _info));
  }
  
  @Observer.Observes
  public void propagateEvent(Event event) {
    // Either marker is enough to keep an event off the public stream.
    if (event.getClass().isAnnotationPresent(Internal.class) || event.getType().getCategory() == EventType.Category.INTERNAL) {
      return;
    }
    
    _eventObservationService.send(event);
  }
  
  /**
   * The API objects below are built only for what their constructors do with the builder, and no
   * reference to them is kept. All v1 APIs share the single "capture" group, while the v2 APIs
   * take no group.
   */
  private APIBuilder buildPublicAPI(WebServer server) {
    APIBuilder builder = new APIBuilder(server);
    
    APIBuilder.APIGroup group = builder.group("capture", "Capture", "Commands for starting and stopping captures", 1);
    
    // Both authenticators are registered before any endpoint is built.
    builder.addAuthenticator(new SessionAuthenticator());
    builder.addAuthenticator(new BasicUserAuthenticator());
    
    // These proxies are fetched once and reused; the v1 and v2 media package APIs receive the same
    // MediaPackageProxy.
    MediaPackageProxy mediaPackageProxy = (MediaPackageProxy) _facade.retrieveProxy(MediaPackageProxy.NAME);
    CaptureTemplateProxy templateProxy = (CaptureTemplateProxy) _facade.retrieveProxy(CaptureTemplateProxy.NAME);
    CaptureSessionProxy sessionProxy = (CaptureSessionProxy) _facade.retrieveProxy(CaptureSessionProxy.NAME);
    
    /* API endpoints */
    new CaptureAPI(_facade, sessionProxy, templateProxy, mediaPackageProxy, builder, group);
    new TemplatesAPI(_facade, templateProxy, builder, group);
    new MediaPackagesAPI(_facade, mediaPackageProxy, builder, group);
    
    new PublishAPI(
        _facade,
        (PublishingProxy) _facade.retrieveProxy(PublishingProxy.NAME),
        (LectureTemplateOptionHistoryProxy) _facade.retrieveProxy(LectureTemplateOptionHistoryProxy.NAME),
        builder,
        group
    );
    
    // Version 2 of the API:
    new com.obmevan.agents.hardware.api.v2.LoginsAPI(_facade, (OAuthProxy) _facade.retrieveProxy(OAuthProxy.NAME), builder);
    new com.obmevan.agents.hardware.api.v2.MediaPackagesAPI(_facade, mediaPackageProxy, builder);
    new com.obmevan.agents.hardware.api.v2.TasksAPI(_facade, (TaskQueueProxy) _facade.retrieveProxy(TaskQueueProxy.NAME), builder);
    new com.obmevan.agents.hardware.api.v2.APIAPI(_facade, (APIKeyProxy) _facade.retrieveProxy(APIKeyProxy.NAME), builder);
    new com.obmevan.agents.hardware.api.v2.SessionsAPI((CaptureStateProxy) _facade.retrieveProxy(CaptureStateProxy.NAME), builder);

    // Script endpoints go onto the same builder after the built-in ones. A failure there is only
    // reported, so the describe routes are still registered.
    loadJavascriptAPIs(builder);

    final Rest rest = new Rest(server);

    rest.GET("/api/{version}/describe", new HttpHandler() {
      @Override
      public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
        String version = Rest.stringParam(request, "version").toLowerCase();
        // "basic" is not among the names registered in onLoad, so the second route resolves it to
        // "default", which is JSON.
        rest.redirect(response, "/api/{version}/describe/{format}", "version", version, "format", "basic");
      }
    });
    
    rest.GET("/api/{version}/describe/{format}", new HttpHandler() {
      @Override
      public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
        // Only the format name is lowercased; Version.make receives the raw path segment.
        String formatName = Rest.stringParam(request, "format").toLowerCase();
        Version version = Version.make(Rest.stringParam(request, "version"));
        APIDescriptionFormat format;

        if (APIDescriptionFormat.FORMATS.containsKey(formatName)) {
          format = APIDescriptionFormat.FORMATS.get(formatName);
        } else {
          format = APIDescriptionFormat.FORMATS.get("default");
        }

        // The linked map keeps query order and holds one entry per parameter name. For example,
        // ?lang=en&x=1 gives options {lang=en, x=1}.
        Map<String, Object> options = Maps.newLinkedHashMap();
        for (String key : request.queryParamKeys()) {
          options.put(key, request.queryParam(key));
        }
        
        // The Host header is passed so the description can use the host name the client called.
        response
          .header("Content-Type", format.contentType())
          .content(format.describe(builder, version, request.header("Host"), options))
          .end();
      }
    });
    
    // This is emitted after every built-in and script endpoint is on the builder, so observers of
    // BuildAPIEvent receive the complete builder.
    _facade.sendNotification("EMIT_EVENT", new BuildAPIEvent(builder));
    
    return builder;
  }
  
  /**
   * Runs configurationApi.js in a Rhino engine with require, builder and LOGGER as globals.
   * require resolves from the plugin root, plus the "facade" module and the helper modules. Any
   * exception, such as a missing script, goes to HANDLE_EXCEPTION instead of propagating.
   */
  private void loadJavascriptAPIs(APIBuilder builder) {
    try {
      ScriptEngineManager manager = new ScriptEngineManager();
      ScriptEngine engine = manager.getEngineByName("rhino-nonjdk");

      Modules modules = Modules.forEngine(engine);

      modules.setIncludePaths(ImmutableList.of(
        _info.getRoot().get()
      ));
      modules.addModule("facade", _facade);
      
      JavascriptHelpers.getJavaScriptHelperModules().forEach(modules::addModule);

      Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
      bindings.put("require", modules.requirer());
      bindings.put("builder", builder);
      bindings.put("LOGGER", _info.getLogger());

      // try-with-resources closes the reader after eval, even if eval throws.
      try (FileReader script = new FileReader(_info.getResource("configurationApi.js"))) {
        engine.eval(script);
      }
    } catch (Exception exception) {
      _facade.sendNotification("HANDLE_EXCEPTION", exception);
    }
  }

  /**
   * The session proxy is looked up on each request. A request with no session, or a session
   * without a user, yields empty, and checked exceptions are rethrown unchecked.
   */
  private class SessionAuthenticator implements APIBuilder.Authenticator {
    public Optional<User> authenticate(HttpRequest request) {
      try {
        UserSessionProxy proxy = (UserSessionProxy) _facade.retrieveProxy(UserSessionProxy.NAME);
        UserSessionProxy.Session session = proxy.getSessionForRequest(request, null);
        
        if (session != null && session.getUser() != null) {
          return Optional.of(session.getUser());
        } else {
          return Optional.empty();
        }
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
  }
  
  /**
   * Checks the supplied username and password against AuthenticationProxy; its Optional result is
   * returned unchanged.
   */
  private class BasicUserAuthenticator extends APIBuilder.Authenticator.BasicAuthenticator {
    public Optional<User> authenticate(String username, String password) {
      AuthenticationProxy proxy = (AuthenticationProxy) _facade.retrieveProxy(AuthenticationProxy.NAME);
      return proxy.authenticate(username, password);
    }
  }

  /**
   * getOrRethrow throws on a serialisation failure instead of returning a fallback.
   */
  public static String stringify (Object object) {
    return JSON.JSON.stringify(object).getOrRethrow();
  }
}
