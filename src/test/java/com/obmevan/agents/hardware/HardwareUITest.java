/*
 * Exercises the browser UI's HTTP services against a running host. Each test opens a Browser
 * session, whose cookie comes from GET /glue, and calls view methods through /glue/call or sends
 * notifications through /glue/send. A listening Browser also collects the /events stream on a
 * daemon thread, and await polls what it gathered. Tests seed host state directly through proxies
 * from the facade, then check what the browser sees. Since every test shares one host, many use
 * UUID-suffixed ids and restore what they change. A second host, started lazily by exampleHost
 * with an extra plug-in and a copied UI folder, serves the extension and ghtml tests and is
 * destroyed after all tests.
 */
package com.obmevan.agents.hardware;

import static org.junit.jupiter.api.Assertions.*;

import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.proxies.LectureTemplateOptionHistoryProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.DeviceProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.proxies.integration.OAuthProxy;
import com.obmevan.agents.configuration_module.model.vos.IncidentReport;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.capture.legacy.VideoDeviceVO;
import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.agents.configuration_module.model.vos.events.internal.SettingsUpdatedEvent;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.scheduler.model.local.LocalEvent;
import com.obmevan.agents.hardware.scheduler.model.proxies.SchedulerProxy;
import com.obmevan.agents.hardware.scheduler.model.vos.EventGroup;
import com.obmevan.agents.hardware.scheduler.model.vos.LectureAssetVO;
import com.obmevan.agents.hardware.ui.HardwareUIPlugin;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.plugins.ui.events.UIExtensionEvent;
import com.obmevan.plugins.ui.helpers.ExtensionHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

/** U1 to U4 and U6 to U12: the browser UI's services (HardwareUIPlugin) inside the started host. */
class HardwareUITest {

    /**
     * Shared for encoding call arguments and notification bodies and for decoding answers and
     * streamed events; reading into Object.class yields maps, lists, strings, numbers and
     * booleans, which the tests compare against Map.of and List.of values.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The process started by exampleHost; null until the first test needs it, replaced if it is
     * found dead, and destroyed in stopExampleHost.
     */
    private static Process exampleHost;
    /**
     * Port the example host listens on; meaningful only once exampleHost has been set.
     */
    private static int examplePort;

    /** A browser: its session cookie and what its /events stream received. */
    static final class Browser implements AutoCloseable {
        /**
         * Only the name=value part of the first Set-Cookie header is kept, so "X=abc; Path=/"
         * becomes "X=abc", which is the form a Cookie request header takes.
         */
        final String cookie;
        /**
         * Copy-on-write because the reader thread appends while await iterates over it on the test
         * thread.
         */
        final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
        /**
         * Set only by listen; close dereferences it, so only listened browsers are used in
         * try-with-resources.
         */
        private Stream<String> _lines;

        Browser() throws Exception {
            // Optional.get throws NoSuchElementException if /glue sets no cookie, failing the test
            // at construction.
            cookie = TestHost.get("/glue").headers().firstValue("Set-Cookie").get().split(";")[0];
        }

        HttpResponse<String> call(String method, Object... args) throws Exception {
            // The arguments travel as one JSON array in the form field args, e.g. call("X.y", 1)
            // posts "args=%5B1%5D"; with no arguments the array is empty.
            return post("/glue/call/" + method, "args=" + encode(JSON.writeValueAsString(args)));
        }

        Object value(String method, Object... args) throws Exception {
            // Unlike call, value insists on status 200 (showing the body on failure) and decodes
            // the answer, so tests expecting errors use call instead.
            HttpResponse<String> answer = call(method, args);
            assertEquals(200, answer.statusCode(), answer.body());
            return JSON.readValue(answer.body(), Object.class);
        }

        String send(String name, Object body) throws Exception {
            // A null body posts an empty form rather than a JSON null, so the notification arrives
            // without a body.
            HttpResponse<String> answer = post("/glue/send/" + name, body == null ? "" : "notificationBody=" + encode(JSON.writeValueAsString(body)));
            assertEquals(200, answer.statusCode(), answer.body());
            // The raw body is returned because some notifications answer "true" or "false" and
            // others a JSON document the test parses itself.
            return answer.body();
        }

        HttpResponse<String> post(String path, String form) throws Exception {
            // Every post carries this browser's session cookie and a form content type, matching
            // how the glue script posts.
            return TestHost.send(HttpRequest.newBuilder(TestHost.url(TestHost.port(), path)).header("Cookie", cookie)
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
        }

        /** Opens /events; returns once the stream receives broadcasts. */
        @SuppressWarnings("unchecked")
        Browser listen() throws Exception {
            // ofLines returns as soon as headers arrive and reads the body lazily, so the stream
            // stays open while the reader thread consumes it.
            _lines = TestHost.HTTP.send(HttpRequest.newBuilder(TestHost.url(TestHost.port(), "/events")).header("Cookie", cookie).build(),
                    HttpResponse.BodyHandlers.ofLines()).body();
            Thread reader = new Thread(() -> {
                try {
                    // The method reference turns the Stream into an Iterable for the loop;
                    // iteration ends when close shuts the stream or the host ends it.
                    for (String line : (Iterable<String>) _lines::iterator) {
                        // Only SSE data lines carry notifications; other field lines and blank
                        // separators are ignored. substring(5) drops "data:" and any leading space
                        // is skipped by Jackson as whitespace.
                        if (line.startsWith("data:")) {
                            received.add(JSON.readValue(line.substring(5), Map.class));
                        }
                    }
                } catch (IOException | UncheckedIOException closed) {
                    // the browser closed the stream
                }
            });
            // Daemon, so a reader still blocked on an open stream does not keep the JVM alive
            // after the tests.
            reader.setDaemon(true);
            reader.start();
            // Up to 50 tries 100 ms apart, about 5 s; each request provokes a broadcast, and the
            // first one received proves the stream is registered. If nothing arrives the method
            // returns anyway. The settings notifications stay in received, which is harmless
            // because await filters by name.
            for (int i = 0; i < 50 && received.isEmpty(); i++) {
                send("REFRESH_SETTINGS_REQUEST", null);
                Thread.sleep(100);
            }
            // Returning this lets tests write new Browser().listen() inside try-with-resources.
            return this;
        }

        /** The first notification of this name whose body passes the test, waiting up to millis. */
        Map<String, Object> await(String name, Predicate<Object> body, long millis) throws InterruptedException {
            // Deadline as wall-clock milliseconds.
            long end = System.currentTimeMillis() + millis;
            // A do-while, so millis 0 still scans once; tests use that to assert something has not
            // arrived.
            do {
                // The whole list is rescanned from the start each round, so a matching
                // notification received before the await began also counts.
                for (Map<String, Object> notification : received) {
                    if (name.equals(notification.get("name")) && body.test(notification.get("body"))) {
                        return notification;
                    }
                }
                // Polls every 50 ms until the deadline; the list is not signalled.
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end);
            return null;
        }

        @Override
        public void close() {
            // Closing the line stream ends the reader thread's loop.
            _lines.close();
        }
    }

    /**
     * Like TestHost.get but for any port, so the example host can be reached.
     */
    private static HttpResponse<String> get(int port, String path) throws Exception {
        return TestHost.send(HttpRequest.newBuilder(TestHost.url(port, path)));
    }

    /**
     * Raw bytes, so binary files compare exactly without charset decoding.
     */
    private static byte[] bytes(int port, String path) throws Exception {
        return TestHost.HTTP.send(HttpRequest.newBuilder(TestHost.url(port, path)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
    }

    /**
     * UTF-8 form encoding, so characters like & inside JSON don't split the form: "a&b" is sent as
     * "a%26b".
     */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static <P> P proxy(String name) throws Exception {
        // Unchecked cast to whatever the caller assigns to; a wrong type fails with
        // ClassCastException at that assignment.
        return (P) TestHost.facade().retrieveProxy(name);
    }

    private static boolean logged(String name) {
        // Matches captured log records whose first parameter equals name; records with no
        // parameters are skipped.
        return TestHost.LOG.stream().anyMatch(r -> r.getParameters() != null && r.getParameters().length > 0 && name.equals(r.getParameters()[0]));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        // Unchecked cast of a decoded JSON object to a map.
        return (Map<String, Object>) value;
    }

    @Test
    void glueRendersTheViewsTheirPropertiesAndTheUnit() throws Exception {
        // The glue script is run below in Rhino, so its content type is checked first.
        HttpResponse<String> glue = TestHost.get("/glue");
        assertEquals("application/javascript", glue.headers().firstValue("Content-Type").get());
        // Context.enter binds a Rhino context to this thread and must be paired with Context.exit
        // in the finally block.
        Context context = Context.enter();
        try {
            context.setLanguageVersion(Context.VERSION_1_8);
            Scriptable scope = context.initStandardObjects();
            // Stubs the browser APIs the glue script uses: fetch records its URL and body and
            // returns a thenable that never resolves, and EventSource records its URL and exposes
            // its listener as window.push so the test can inject a streamed message.
            context.evaluateString(scope, "var window = this, posted = [], opened = [];"
                    + "function fetch(url, options) { posted.push([url, options.body]); return {then: function () {}}; }"
                    + "function EventSource(url) { opened.push(url); this.addEventListener = function (n, f) { window.push = f; }; }", "browser", 1, null);
            // The glue script runs in the same scope, so it sees the stubs as globals.
            context.evaluateString(scope, glue.body(), "glue", 1, null);
            // Registers a listener, injects one fake event, calls a view method and sends a
            // notification, then serializes everything observed into one JSON string.
            Object out = context.evaluateString(scope, "var heard = []; glue.listen(function (n) { heard.push(n.name); });"
                    + "push({data: '{\"name\": \"STATE_RESPONSE\"}'});"
                    + "glue.views.Login.login('admin', 'a&b'); glue.send('STATE_REQUEST', {a: 1});"
                    + "JSON.stringify({posted: posted, opened: opened, heard: heard, asset: glue.views.Schedule.ASSET_CLASS,"
                    + " settings: Object.keys(glue.views.Settings).sort(), audio: glue.settings['enable-audio-controls'],"
                    + " storage: glue.environment.storage, ui: glue.plugins['" + HardwareUIPlugin.NAME + "'].title,"
                    + " readonly: glue.isReadonlyMode, debug: typeof glue.views[''].isDebug})", "test", 1, null);
            // The password a&b must be JSON-encoded and then URL-encoded into the body; the
            // Settings keys are sorted in the script so the list compares in a fixed order, and
            // storage must equal the environment proxy's path.
            assertEquals(Map.of("posted", List.of(List.of("/glue/call/LoginMediator.login", "args=" + encode("[\"admin\",\"a&b\"]")),
                    List.of("/glue/send/STATE_REQUEST", "notificationBody=" + encode("{\"a\":1}"))), "opened", List.of("/events"),
                    "heard", List.of("STATE_RESPONSE"), "asset", LectureAssetVO.class.getName(),
                    "settings", List.of("NAME", "getRoles", "getSettings", "getUsers", "getVersionInformation"), "audio", true,
                    "storage", ((EnvironmentProxy) proxy(EnvironmentProxy.NAME)).getStorageDirPath().getPath(), "ui", "Web UI",
                    "readonly", false, "debug", "function"), JSON.readValue((String) out, Map.class));
        } finally {
            // Releases the Rhino context even when an assertion fails.
            Context.exit();
        }
    }

    /** A view of another plug-in whose property is not set. */
    @View("Extra")
    public static class ExtraMediator extends Mediator {
        /**
         * Never assigned, so the glue must render it as a JavaScript null.
         */
        @Property public String note;

        ExtraMediator() {
            // The name passed here is the one removeMediator uses to take the view away again.
            super("ExtraMediator", null);
        }
    }

    @Test
    void glueRendersAPropertyThatIsNull() throws Exception {
        // Registered before /glue is fetched, because the script is rendered from the views
        // registered at request time.
        TestHost.facade().registerMediator(new ExtraMediator());
        try {
            assertTrue(TestHost.get("/glue").body().contains("glue.views[\"Extra\"][\"note\"] = null;"));
        } finally {
            // Removed in finally so /glue renders in other tests don't include the Extra view.
            TestHost.facade().removeMediator("ExtraMediator");
        }
    }

    @Test
    void glueCallsPropertyMethodsOfEveryView() throws Exception {
        Browser browser = new Browser();
        assertEquals(false, browser.value("ApplicationMediator.isDebug"));
        assertTrue(map(browser.value("DashboardMediator.getState")).containsKey("status"));
        assertTrue(map(browser.value("DevicesMediator.getVideoDevices")).containsKey("/dev/video0"));
        assertTrue(map(browser.value("DevicesMediator.getAudioDevices")).containsKey("hw:0"));
        // getComingUpNext with a count of 1 returns a list whose entries wrap the event under
        // "event".
        assertEquals("Lecture 1", map(map(((List<?>) browser.value("DashboardMediator.getComingUpNext", 1)).get(0)).get("event")).get("title"));
        assertEquals("Default Template", map(browser.value("LectureTemplateMediator.getLectureTemplate", "default")).get("title"));
        assertEquals("Physics 101", map(browser.value("ScheduleMediator.getEventGroupByID", "course-1")).get("title"));
        String localIP = ((EnvironmentProxy) proxy(EnvironmentProxy.NAME)).getNetworkStatusWatcher().getLocalIP();
        // The expected address follows the environment's own watcher, with a placeholder when it
        // knows no local IP.
        assertEquals(localIP == null ? "???.???.???.???" : localIP, map(browser.value("NetworkMediator.testNetwork")).get("localIP"));
        assertEquals("Room 101", map(browser.value("SettingsMediator.getSettings")).get("alias"));
        Map<String, Object> version = map(browser.value("UpdateMediator.getVersionInformation"));
        // Both version fields are compared as one list, so a failure shows them together.
        assertEquals(List.of(TestHost.version(), true), List.of(version.get("current"), version.get("updateAvailable")));
        // Only the first user is checked, and its whole map must be exactly username and roles.
        assertEquals(Map.of("username", "admin", "roles", List.of("ADMIN")), ((List<?>) browser.value("UserMediator.getUsers")).get(0));
        assertEquals(false, browser.value("LoginMediator.isLoggedIn"));
        // The GET form of a call names view and method as query parameters; args is still a
        // URL-encoded JSON array.
        HttpResponse<String> byQuery = TestHost.get("/glue?mediator=UserMediator&method=getRoles&args=" + encode("[]"));
        // Jackson decodes objects into insertion-ordered maps, so copying the key set checks the
        // roles in the order the answer lists them.
        assertEquals(List.of("ADMIN", "OPERATOR", "VIEWER"), List.copyOf(map(JSON.readValue(byQuery.body(), Map.class)).keySet()));
    }

    @Test
    void loginAcceptsAHostUserRefusesAWrongPasswordAndLogsOut() throws Exception {
        Browser browser = new Browser();
        // A wrong password answers false and must leave the session logged out.
        assertEquals(false, browser.value("LoginMediator.login", "admin", "wrong"));
        assertEquals(false, browser.value("LoginMediator.isLoggedIn"));
        assertEquals(true, browser.value("LoginMediator.login", "admin", "admin"));
        assertEquals("admin", map(browser.value("LoginMediator.getUser")).get("username"));
        // logout answers true and ends the login, checked next.
        assertEquals(true, browser.value("LoginMediator.logout"));
        assertEquals(false, browser.value("LoginMediator.isLoggedIn"));
    }

    @Test
    void lecturesArePagedAndFiltered() throws Exception {
        MediaPackageProxy packages = proxy(MediaPackageProxy.NAME);
        // The random suffix keeps these packages distinct from any others the shared host holds.
        String title = "u2-" + UUID.randomUUID();
        for (int i = 0; i < 3; i++) {
            // Package i has id title+i, title "title i" and date 1,000,000 × (i + 1) ms:
            // 1,000,000, 2,000,000 and 3,000,000.
            MediaPackage mediaPackage = new MediaPackage(title + i, title + " " + i, new Date(1000000L * (i + 1)), new File(title));
            // Only package 0 carries the tag "first", which the tag filter below relies on.
            mediaPackage.getTags().add(i == 0 ? "first" : "later");
            packages.addMediaPackage(mediaPackage);
        }
        Browser browser = new Browser();
        String list = "LectureMediator.getMediaPackages";
        try {
            assertEquals(title + " 0", map(browser.value("LectureMediator.getMediaPackage", title + 0)).get("title"));
            // Without arguments the whole list comes back, so only the packages with this title
            // prefix are counted.
            assertEquals(3, ((List<?>) browser.value(list)).stream().filter(p -> map(p).get("title").toString().startsWith(title)).count());
            // With paging arguments the answer becomes a page map whose total counts all packages,
            // at least these three.
            assertTrue((int) map(browser.value(list, 0, 2)).get("total") >= 3);
            assertTrue((int) map(browser.value(list, 0, 2, true)).get("total") >= 3);
            // Filtered by this title, the three packages fill 2 pages of 2; the first holds
            // packages 2 then 1, later dates first.
            Map<String, Object> page = map(browser.value(list, 0, 2, true, title, 0, 0, List.of()));
            assertEquals(List.of(3, 2, List.of(title + " 2", title + " 1")), List.of(page.get("total"), page.get("pages"), titles(page)));
            // Page 9 doesn't exist, yet package 0 comes back, which is the content of the last
            // page.
            assertEquals(List.of(title + " 0"), titles(browser.value(list, 9, 2, true, title, 0, 0, List.of())));
            // The tag list keeps only package 0.
            assertEquals(List.of(title + " 0"), titles(browser.value(list, 0, 9, true, title, 0, 0, List.of("first"))));
            // A lower bound of 2,000,000 with 0 as upper keeps only package 2; package 1, dated
            // exactly 2,000,000, is left out. A null tag list is accepted like an empty one.
            assertEquals(List.of(title + " 2"), titles(browser.value(list, 0, 9, true, title, 2000000L, 0, null)));
            // An upper bound of 2,000,000 keeps only package 0; again package 1 at the bound is
            // left out.
            assertEquals(List.of(title + " 0"), titles(browser.value(list, 0, 9, true, title, 0, 2000000L, null)));
            // The segment belongs to package 0, keyed by the id it was created with.
            Map<String, Object> segment = Map.of("id", title + 0, "timestamp", 12, "sourceId", "slides", "entry", Map.of("title", "Slide"));
            // The request uses the key sourceId while the answer's JSON spells it sourceID.
            assertEquals("slides", JSON.readValue(browser.send("UPDATE_SEGMENT_REQUEST", segment), Map.class).get("sourceID"));
            assertEquals("true", browser.send("DELETE_SEGMENT_REQUEST", Map.of("id", title + 0, "timestamp", 12, "sourceId", "slides")));
        } finally {
            for (int i = 0; i < 3; i++) {
                // Each package is looked up by id and deleted, even when an assertion failed.
                packages.deleteMediaPackage(packages.getMediaPackage(title + i));
            }
        }
    }

    private static List<Object> titles(Object page) {
        return ((List<?>) map(page).get("packages")).stream().map(p -> map(p).get("title")).toList();
    }

    @Test
    void scheduleChecksConflictsAndDelaysOrBumpsCaptures() throws Exception {
        SchedulerProxy scheduler = proxy(SchedulerProxy.NAME);
        String group = "u2-" + UUID.randomUUID();
        // The mask keeps the hash between 0 and 65535, so the event lands on one of that many
        // whole days after a fixed base, and different groups tend to get different days.
        long start = 2200000000000L + (group.hashCode() & 0xffff) * 86400000L;
        // A 30-minute event.
        long stop = start + 1800000L;
        long hour = 3600000L;
        scheduler.addGroup(new EventGroup(group, "Course"));
        LocalEvent event = new LocalEvent();
        event.setGroupID(group);
        event.setStartTime(new Date(start));
        event.setStopTime(new Date(stop));
        // addEvent returns a task; its event's id identifies the capture in every call below.
        String id = scheduler.addEvent(event, "default", null).getEvent().getID();
        Browser browser = new Browser();
        String m = "ScheduleMediator.";
        // A window exactly covering the event finds only it, since the random day keeps others
        // out.
        assertEquals(1, ((List<?>) browser.value(m + "getScheduledCaptures", start, stop)).size());
        // With no window, all scheduled captures are listed, which here includes more than this
        // event.
        assertTrue(((List<?>) browser.value(m + "getScheduledCaptures")).size() > 1);
        // The group's events come back wrapped under "event".
        assertEquals(id, map(map(((List<?>) browser.value(m + "getAllEventsInGroup", group)).get(0)).get("event")).get("id"));
        // Jackson decodes a number this large as a Long, so it equals the boxed long start.
        assertEquals(start, map(browser.value(m + "getScheduledCapture", id)).get("startTime"));
        assertEquals("default", map(browser.value(m + "getTaskForEventID", id)).get("templateID"));
        // No media package exists yet for the event, so the answer carries a null id.
        assertNull(map(browser.value(m + "getMediaPackageForScheduledEvent", id)).get("id"));
        // A window starting a minute later and ending an hour later overlaps the event, and the
        // conflict answer is that event.
        assertEquals(id, map(browser.value(m + "checkConflict", start + 60000, stop + hour)).get("id"));
        // Passing the event's own id, alone or as a list, excludes it, so no conflict is found and
        // null comes back.
        assertNull(browser.value(m + "checkConflict", start, stop, id));
        assertNull(browser.value(m + "checkConflict", start, stop, List.of(id)));
        // Delaying by an hour moves the same LocalEvent object the test holds, so the scheduler
        // keeps this instance.
        assertEquals(true, browser.value(m + "delayCaptures", start, stop, hour));
        assertEquals(start + hour, event.getStartTime().getTime());
        // Bumping the moved event back by an hour restores its start.
        assertEquals(true, browser.value(m + "bumpCaptures", start + hour, stop + hour, hour));
        assertEquals(start, event.getStartTime().getTime());
        // Bumping by start itself is refused with false, and the event stays where it is.
        assertEquals(false, browser.value(m + "bumpCaptures", start, stop, start));
        assertEquals(start, event.getStartTime().getTime());
        // The outcome is checked through the host's log.
        browser.value(m + "startScheduledEvent", id);
        assertTrue(logged("EARLY_START_SCHEDULED_CAPTURE"));
        LocalEvent next = new LocalEvent(); // right after the first: delaying both moves each once
        // The second event starts exactly where the first stops and has no group.
        next.setStartTime(new Date(stop));
        next.setStopTime(new Date(stop + 1800000L));
        scheduler.addEvent(next, "default", null);
        // The window covers both events; a 15-minute delay keeps them back to back: start +
        // 900,000 and stop + 900,000.
        assertEquals(true, browser.value(m + "delayCaptures", start, stop + 1800000L, 900000L));
        assertEquals(List.of(start + 900000L, stop + 900000L), List.of(event.getStartTime().getTime(), next.getStartTime().getTime()));
    }

    @Test
    void manageLectureTemplatesDeletesTemplatesAndOptionHistory() throws Exception {
        CaptureTemplateProxy templates = proxy(CaptureTemplateProxy.NAME);
        String id = "u4-" + UUID.randomUUID();
        Browser browser = new Browser();
        // A minimal template with an empty node graph; the create answer echoes it.
        Map<String, Object> created = Map.of("id", id, "title", "Doomed", "graph", Map.of("nodes", List.of()));
        assertEquals("Doomed", JSON.readValue(browser.send("CREATE_LECTURE_TEMPLATE_REQUEST", created), Map.class).get("title"));
        Map<String, Object> options = Map.of("id", "com.obmevan.plugins.publish.YouTubePublisher", "config", Map.of("title", "t"));
        // The validation answer for these publisher options has type FAIL.
        assertEquals("FAIL", JSON.readValue(browser.send("VALIDATE_PUBLISHER_OPTIONS_REQUEST", options), Map.class).get("type"));
        assertTrue(((List<?>) browser.value("LectureTemplateMediator.getLectureTemplates")).stream().anyMatch(t -> id.equals(map(t).get("id"))));
        // deleteTemplates answers how many it deleted: 1, since the second id doesn't exist.
        assertEquals(1, browser.value("LectureTemplateMediator.deleteTemplates", List.of(id, "missing-" + id)));
        assertFalse(templates.getTemplate(id).isPresent());

        LectureTemplateOptionHistoryProxy history = proxy(LectureTemplateOptionHistoryProxy.NAME);
        // The history instance is keyed by the template id and the time addHistoryInstance
        // returns, which the deletes below pass back.
        long time = history.addHistoryInstance(id, Map.of("title", "t")).getTime();
        assertTrue(map(browser.value("LectureTemplateMediator.getLectureTemplateOptionHistory")).containsKey(id));
        // The first delete answers true; the second answers false because the instance is already
        // gone.
        assertEquals(true, browser.value("LectureTemplateMediator.deleteOptionsHistoryInstance", id, time));
        assertEquals(false, browser.value("LectureTemplateMediator.deleteOptionsHistoryInstance", id, time));
    }

    @Test
    void aMethodThatThrowsAnswers500WithTheException() throws Exception {
        // A count of -1 makes the method throw IllegalArgumentException; call is used because
        // value would insist on status 200.
        HttpResponse<String> failed = new Browser().call("DashboardMediator.getLatestCaptures", -1);
        assertEquals(500, failed.statusCode());
        // The error body is JSON naming the thrown exception's class.
        assertEquals(IllegalArgumentException.class.getName(), JSON.readValue(failed.body(), Map.class).get("class"));
    }

    @Test
    void glueSendHandsNotificationsToTheirMediatorOrTheHost() throws Exception {
        CaptureTemplateProxy templates = proxy(CaptureTemplateProxy.NAME);
        // Created directly through the proxy so the browser has something to delete.
        String id = templates.createTemplate("u3-" + UUID.randomUUID(), "Doomed", "", Map.of()).getID();
        try (Browser browser = new Browser().listen()) {
            // The send itself answers "true"; the state arrives separately over the event stream.
            assertEquals("true", browser.send("STATE_REQUEST", null));
            assertNotNull(browser.await("STATE_RESPONSE", body -> map(body).containsKey("status"), 5000));
            browser.send("REFRESH_UNIT_STATUS_REQUEST", null);
            // Each key is awaited on its own, since the unit status may arrive split across
            // several responses.
            for (String key : new String[] {"totalSpace", "globalIP", "localIP"}) {
                assertNotNull(browser.await("REFRESH_UNIT_STATUS_RESPONSE", body -> map(body).containsKey(key), 5000), key);
            }
            // a mediator hands it on to the host, which completes the Request at once
            assertEquals("true", browser.send("DELETE_LECTURE_TEMPLATE_REQUEST", Map.of("id", id)));
            // The template is gone from the proxy as well, not just from the answer.
            assertFalse(templates.getTemplate(id).isPresent());
            // Deleting an id that no longer exists answers "false".
            assertEquals("false", browser.send("DELETE_LECTURE_TEMPLATE_REQUEST", Map.of("id", id)));
            // no mediator lists it: straight to the host
            assertEquals("false", browser.send("DELETE_LECTURE_TEMPLATE", Map.of("id", id)));
            // The GET form of a send, with name and body as query parameters, gives the same
            // answer.
            assertEquals("false", TestHost.get("/glue?notificationName=DELETE_LECTURE_TEMPLATE&notificationBody=" + encode("{\"id\":\"" + id + "\"}")).body());
        }
    }

    /**
     * Internal without the flag: must not reach the stream.
     */
    @Internal
    public static class HiddenEvent extends Event {
    }

    /**
     * Carries no annotation of its own, yet is expected to stay off the stream like its parent.
     */
    public static class HiddenChildEvent extends HiddenEvent {
    }

    /**
     * Internal but flagged for the user interface, so it is streamed.
     */
    @Internal(userInterfaceEvent = true)
    public static class ShownEvent extends Event {
    }

    /**
     * Unannotated, so it is streamed.
     */
    public static class UnitEvent extends Event {
    }

    @Test
    void eventsStreamHostEventsAndTellsExpiredSessions() throws Exception {
        try (Browser browser = new Browser().listen()) {
            // Host events go out as EMIT_EVENT notifications and appear on the stream under their
            // class name.
            TestHost.facade().sendNotification("EMIT_EVENT", new UnitEvent());
            assertNotNull(browser.await(UnitEvent.class.getName(), body -> true, 5000));
            // Logging out a listening session brings a SESSION_TIMEOUT notification, given up to
            // 15 s.
            browser.call("LoginMediator.logout");
            assertNotNull(browser.await("SESSION_TIMEOUT", body -> true, 15000));
        }
    }

    @Test
    void internalHostEventsStayOffTheStreamUnlessMeantForTheUserInterface() throws Exception {
        try (Browser browser = new Browser().listen()) {
            for (Event event : new Event[] {new HiddenEvent(), new HiddenChildEvent(), new ShownEvent()}) {
                TestHost.facade().sendNotification("EMIT_EVENT", event);
            }
            // The hidden events were emitted before this one, so once it has arrived a single scan
            // (millis 0) shows they weren't streamed; this relies on the stream keeping send
            // order.
            assertNotNull(browser.await(ShownEvent.class.getName(), body -> true, 5000));
            assertNull(browser.await(HiddenEvent.class.getName(), body -> true, 0));
            assertNull(browser.await(HiddenChildEvent.class.getName(), body -> true, 0));
        }
    }

    @Test
    void errorTurnsAPostedExceptionIntoAnIncident() throws Exception {
        String message = "u6-" + UUID.randomUUID();
        // The unique message lets the log check below find this incident alone.
        String exception = "{\"class\": \"java.lang.IllegalStateException\", \"message\": \"" + message + "\"}";
        // The exception goes as JSON in the form field exception; the answer is "true".
        assertEquals("true", new Browser().post("/error", "exception=" + encode(exception)).body());
        // The incident is logged as the second parameter of a record, and its text starts with its
        // severity, the message and a brace.
        assertTrue(TestHost.LOG.stream().anyMatch(r -> r.getParameters() != null && r.getParameters().length > 1
                && r.getParameters()[1] instanceof IncidentReport && r.getParameters()[1].toString().startsWith("Incident (SEVERE, internal): " + message + " {")));
    }

    @Test
    void errorRefusesOtherMethodsAndMissingOrBrokenExceptions() throws Exception {
        // A GET is answered 405.
        assertEquals(405, TestHost.get("/error").statusCode());
        Browser browser = new Browser();
        // An empty form gets this text.
        assertEquals("No exception found", browser.post("/error", "").body());
        // A value that isn't JSON gets status 400.
        HttpResponse<String> broken = browser.post("/error", "exception=no+json");
        assertEquals(400, broken.statusCode());
        assertEquals("Failed to parse exception", broken.body());
    }

    @Test
    void thumbnailServesAVideoDevicesPng() throws Exception {
        assertEquals("image/png", TestHost.get("/thumbnail/dev/video0").headers().firstValue("Content-Type").get());
        // The served bytes must equal the device's thumbnail file exactly.
        VideoDeviceVO camera = (VideoDeviceVO) ((DeviceProxy) proxy(DeviceProxy.NAME)).getDevice("/dev/video0");
        assertArrayEquals(Files.readAllBytes(camera.getThumbnail().toPath()), bytes(TestHost.port(), "/thumbnail/dev/video0"));
    }

    @Test
    void thumbnailOfNoVideoDeviceIsNotFound() throws Exception {
        // An audio device, an unknown device and an empty name are all answered 404.
        for (String path : new String[] {"/thumbnail/hw:0", "/thumbnail/nothing", "/thumbnail/"}) {
            assertEquals(404, TestHost.get(path).statusCode(), path);
        }
    }

    @Test
    void oauthSignsInThroughAProvider() throws Exception {
        // generateRedirectURL answers the provider URL as plain text.
        HttpResponse<String> url = TestHost.get("/oauth/google/generateRedirectURL");
        assertEquals("text/plain", url.headers().firstValue("Content-Type").get());
        // The bare provider path redirects with 302 to that same URL.
        HttpResponse<String> redirect = TestHost.get("/oauth/google");
        assertEquals(302, redirect.statusCode());
        assertEquals(url.body(), redirect.headers().firstValue("Location").get());
        // A random verifier gives each run a fresh sign-in; the answer is an HTML page.
        HttpResponse<String> page = TestHost.get("/oauth/google/validate?oauth_token=u8&oauth_verifier=" + UUID.randomUUID());
        assertEquals("text/html", page.headers().firstValue("Content-Type").get());
        // (?s) lets .* span line breaks, so the whole page is replaced by the quoted token value.
        String token = page.body().replaceAll("(?s).*token: '([^']*)'.*", "$1");
        assertTrue(page.body().contains("serviceName: 'google'"));
        // The token from the page must map to credentials stored for google.
        assertTrue(((OAuthProxy) proxy(OAuthProxy.NAME)).getCredentialsForServiceWithToken("google", token).isPresent());
        // An unknown provider is answered 404.
        assertEquals(404, TestHost.get("/oauth/nobody/redirect").statusCode());
    }

    @Test
    void htdocsServesFilesRendersGhtmlAndRefusesPathsOutsideTheRoot() throws Exception {
        // index.html must load the glue script.
        assertTrue(TestHost.get("/index.html").body().contains("<script src=\"/glue\"></script>"));
        // A path climbing out of htdocs is answered 404 instead of reaching the file.
        assertEquals(404, TestHost.get("/../templates/glue.gtmpl").statusCode());
        // page.ghtml exists only in the example host's copied folder; the query string is kept in
        // the request URI.
        HttpResponse<String> page = get(exampleHost(), "/page.ghtml?x");
        assertEquals("text/html", page.headers().firstValue("Content-Type").get());
        // The template's expressions render to the plug-in and facade class names, the URI with
        // its query, and JSON.stringify([1]) as [1].
        assertEquals("HardwareUIPlugin ApplicationFacade /page.ghtml?x [1]", page.body());
    }

    /** The README's example: a plug-in that adds its folder "ui" of UI extensions. */
    @PluginImplementation
    public static class ExamplePlugin implements Plugin {
        /**
         * Injected by the host; resolves the plug-in's "ui" resource below.
         */
        @Plugin.Inject.Info
        private PluginInfo<?> _info;

        /**
         * Called for each UIExtensionEvent; the files in the plug-in's ui folder are added under
         * the name "example".
         */
        @Observer.Observes(event = UIExtensionEvent.class)
        public void addExtensions(UIExtensionEvent event) throws IOException {
            new ExtensionHelper(event).addFromDirectory("example", _info.getResource("ui"));
        }
    }

    @Test
    void uiExtensionsServeWhatPluginsAdded() throws Exception {
        int port = exampleHost();
        String example = get(port, "/ui-extensions/example.js").body();
        // The bundle contains both the plain script and a function built from the template.
        assertTrue(example.contains("extension = 'index';") && example.contains("extension = (function"), example); // the folder's row.tmpl
        assertTrue(get(port, "/ui-extensions/example.css").body().contains("h1 { color: red; }"));
        // An empty name answers every plug-in's scripts combined, here still including the
        // example's.
        String all = get(port, "/ui-extensions/.js").body();
        assertTrue(all.contains("extension = 'index';") && all.contains("extension = (function"), all);
        assertTrue(get(port, "/ui-extensions/.css").body().contains("h1 { color: red; }"));
        // Static files in the folder are served with their bytes unchanged.
        assertArrayEquals(new byte[] {1, 2, 3}, bytes(port, "/ui-extensions/example/logo.png"));
        // A file the folder doesn't contain is answered 404.
        assertEquals(404, get(port, "/ui-extensions/example/none.png").statusCode());
    }

    @Test
    void refreshDashboardCaptureStatusAnswersTheDashboardState() throws Exception {
        try (Browser browser = new Browser().listen()) {
            // Fetched first, so the pushed state can be compared with it; it must not change in
            // between.
            Object state = browser.value("DashboardMediator.getState");
            assertEquals("true", browser.send("REFRESH_DASHBOARD_CAPTURE_STATUS", null));
            // state::equals compares the decoded maps deeply.
            assertNotNull(browser.await("STATE_RESPONSE", state::equals, 5000));
        }
    }

    @Test
    void unitUpdatesAndObservedEventsReachTheBrowser() throws Exception {
        try (Browser browser = new Browser().listen()) {
            // Testing the network also pushes a unit status carrying mac and internet.
            browser.value("NetworkMediator.testNetwork");
            assertNotNull(browser.await("REFRESH_UNIT_STATUS_RESPONSE", body -> map(body).containsKey("mac") && map(body).containsKey("internet"), 5000));
            ((EnvironmentProxy) proxy(EnvironmentProxy.NAME)).refresh(); // the test host's disk is low
            assertNotNull(browser.await("REFRESH_UNIT_STATUS_RESPONSE", body -> map(body).containsKey("usedSpace"), 5000));
            // The low-space warning's body is a number.
            assertNotNull(browser.await("HARD_DISK_SPACE_LOW", body -> body instanceof Number, 5000));
            // Validating a sign-in pushes an authorization event whose body holds the new token as
            // a value.
            String page = TestHost.get("/oauth/google/validate?oauth_token=u12&oauth_verifier=" + UUID.randomUUID()).body();
            String token = page.replaceAll("(?s).*token: '([^']*)'.*", "$1");
            assertNotNull(browser.await("OAUTH_AUTHORIZATION_EVENT", body -> map(body).containsValue(token), 5000));
        }
    }

    @Test
    void savedSettingsAreStoredAndSentToTheBrowser() throws Exception {
        try (Browser browser = new Browser().listen()) {
            String alias = "u12-" + UUID.randomUUID();
            // Saving answers the stored settings, with the new alias.
            assertEquals(alias, JSON.readValue(browser.send("SAVE_SETTINGS_REQUEST", Map.of("alias", alias)), Map.class).get("alias"));
            assertNotNull(browser.await("REFRESH_SETTINGS_RESPONSE", body -> alias.equals(map(body).get("alias")), 5000));
            assertEquals(alias, map(browser.value("SettingsMediator.getSettings")).get("alias"));
            // Checked with a single scan after the settings response arrived.
            assertNull(browser.await(SettingsUpdatedEvent.class.getName(), body -> true, 0)); // internal
            // Restores the alias glueCallsPropertyMethodsOfEveryView expects.
            browser.send("SAVE_SETTINGS_REQUEST", Map.of("alias", "Room 101"));
        }
    }

    @Test
    void theSessionIdReachesNoPageNorOtherBrowser() throws Exception {
        try (Browser other = new Browser().listen()) {
            Browser browser = new Browser();
            // The session id is the cookie value after its first "=".
            String id = browser.cookie.substring(browser.cookie.indexOf('=') + 1);
            // The glue rendered for this very session must not embed its id.
            assertFalse(TestHost.send(HttpRequest.newBuilder(TestHost.url(TestHost.port(), "/glue")).header("Cookie", browser.cookie)).body().contains(id));
            browser.send("STATE_REQUEST", null);
            // The state request of one session is broadcast to the other listening browser, which
            // proves it received something.
            assertNotNull(other.await("STATE_RESPONSE", body -> true, 5000));
            // Nothing that other browser received, as text, may contain this session's id.
            assertFalse(other.received.toString().contains(id), other.received.toString());
        }
    }

    /** A host of its own with the example plug-in and a page.ghtml in a copy of the UI plug-in's folder. */
    @SuppressWarnings("unchecked")
    private static synchronized int exampleHost() throws Exception {
        // Synchronized, so concurrent callers start at most one host; a dead process is replaced.
        if (exampleHost == null || !exampleHost.isAlive()) {
            Path folder = Files.createTempDirectory("example");
            // The example plug-in's root; its ui folder holds a script, a template, a stylesheet
            // and a small binary file.
            Path ui = Files.createDirectories(folder.resolve("example/ui"));
            Files.writeString(ui.resolve("index.js"), "extension = 'index';");
            Files.writeString(ui.resolve("row.tmpl"), "<li><%= title %></li>");
            Files.writeString(ui.resolve("style.css"), "h1 { color: red; }");
            Files.write(ui.resolve("logo.png"), new byte[] {1, 2, 3});
            Path plugin = folder.resolve("ui-plugin");
            // Files.walk lists the root first and each directory before its contents: the root
            // relativizes to "" and creates ui-plugin itself, and copying a directory creates it
            // empty, so every parent exists before its files are copied.
            try (Stream<Path> files = Files.walk(Path.of("plugins/HardwareUIPlugin"))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, plugin.resolve(Path.of("plugins/HardwareUIPlugin").relativize(file).toString()));
                }
            }
            // A page template exercising the plugin, facade, request and JSON bindings.
            Files.writeString(plugin.resolve("htdocs/page.ghtml"),
                    "${plugin.class.simpleName} ${facade.class.simpleName} ${request.uri()} ${JSON.stringify([1]).getOrRethrow()}");
            examplePort = TestHost.freePort();
            // The host file's plugins map is edited: the UI plug-in's root points at the copy, and
            // the example plug-in is added with its folder as root.
            exampleHost = TestHost.spawn(TestHost.hostFile(examplePort, host -> {
                Map<String, Object> plugins = (Map<String, Object>) host.get("plugins");
                ((Map<String, Object>) plugins.get(HardwareUIPlugin.NAME)).put("root", plugin.toString());
                plugins.put(ExamplePlugin.class.getName(), Map.of("root", folder.resolve("example").toString()));
            }));
            // Captured in a local so this thread drains this process even if the field is later
            // replaced.
            Process host = exampleHost;
            new Thread(() -> { // its output must not fill up
                try {
                    // Drains stdout until the process closes it.
                    host.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException ended) {
                    // the host was ended
                }
            }).start();
            // Only after waiting on the port is it handed back to tests.
            TestHost.waitFor(examplePort);
        }
        return examplePort;
    }

    @AfterAll
    static void stopExampleHost() {
        if (exampleHost != null) {
            // Forcibly, so the host ends even if it ignores a normal termination request.
            exampleHost.destroyForcibly();
        }
    }
}
