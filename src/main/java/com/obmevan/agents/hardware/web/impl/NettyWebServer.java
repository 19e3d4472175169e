/*
 * Extends webbit's Netty server so that maxContentLength and staleConnectionTimeout return this
 * subclass, which lets a setter chain go on to logger(). Start and stop are logged at INFO with
 * the server URI. logger() replaces the logger and routes connection errors to it at FINE. Until
 * logger() is called, start and stop use the class-named default logger and no connection handler
 * is set here.
 */
package com.obmevan.agents.hardware.web.impl;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.webbitserver.WebServer;

/**
 * Webbit's Netty server with fluent setters of this type and a logger for start, stop and connection errors.
 */
public class NettyWebServer extends org.webbitserver.netty.NettyWebServer {

    private Logger _logger = Logger.getLogger(NettyWebServer.class.getName());

    public NettyWebServer(Executor executor, InetSocketAddress address, URI publicUri) {
        super(executor, address, publicUri);
    }

    @Override
    public NettyWebServer maxContentLength(int maxContentLength) {
        super.maxContentLength(maxContentLength);
        return this;
    }

    @Override
    public NettyWebServer staleConnectionTimeout(long millis) {
        super.staleConnectionTimeout(millis);
        return this;
    }

    public NettyWebServer logger(Logger logger) {
        _logger = logger;
        // The lambda reads _logger when an error happens, not when the handler is installed.
        connectionExceptionHandler((thread, exception) -> _logger.log(Level.FINE, "Connection error", exception));
        return this;
    }

    @Override
    public Future<org.webbitserver.netty.NettyWebServer> start() {
        _logger.log(Level.INFO, "Web server starting at {0}", getUri());
        return super.start();
    }

    @Override
    public Future<WebServer> stop() {
        _logger.log(Level.INFO, "Web server stopping at {0}", getUri());
        return super.stop();
    }
}
