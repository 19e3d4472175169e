/*
 * Drives the host's REST API end to end over HTTP. Every test goes through TestHost for the port,
 * the sending of requests and the facade, so tests share one running host and its data; titles and
 * ids therefore get a random suffix. call builds requests from name/value pairs, and json/map
 * decode answers with one Jackson mapper. Some tests seed tasks or users straight into proxies
 * through the facade, or search TestHost.LOG for what the host logged. Two tests save generated
 * client code and run it with python3, node or the system Java compiler.
 */
package com.obmevan.agents.hardware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.proxies.TaskQueueProxy;
import com.obmevan.agents.configuration_module.model.proxies.UserProxy;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.events.internal.CaptureSessionConstructionEvent;
import com.obmevan.task_queue.vos.Task;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** A1 to A15: the REST API of APIPlugin inside the started host, called over HTTP as an API client does. */
class APITest {

    /**
     * readValue into Object gives maps, lists, strings, Integers and booleans, which the
     * assertions compare with List.of and Map.of values.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String PUBLISHER = "com.obmevan.plugins.publish.YouTubePublisher";
    /**
     * Authorization header value for the admin user, passed to call as a header pair.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes());

    /**
     * Each pair is routed by its name: a name starting with an upper-case letter, or exactly
     * api-version, becomes a request header, and any other becomes a form field. For example
     * call("POST", p, "Cookie", c, "label", "Renamed") sends the header Cookie and the body
     * label=Renamed. The varargs need an even length, or reading i + 1 runs past the array.
     */
    private static HttpResponse<String> call(String verb, String path, String... headersAndForm) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(TestHost.url(TestHost.port(), path));
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < headersAndForm.length; i += 2) {
            if (Character.isUpperCase(headersAndForm[i].charAt(0)) || headersAndForm[i].equals("api-version")) {
                request.header(headersAndForm[i], headersAndForm[i + 1]);
            } else {
                // Only values are URL-encoded, not names, and & is added before every field but
                // the first.
                form.append(form.length() > 0 ? "&" : "").append(headersAndForm[i]).append('=').append(encode(headersAndForm[i + 1]));
            }
        }
        // Only POST gets the form content type and a body; for GET or DELETE the form fields
        // collected above are dropped and no body is sent.
        if (verb.equals("POST")) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
        }
        return TestHost.send(request.method(verb, verb.equals("POST") ? HttpRequest.BodyPublishers.ofString(form.toString())
                : HttpRequest.BodyPublishers.noBody()));
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /**
     * Accepts JSON of any shape; a body that is not JSON makes Jackson throw.
     */
    private static Object json(HttpResponse<String> response) throws IOException {
        return JSON.readValue(response.body(), Object.class);
    }

    /**
     * Unchecked cast: it fails only when the answer is JSON but not an object or null, for example
     * the body true.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(HttpResponse<String> response) throws IOException {
        return (Map<String, Object>) json(response);
    }

    /**
     * Adds the first eight characters of a random UUID, so titles and ids from different tests and
     * runs do not collide in the shared host.
     */
    private static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Starts a capture of the default template through the v1 API; the id of its media package. */
    private static String startCapture(String title) throws Exception {
        // The v1 start takes the template id and title as form fields; the answer echoes the title
        // and carries the media package id.
        HttpResponse<String> started = call("POST", "/api/1/capture/start", "template", "default", "title", title);
        assertEquals(200, started.statusCode(), started.body());
        assertEquals(title, map(started).get("title"));
        return (String) map(started).get("id");
    }

    private static void stopCaptures() throws Exception {
        // The answer is ignored, because this also runs in finally blocks when no capture is
        // running, where stop answers 400.
        call("POST", "/api/1/capture/stop");
    }

    /** A media package of its own: a capture started and stopped. */
    private static String mediaPackage(String title) throws Exception {
        // The finally stops the capture even when startCapture's assertions fail, so no capture is
        // left running for later tests.
        try {
            return startCapture(title);
        } finally {
            stopCaptures();
        }
    }

    /** A web session signed in through the UI's glue, as the browser does: its cookie. */
    private static String signIn() throws Exception {
        // Glue calls take their arguments as a URL-encoded JSON array; a successful login answers
        // the text true.
        HttpResponse<String> login = TestHost.get("/glue/call/LoginMediator.login?args=" + encode("[\"admin\",\"admin\"]"));
        assertEquals("true", login.body());
        // Keeps only the name=value part of the first Set-Cookie, dropping attributes such as
        // Path, so it can be sent back as a Cookie header.
        return login.headers().firstValue("Set-Cookie").get().split(";")[0];
    }

    @Test
    @SuppressWarnings("unchecked")
    void describeListsTheGroupsAndMethodsOfAVersionInEveryFormat() throws Exception {
        // Version 2 has exactly five groups; capture appears only in version 1's description.
        Map<String, Object> v2 = map(TestHost.get("/api/2/describe/json"));
        Map<String, Object> groups = (Map<String, Object>) v2.get("groups");
        assertEquals(List.of("api", "logins", "mediaPackages", "sessions", "tasks"), groups.keySet().stream().sorted().toList());
        Map<String, Object> updateLogin = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) groups.get("logins"))
                .get("methods")).get("updateLogin");
        // The method url is relative to the version root and keeps its path parameter in braces.
        assertEquals("logins/logins/{token}", updateLogin.get("url"));
        assertTrue(((Map<String, Object>) updateLogin.get("requestParameters")).containsKey("shared"));
        assertTrue(((Map<String, Object>) map(TestHost.get("/api/1/describe/json")).get("groups")).containsKey("capture"));

        // TestHost.get does not follow redirects (the docs test asserts the 302 itself), so a
        // format-less describe shows its Location to the basic format.
        HttpResponse<String> basic = TestHost.get("/api/2/describe");
        assertEquals("/api/2/describe/basic", basic.headers().firstValue("Location").get());
        assertEquals("2", map(TestHost.get("/api/2/describe/basic")).get("apiVersion"));
        HttpResponse<String> html = TestHost.get("/api/2/describe/html");
        assertEquals("text/html", html.headers().firstValue("Content-Type").get());
        assertTrue(html.body().contains("<h3>updateLogin</h3>"));
        assertTrue(TestHost.get("/api/1/describe/java").body().contains("startCapture"));
        String java = TestHost.get("/api/2/describe/java").body();
        // The expected text is the generated Java source itself, including the empty literal after
        // the id.
        assertTrue(java.contains("get(\"http://\" + _host + \"/api/2/tasks/\" + id + \"\","), java);
        // className renames the generated Python class; updateLogin's parameters come in the order
        // token, label, shared.
        String python = TestHost.get("/api/2/describe/python?className=UnitAPI").body();
        assertTrue(python.contains("class UnitAPI(object):") && python.contains("def updateLogin(self,token,label,shared):"), python);
        // Every JavaScript client version of API 1 must name CaptureCastAPI and startCapture; the
        // version is the failure message.
        for (String client : new String[] {"1", "2", "3"}) {
            HttpResponse<String> javascript = TestHost.get("/api/1/describe/javascript?clientVersion=" + client);
            assertTrue(javascript.body().contains("CaptureCastAPI") && javascript.body().contains("startCapture"), client);
        }
        // Version 3 builds URLs from args properties, as this template test path shows.
        assertTrue(TestHost.get("/api/1/describe/javascript?clientVersion=3").body().contains("url + '/api/1/templates/' + args.id + '/test'"));
    }

    /**
     * A program counts as installed when it starts with --version and exits with 0; a missing
     * executable throws IOException from start and gives false.
     */
    private static boolean installed(String program) {
        try {
            return new ProcessBuilder(program, "--version").start().waitFor() == 0;
        } catch (IOException | InterruptedException missing) {
            return false;
        }
    }

    /**
     * stderr is merged into stdout so a failure message shows all output. The output is read to
     * its end before waitFor, so the 30 second limit only counts after the stream closes.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    @Test
    void generatedPythonAndJavaScriptClientsWorkWhenRun() throws Exception {
        // Skips the test rather than failing it when either interpreter is missing.
        Assumptions.assumeTrue(installed("python3") && installed("node"), "python3 and node are needed");
        File folder = Files.createTempDirectory("clients").toFile();
        String host = "127.0.0.1:" + TestHost.port();
        // Each pair is a describe URL and the file name the generated client is saved under, all
        // in one temporary folder that Python's path and node's require read.
        for (String[] client : new String[][] {{"/api/1/describe/python", "client.py"},
                {"/api/1/describe/javascript?clientVersion=2", "client2.js"}, {"/api/2/describe/javascript?clientVersion=3", "client3.js"}}) {
            Files.writeString(new File(folder, client[1]).toPath(), TestHost.get(client[0]).body());
        }
        // print runs only inside except, so it prints only if the client without credentials
        // raised APIError; it prints the default template's title, the Python type of the
        // signed-in saved-configurations answer and the error status, expected 403 as in the
        // anonymous test.
        assertEquals("Default Template dict 403", run("python3", "-c", "import sys; sys.path.insert(0, sys.argv[1]); import client\n"
                + "api = client.CaptureCastAPI(sys.argv[2], 'admin', 'admin')\n"
                + "try: client.CaptureCastAPI(sys.argv[2]).getSavedConfigurations(None)\n"
                + "except client.APIError as error: print(api.getTemplate('default')['title'], type(api.getSavedConfigurations(None)).__name__, error.status)",
                folder.getPath(), host));
        // Version 2 clients take a host string and a node-style callback (error, result).
        assertEquals("Default Template", run("node", "-e", "const API = require(process.argv[1]); "
                + "new API(process.argv[2]).getTemplate('default', (error, template) => console.log(error || template.title))",
                new File(folder, "client2.js").getPath(), host));
        // Version 3 takes an options object, returns promises and groups methods as api.tasks and
        // api.logins; the unknown task id rejects with status 404, and then the providers are
        // listed.
        assertEquals("404 twitter,google", run("node", "-e", "const API = require(process.argv[1]); "
                + "const api = new API({host: process.argv[2], username: 'admin', password: 'admin'}); "
                + "api.tasks.getTask({id: 'none'}).catch(error => api.logins.getKnownProviders().then(names => console.log(error.status, names.join())))",
                new File(folder, "client3.js").getPath(), host));
    }

    @Test
    void generatedJavaClientSendsItsParametersEncodedWhenRun() throws Exception {
        // The generated method below updates a table of contents entry on this media package.
        String id = mediaPackage(unique("A1"));
        File folder = Files.createTempDirectory("client").toFile();
        File source = new File(folder, "CaptureCastAPI.java");
        // The v2 client is one source file; compiling it in place returns 0 on success and leaves
        // CaptureCastAPI.class beside it for the class loader.
        Files.writeString(source.toPath(), TestHost.get("/api/2/describe/java").body());
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", source.getPath()));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {folder.toURI().toURL()})) {
            // The client exists only at run time, so it is used through reflection: a constructor
            // taking host:port, a public field per group and a method per API method.
            Object api = loader.loadClass("CaptureCastAPI").getConstructor(String.class).newInstance("127.0.0.1:" + TestHost.port());
            Object group = api.getClass().getField("mediaPackages").get(api);
            Object entry = group.getClass().getMethod("updateTableOfContentsEntryForSourceIdAtTimestamp", String.class, String.class, int.class, String.class)
                    .invoke(group, id, "slides", 30, "{\"title\": \"A & B = C\"}");
            // The title with & and = survives only if the client encodes form values; unencoded,
            // the & would split the field in two.
            assertTrue(entry.toString().contains("\"title\":\"A & B = C\""), entry.toString());
        }
    }

    @Test
    void eventStreamSendsPublicEventsAndAPingComment() throws Exception {
        // Read as an InputStream because the event stream stays open; a String body handler would
        // wait for its end.
        HttpResponse<InputStream> stream = TestHost.HTTP.send(HttpRequest.newBuilder(TestHost.url(TestHost.port(), "/api/events")).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        long start = System.nanoTime();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream.body(), StandardCharsets.UTF_8));
        try {
            // Reading runs on another thread so the loop below can keep producing events. It
            // returns once both a ping line and a freeSpace line were read, or with whatever it
            // has when the stream ends or is closed.
            CompletableFuture<List<String>> read = CompletableFuture.supplyAsync(() -> {
                List<String> lines = new ArrayList<>();
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        lines.add(line);
                        if (lines.stream().anyMatch(l -> l.contains("ping")) && lines.stream().anyMatch(l -> l.contains("\"freeSpace\":"))) {
                            return lines;
                        }
                    }
                } catch (IOException closed) {
                    // the stream was closed
                }
                return lines;
            });
            // Each pass sends an internal event that must not reach the stream and refreshes the
            // environment proxy, the expected source of the DiskSpaceEvent lines, then waits up to
            // a second for the reader.
            while (!read.isDone()) {
                TestHost.facade().sendNotification("EMIT_EVENT", new CaptureSessionConstructionEvent()); // internal: not sent
                ((EnvironmentProxy) TestHost.facade().retrieveProxy(EnvironmentProxy.NAME)).refresh(); // the test host's disk is low
                try {
                    read.get(1, TimeUnit.SECONDS);
                } catch (java.util.concurrent.TimeoutException notYet) {
                    // A timeout only checks the overall 20 second limit, measured from before the
                    // reader started, and loops again.
                    assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20), "no ping within 20 s");
                }
            }
            List<String> lines = read.get();
            // In server-sent events an event: line is followed by its data: line, here JSON with a
            // numeric freeSpace.
            int event = lines.indexOf("event: DiskSpaceEvent");
            assertTrue(event >= 0 && lines.get(event + 1).matches("data: \\{.*\"freeSpace\":\\d+.*"), lines.toString());
            assertFalse(lines.stream().anyMatch(line -> line.contains("CaptureSessionConstructionEvent")));
            // Lines starting with a colon are SSE comments, which clients ignore; the ping is sent
            // as one.
            assertTrue(lines.stream().anyMatch(line -> line.startsWith(":") && line.contains("ping")), lines.toString());
        } finally {
            // Closing the body ends the reader's readLine, so the background task does not stay
            // blocked after an early failure.
            stream.body().close();
        }
    }

    @Test
    void docsPagesShowTheGroupsMethodsAndParameters() throws Exception {
        // The docs root without a slash answers 302 to the same path with one.
        HttpResponse<String> bare = TestHost.get("/api/2/docs");
        assertEquals(302, bare.statusCode());
        assertEquals("/api/2/docs/", bare.headers().firstValue("Location").get());
        HttpResponse<String> index = TestHost.get("/api/2/docs/");
        assertEquals("text/html", index.headers().firstValue("Content-Type").get());
        // Only groups of the requested version are linked: capture is listed under v1 and not v2.
        assertTrue(index.body().contains("<a href=\"/api/2/docs/logins/\">Logins</a>"), index.body());
        assertFalse(index.body().contains("/api/2/docs/capture/"));
        assertTrue(TestHost.get("/api/1/docs/capture/").body().contains("<a href=\"/api/1/docs/capture/startCapture\">startCapture</a>"));
        String method = TestHost.get("/api/2/docs/logins/updateLogin").body();
        assertTrue(method.contains("POST</b> /api/2/logins/logins/{token}") && method.contains("<td>shared</td><td>boolean</td>"), method);
        // An unknown page and a path with a .. segment both answer 404.
        assertEquals(404, TestHost.get("/api/2/docs/nothing.html").statusCode());
        assertEquals(404, TestHost.get("/api/2/docs/../index.ghtml").statusCode());
    }

    @Test
    void captureStartsPausesResumesAndStopsThroughVersion1() throws Exception {
        // These methods answer JSON booleans, so the body is the text true or false.
        assertEquals("true", call("POST", "/api/1/capture/deviceCaptureIsAvailable").body());
        assertEquals("false", call("POST", "/api/1/capture/concurrentCaptureIsEnabled").body());
        // A missing template is 400, while an unknown template or unparsable captureRequest is
        // 500.
        assertEquals(400, call("POST", "/api/1/capture/start", "title", "no template").statusCode());
        for (String[] failing : new String[][] {{"template", "none", "title", "t"}, {"captureRequest", "{not json"}}) { // answered, not left open
            assertEquals(500, call("POST", "/api/1/capture/start", failing).statusCode());
        }
        String title = unique("A4");
        try {
            String id = startCapture(title);
            assertEquals("true", call("POST", "/api/1/capture/pause").body());
            // Pausing twice, like stopping twice, answers 400 instead of repeating the change.
            assertEquals(400, call("POST", "/api/1/capture/pause").statusCode());
            assertEquals("true", call("POST", "/api/1/capture/resume").body());
            HttpResponse<String> stopped = call("POST", "/api/1/capture/stop");
            // Stop answers with the media package of the capture, the same id start returned.
            assertEquals(id, map(stopped).get("id"));
            assertEquals(400, call("POST", "/api/1/capture/stop").statusCode());
        } finally {
            stopCaptures();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void sessionsAreListedAndControlledByTheirMediaPackageThroughVersion2() throws Exception {
        String title = unique("A12");
        try {
            // The whole request is one captureRequest JSON field with the template nested as an
            // object, instead of separate template and title fields.
            HttpResponse<String> started = call("POST", "/api/1/capture/start",
                    "captureRequest", "{\"title\": \"" + title + "\", \"template\": {\"id\": \"default\"}}");
            String id = (String) map(started).get("id");
            List<Map<String, Object>> sessions = (List<Map<String, Object>>) json(TestHost.get("/api/2/sessions"));
            // Exactly one session must be listed, so no other capture may be running; it is
            // matched by its captureRequest's mediaPackageID, which equals the id start returned.
            assertEquals(List.of(id), sessions.stream().map(s -> ((Map<String, Object>) s.get("captureRequest")).get("mediaPackageID")).toList());
            assertEquals(title, ((Map<String, Object>) map(TestHost.get("/api/2/sessions/" + id)).get("captureRequest")).get("title"));
            // Each v2 control call answers a wrapper whose session holds the new state.
            assertEquals("PAUSED", ((Map<String, Object>) map(call("POST", "/api/2/sessions/" + id + "/pause")).get("session")).get("state"));
            assertEquals("CAPTURING", ((Map<String, Object>) map(call("POST", "/api/2/sessions/" + id + "/resume")).get("session")).get("state"));
            assertEquals("STOPPED", ((Map<String, Object>) map(call("POST", "/api/2/sessions/" + id + "/stop")).get("session")).get("state"));
            // After stop the session is gone: fetching it gives the body null and the list is
            // empty.
            assertEquals("null", TestHost.get("/api/2/sessions/" + id).body());
            assertEquals("[]", TestHost.get("/api/2/sessions").body());
        } finally {
            stopCaptures();
        }
    }

    @Test
    void templatesAreListedFetchedTestedAndCreatedThroughVersion1() throws Exception {
        // Templates are listed as a map keyed by template id.
        assertTrue(map(TestHost.get("/api/1/templates")).containsKey("default"));
        assertEquals("Default Template", map(TestHost.get("/api/1/templates/default")).get("title"));
        // An unknown template answers the body null rather than an error.
        assertEquals("null", TestHost.get("/api/1/templates/none").body());

        String id = unique("A5");
        // Posting to templates creates or updates by id: the first call fills the missing
        // description with an empty string, the second changes only the description and keeps the
        // title.
        Map<String, Object> created = map(call("POST", "/api/1/templates", "id", id, "title", "Created", "graph", "{\"nodes\": []}"));
        assertEquals(Map.of("id", id, "title", "Created", "description", "", "graph", Map.of("nodes", List.of())), created);
        Map<String, Object> updated = map(call("POST", "/api/1/templates", "id", id, "description", "Updated"));
        assertEquals(List.of("Created", "Updated"), List.of(updated.get("title"), updated.get("description")));
        assertEquals(updated, map(TestHost.get("/api/1/templates/" + id)));

        // Checked through the log: some record's parameters must be TEST_LECTURE_TEMPLATE followed
        // by a CaptureRequest whose template id is this one.
        assertEquals("true", call("POST", "/api/1/templates/" + id + "/test").body());
        assertTrue(TestHost.LOG.stream().anyMatch(r -> r.getParameters() != null && "TEST_LECTURE_TEMPLATE".equals(r.getParameters()[0])
                && id.equals(((CaptureRequest) r.getParameters()[1]).getTemplate().getID())));
        // Testing an unknown template answers false.
        assertEquals("false", call("POST", "/api/1/templates/none/test").body());
    }

    @Test
    @SuppressWarnings("unchecked")
    void mediaPackagesAreListedFetchedAttachedToAndDeletedThroughVersion1() throws Exception {
        String title = unique("A6");
        String id = mediaPackage(title);
        // perPage=1 returns only the package just created, so packages are listed newest first.
        Map<String, Object> newest = map(TestHost.get("/api/1/mediaPackages?perPage=1"));
        assertEquals(id, ((List<Map<String, Object>>) newest.get("packages")).get(0).get("id"));
        assertEquals(title, map(TestHost.get("/api/1/mediaPackages/" + id)).get("title"));

        // An output is stored under the key in the path and echoed as the same JSON text; the
        // package then shows it under outputs.room.
        String element = "{\"type\":\"Metadata\",\"key\":\"room\",\"value\":\"101\"}";
        assertEquals(element, call("POST", "/api/1/mediaPackages/" + id + "/outputs/room", "element", element).body());
        assertEquals(Map.of("type", "Metadata", "key", "room", "value", "101"),
                ((Map<String, Object>) map(TestHost.get("/api/1/mediaPackages/" + id)).get("outputs")).get("room"));
        assertEquals(404, call("POST", "/api/1/mediaPackages/none/outputs/room", "element", element).statusCode());

        // Deletion is served under version 1.1; a second delete of the same id answers 404.
        assertEquals("true", call("DELETE", "/api/1.1/mediaPackages/" + id).body());
        assertEquals(404, TestHost.get("/api/1/mediaPackages/" + id).statusCode());
        assertEquals(404, call("DELETE", "/api/1.1/mediaPackages/" + id).statusCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    void publishingConfigurationsAreTestedSavedUpdatedDeletedAndUsed() throws Exception {
        String title = unique("A7");
        // The unique title lets this test's saved configuration be picked from the list; the only
        // call before that lookup is the test call, so a passing test saves the configuration.
        String config = "{\"title\": \"" + title + "\", \"login\": \"lecturer\"}";
        Map<String, Object> passed = map(call("POST", "/api/1/publishing/test", "publishRequest", "{\"id\": \"" + PUBLISHER + "\", \"config\": " + config + "}"));
        assertEquals("PASS", passed.get("type"));
        Map<String, Object> failed = map(call("POST", "/api/1/publishing/test", "publishRequest", "{\"id\": \"" + PUBLISHER + "\", \"config\": {}}"));
        // An empty config fails with the missing fields named in order.
        assertEquals(List.of("FAIL", "Missing title, login"), List.of(failed.get("type"), failed.get("message")));

        // Saved configurations need a user, here Basic credentials; filtered by publisher id the
        // answer is a list, unfiltered it is a map from publisher id to lists.
        List<Map<String, Object>> saved = (List<Map<String, Object>>) json(call("GET", "/api/1/publishing/configurations?id=" + PUBLISHER, "Authorization", ADMIN));
        Map<String, Object> mine = saved.stream().filter(c -> title.equals(((Map<String, Object>) c.get("config")).get("title"))).findFirst().get();
        // A saved configuration is addressed by publisher id and its timestamp.
        String path = "/api/1/publishing/configurations/" + PUBLISHER + "/" + mine.get("timestamp");
        assertTrue(((List<Object>) map(call("GET", "/api/1/publishing/configurations", "Authorization", ADMIN)).get(PUBLISHER)).contains(mine));
        Map<String, Object> updated = map(call("POST", path, "Authorization", ADMIN, "config", "{\"title\": \"" + title + "!\", \"login\": \"lecturer\"}"));
        assertEquals(title + "!", ((Map<String, Object>) updated.get("config")).get("title"));
        // An update missing the login answers false rather than an error; delete answers true
        // once, then false.
        assertEquals("false", call("POST", path, "Authorization", ADMIN, "config", "{\"title\": \"no login\"}").body());
        assertEquals("true", call("DELETE", path, "Authorization", ADMIN).body());
        assertEquals("false", call("DELETE", path, "Authorization", ADMIN).body());

        String publish = "{\"id\": \"" + PUBLISHER + "\", \"config\": ";
        // mp1 exists in the host, so publishing to it succeeds; failures answer success false with
        // a message.
        assertEquals(true, map(call("POST", "/api/1/mediaPackages/mp1/publish", "publishRequest", publish + config + "}")).get("success"));
        assertEquals(Map.of("success", false, "message", "No such media package: none"),
                map(call("POST", "/api/1/mediaPackages/none/publish", "publishRequest", publish + config + "}")));
        assertEquals(Map.of("success", false, "message", "Missing title, login"),
                map(call("POST", "/api/1/mediaPackages/mp1/publish", "publishRequest", publish + "{}}")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void loginsAreCreatedFinalizedListedUpdatedValidatedAndDeletedThroughVersion2() throws Exception {
        // The known providers, in the host's order.
        assertEquals(List.of("twitter", "google"), json(TestHost.get("/api/2/logins/providers")));
        String back = "http://127.0.0.1:" + TestHost.port() + "/back";
        // Creating a login redirects to the provider's authorize page, with the finalize URL to
        // come back to passed inside it, URL-encoded.
        String create = TestHost.get("/api/2/logins/new/create?provider=twitter&returnUrl=" + encode(back)).headers().firstValue("Location").get();
        assertTrue(create.contains("/oauth-provider/twitter/authorize?oauth_token=") && create.contains(encode("/api/2/logins/new/finalize?provider=twitter")), create);
        // source=portal redirects to the portal's create page with a portal token instead; an
        // unknown source answers 400.
        String portal = TestHost.get("/api/2/logins/new/create?source=portal&provider=google&returnUrl=" + encode(back)).headers().firstValue("Location").get();
        assertTrue(portal.startsWith("http://127.0.0.1:8888/portal/login/create/google?returnUrl=") && portal.endsWith("&token=portal-token"), portal);
        assertEquals(400, TestHost.get("/api/2/logins/new/create?source=elsewhere&provider=google").statusCode());
        // A provider error is passed back to returnUrl as error=denied, but only when returnUrl is
        // on this host.
        assertEquals(back + "?error=denied", TestHost.get("/api/2/logins/new/finalize?provider=google&error=denied&returnUrl=" + encode(back))
                .headers().firstValue("Location").get());
        assertEquals(400, TestHost.get("/api/2/logins/new/finalize?provider=google&error=denied&returnUrl=" + encode("http://client.example/back"))
                .statusCode()); // another host gets no login

        // Finalizing with a token and verifier redirects to returnUrl with token, provider and
        // source; the token is cut from between token= and the first &.
        String finalized = TestHost.get("/api/2/logins/new/finalize?provider=twitter&oauth_token=" + unique("A8") + "&oauth_verifier=v&returnUrl=" + encode(back))
                .headers().firstValue("Location").get();
        assertTrue(finalized.startsWith(back + "?token=") && finalized.endsWith("&provider=twitter&source=local"), finalized);
        String token = finalized.substring((back + "?token=").length(), finalized.indexOf('&'));
        String path = "/api/2/logins/logins/" + token;
        // reload lists logins with their label and a token object holding the token string.
        assertTrue(((List<Map<String, Object>>) json(TestHost.get("/api/2/logins/reload"))).stream().anyMatch(l -> "twitter account".equals(l.get("label"))
                && token.equals(((Map<String, Object>) l.get("token")).get("token"))));
        assertEquals(true, map(TestHost.get(path)).get("valid"));

        // Changing a login needs a signed-in user; shared=TRUE is parsed as boolean true and shows
        // as tiedToPortalToken.
        String cookie = signIn();
        Map<String, Object> updated = map(call("POST", path, "Cookie", cookie, "label", "Renamed", "shared", "TRUE"));
        assertEquals(List.of("Renamed", true), List.of(updated.get("label"), updated.get("tiedToPortalToken")));
        assertEquals("Renamed", map(call("POST", path + "/validate", "Cookie", cookie)).get("label"));
        // Delete answers the removed login; afterwards fetching gives 404 and deleting again
        // answers null.
        assertEquals("Renamed", map(call("DELETE", path, "Cookie", cookie)).get("label"));
        assertEquals(404, TestHost.get(path).statusCode());
        assertEquals("null", call("DELETE", path, "Cookie", cookie).body());
    }

    @Test
    @SuppressWarnings("unchecked")
    void tableOfContentsEntriesAreReadUpdatedAndDeletedThroughVersion2() throws Exception {
        String id = mediaPackage(unique("A9"));
        String toc = "/api/2/mediaPackages/" + id + "/tableOfContents";
        assertEquals(id, ((List<Map<String, Object>>) map(TestHost.get("/api/2/mediaPackages?perPage=1")).get("packages")).get(0).get("id"));
        assertEquals(id, map(TestHost.get("/api/2/mediaPackages/" + id)).get("id"));
        assertEquals(List.of(), map(TestHost.get(toc)).get("entries"));

        // Entries are posted at source/seconds: 30 becomes a Timestamp of 30000 millis.
        Map<String, Object> added = map(call("POST", toc + "/slides/30", "entry", "{\"title\": \"Slide 1\"}"));
        assertEquals(Map.of("type", "TableOfContents.Entry", "sourceID", "slides", "title", "Slide 1", "timestamp", Map.of("type", "Timestamp", "millis", 30000)), added);
        call("POST", toc + "/slides/90", "entry", "{\"title\": \"Slide 2\"}");
        // Posting the same source and second again replaces that entry instead of adding one, so
        // slides holds two entries, at 30 then at 90.
        call("POST", toc + "/slides/30", "entry", "{\"title\": \"Slide 1 again\"}");
        call("POST", toc + "/camera/30", "entry", "{\"title\": \"Camera\"}");
        List<Map<String, Object>> slides = (List<Map<String, Object>>) map(TestHost.get(toc + "/slides")).get("entries");
        assertEquals(List.of("Slide 1 again", "Slide 2"), slides.stream().map(e -> e.get("title")).toList());
        assertEquals("Camera", map(TestHost.get(toc + "/camera/30")).get("title"));
        // A body that is not an entry answers 400, unlike the 500 of a broken template graph.
        assertEquals(400, call("POST", toc + "/slides/60", "entry", "[not an entry").statusCode());

        assertEquals("true", call("DELETE", toc + "/slides/30").body());
        assertEquals(404, TestHost.get(toc + "/slides/30").statusCode());
        // A second delete answers 404 with body false; two entries remain, slides at 90 and camera
        // at 30.
        HttpResponse<String> again = call("DELETE", toc + "/slides/30");
        assertEquals(List.of(404, "false"), List.of(again.statusCode(), again.body()));
        assertEquals(2, ((List<Object>) map(TestHost.get(toc)).get("entries")).size());

        String element = "{\"type\":\"Metadata\",\"key\":\"room\",\"value\":\"101\"}";
        assertEquals(element, call("POST", "/api/2/mediaPackages/" + id + "/outputs/room", "element", element).body());
        // In v2 an unknown package answers null for outputs, where v1 answered 404.
        assertEquals("null", call("POST", "/api/2/mediaPackages/none/outputs/room", "element", element).body());
    }

    @Test
    @SuppressWarnings("unchecked")
    void tasksAreListedFetchedAndCancelledThroughVersion2() throws Exception {
        // The task is added straight to the proxy's queue list so the API has a known task to
        // list, fetch and cancel.
        String id = unique("A10");
        ((TaskQueueProxy) TestHost.facade().retrieveProxy(TaskQueueProxy.NAME)).getQueuedTasks().add(new Task(id, "Encode", "mp1", new Date(1000)));
        Map<String, Object> tasks = map(TestHost.get("/api/2/tasks?perPage=100"));
        assertTrue(((List<Map<String, Object>>) ((Map<String, Object>) tasks.get("queue")).get("tasks")).stream().anyMatch(t -> id.equals(t.get("id"))));
        assertTrue(tasks.get("running") instanceof List);
        Map<String, Object> task = map(TestHost.get("/api/2/tasks/" + id));
        // creationDate is written as epoch millis, here the 1000 given to Date.
        assertEquals(List.of("Task", 1000, "mp1"), List.of(task.get("type"), task.get("creationDate"), task.get("mediaPackageId")));
        assertEquals("true", call("DELETE", "/api/2/tasks/" + id).body());
        assertEquals(404, TestHost.get("/api/2/tasks/" + id).statusCode());
        // Once cancelled, both fetching and cancelling again answer 404.
        assertEquals(404, call("DELETE", "/api/2/tasks/" + id).statusCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    void apiKeysAreListedAddedAndRemovedThroughVersion2() throws Exception {
        // Each POST creates a new, distinct key; delete answers true once, then false.
        Object first = map(call("POST", "/api/2/api/keys")).get("key");
        Object second = map(call("POST", "/api/2/api/keys")).get("key");
        assertTrue(first instanceof String && !first.equals(second), first + " " + second);
        assertEquals("true", call("DELETE", "/api/2/api/keys/" + first).body());
        assertEquals("false", call("DELETE", "/api/2/api/keys/" + first).body());
        List<Object> keys = ((List<Map<String, Object>>) json(TestHost.get("/api/2/api/keys"))).stream().map(k -> k.get("key")).toList();
        assertTrue(keys.contains(second) && !keys.contains(first), keys.toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    void methodsRequiringAUserAcceptWebSessionsAndBasicUsersAndErrorsAnswerWithTheirStatus() throws Exception {
        // The saved configurations listing needs a user; anonymously it answers 403 with a
        // ForbiddenException error naming the method.
        String saved = "/api/1/publishing/configurations";
        HttpResponse<String> anonymous = TestHost.get(saved);
        assertEquals(403, anonymous.statusCode());
        assertEquals(Map.of("type", "ForbiddenException", "message", "Access to 'getSavedConfigurations' is forbidden for non-authenticated user"),
                map(anonymous).get("error"));
        String wrong = "Basic " + Base64.getEncoder().encodeToString("admin:wrong".getBytes());
        assertEquals(403, call("GET", saved, "Authorization", wrong).statusCode());
        // A viewer account is enough, and a signed-in web session works as well as Basic
        // credentials.
        assertEquals(200, call("GET", saved, "Authorization", "Basic " + Base64.getEncoder().encodeToString("viewer:viewer".getBytes())).statusCode());
        assertEquals(200, call("GET", saved, "Cookie", signIn()).statusCode());
        // The password a:b holds a colon: the Basic value name:a:b must be split at the first
        // colon only for the password to match.
        String colon = unique("A13");
        ((UserProxy) TestHost.facade().retrieveProxy(UserProxy.NAME)).getUsers().add(new UserVO(colon, "a:b", List.of(User.Role.VIEWER)));
        assertEquals(200, call("GET", saved, "Authorization", "Basic " + Base64.getEncoder().encodeToString((colon + ":a:b").getBytes())).statusCode());
        assertEquals(200, TestHost.get("/api/1/templates").statusCode()); // no user needed

        // preview does not exist in version 1.1; the 404 error carries a NotFoundException as its
        // cause.
        HttpResponse<String> notFound = TestHost.get("/api/1.1/capture/preview");
        assertEquals(404, notFound.statusCode());
        assertEquals("NotFoundException", ((Map<String, Object>) ((Map<String, Object>) map(notFound).get("error")).get("cause")).get("type"));
        // Unparsable JSON in a template graph answers 500, with an error text naming Jackson's
        // JsonParseException.
        HttpResponse<String> failed = call("POST", "/api/1/templates", "id", unique("A13"), "graph", "{not json");
        assertEquals(500, failed.statusCode());
        assertTrue(map(failed).get("error").toString().contains("JsonParseException"), failed.body());
    }

    @Test
    @SuppressWarnings("unchecked")
    void versionsAreRoutedByUriOrHeaderToTheHighestMatchingMinorVersion() throws Exception {
        // /api/1 picks the highest minor version, 1.1, which has this method; 1.0 and 2 answer
        // 404.
        String available = "capture/deviceCaptureIsAvailable"; // a method of version 1.1
        assertEquals("true", call("POST", "/api/1/" + available).body());
        assertEquals("true", call("POST", "/api/1.1/" + available).body());
        assertEquals(404, call("POST", "/api/1.0/" + available).statusCode());
        assertEquals(404, call("POST", "/api/2/" + available).statusCode());
        // Without a version in the URI, the api-version header picks the version the same way.
        assertEquals("true", call("POST", "/api/" + available, "api-version", "1.1").body());
        assertEquals(404, call("POST", "/api/" + available, "api-version", "1.0").statusCode());
        assertEquals("true", call("POST", "/api/" + available).body()); // no version: every method
        // The 1.0 description lists startCapture but no isDeviceCaptureAvailable.
        Map<String, Object> methods = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) map(TestHost.get("/api/1.0/describe/json"))
                .get("groups")).get("capture")).get("methods");
        assertTrue(methods.containsKey("startCapture") && !methods.containsKey("isDeviceCaptureAvailable"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void pagesAreKeptWithinTheirBoundsAndParametersAreParsedByType() throws Exception {
        // A page past the end is clamped to the last zero-based page: with T packages and perPage
        // 1, page T+5 becomes T-1 of T pages holding one package; a negative page becomes 0.
        int total = (Integer) map(TestHost.get("/api/1/mediaPackages")).get("total");
        Map<String, Object> beyond = map(TestHost.get("/api/1/mediaPackages?page=" + (total + 5) + "&perPage=1"));
        assertEquals(List.of(total - 1, total, 1), List.of(beyond.get("page"), beyond.get("pages"), ((List<Object>) beyond.get("packages")).size()));
        assertEquals(0, map(TestHost.get("/api/1/mediaPackages?page=-2&perPage=1")).get("page"));
        assertEquals(Math.min(total, 50), ((List<Object>) map(TestHost.get("/api/1/mediaPackages")).get("packages")).size()); // default perPage 50

        // The task queue echoes page 99 as asked, with one page per task at perPage 1, and returns
        // a task whenever any exist.
        Map<String, Object> queue = (Map<String, Object>) map(TestHost.get("/api/2/tasks?page=99&perPage=1")).get("queue");
        int tasks = (Integer) queue.get("total");
        assertEquals(List.of(99, tasks, Math.min(tasks, 1)), List.of(queue.get("page"), queue.get("pages"), ((List<Object>) queue.get("tasks")).size()));

        // A page that is not a number is not treated as bad input: parsing fails and answers 500
        // with NumberFormatException.
        HttpResponse<String> notANumber = TestHost.get("/api/1/mediaPackages?page=first");
        assertEquals(500, notANumber.statusCode());
        assertEquals("NumberFormatException", ((Map<String, Object>) map(notANumber).get("error")).get("type"));
    }

    @Test
    void configurationScriptRunsAtStartWithRequireBuilderAndLogger() throws Exception {
        // Makes sure the host, and with it the configuration script, has started before the log is
        // searched; the script logs each group with its registered version.
        TestHost.facade();
        assertTrue(TestHost.LOG.stream().anyMatch(r -> r.getMessage().equals("configurationApi.js: API groups capture 1, logins 2, "
                + "mediaPackages 2, tasks 2, api 2.0, sessions 2.0; host facade ready")));
    }
}
