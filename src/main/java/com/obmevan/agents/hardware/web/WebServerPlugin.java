/*
 * Loads a plugin that builds an embedded HTTP server, registers a user-session proxy with the
 * PureMVC facade, and starts the server once plugin discovery is reported. onLoad must run first:
 * it reads configuration, checks the port and stores the built server in _webServer.
 * onPluginsFound then uses that server. It emits WebServerEvent, starts the server asynchronously,
 * and reports success or failure back through facade notifications.
 */
package com.obmevan.agents.hardware.web;

import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.vos.events.internal.ConfiguratorPluginsFoundEvent;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.web.impl.NettyWebServer;
import com.obmevan.agents.hardware.web.proxies.UserSessionProxy;
import com.obmevan.agents.hardware.web.services.RequestLoggerService;
import com.obmevan.agents.hardware.web.vos.events.WebServerEvent;
import com.obmevan.agents.hardware.web.vos.events.WebServerStartedEvent;
import com.obmevan.share.utils.io.network.NetworkUtils;
import com.obmevan.share.utils.time.Time;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.WebServer;

@PluginImplementation
public class WebServerPlugin implements Plugin {

    public static final String NAME = WebServerPlugin.class.getName();
    private static final Logger LOGGER = Logger.getLogger(NAME);
    private static final int DEFAULT_PORT = 8888;
    private static final String DEFAULT_HOST = "0.0.0.0";
    /**
     * One hour, used as 3600 seconds when no session-expiry-seconds setting is present.
     */
    private static final Time.VO.Duration DEFAULT_SESSION_EXPIRY = Time.VO.Duration.of(1L, TimeUnit.HOURS);

    /**
     * Key names looked up in the plugin configuration (port, host, multithreaded) or in its
     * settings (session-expiry-seconds).
     */
    public static final class Options {
        public static final String PORT = "port";
        public static final String HOST = "host";
        public static final String MULTITHREADED = "multithreaded";
        public static final String SESSION_EXPIRY_SECONDS = "session-expiry-seconds";
        private Options() {}
    }

    /**
     * Static, so getInfo can return it without a plugin instance; onLoad and createWebServer take
     * configuration, settings and the logger from it.
     */
    @Inject.Info
    private static PluginInfo _info;

    @Inject.Facade
    private Facade _facade;

    /**
     * Stays null if onLoad has not run or threw before assigning it, and onPluginsFound returns
     * early in that case.
     */
    private WebServer _webServer;

    public static PluginInfo getInfo() {
        return _info;
    }

    @On.Load
    public void onLoad() {
        // Get configuration
        boolean multiThreaded = _info.getConfiguration().get(
                Options.MULTITHREADED, true); // create multi-threaded server by default
        int port = _info.getConfiguration().get(Options.PORT, DEFAULT_PORT);
        // The check throws before the session proxy is registered or any server is built, so a
        // busy port leaves neither in place.
        if (!NetworkUtils.isPortAvailable(port)) {
            throw new RuntimeException(
                    "Port " + port + " is not available! The Web Server Plugin cannot load. " +
                            "Web Server related facilities will be unavailable."
            );
        }
        // Unlike the other options, this one is read from settings rather than configuration; if
        // it is absent, 3600 is used.
        long sessionExpirySecs = _info.getSettings().getLong(Options.SESSION_EXPIRY_SECONDS).or(
                DEFAULT_SESSION_EXPIRY.toSeconds()
        );
        // The seconds are turned back into a Duration, so the default 3600 gives a one-hour
        // session expiry.
        _facade.registerProxy(new UserSessionProxy(Time.VO.Duration.of(sessionExpirySecs, TimeUnit.SECONDS)));

        // Create Web server and register its event handlers
        String host = _info.getConfiguration().get(Options.HOST, DEFAULT_HOST);
        _webServer = createWebServer(host, port, multiThreaded);

        // Done
        _info.getLogger().log(Level.INFO, "Cattura CaptureCast Pro Web Server Plugin loaded");
    }

    @Observer.Observes(event = ConfiguratorPluginsFoundEvent.class)
    public void onPluginsFound(ConfiguratorPluginsFoundEvent event) {
        if (_webServer == null) {
            return;
        }
        // WebServerEvent is sent before start() is called, so observers receive the server while
        // it is not yet started.
        _info.getLogger().log(Level.INFO, "Web Server Plugin is creating web server.");
        _facade.sendNotification(
                "EMIT_EVENT",
                new WebServerEvent(_webServer)
        );

        // Start the server
        Futures.addCallback(
                JdkFutureAdapters.listenInPoolThread(_webServer.start()),
                new FutureCallback<WebServer>() {
                    @Override
                    public void onSuccess(WebServer server) {
                        _facade.sendNotification(
                                "EMIT_EVENT",
                                new WebServerStartedEvent(server)
                        );
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A startup failure is passed to the facade's exception handling rather
                        // than thrown from this method.
                        _facade.sendNotification(
                                "HANDLE_EXCEPTION", throwable
                        );
                    }
                },
                MoreExecutors.directExecutor() // execute on the ExecutorService that listenInPoolThread() uses
        );
    }

    private WebServer createWebServer(String host, int port, boolean multiThreaded) {

        Logger logger = _info.getLogger();

        // Create the executor
        final ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setNameFormat("Web Server thread %d")
                .setDaemon(true)
                .build();
        // With multithreaded false, a single worker thread serves every request; otherwise the
        // cached pool creates threads as needed and reuses idle ones.
        Executor executor = multiThreaded ?
                Executors.newCachedThreadPool(threadFactory) :
                Executors.newSingleThreadScheduledExecutor(threadFactory);

        // Create the server
        WebServer webServer = new NettyWebServer(executor, new InetSocketAddress(host, port),
                URI.create("http://" + host + ":" + port + "/"))
                .maxContentLength(Integer.MAX_VALUE)
                .staleConnectionTimeout(Time.VO.Duration.of(1L, TimeUnit.MINUTES).toMillis())
                .logger(logger);

        // Add error handler
        webServer.uncaughtExceptionHandler(
                (Thread thread, Throwable exception) ->
                    _facade.sendNotification("HANDLE_EXCEPTION", exception)
        );
        // The request logger is added as a handler; it only logs and then passes each request on.
        webServer.add(new RequestLoggerService(logger));

        return webServer;
    }
}
