package com.obmevan.agents.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.agents.hardware.monitor.UnitMonitorPlugin;
import com.obmevan.agents.hardware.web.WebServerPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** W1 to W6 and U5: the web server inside the started host. */
class WebServerTest {

    private static List<String> messages() {
        return TestHost.LOG.stream().map(r -> r.getParameters() != null && r.getParameters().length > 0
                ? r.getMessage().replace("{0}", String.valueOf(r.getParameters()[0])) : r.getMessage())
                .collect(Collectors.toList());
    }

    @Test
    void serverStartsOnTheConfiguredPortAfterThePluginsAreFound() throws Exception {
        HttpResponse<String> time = TestHost.get("/time");
        assertEquals(200, time.statusCode());
        List<String> log = messages();
        int found = log.indexOf("Emitting com.obmevan.agents.configuration_module.model.vos.events.internal.ConfiguratorPluginsFoundEvent");
        int created = log.indexOf("Emitting com.obmevan.agents.hardware.web.vos.events.WebServerEvent");
        int registered = log.indexOf("Cattura CaptureCast Web UI Plugin Services registered");
        int started = log.indexOf("Emitting com.obmevan.agents.hardware.web.vos.events.WebServerStartedEvent");
        assertTrue(found >= 0 && found < created && created < registered && registered < started, log.toString());
    }

    @Test
    void busyPortMakesTheWebServerPluginRefuseToLoad() throws Exception {
        try (ServerSocket busy = new ServerSocket(0)) {
            Process host = TestHost.spawn(TestHost.hostFile(busy.getLocalPort(), h -> {}));
            try {
                assertTrue(TestHost.awaitOutput(host, WebServerPlugin.NAME + " failed to load and is left out",
                        "Port " + busy.getLocalPort() + " is not available! The Web Server Plugin cannot load."));
            } finally {
                host.destroyForcibly();
            }
        }
    }

    @Test
    void everyRequestIsLoggedAndPassedOn() throws Exception {
        HttpResponse<String> echo = TestHost.get("/echo?input=w3");
        assertEquals("w3", echo.body());
        assertTrue(TestHost.LOG.stream().anyMatch(r -> r.getLevel() == Level.FINEST
                && WebServerPlugin.NAME.equals(r.getLoggerName()) && "/echo?input=w3".equals(r.getParameters()[2])));
    }

    @Test
    void webSessionsExpireAfterTheConfiguredSeconds() throws Exception {
        int port = TestHost.freePort();
        File file = TestHost.hostFile(port, host -> settings(host).put("session-expiry-seconds", 1));
        Process host = TestHost.spawn(file);
        try {
            TestHost.waitFor(port);
            String cookie = TestHost.HTTP.send(HttpRequest.newBuilder(TestHost.url(port, "/glue/send/W4")).build(),
                    HttpResponse.BodyHandlers.discarding()).headers().firstValue("Set-Cookie").get().split(";")[0];
            HttpRequest again = HttpRequest.newBuilder(TestHost.url(port, "/glue/send/W4")).header("Cookie", cookie).build();
            assertFalse(TestHost.HTTP.send(again, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Set-Cookie").isPresent());
            Thread.sleep(2500);
            String renewed = TestHost.HTTP.send(again, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Set-Cookie").get();
            assertNotEquals(cookie, renewed.split(";")[0]);
        } finally {
            host.destroyForcibly();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings(Map<String, Object> host) {
        Map<String, Object> plugins = (Map<String, Object>) host.get("plugins");
        return (Map<String, Object>) ((Map<String, Object>) plugins.get(WebServerPlugin.NAME)).get("settings");
    }

    @Test
    void unitMonitorPluginSaysItIsObsoleteAndStaysUnloaded() throws Exception {
        TestHost.facade();
        List<String> log = messages();
        assertTrue(log.contains("Unit Monitor Plugin is no longer required and can be uninstalled."));
        assertTrue(log.contains("{0} did not initialise and is not loaded".replace("{0}", UnitMonitorPlugin.NAME)));
        assertFalse(TestHost.facade().observers().stream().anyMatch(o -> o instanceof UnitMonitorPlugin));
    }

    @Test
    void nettyVersionPrintsItsId() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            org.jboss.netty.util.Version.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("3.2.7.Final-0b5abec", printed.toString().trim());
    }

    @Test
    void timeEchoAndVersionAnswer() throws Exception {
        long before = System.currentTimeMillis();
        HttpResponse<String> time = TestHost.get("/time");
        assertEquals("application/json", time.headers().firstValue("Content-Type").get());
        long now = Long.parseLong(time.body());
        assertTrue(now >= before && now <= System.currentTimeMillis());

        HttpResponse<String> echo = TestHost.get("/echo?input=%7B%22a%22%3A1%7D&mime=application/json");
        assertEquals("{\"a\":1}", echo.body());
        assertEquals("application/json", echo.headers().firstValue("Content-Type").get());
        HttpResponse<String> empty = TestHost.get("/echo");
        assertEquals("", empty.body());
        assertEquals("text/plain", empty.headers().firstValue("Content-Type").get());

        assertEquals("\"" + TestHost.version() + "\"", TestHost.get("/version").body());
    }

    @Test
    void echoReadsQueryUrlEncodedAndMultipartFields() throws Exception {
        HttpResponse<String> form = TestHost.send(HttpRequest.newBuilder(TestHost.url(TestHost.port(), "/echo?mime=text/html"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("input=a+b%26c")));
        assertEquals("a b&c", form.body());
        assertEquals("text/html", form.headers().firstValue("Content-Type").get());
        assertEquals("sandbox", form.headers().firstValue("Content-Security-Policy").get()); // no script of the input runs

        String multipart = "--XyZ\r\nContent-Disposition: form-data; name=\"input\"\r\n\r\nline1\r\nline2\r\n--XyZ--\r\n";
        HttpResponse<String> parts = TestHost.send(HttpRequest.newBuilder(TestHost.url(TestHost.port(), "/echo"))
                .header("Content-Type", "multipart/form-data; boundary=XyZ")
                .POST(HttpRequest.BodyPublishers.ofString(multipart)));
        assertEquals("line1\r\nline2", parts.body());
    }
}
