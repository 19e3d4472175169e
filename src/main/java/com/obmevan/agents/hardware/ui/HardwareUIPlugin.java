/*
 * Sets up the hardware web UI. On load, it registers the dashboard status proxy and the
 * REFRESH_DASHBOARD_CAPTURE_STATUS command. When a WebServerEvent arrives, it creates the
 * server-sent events service, a mediator and the HTTP services, all of which share one configured
 * JSON serializer. During that setup, other plugins contribute UI extensions through an emitted
 * event. After that, observed events are forwarded to browsers over the events service unless they
 * are marked internal and not as UI events; until the web server event has been handled, onEvent
 * does nothing.
 */
package com.obmevan.agents.hardware.ui;

import com.obmevan.agents.bridge.model.GraphBuilder;
import com.obmevan.agents.bridge.model.MediaProcessingModule;
import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.configurator.controller.commands.RefreshDashboardCaptureStatusCommand;
import com.obmevan.agents.hardware.configurator.model.proxies.capture.legacy.DashboardStatusProxy;
import com.obmevan.agents.hardware.ui.mediators.ApplicationMediator;
import com.obmevan.agents.hardware.ui.services.EchoWebService;
import com.obmevan.agents.hardware.ui.services.ErrorReportService;
import com.obmevan.agents.hardware.ui.services.GlueService;
import com.obmevan.agents.hardware.ui.services.HtdocsWebService;
import com.obmevan.agents.hardware.ui.services.OAuthClientService;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.obmevan.agents.hardware.ui.services.TimeWebService;
import com.obmevan.agents.hardware.ui.services.UIExtensionsService;
import com.obmevan.agents.hardware.ui.services.VersionWebService;
import com.obmevan.agents.hardware.ui.services.VideoThumbnailService;
import com.obmevan.agents.hardware.web.proxies.UserSessionProxy;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.obmevan.agents.hardware.web.vos.events.WebServerEvent;
import com.obmevan.plugins.ui.events.UIExtensionEvent;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.reflection.ReflectWrapper;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Optional;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.observer.Notification;
import org.webbitserver.WebServer;

@PluginImplementation
public class HardwareUIPlugin implements Plugin {
    public static final String NAME = HardwareUIPlugin.class.getName();
    private static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Default resource directory served by the web UI when no root setting is given.
     */
    private static final String HTDOCS = "htdocs";

    /**
     * Keys read from the plugin configuration and settings: ROOT names the served resource
     * directory, and the two report flags are booleans that default to false.
     */
    private static final class Settings {
        public static final String ROOT = "root";
        public static final String REPORT_ERRORS = "report-errors";
        public static final String REPORT_UI_ERRORS = "report-ui-errors";
    }

    /**
     * JSON serializer shared by the web services of this plugin.
     */
    private static final JSON JSON = new JSON.Default() {
        {
            ObjectMapper mapper = getMapper();

            //avoid BeanSerializer only serializers being a failure by default
            mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
            //register bean-serialisation properties we want ignored...
            mapper.addMixInAnnotations(Dimension.class, new Object() {
                @JsonIgnore
                public Dimension getSize() {
                    return null;
                }
            }.getClass());
            mapper.addMixInAnnotations(Point.class, new Object() {
                @JsonIgnore
                public Point getLocation() {
                    return null;
                }
            }.getClass());
            mapper.addMixInAnnotations(Rectangle.class, new Object() {
                @JsonIgnore
                public Rectangle getBounds() {
                    return null;
                }
            }.getClass());
            mapper.addMixInAnnotations(Rectangle2D.class, new Object() {
                @JsonIgnore
                public Rectangle2D getBounds2D() {
                    return null;
                }
            }.getClass());
            mapper.addMixInAnnotations(RectangularShape.class, new Object() {
                @JsonIgnore
                public Rectangle2D getFrame() {
                    return null;
                }
            }.getClass());
            // Hides the colour space, so a Color is written without that nested object.
            mapper.addMixInAnnotations(Color.class, new Object() {
                @JsonIgnore
                public ColorSpace getColorSpace() {
                    return null;
                }
            }.getClass());
            // Keeps a session's capture module, graph and per-node states out of its JSON.
            mapper.addMixInAnnotations(MediaProcessingModule.Session.class, new Object() {
                @JsonIgnore
                public MediaProcessingModule getCaptureModule() {
                    return null;
                }
                @JsonIgnore
                public GraphBuilder.Graph getGraph() {
                    return null;
                }
                @JsonIgnore
                public Map<Integer, MediaProcessingModule.Session.NodeState> getNodeStates() {
                    return null;
                }
            }.getClass());
            mapper.registerModule(new Element.Serializer.JacksonModule(new Element.Serializer.Default()));
            //--- serialize Optional<> as its value or null ---
            mapper.registerModule(new SimpleModule("Optionals module", new Version(1, 0, 0, "")) {
                {
                    addSerializer(Optional.class, new JsonSerializer<Optional>() {
                        @Override
                        public void serialize(Optional optional, JsonGenerator json, SerializerProvider serializer) throws IOException,
                                                                                                                           JsonProcessingException {
                            if (!optional.isPresent()) {
                                json.writeNull();

                                return;
                            }

                            // The value is converted through the same mapper, so the mix-ins and
                            // modules above also apply inside an Optional.
                            json.writeTree(getMapper().valueToTree(optional.get()));
                        }
                    });
                }
            });
        }
    };
    /**
     * Static, so getInfo can reach the injected plugin info without an instance.
     */
    @Plugin.Inject.Info
    private static PluginInfo _info;
    @Plugin.Inject.Facade
    private Facade _facade;
    /**
     * Stays null until onWebServerCreate runs; onEvent checks for this.
     */
    private ServerSideEventsService _eventService;

    /**
     * @return the PluginInfo injected into this plugin
     */
    public static PluginInfo getInfo() {
        return _info;
    }

    public boolean isReportingErrors() {
        // The false default covers a missing setting, and the cast unboxes the stored value, so a
        // non-boolean value would fail here.
        return (boolean)_info.getConfiguration().get(Settings.REPORT_ERRORS, false);
    }

    public boolean isReportingUIErrors() {
        return (boolean)_info.getConfiguration().get(Settings.REPORT_UI_ERRORS, false);
    }

    @Plugin.On.Load
    public void onLoad() {
        LOGGER.info("Cattura CaptureCast Web UI Plugin loaded");

        // Registering at load lets a REFRESH_DASHBOARD_CAPTURE_STATUS notification find both the
        // command and the proxy it reads; the command name string must match the sender's name.
        _facade.registerProxy(new DashboardStatusProxy());
        _facade.registerCommand("REFRESH_DASHBOARD_CAPTURE_STATUS", new RefreshDashboardCaptureStatusCommand());
    }

    @Observer.Observes(event = WebServerEvent.class)
    public void onWebServerCreate(WebServerEvent serverEvent) {
        // The session proxy is expected to be registered already, because the events service takes
        // it as a constructor argument.
        UserSessionProxy userSessionProxy = (UserSessionProxy)_facade.retrieveProxy(UserSessionProxy.NAME);

        _eventService = new ServerSideEventsService(userSessionProxy, JSON);
        // The mediator is registered with no view component and is given the events service.
        _facade.registerMediator(new ApplicationMediator(null, _eventService));

        WebServer server = serverEvent.getWebServer();

        // Some services are added without a path and others under fixed paths. The htdocs root is
        // the ROOT setting, or "htdocs" when it is absent, resolved through the plugin info, and
        // .jqote files are served as text/plain.
        server.add(new GlueService((ApplicationFacade)_facade, _info.getSettings(), this, JSON, _eventService))
                .add("/events", _eventService)
                .add("/time", new TimeWebService())
                .add("/echo", new EchoWebService()).add("/version", new VersionWebService(_facade))
                .add("/error", new ErrorReportService(_facade))
                .add(new VideoThumbnailService(_facade)).add(new OAuthClientService(_facade))
                .add(new HtdocsWebService(this, _facade, _info.getResource(_info.getSettings().getString(Settings.ROOT).or(HTDOCS)), new TemplateEngine.GroovyTemplateEngine()).
                        addMimeType("jqote", "text/plain"));

        //collect UI extensions from other plugins before serving them
        UIExtensionEvent extensionEvent = new UIExtensionEvent();
        // The event is sent first so that other plugins can fill it; UIExtensionsService is built
        // only after that, from the filled event.
        _facade.sendNotification("EMIT_EVENT", extensionEvent);
        server.add(new UIExtensionsService(this, extensionEvent));

        LOGGER.info("Cattura CaptureCast Web UI Plugin Services registered");
    }

    @Observer.Observes()
    public void onEvent(Event event) {
        if (_eventService == null) {
            return;
        }

        //look up the Internal annotation along the super class chain too
        ReflectWrapper reflector = ReflectWrapper.forInstance(event).searchSuper(true);

        Optional<Internal> internal = reflector.annotation(Internal.class);

        //forward to the UI only events that are not internal or are marked as user interface events
        if (!internal.isPresent() || internal.get().userInterfaceEvent()) {
            // The outer notification is always named "notification". Its body is an inner
            // notification whose name and type are the event's full class name and whose body is
            // the event data, so com.x.FooEvent arrives as an inner notification named
            // com.x.FooEvent.
            _eventService.send(new Notification("notification", new Notification(event.getClass().getName(), event.getData(), event.getClass().getName())));
        }
    }
}
