/*
 * Integration tests that drive a running host over HTTP through the TestHost helpers and read the
 * live preview plugin's state through the facade's proxies. Each test opens device previews with
 * API POSTs, or starts a capture from the default template or from a node graph. It then checks
 * player pages, JSON answers, redirects, stream ids, titles and formats. All tests but the reaper
 * test share one host, so device previews are closed after each test and captures are stopped in
 * finally blocks. The reaper test spawns its own host with short timings so that its waits do not
 * touch the shared one.
 */
package com.obmevan.agents.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.agents.configuration_module.model.proxies.PluginProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.LiveDevicePreviewPlugin;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.DeviceWebStreamProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.proxies.StreamProxy;
import com.obmevan.agents.hardware.live_device_preview_plugin.services.RTMPEventCallbackService;
import com.obmevan.agents.hardware.live_device_preview_plugin.vos.Stream;
import com.obmevan.processor.engine.service.ServiceInspector;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** L1 to L9: live previews of devices and recordings. */
class LivePreviewTest {

    /**
     * Device ids as they appear in preview URLs, and the versioned API prefix used by the device
     * and preview endpoints; capture start and stop use the version 1 path instead.
     */
    private static final String VIDEO = "dev_video0", AUDIO = "hw_0", API = "/api/1.1/";
    /**
     * The player page embeds its ping URL with a 32 word-character client id; group 1 captures
     * that id so a test can ping as the page would.
     */
    private static final Pattern CLIENT = Pattern.compile("clientId=(\\w{32})");

    /**
     * Device previews opened by one test would otherwise remain on the shared host; for example,
     * liveStreamViewerApiGetsAndCreatesPreviews expects a 404 before its own POST.
     */
    @AfterEach
    void closeDevicePreviews() throws Exception {
        ((DeviceWebStreamProxy) TestHost.facade().retrieveProxy(DeviceWebStreamProxy.NAME)).closeAllPreviewSessions();
    }

    private static HttpResponse<String> post(String path) throws Exception {
        // Sends an empty-bodied POST to the shared host and returns the response whatever its
        // status, so callers can assert on 404s too.
        return TestHost.send(HttpRequest.newBuilder(TestHost.url(TestHost.port(), path)).POST(HttpRequest.BodyPublishers.noBody()));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(String text) throws Exception {
        // Parses a JSON object into a plain map; Jackson turns small JSON numbers into Integer,
        // which is why expected maps can hold ints such as 640.
        return new ObjectMapper().readValue(text, Map.class);
    }

    private static LiveDevicePreviewPlugin plugin() throws Exception {
        // Picks the plugin instance out of the registered plugin infos by its id; get() throws if
        // it is not loaded, which fails the calling test.
        return (LiveDevicePreviewPlugin) ((PluginProxy) TestHost.facade().retrieveProxy(PluginProxy.NAME)).getPluginInfos().stream()
                .filter(info -> info.getPluginID().equals(LiveDevicePreviewPlugin.NAME)).findFirst().get().getPlugin();
    }

    /** Starts a capture of the default template, or of a graph of template nodes, through the API; answers its media package id. */
    private static String startCapture(int port, List<Map<String, Object>> nodes) throws Exception {
        // A null node list selects the default template; otherwise the nodes are wrapped as the
        // graph of a template with its own id.
        Map<String, Object> template = nodes == null ? Map.of("id", "default") : Map.of("id", "live-preview-test", "graph", Map.of("nodes", nodes));
        // The request is serialized to JSON first and then URL-encoded as the captureRequest form
        // field, because the endpoint takes a form post.
        String request = new ObjectMapper().writeValueAsString(Map.of("title", "Preview test", "template", template));
        return (String) json(TestHost.send(HttpRequest.newBuilder(TestHost.url(port, "/api/1/capture/start"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("captureRequest=" + URLEncoder.encode(request, StandardCharsets.UTF_8)))).body()).get("id");
    }

    /**
     * The same start call against the shared host's port.
     */
    private static String startCapture(List<Map<String, Object>> nodes) throws Exception {
        return startCapture(TestHost.port(), nodes);
    }

    private static void stopCaptures() throws Exception {
        // The status is not checked, so this is also called in finally blocks where no capture was
        // started.
        post("/api/1/capture/stop");
    }

    private static Map<String, Object> node(int id, String plugin, List<Integer> parents, Map<String, Object> config) {
        // Map.of rejects null values, so callers pass an empty map for a node without config;
        // source nodes in these graphs list 0 as their parent.
        return Map.of("id", id, "plugin", plugin, "parents", parents, "config", config);
    }

    private static Map<String, Object> camera(String sourceID) {
        // A device group with one video frame whose sourceID is the name that the expected stream
        // ids and titles are derived from.
        return Map.of("device", Map.of("type", "Group", "elements", List.of(Map.of("type", "VideoFrame", "sourceID", sourceID))));
    }

    /** The streams of a recording's preview, created by opening its player page. */
    private static List<Stream> recordingStreams(String mediaPackageID) throws Exception {
        // Opening the player page is what creates the recording's preview, so it must come before
        // the plugin is asked for the streams.
        assertEquals(200, TestHost.get("/live/" + mediaPackageID).statusCode());
        return plugin().getStreamsFor(mediaPackageID);
    }

    @Test
    void servicesAnswerFromSettingsAndTheStreamerPluginsFound() throws Exception {
        // Collects the service names the plugin exposes; the set collapses any name listed twice,
        // so the count below is of distinct names.
        Set<String> services = ((PluginProxy) TestHost.facade().retrieveProxy(PluginProxy.NAME)).getPluginInfos().stream()
                .filter(info -> info.getPluginID().equals(LiveDevicePreviewPlugin.NAME))
                .flatMap(info -> info.getServices().stream())
                .map(ServiceInspector.Service::getName).collect(Collectors.toSet());
        assertEquals(16, services.size());
        assertTrue(services.contains("getStreamsFor") && services.contains("getHTTPStreamPort"));

        LiveDevicePreviewPlugin plugin = plugin();
        assertTrue(plugin.isLivePreviewAvailable() && plugin.isHTTPLivePreviewAvailable() && plugin.isRTMPLivePreviewAvailable());
        // The expected ports, streamer id and flags are the values the shared host is configured
        // with.
        assertEquals(8090, plugin.getHTTPStreamPort());
        assertEquals(1935, plugin.getRTMPStreamPort());
        assertEquals("com.obmevan.plugins.streaming.CatturaStreamingPlugin", plugin.getStreamerPluginID());
        assertTrue(plugin.isAudioLivePreviewAvailable());
        // RTMP video is off in the host settings, so no combined audio and video preview is
        // offered.
        assertFalse(plugin.isRTMPVideoLivePreviewEnabled() || plugin.isAudioVideoLivePreviewAvailable());
        assertTrue(plugin.getStreamsFor(VIDEO).isEmpty());
        // The status is not asserted here; the next line proves a stream now exists, with webm as
        // its only format.
        post(API + "devices/video/" + VIDEO + "/preview");
        assertEquals(List.of("webm"), plugin.getStreamsFor(VIDEO).get(0).getFormats());
    }

    @Test
    void devicePreviewServesThePlayerPageOrTheNoStreamPageWhileCapturing() throws Exception {
        HttpResponse<String> page = TestHost.get("/live/" + VIDEO);
        assertEquals("text/html", page.headers().firstValue("Content-Type").get());
        assertTrue(page.body().contains("<h1>USB Camera</h1>"), page.body());
        // The video stream source points through the stream-8090 redirect at the device id
        // followed by a numeric suffix and .webm.
        assertTrue(page.body().matches("(?s).*src=\"\\.\\./stream-8090/" + VIDEO + "-\\d+\\.webm\".*"), page.body());
        // The page script pings group/stream with its client id, and 2000 is passed with that URL.
        assertTrue(page.body().matches("(?s).*\"\\.\\./live/" + VIDEO + "/" + VIDEO + "\\?clientId=\\w{32}\", 2000\\).*"), page.body());
        assertTrue(page.body().contains("../live-player/player.js"));
        // An audio device gets an RTMP URL on port 1935 under preview instead of a webm source.
        assertTrue(TestHost.get("/live/" + AUDIO).body().matches("(?s).*rtmp://[^\"]+:1935/preview/" + AUDIO + "-\\d+\".*"));
        assertEquals(404, TestHost.get("/live/screen").statusCode()); // a video device option has no preview
        try {
            startCapture(null);
            page = TestHost.get("/live/" + VIDEO);
            // While a capture runs the device page turns into the no-stream page, and opening a
            // device preview through the API answers 404.
            assertTrue(page.body().contains("No live preview is available while capturing."), page.body());
            assertEquals(404, post(API + "devices/video/" + VIDEO + "/preview").statusCode());
        } finally {
            stopCaptures();
        }
    }

    @Test
    void recordingPreviewIsCreatedForTheRunningRecording() throws Exception {
        // Declared outside the try so the check after stopping can use it; if startCapture throws,
        // the finally stops captures and the exception skips that check.
        String mediaPackageID;
        try {
            mediaPackageID = startCapture(null);
            HttpResponse<String> page = TestHost.get("/live/" + mediaPackageID);
            // A recording stream id is the media package id, a running index and the source with
            // slashes as underscores, here 1 and _dev_video0.
            assertTrue(page.body().matches("(?s).*src=\"\\.\\./stream-8090/" + mediaPackageID + "-1-_dev_video0-\\d+\\.webm\".*"), page.body());
            // The capture preview answer names the player path and keys its streams by stream id.
            Map<String, Object> group = json(TestHost.get(API + "capture/preview").body());
            assertEquals("/live/" + mediaPackageID, group.get("player"));
            assertEquals(Set.of(mediaPackageID + "-1-_dev_video0"), ((Map<?, ?>) group.get("streams")).keySet());
        } finally {
            stopCaptures();
        }
        assertEquals(404, TestHost.get("/live/" + mediaPackageID).statusCode()); // closed when the recording stops
    }

    @Test
    void clientPingRefreshesItsStreamAndUnknownGroupsAre404() throws Exception {
        Matcher client = CLIENT.matcher(TestHost.get("/live/" + VIDEO).body());
        assertTrue(client.find());
        Stream stream = ((StreamProxy) TestHost.facade().retrieveProxy(StreamProxy.NAME)).getGroup(VIDEO).getDefaultStream();
        // The 20 ms sleep makes the ping's access time measurably later than the time recorded
        // when the page opened.
        long opened = stream.getLastAccess();
        Thread.sleep(20);
        HttpResponse<String> ping = post("/live/" + VIDEO + "/" + VIDEO + "?clientId=" + client.group(1));
        // The ping answers the JSON literal true.
        assertEquals("true", ping.body());
        assertEquals("application/json", ping.headers().firstValue("Content-Type").get());
        assertTrue(stream.getLastAccess() > opened);
        // A valid client id does not help when the group path is unknown.
        assertEquals(404, post("/live/no-such-preview?clientId=" + client.group(1)).statusCode());
    }

    @Test
    void rtmpCallbackIsLoggedAndAnswered() throws Exception {
        // The callback takes a form body; the test expects an empty 200 answer and a log record
        // from the callback service's logger with method, path and form parameters.
        HttpResponse<String> answer = TestHost.send(HttpRequest.newBuilder(TestHost.url(TestHost.port(), "/live/rtmp/publish"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("name=lp-callback")));
        assertEquals(200, answer.statusCode());
        assertEquals("", answer.body());
        assertTrue(TestHost.LOG.stream().anyMatch(r -> RTMPEventCallbackService.class.getName().equals(r.getLoggerName())
                && r.getMessage().contains("POST /live/rtmp/publish {name=lp-callback}")));
    }

    @Test
    void playerFilesAreServedFromTheirFolderOnly() throws Exception {
        HttpResponse<String> script = TestHost.get("/live-player/player.js");
        assertEquals(200, script.statusCode());
        assertTrue(script.body().contains("LivePlayer"));
        // A path with .. that leaves the player folder answers 404, as a missing file does.
        assertEquals(404, TestHost.get("/live-player/../templates/nostream.gtmpl").statusCode());
        assertEquals(404, TestHost.get("/live-player/missing.js").statusCode());
    }

    @Test
    void streamRequestsRedirectToTheWebStreamerPort() throws Exception {
        // Both the plain stream prefix and the one naming port 8090 redirect to the same address
        // with the rest of the path kept; a prefix naming another port is not served.
        for (String path : List.of("/stream/a.webm", "/stream-8090/a.webm")) {
            HttpResponse<String> redirect = TestHost.get(path);
            assertEquals(302, redirect.statusCode());
            assertEquals("http://127.0.0.1:8090/a.webm", redirect.headers().firstValue("Location").get());
            assertEquals("no-cache", redirect.headers().firstValue("Cache-Control").get());
        }
        assertEquals(404, TestHost.get("/stream-1234/a.webm").statusCode());
    }

    @Test
    void liveStreamViewerApiGetsAndCreatesPreviews() throws Exception {
        // With no capture running there is no recording preview to return.
        assertEquals(404, TestHost.get(API + "capture/preview").statusCode());
        HttpResponse<String> missing = TestHost.get(API + "devices/audio/" + AUDIO + "/preview");
        assertEquals(404, missing.statusCode());
        // The body is JSON, so the quotes around the device title appear escaped in the raw text.
        assertTrue(missing.body().contains("No preview available for device \\\"Microphone\\\""), missing.body());
        // Opening the preview returns the group: its default stream id equals the device id, and
        // the stream's player path is group/stream.
        Map<String, Object> created = json(post(API + "devices/audio/" + AUDIO + "/preview").body());
        assertEquals(AUDIO, created.get("default"));
        assertEquals("/live/" + AUDIO, created.get("player"));
        assertEquals(Map.of("title", "Microphone", "width", 640, "height", 480, "formats", List.of("rtmp"), "player", "/live/hw_0/hw_0"),
                ((Map<?, ?>) created.get("streams")).get(AUDIO));
        // The API version may also come from an api-version header on the unversioned path; the
        // answer must equal the one from the versioned path.
        HttpResponse<String> byHeader = TestHost.send(HttpRequest.newBuilder(TestHost.url(TestHost.port(), "/api/devices/audio/" + AUDIO + "/preview"))
                .header("api-version", "1.1"));
        assertEquals(created, json(byHeader.body()));
    }

    @Test
    void devicePreviewsCloseOnDetectionEngineDeathAndCaptureStart() throws Exception {
        // Each round opens a fresh video preview and fires one trigger: a device refresh, a media
        // module restart, or a capture start; the preview must be gone afterwards.
        for (String trigger : List.of("/glue/send/REFRESH_DEVICES_REQUEST", "/glue/send/RESTART_MEDIA_PROCESSING_MODULE_REQUEST", "capture")) {
            assertEquals(200, post(API + "devices/video/" + VIDEO + "/preview").statusCode());
            try {
                if (trigger.equals("capture")) {
                    startCapture(null);
                } else {
                    assertEquals(200, TestHost.get(trigger).statusCode());
                }
                assertEquals(404, TestHost.get(API + "devices/video/" + VIDEO + "/preview").statusCode(), trigger);
            } finally {
                // Harmless after the two glue triggers, and it ends the capture before the next
                // round opens a preview again.
                stopCaptures();
            }
        }
    }

    @Test
    void sourceNamesComeFromTheWriterConfiguration() throws Exception {
        try {
            // The source of a writer comes from a source: value in its id or tags, or else from
            // its input camera's sourceID; card0/hdmi1 becomes card0_hdmi1 in the id.
            String id = startCapture(List.of(
                    node(1, "v4l2", List.of(0), camera("/dev/video0")),
                    node(2, "alsa", List.of(0), Map.of()),
                    node(3, "v4l2", List.of(0), camera("card0")),
                    node(4, "writer", List.of(1, 2), Map.of("id", "source:/dev/video0")),
                    node(5, "writer", List.of(2), Map.of("tags", "primary:x, secondary, source:card0/hdmi1")),
                    node(6, "writer", List.of(3), Map.of()),
                    node(7, "writer", List.of(1), Map.of("id", "source:elsewhere")),
                    node(8, "writer", List.of(3, 2), Map.of("tags", "source:card0"))));
            // toMap throws on a duplicate key, so this also checks that the stream ids are
            // distinct.
            Map<String, String> titles = recordingStreams(id).stream().collect(Collectors.toMap(Stream::getID, Stream::getTitle));
            // Five streams are expected; one has no source suffix, so its id is the bare media
            // package id and its title is the capture title.
            assertEquals(Map.of(id + "-1-_dev_video0", "Lectern camera", id + "-2-card0_hdmi1", "Capture card: HDMI 1",
                    id + "-3-card0", "Capture card", id + "-4-elsewhere", "Unknown Device", id, "Preview test"), titles);
        } finally {
            stopCaptures();
        }
    }

    @Test
    void streamIdsAreTruncatedAndMadeUniqueWithinTheirGroup() throws Exception {
        // The source is 7 + 60 = 67 characters, so the full id (media package id + "-1-" + source)
        // is longer than 75 characters.
        String source = "camera-" + "x".repeat(60);
        try {
            String id = startCapture(List.of(
                    node(1, "v4l2", List.of(0), camera(source)),
                    node(2, "alsa", List.of(0), Map.of()),
                    node(3, "writer", List.of(1), Map.of()),
                    node(4, "writer", List.of(2), Map.of()),
                    node(5, "writer", List.of(1, 2), Map.of("id", "no source")),
                    node(6, "writer", List.of(2, 1), Map.of())));  // the same inputs again: no second stream
            List<Stream> streams = recordingStreams(id);
            // Writer 6 reads the same inputs as writer 5, so only three streams result: the camera
            // stream and two streams with the bare media package id.
            assertEquals(3, streams.size());
            String full = id + "-1-" + source;
            assertEquals(full, streams.get(0).getID());
            // The truncated id keeps the first 75 characters of the full id and adds a numeric
            // suffix; Pattern.quote keeps any regex characters in the id literal.
            assertTrue(streams.get(0).getTruncatedID().matches(Pattern.quote(full.substring(0, 75)) + "-\\d+"));
            assertEquals(id, streams.get(1).getID());
            // The two streams that share the full id still get different truncated ids, id-N and
            // id-1-N.
            assertTrue(streams.get(1).getTruncatedID().matches(id + "-\\d+"));
            assertEquals(id, streams.get(2).getID());
            assertTrue(streams.get(2).getTruncatedID().matches(id + "-1-\\d+"));
        } finally {
            stopCaptures();
        }
    }

    @Test
    void fullStreamIdIsMatchedBeforeTruncatedId() throws Exception {
        StreamProxy streams = (StreamProxy) TestHost.facade().retrieveProxy(StreamProxy.NAME);
        Dimension size = new Dimension(640, 480);
        String group = "lp-precedence";
        // The second constructor argument is the truncated id, set to collide with the other
        // stream's full id: A is a with truncated b, B is b with truncated c.
        streams.addGroup(new Stream.Group(group).addStream(new Stream("a", "b", "Stream A", size, List.of("webm")))
                .addStream(new Stream("b", "c", "Stream B", size, List.of("webm"))));
        try {
            Map<String, String> shown = new HashMap<>();
            for (String id : List.of("a", "b", "c", "d")) {
                // The regex keeps only the h1 text, which is the title of the stream the path
                // resolved to.
                shown.put(id, TestHost.get("/live/" + group + "/" + id).body().replaceAll("(?s).*<h1>(.*)</h1>.*", "$1"));
            }
            // Traced: a and b match full ids; c matches only B's truncated id; the unknown d falls
            // back to the group's default, A.
            assertEquals(Map.of("a", "Stream A", "b", "Stream B", "c", "Stream B", "d", "Stream A"), shown);
        } finally {
            // The group was added straight to the proxy, so this removes it before other tests
            // run.
            streams.removeGroup(group);
        }
    }

    @Test
    void streamerFormatsFollowTheInputs() throws Exception {
        for (Map.Entry<String, String> device : Map.of("video/" + VIDEO, "webm", "audio/" + AUDIO, "rtmp").entrySet()) {
            Map<String, Object> group = json(post(API + "devices/" + device.getKey() + "/preview").body());
            // Reads streams, then the entry of the default stream, then its formats: webm for
            // video and rtmp for audio.
            assertEquals(List.of(device.getValue()), ((Map<?, ?>) ((Map<?, ?>) group.get("streams")).get(group.get("default"))).get("formats"));
        }
        try {
            String id = startCapture(List.of(
                    node(1, "v4l2", List.of(0), Map.of()),
                    node(2, "alsa", List.of(0), Map.of()),
                    node(3, "writer", List.of(1, 2), Map.of("id", "source:av")),
                    node(4, "writer", List.of(2), Map.of("id", "source:a")),
                    node(5, "writer", List.of(1), Map.of("id", "source:v"))));
            Map<String, List<String>> formats = recordingStreams(id).stream().collect(Collectors.toMap(Stream::getID, Stream::getFormats));
            // RTMP carries audio only: video over RTMP is off unless enable-rtmp-video-preview is set
            assertEquals(Map.of(id + "-1-av", List.of("webm"), id + "-2-a", List.of("rtmp"), id + "-3-v", List.of("webm")), formats);
        } finally {
            stopCaptures();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void previewsWithoutRecentClientPingsAreReaped() throws Exception {
        int port = TestHost.freePort();
        // Walks the host file map from plugins to this plugin's settings and shortens the reaper
        // round to 300 ms and the stale timeout to 2000 ms, on a free port.
        Process host = TestHost.spawn(TestHost.hostFile(port, h -> ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) h.get("plugins"))
                .get(LiveDevicePreviewPlugin.NAME)).get("settings")).putAll(Map.of("reaper-interval-millis", 300, "stale-client-timeout-millis", 2000))));
        new Thread(() -> { // its output is not needed, but must not fill up
            try {
                host.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException ended) {
                // the host was ended
            }
        }).start();
        try {
            // Waits until the spawned host accepts connections before the first request.
            TestHost.waitFor(port);
            assertEquals(200, call(port, API + "devices/video/" + VIDEO + "/preview"));
            Thread.sleep(1000); // a preview nobody opened has no client: gone at the next round
            // With clientId=none the status only tells whether the group still exists.
            assertEquals(404, call(port, "/live/" + VIDEO + "?clientId=none"));
            // Pinged previews stay (200) and are gone 3 s after the pings stop (404).
            assertEquals(List.of(200, 404), pingThenStop(port, "/live/" + VIDEO, "/live/" + VIDEO));

            // a recording's preview goes when all its streams are stale: one pinged stream keeps the other
            String id = startCapture(port, List.of(node(1, "v4l2", List.of(0), Map.of()), node(2, "alsa", List.of(0), Map.of()),
                    node(3, "writer", List.of(1), Map.of("id", "source:v")), node(4, "writer", List.of(2), Map.of("id", "source:a"))));
            try {
                // Only the video stream is pinged, yet the whole recording group at /live/id is
                // still there after the pings.
                assertEquals(List.of(200, 404), pingThenStop(port, "/live/" + id + "/" + id + "-1-v", "/live/" + id));
            } finally {
                // Stops the capture on the spawned host, not the shared one.
                call(port, "/api/1/capture/stop");
            }
        } finally {
            // Kills the spawned host whether the assertions passed or not; that ends its output
            // stream and the drain thread.
            host.destroyForcibly();
        }
    }

    private static int call(int port, String path) throws Exception {
        // Like post but for any port, and it returns only the status code.
        return TestHost.send(HttpRequest.newBuilder(TestHost.url(port, path)).POST(HttpRequest.BodyPublishers.noBody())).statusCode();
    }

    /** Opens the player page and pings as it does every 250 ms for 2 s, then stops: whether the preview group is there
     *  (ping 200 or 404) after the pings and 3 s after the last one. */
    private static List<Integer> pingThenStop(int port, String player, String group) throws Exception {
        String ping = null;
        // Up to five tries: each opens the page for a new client id and keeps the ping URL only if
        // the first ping answers 200.
        for (int attempt = 0; attempt < 5 && ping == null; attempt++) {
            // the reaper may take a new preview before the page's client is added to it: then open the page again
            Matcher client = CLIENT.matcher(TestHost.send(HttpRequest.newBuilder(TestHost.url(port, player))).body());
            assertTrue(client.find());
            ping = call(port, player + "?clientId=" + client.group(1)) == 200 ? player + "?clientId=" + client.group(1) : null;
        }
        // Eight pings 250 ms apart span about 2 s, which is the stale timeout set for the spawned
        // host.
        for (int pinged = 0; pinged < 8; pinged++) {
            Thread.sleep(250);
            call(port, ping);
        }
        // Taken right after the last ping, while the group should still be held.
        int kept = call(port, group + "?clientId=none");
        // 3000 ms exceeds the 2000 ms timeout plus one 300 ms reaper round, so an unpinged group
        // should be reaped by the second call.
        Thread.sleep(3000);
        return List.of(kept, call(port, group + "?clientId=none"));
    }
}
