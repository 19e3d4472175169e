/*
 * Routes HTTP requests under "/glue" so browser JavaScript can call Java code, and passes every
 * other URI to the next handler. For each glue request the user session is resolved, then work
 * moves to a worker pool. There the URI path or the query parameters select one of three actions:
 * a reflective call of a @Property method on a @View mediator, a notification sent to the
 * mediators, or a JavaScript glue page rendered from a Groovy template. Results are written back
 * as JSON. Failures are sent as a HANDLE_EXCEPTION notification and answered with status 500.
 * Methods found for a mediator call are kept in a static cache keyed by class, method name and
 * argument types.
 */
package com.obmevan.agents.hardware.ui.services;

import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.ApplicationStatusProxy;
import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.proxies.PluginProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaProcessingProxy;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.ui.HardwareUIPlugin;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.Request;
import com.obmevan.agents.hardware.ui.annotations.Session;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.vos.notifications.UserSessionNotification;
import com.obmevan.agents.hardware.web.proxies.UserSessionProxy;
import com.obmevan.agents.hardware.web.vos.RequestParameters;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.obmevan.cattura_commons.utilities.exception.ExceptionUtils;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.processor.engine.service.ServiceInspector;
import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.puremvc.java.multicore.interfaces.IMediator;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * Service used to get communication between Javascript and Java.
 *
 */
public class GlueService implements HttpHandler {
  /**
   * Used as the logger name.
   */
  public static final String NAME = GlueService.class.getSimpleName();

  private final static Logger LOGGER = Logger.getLogger(NAME);
  /**
   * When true, sendNotificationThroughServer logs the name and body of each notification it sends.
   */
  private static boolean DEBUG_EVENTS = false;

  private final ApplicationFacade _facade;
  private final HardwareUIPlugin _plugin;
  private final Settings _settings;
  /**
   * The constructor replaces this default with the JSON instance it is given.
   */
  private JSON _json = new JSON.Default();
  private ServerSideEventsService _eventsService;

  /**
   * Only settings with these keys are copied into the "settings" entry of the glue template model.
   */
  private static final List<String> EXPOSE_SETTINGS =
    ImmutableList.of("log-events", "enable-audio-controls");

  /**
   * Request work runs here rather than on the server thread. At most 15 requests are handled at
   * once, and the rest wait in the pool's queue. The threads are daemons, so they do not keep the
   * JVM running.
   */
  private final ExecutorService _executor = Executors.newFixedThreadPool(15,
    new ThreadFactoryBuilder()
      .setNameFormat("Glue service thread %d")
      .setDaemon(true)
      .build());

  public GlueService(ApplicationFacade $facade, Settings $settings, HardwareUIPlugin $plugin, JSON $json, ServerSideEventsService $eventsService) {
    _facade = $facade;
    _plugin = $plugin;
    _settings = $settings;
    _json = $json;
    _eventsService = $eventsService;
  }

  @Override
  public void handleHttpRequest(
      final HttpRequest $request,
      final HttpResponse $response,
      final HttpControl $control)
      throws Exception {

    // Drops the query string so that matching looks only at the path, e.g.
    // "/glue/call/Main.getChecksum?x=1" becomes "/glue/call/Main.getChecksum". The test accepts
    // "/glue" and "/glue/..." but not "/gluey".
    final String uri = $request.uri().split("[?]")[0];
    if(!uri.equals(GLUE_URI) && !uri.startsWith(GLUE_URI + "/")) {
      // Hands the request to the next handler in the chain, and this handler does nothing more
      // with it.
      $control.nextHandler();
      return;
    }
    // The session is resolved on the calling thread, before the work is handed to the pool. It is
    // given the response as well as the request.
    UserSessionProxy sessionProxy = (UserSessionProxy) _facade.retrieveProxy(UserSessionProxy.NAME);
    final UserSessionProxy.Session session = sessionProxy.getSessionForRequest($request, $response);

    _executor.execute(new Runnable() {
      @Override
      public void run() {
        String content = "";
        String mimetype = "application/json";
        RequestParameters parameters = new RequestResponseHelper($request, $response).parameters();
        String mediatorName = null;
        String mediatorMethod = null;
        String notificationOrHandler = null;

        // The response is always sent through a Runnable executed by the HTTP control.
        boolean handleResponseSynchronously = true;

        // Supports two types of URLs:
        // Query parameter requests:
        // /glue/?notificationName=GET_PROPERTY&notificationBody=
        // /glue/?mediator=MainFlashViewController&method=getChecksum
        //
        // Path requests:
        // /glue/send/<notificationName>
        // /glue/call/<mediator>.<method>
        //
        // Without any of these, the JavaScript glue is returned.
        List<String> parts = URI_SPLITTER.splitToList(uri);
        // Example: "/glue/call/Main.getChecksum" splits into ["glue", "call", "Main.getChecksum"].
        // "/glue" and "/glue/" both give ["glue"], so they fall back to the query parameters. An
        // unknown call type, or "/glue/call/Main" with no method, leaves the selectors unset and
        // the JavaScript glue is returned.
        if (parts.size() > 1) {
          String callType = parts.get(1);
          if (callType.equals(CALL_URI) && parts.size() > 2) {
            // "Main.getChecksum" gives ["Main", "getChecksum"]. With more dots, only the first two
            // pieces are used.
            List<String> call = CALL_SPLITTER.splitToList(parts.get(2));
            mediatorName = call.get(0);
            mediatorMethod = call.size() > 1 ? call.get(1) : null;
          } else if (callType.equals(SEND_URI) && parts.size() > 2) {
            notificationOrHandler = parts.get(2);
          }
        } else {

          // The query form needs both "mediator" and "method" for a call. A lone "mediator" falls
          // through to the notification check.
          if (parameters.has("mediator") && parameters.has("method") ) {
            mediatorName      = parameters.getProperty("mediator");
            mediatorMethod    = parameters.getProperty("method");
          } else if (parameters.has("notificationName")) {
            notificationOrHandler = parameters.getProperty("notificationName");
          }

        }

        if (mediatorName != null && mediatorMethod != null) {
          List<?> arguments = Collections.emptyList();
          Either<Object> result;
          try {
            // "args" must be a JSON array. A parse failure is thrown inside this try and becomes
            // an error result, like a failing method.
            if (parameters.has("args")) {
              arguments = _json.parse(parameters.getProperty("args"), List.class).getOrRethrow();
            }
            result = callMediatorMethod($request, session, mediatorName, mediatorMethod, arguments);
          } catch (Exception $exception) {
            result = Either.make($exception);
          }
          // On error, the exception is broadcast as HANDLE_EXCEPTION, its map form becomes the
          // body, and the status is set to 500.
          if(result.hasError()) {
            _facade.sendNotification(
              "HANDLE_EXCEPTION",
              result.getException()
            );
            content = _json.stringify(ExceptionUtils.convertToMap(result.getException())).getVal();
            $response.status(500);
          } else  {
            content = _json.stringify(result.getVal()).getOrRethrow();
          }
        } else if (notificationOrHandler != null) {
          try {
            Object body = null;
            if (parameters.has("notificationBody")) {
              // The body is parsed without a target type. A JSON object that arrives as a Map is
              // wrapped into a Request by sendNotificationThroughServer.
              body = _json.parse(parameters.getProperty("notificationBody")).getOrRethrow();
            }
            content = _json.stringify(
              sendNotificationThroughServer(
                notificationOrHandler,body,
                (InetSocketAddress)$request.remoteAddress(),
                session
              )
            ).getOrRethrow();
          } catch (Exception $exception) {
            _facade.sendNotification(
              "HANDLE_EXCEPTION",
              $exception
            );
            content = _json.stringify(ExceptionUtils.convertToMap($exception)).getVal();
            $response.status(500);
          }
        } else {
          // No call and no notification was selected, so the client-side glue script for this
          // session is rendered.
          mimetype = "application/javascript";
          content = generateJSGlue(session);
          handleResponseSynchronously = true;
        }

        // The flag is true on every path above, so the response is written through a Runnable
        // passed to the HTTP control.
        sendResponse($response, $control, mimetype, content, handleResponseSynchronously);
      }
    });
  }

  /**
   * Sends the given response data to the given response object.
   *
   * @param $response Used to actually send the response.
   * @param $control  Asynchronous HTTP control, allows one to asynchronously execute processes.
   * @param $type     The MIME type of the response data.
   * @param $content  The actual response content.  At this time, this is not "streamed" so
   *                  all of the resonse data must be held in memory.
   * @param $useRunnable Indicates whether we should use a Runnable to send the response.  Basically,
   *                    this controls whether we handle the response synchronously or not.
   *
   * @return Indicates whether the response was successfully sent.
   */
  private boolean sendResponse (final HttpResponse $response, final HttpControl $control, final String $type, final String $content, boolean $useRunnable) {
    // Returns false and writes nothing when Validate rejects the response, the control or the
    // content.
    if(!Validate.isValid($response, $control) || !Validate.isValid($content)) {
      return false;
    }

    // Without a Runnable the response is written directly on the current thread;
    // otherwise the response handling is put into a Runnable executed by the HTTP control.
    if (!$useRunnable) {
      // Writes on the current thread, which here is a glue worker.
      $response
        .header("Content-Type", $type)
        .content($content)
        .end();
    } else {
      // Hands the write to the HTTP control as a Runnable, so that the response is ended through
      // the server's control rather than directly from the worker.
      $control.execute(new Runnable() {
          public void run() {
            $response
              .header("Content-Type", $type)
              .content($content)
              .end();
          }
      });
    }
    return true;
  }

  /**
   *
   * @param $request
   * @param $session
   * @param $mediatorName
   * @param $methodName
   * @param $arguments
   * @return An Either datastructure, if it contains an error, the exception property will be set;
   *         otherwise, the result object will contain the value of the invoked method call.
   */
  private Either<Object> callMediatorMethod(HttpRequest $request, UserSessionProxy.Session $session, String $mediatorName, String $methodName, List $arguments) {
    Either<Object> either;

    StringBuilder methodSignature = new StringBuilder($mediatorName).append(".").append($methodName);

    // If retrieveMediator returns null, getClass throws a NullPointerException. The try in run
    // turns that into a 500 response.
    IMediator mediator = _facade.retrieveMediator($mediatorName);
    // Only mediators whose class carries @View may be called. Any other class is logged and
    // answered with a null value, not an error.
    if(!mediator.getClass().isAnnotationPresent(View.class)) {
      LOGGER.warning(
        "Glue service tried to call " + methodSignature + " but the target class lacks the @View annotation");
      return Either.make(null);
    }

    // Each argument becomes its runtime class name, or "<null>". For a single String argument the
    // list is ["java.lang.String"], which gives the key
    // "com.x.Main.getChecksum[java.lang.String]". Different argument types therefore cache
    // different overloads.
    List<String> args = ImmutableList.copyOf(
      Iterables.transform(
        $arguments,
        new Function<Object, String>() {
          @Override
          public String apply(Object $object) {
            return $object != null ? $object.getClass().getName() : "<null>";
          }
        }
      )
    );
    String key = mediator.getClass().getName() + "." + $methodName + args.toString();

    MediatorMethodCallResult result = null;
    // On a cache hit the stored method is invoked directly, with no scan of the overloads.
    if (MEDIATOR_METHOD_CACHE.asMap().containsKey(key)) {
      Method method = MEDIATOR_METHOD_CACHE.asMap().get(key);
      result = attemptToCall($request, $session, mediator, method, $arguments);
    } else {
      // getMethods lists public methods, including inherited ones, in no set order. A candidate
      // must match the name and carry @Property.
      for (Method method : mediator.getClass().getMethods()) {
        if(!method.getName().equals($methodName) || !method.isAnnotationPresent(Property.class)) {
          continue;
        }

        MediatorMethodCallResult attemptedResult = attemptToCall($request, $session, mediator, method, $arguments);
        // The first overload that accepts the arguments wins and is cached. This includes one that
        // ran and threw, because that counts as called.
        if (attemptedResult.methodWasCalled()) {
          MEDIATOR_METHOD_CACHE.put(key, method);
          result = attemptedResult;
          break;
        } else if (result == null) {
          result = attemptedResult; // the arguments fit no overload: their error is answered
        }
      }
    }

    // No public @Property method of that name exists, so the result is a null value with no error.
    if (result == null) {
      either = Either.make(null);
    } else if (result.exception().isPresent()) {
      either = Either.make(result.exception().get());
    } else if (result.result().isPresent()) {
      either = Either.make(result.result().get());
    } else {
      // A method that returned null or is void also yields a null value.
      either = Either.make(null);
    }

    return either;
  }

  private MediatorMethodCallResult attemptToCall(HttpRequest $request, UserSessionProxy.Session $session, Object $subject, Method $method, List $arguments) {
    try {
      // Copied because the request and session are inserted into this list, and the caller's list
      // is reused for every overload tried.
      List arguments = new ArrayList($arguments);
      Annotation[][] annotations = $method.getParameterAnnotations();
      // Each parameter marked @Request or @Session gets the request or the session inserted at its
      // index. The client arguments shift right. Example: m(@Session s, String name) with ["bob"]
      // is invoked with [session, "bob"]. Ascending order keeps the earlier insertions at their
      // own positions.
      for (int x=0; x < annotations.length; x++) {
        for (int y=0; y < annotations[x].length; y++) {
          if (annotations[x][y] instanceof Request) {
            arguments.add(x, $request);
          } else if (annotations[x][y] instanceof Session) {
            arguments.add(x, $session);
          }
        }
      }
      // A wrong argument count or type throws IllegalArgumentException before the method runs.
      Object value = $method.invoke($subject, arguments.toArray());
      return new MediatorMethodCallResult(true, value, null);
    } catch(IllegalAccessException $exception) {
      return new MediatorMethodCallResult(false, null, $exception);
    } catch(IllegalArgumentException $exception) {
      return new MediatorMethodCallResult(false, null, $exception);
    } catch (InvocationTargetException $e) {
      return new MediatorMethodCallResult(true, null, $e.getCause());
    }
  }



  /**
   *
   * @param $notificationName
   * @param $notificationBody
   * @param $origin
   * @param $session
   * @return If $notificationBody is (or has been wrapped into) a Request that is already done,
   *         the value of that Request; otherwise true.
   * @throws Exception
   */
  private Object sendNotificationThroughServer(
      String $notificationName,
      Object $notificationBody,
      InetSocketAddress $origin,
      UserSessionProxy.Session $session)
      throws Exception {
    if(DEBUG_EVENTS) {
      LOGGER.info("Glue is sending a " + $notificationName + " with " + $notificationBody);
    }

    // A Map or Parameters body is wrapped into a Request bound to the session user, and null
    // becomes a Request with empty Parameters. Any other body, such as a string or a list, is sent
    // as it is.
    if($notificationBody instanceof Map) {
      $notificationBody = new com.obmevan.agents.configuration_module.model.vos.Request($session.getUser(), new Parameters((Map<?, ?>)$notificationBody));
    } else if($notificationBody instanceof Parameters) {
      $notificationBody = new com.obmevan.agents.configuration_module.model.vos.Request($session.getUser(), (Parameters)$notificationBody);
    } else if($notificationBody == null) {
      $notificationBody = new com.obmevan.agents.configuration_module.model.vos.Request($session.getUser(), new Parameters(new String[0]));
    }

    boolean annotatedMediatorHandledRequest = false;
    // Only the first registered mediator listing this notification name receives it, because of
    // the break. It gets a UserSessionNotification carrying the session and a reply handler for
    // the client's address.
    for(IMediator inspectingMediator : _facade.registeredMediators()) {
      if(!Arrays.asList(inspectingMediator.listNotificationInterests()).contains($notificationName)) {
        // This mediator does not care about this notification.
        continue;
      }

      UserSessionNotification notification =
        new UserSessionNotification(
            $notificationName,
            $notificationBody,
            $origin.getAddress(),
            $session,
            _eventsService.replyHandlerFor($origin.getAddress()));
      inspectingMediator.handleNotification(notification);

      annotatedMediatorHandledRequest = true;
      break;
    }

    // With no interested mediator, the body is sent through the facade, which carries no session
    // or origin.
    if(!annotatedMediatorHandledRequest) {
      _facade.sendNotification(
          $notificationName,
          $notificationBody
      );
    }

    // A Request that is already finished gives its value. Otherwise true is returned, meaning the
    // notification was dispatched.
    if($notificationBody instanceof com.obmevan.agents.configuration_module.model.vos.Request) {
      // We return the value in the Request if it is available immediately. Otherwise, we indicate that
      // the Request has been successfully dealt with.

      com.obmevan.agents.configuration_module.model.vos.Request request = (com.obmevan.agents.configuration_module.model.vos.Request)$notificationBody;
      if(request.isDone()) {
        try {
          return request.get();
        } catch (InterruptedException $exception) {
          throw new RuntimeException($exception);
        } catch (ExecutionException $exception) {
          // The exception raised while completing the Request is rethrown itself, so the caller
          // reports that cause.
          throw (Exception)$exception.getCause();
        }
      }
    }

    return true;
  }

  private String generateJSGlue(UserSessionProxy.Session $session) {
    // A new client ID is made on each glue request: the MD5 hex of a random integer from 0 to
    // 999999.
    String clientID = DigestUtils.md5Hex(String.valueOf(Math.round(Math.random() * 999999)));

    // First, gather all mediators with @View annotations.
    List<MediatorView> mediatorViews = Lists.newArrayList();
    for(IMediator mediator : _facade.registeredMediators()) {
      Class<?> clazz = mediator.getClass();
      if(clazz.isAnnotationPresent(View.class)) {
        View viewAnnotation = clazz.getAnnotation(View.class);
        // A view named "_" is exposed under the empty name.
        mediatorViews.add(new MediatorView(
            viewAnnotation.value().equals("_") ? "" : viewAnnotation.value(),
            mediator));
      }
    }

    // Insertion order follows the settings map, and only the keys in EXPOSE_SETTINGS are kept.
    Map<String, Object> settingsMap = Maps.newLinkedHashMap();
    for (final Map.Entry<String, ?> entry : _settings.toMap().entrySet()) {
      if (EXPOSE_SETTINGS.contains(entry.getKey())) {
        settingsMap.put(entry.getKey(), entry.getValue());
      }
    }

    DeviceProxy deviceProxy = (DeviceProxy) _facade.retrieveProxy(DeviceProxy.NAME);
    MediaProcessingProxy processingProxy = (MediaProcessingProxy) _facade.retrieveProxy(MediaProcessingProxy.NAME);
    ApplicationStatusProxy statusProxy = (ApplicationStatusProxy) _facade.retrieveProxy(ApplicationStatusProxy.NAME);
    CaptureSessionProxy sessionProxy = (CaptureSessionProxy) _facade.retrieveProxy(CaptureSessionProxy.NAME);


    // The template is read from the plugin resources on each call.
    String glueTemplate =
        HardwareUIPlugin.getInfo()
            .getResource("templates", "glue.gtmpl")
            .read();

    // The ImmutableMap builder rejects null values, so every proxy value must be non-null. The map
    // is then copied into a mutable LinkedHashMap that keeps this key order for the template.
    return engine.render(
        glueTemplate,
        Maps.newLinkedHashMap(
            ImmutableMap.<String, Object>builder()
                .put("plugin", _plugin)
                .put("views", mediatorViews)
                .put("clientID", clientID)
                .put("session", $session)
                .put("JSON", JSON.JSON)
                .put("settings", settingsMap)
                .put("environment", _facade.retrieveProxy(EnvironmentProxy.NAME))
                .put("isDeviceCaptureAvailable", deviceProxy.isDeviceCaptureAvailable())
                .put("isMediaProcessingAvailable", processingProxy.getCaptureModule() != null)
                .put("isConcurrentCaptureEnabled", sessionProxy.canCaptureConcurrently())
                .put("plugins", getPluginDescriptors())
                .put("startupExceptions", statusProxy.getStartupExceptions())
                .put("isReadonlyMode", statusProxy.isReadonlyMode())
                .put("readonlyMessage", statusProxy.getReadonlyMessage())
                .build()
        )
    );
  }

  private Map<String, PluginDescriptor> getPluginDescriptors() {
    MediaProcessingProxy mediaProcessingProxy =
      (MediaProcessingProxy) _facade.retrieveProxy(MediaProcessingProxy.NAME);
    // When the capture module is null, no processing plugins are listed, and the template flag
    // isMediaProcessingAvailable is false.
    MediaProcessingModule processingModule = mediaProcessingProxy.getCaptureModule();

    PluginProxy pluginProxy =
      (PluginProxy) _facade.retrieveProxy(PluginProxy.NAME);

    Map<String, PluginDescriptor> pluginsMap = Maps.newLinkedHashMap();
    if(processingModule != null) {
      List<MediaProcessingModule.Plugin> plugins =
          processingModule.hasFoundPlugins()
              ? processingModule.getPlugins()
              : Collections.<MediaProcessingModule.Plugin>emptyList();
      for(MediaProcessingModule.Plugin plugin : plugins) {
        pluginsMap.put(plugin.getID(), new PluginDescriptor.Processor(
            new PluginInfo.MediaProcessing(plugin)));
      }
    }

    // Configuration plugins are added after processing plugins. When both share an ID, the Default
    // descriptor replaces the Processor entry but keeps its first position in the map.
    for(PluginInfo pluginInfo : pluginProxy.getPluginInfos()) {
      pluginsMap.put(pluginInfo.getPluginID(), new PluginDescriptor.Default(pluginInfo));
    }

    return Collections.<String, PluginDescriptor>unmodifiableMap(pluginsMap);
  }

  /**
   * Read-only view of a plugin for the glue template. Default wraps a PluginInfo and reports type
   * and module "configuration". Processor overrides these for media-processing plugins.
   */
  private static interface PluginDescriptor {
    String getId();
    String getDescription();
    String getType();
    String getTitle();
    String getCopyright();
    String getModule();
    Map<String, ? extends Object> getOptions();
    Map<String, Object> getServices();

    static class Default implements PluginDescriptor {
      private PluginInfo<?> _pluginInfo;

      Default(PluginInfo<?> $pluginInfo) {
        _pluginInfo = $pluginInfo;
      }

      @Override
      public String getId() {
        return _pluginInfo.getPluginID();
      }

      @Override
      public String getDescription() {
        return _pluginInfo.getDescription();
      }

      @Override
      public String getType() {
        return "configuration";
      }

      @Override
      public String getTitle() {
        return _pluginInfo.getTitle();
      }

      @Override
      public String getCopyright() {
        return _pluginInfo.getCopyright();
      }

      @Override
      public String getModule() {
        return "configuration";
      }

      @Override
      public Map<String, Object> getServices() {
        // Each service maps to {name, description, parameters}, with the parameters keyed by name.
        // Two parameters with the same name make build throw. A repeated service name keeps the
        // later entry.
        Map<String, Object> servicesMap = Maps.newLinkedHashMap();

        for(ServiceInspector.Service service : _pluginInfo.getServices()) {
          ImmutableMap.Builder<String, Object> parametersMapBuilder = ImmutableMap.builder();
          for(ServiceInspector.Service.Parameter parameter : service.getParameters()) {
            parametersMapBuilder.put(parameter.getName(), parameter);
          }

          servicesMap.put(
              service.getName(),
              ImmutableMap.builder()
                  .put("name", service.getName())
                  .put("description", service.getDescription())
                  .put("parameters", parametersMapBuilder.build())
                  .build());
        }

        return ImmutableMap.copyOf(servicesMap);
      }

      @Override
      public Map<String, Object> getOptions() {
        return Collections.emptyMap();
      }
    }

    static class Processor extends PluginDescriptor.Default {
      private final MediaProcessingModule.Plugin _plugin;

      Processor(PluginInfo<MediaProcessingModule.Plugin> $pluginInfo) {
        super($pluginInfo);
        _plugin = $pluginInfo.getPlugin();
      }

      @Override
      public String getType() {
        // The type is the name of the plugin's type enum constant.
        return _plugin.getType().name();
      }

      @Override
      public String getCopyright() {
        return "";
      }

      @Override
      public String getModule() {
        return "media-processing-agent";
      }

      /**
       * Not on the interface, so these are only available through the Processor type.
       */
      public List<String> getInputInterests() {
        return _plugin.getInputInterests();
      }

      public List<String> getOutputInterests() {
        return _plugin.getOutputInterests();
      }

      @Override
      public Map<String, Object> getOptions() {
        // Options that are still loading give an empty map instead of blocking the glue rendering.
        if (!_plugin.getOptionsAsString().isDone()) {
          return Collections.emptyMap();
        }
        try {
          // The finished options text must be a JSON object. A parse error is rethrown by
          // getOrRethrow.
          return JSON.JSON.parse(_plugin.getOptionsAsString().get().getContent(), Map.class).getOrRethrow();
        } catch(InterruptedException $exception) {
          throw new RuntimeException($exception.getLocalizedMessage(), $exception);
        } catch(ExecutionException $exception) {
          throw new RuntimeException($exception.getLocalizedMessage(), $exception);
        }
      }
    }
  }

  /**
   * A false methodWasCalled means the arguments did not fit the method, so another overload may be
   * tried. A true value means the method ran, and the exception field is set if it threw.
   */
  private static class MediatorMethodCallResult {
    private boolean _methodWasCalled;
    private Object _result;
    private Throwable _exception;

    MediatorMethodCallResult(boolean $methodWasCalled, Object $result, Throwable $exception) {
      _methodWasCalled = $methodWasCalled;
      _result = $result;
      _exception = $exception;
    }

    public boolean methodWasCalled() {
      return _methodWasCalled;
    }

    /**
     * A null return and a void method both give an absent Optional.
     */
    public Optional<Object> result() {
      return Optional.fromNullable(_result);
    }

    public Optional<Throwable> exception() {
      return Optional.fromNullable(_exception);
    }
  }

  @SuppressWarnings("unused") // Everything on this class is accessed via reflection.
  public static class MediatorView {
    private IMediator _mediator;
    private String _viewName;

    MediatorView(String $viewName, IMediator $mediator) {
      _mediator = $mediator;
      _viewName = $viewName;
    }

    public String getViewName() {
      return _viewName;
    }

    public IMediator getMediator() {
      return _mediator;
    }

    public Map<String, Object> getFields() {
      Map<String, Object> fields = Maps.newLinkedHashMap();
      for(Field field : _mediator.getClass().getFields()) {
        if(!field.isAnnotationPresent(Property.class)) {
          continue;
        }
        try {
          Property annotation = field.getAnnotation(Property.class);
          Object value = field.get(_mediator);
          // An empty annotation value falls back to the field name. Fields that cannot be read are
          // left out.
          String name = annotation.value().equals("") ? field.getName() : annotation.value();
          fields.put(name, value);
        } catch(IllegalArgumentException $ignore) {
          // Ignore
        } catch(IllegalAccessException $ignore) {
          // Ignore
        }
      }

      return Collections.unmodifiableMap(fields);
    }

    public Map<String, Method> getMethods() {
      Map<String, Method> methods = Maps.newLinkedHashMap();
      for(Method method : _mediator.getClass().getMethods()) {
        if(!method.isAnnotationPresent(Property.class)) {
          continue;
        }

        Property annotation = method.getAnnotation(Property.class);
        // Overloads sharing a name overwrite each other, so the one kept depends on the order of
        // getMethods.
        String name = annotation.value().equals("") ? method.getName() : annotation.value();
        methods.put(name, method);
      }

      return ImmutableMap.copyOf(methods);
    }
  }

  private final static String SEND_URI = "send";
  private final static String CALL_URI = "call";

  private final static String GLUE_URI = "/glue";

  /**
   * Empty segments are dropped, so a trailing or doubled slash does not add parts.
   */
  private final static Splitter URI_SPLITTER =
      Splitter.on('/').omitEmptyStrings().trimResults();
  private final static Splitter CALL_SPLITTER =
      Splitter.on('.').omitEmptyStrings().trimResults();

  /**
   * Static, so it is shared by all instances and all worker threads. The builder sets no size
   * limit or expiry, so entries stay until the class is unloaded.
   */
  private final static Cache<String, Method> MEDIATOR_METHOD_CACHE;

  static {
    MEDIATOR_METHOD_CACHE = CacheBuilder.newBuilder().build();
  }

  /**
   * One Groovy template engine per instance, used to render the glue template.
   */
  private final TemplateEngine engine = new TemplateEngine.GroovyTemplateEngine();
}
