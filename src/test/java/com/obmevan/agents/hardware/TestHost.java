package com.obmevan.agents.hardware;

import com.obmevan.agents.configuration_module.Host;
import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Starts the example host once per JVM from a copy of stubs/host.json on a free port, and talks HTTP to it. */
public final class TestHost {

    /** Every log record of the host and its plug-ins. */
    public static final List<LogRecord> LOG = new CopyOnWriteArrayList<>();
    private static ApplicationFacade facade;
    private static int port;
    public static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private TestHost() {}

    /** Loggers kept at finer levels (a logger nothing refers to may lose its level). */
    private static final Logger[] FINER = {
            Logger.getLogger("com.obmevan.agents.hardware.web.WebServerPlugin"),
            Logger.getLogger("com.obmevan.agents.configuration_module")};

    public static synchronized ApplicationFacade facade() throws Exception {
        if (facade == null) {
            Logger.getLogger("").addHandler(new Handler() {
                @Override public void publish(LogRecord record) { LOG.add(record); }
                @Override public void flush() {}
                @Override public void close() {}
            });
            FINER[0].setLevel(Level.FINEST);
            FINER[1].setLevel(Level.FINE);
            port = freePort();
            // a disk below the low-disk threshold, refreshed only when a test asks
            facade = Host.start(hostFile(port, host -> host.put("environment", Map.of("lowDiskSpaceBytes", Long.MAX_VALUE, "watchIntervalSeconds", 0))));
            waitFor(port);
        }
        return facade;
    }

    public static int port() throws Exception {
        facade();
        return port;
    }

    /** A copy of stubs/host.json on the given port, with its storage in a temporary folder, changed by edit. */
    @SuppressWarnings("unchecked")
    public static File hostFile(int port, Consumer<Map<String, Object>> edit) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> host = mapper.readValue(new File("stubs/host.json"), Map.class);
        Map<String, Object> plugins = (Map<String, Object>) host.get("plugins");
        Map<String, Object> web = (Map<String, Object>) plugins.get("com.obmevan.agents.hardware.web.WebServerPlugin");
        ((Map<String, Object>) web.get("configuration")).put("port", port);
        File folder = Files.createTempDirectory("host").toFile();
        host.put("storage", new File(folder, "storage").getPath());
        edit.accept(host);
        File file = new File(folder, "host.json");
        mapper.writeValue(file, host);
        return file;
    }

    /** Starts the example host in a JVM of its own, ended after a minute; its output is read line by line. */
    public static Process spawn(File hostFile) throws IOException {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Host.class.getName(), hostFile.getPath())
                .redirectErrorStream(true).start();
        new Timer(true).schedule(new TimerTask() {
            @Override public void run() { process.destroyForcibly(); }
        }, 60000);
        return process;
    }

    /** Reads the process's output until lines contain the texts, in order; false when it ends first. */
    public static boolean awaitOutput(Process process, String... texts) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        int found = 0;
        for (String line = reader.readLine(); line != null && found < texts.length; line = reader.readLine()) {
            if (line.contains(texts[found])) {
                found++;
            }
        }
        return found == texts.length;
    }

    /** The host's current version in stubs/host.json. */
    @SuppressWarnings("unchecked")
    public static String version() throws IOException {
        Map<String, Object> host = new ObjectMapper().readValue(new File("stubs/host.json"), Map.class);
        return (String) ((Map<String, Object>) host.get("version")).get("current");
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void waitFor(int port) throws Exception {
        for (int attempt = 0; attempt < 100; attempt++) {
            try {
                HTTP.send(HttpRequest.newBuilder(url(port, "/time")).timeout(Duration.ofSeconds(2)).build(), HttpResponse.BodyHandlers.discarding());
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the host's web server did not start on port " + port);
    }

    public static URI url(int port, String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(url(port(), path)));
    }

    public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HTTP.send(request.timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
