package com.obmevan.agents.hardware.web.vos;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.handler.AbstractResourceHandler;

/**
 * Reads a webbit request (path, query, form and multipart fields, uploaded files) and serves files.
 */
public class RequestResponseHelper {

    /**
     * Accepts the boundary quoted or bare, ending at a quote or semicolon: 'boundary="abc"; x'
     * gives abc.
     */
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    /**
     * The word boundary keeps this from matching the "name=" inside "filename=".
     */
    private static final Pattern NAME = Pattern.compile("(?i)\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)\\bfilename=\"([^\"]*)\"");

    private final HttpRequest _request;
    private final HttpResponse _response;
    /**
     * The system temp folder is used unless uploadDirectory() is called before uploadedFiles().
     */
    private File _uploadDirectory = new File(System.getProperty("java.io.tmpdir"));
    private byte[] _body;
    private List<Part> _parts;
    private Map<String, File> _files;

    public RequestResponseHelper(HttpRequest request, HttpResponse response) {
        _request = request;
        _response = response;
    }

    /** The request path without the query string (not decoded). */
    public String uri() {
        String uri = _request.uri();
        int query = uri.indexOf('?');
        return query < 0 ? uri : uri.substring(0, query);
    }

    /** The query fields, then the url-encoded or multipart form fields; a repeated field keeps its first value. */
    public RequestParameters parameters() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : _request.queryParamKeys()) {
            values.put(key, Strings.nullToEmpty(_request.queryParam(key)));
        }
        // Form fields are read only for url-encoded bodies. putIfAbsent lets a query field win
        // over a form field of the same name.
        if (contentType().toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            for (String key : _request.postParamKeys()) {
                values.putIfAbsent(key, Strings.nullToEmpty(_request.postParam(key)));
            }
        }
        for (Part part : parts()) {
            if (part._fileName == null) {
                // Plain multipart fields are decoded as UTF-8 from their byte range in the body.
                values.putIfAbsent(part._name, new String(_body, part._from, part._to - part._from, StandardCharsets.UTF_8));
            }
        }
        return new RequestParameters(values);
    }

    public RequestResponseHelper uploadDirectory(File directory) {
        _uploadDirectory = directory;
        return this;
    }

    /** The multipart file parts, each stored under its original name in a new folder of the upload directory, by field name. */
    public Map<String, File> uploadedFiles() {
        // Files are written once per helper; later calls return the same map.
        if (_files != null) {
            return _files;
        }
        _files = new LinkedHashMap<>();
        for (Part part : parts()) {
            if (Strings.isNullOrEmpty(part._fileName)) {
                continue;
            }
            // Backslashes become slashes first, so "C:\dir\a.png" gives "a.png".
            String name = new File(part._fileName.replace('\\', '/')).getName(); // drop a client-side path
            // A UUID folder per file lets equal names coexist under the original name. Names made
            // only of dots, such as "..", become "upload".
            File file = new File(new File(_uploadDirectory, UUID.randomUUID().toString()), name.matches("\\.*") ? "upload" : name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(_body, part._from, part._to - part._from);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // several files under one field name keep their order: name, name[1], name[2], ...
            _files.put(_files.containsKey(part._name)
                    ? part._name + "[" + (_files.keySet().stream().filter(key -> key.startsWith(part._name + "[")).count() + 1) + "]" : part._name, file);
        }
        return _files;
    }

    /** Answers with the file's bytes and its Content-Type (unless the caller set one), and ends the response. */
    public void serve(File file) throws IOException {
        // A Content-Type set by the caller is kept. Otherwise the type comes from webbit's table
        // by extension, then the JDK guess by name, then application/octet-stream.
        if (!_response.containsHeader("Content-Type")) {
            String name = file.getName();
            String type = AbstractResourceHandler.DEFAULT_MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            if (type == null) {
                type = URLConnection.guessContentTypeFromName(name);
            }
            _response.header("Content-Type", type == null ? "application/octet-stream" : type);
        }
        _response.content(Files.readAllBytes(file.toPath())).end();
    }

    /** The Host header without the port. */
    public String hostname() {
        String host = Strings.nullToEmpty(_request.header("Host"));
        // "[::1]:8888" gives "[::1]", and "h:8888" gives "h".
        if (host.startsWith("[")) { // IPv6 literal
            return host.substring(0, host.indexOf(']') + 1);
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    /** The relative path from the request path back to the site root: "." for /x, "../.." for /a/b/c. */
    public String getRelativeRoot() {
        // This counts slashes minus one, so "/a/b/" counts as three levels deep.
        int depth = uri().replaceAll("[^/]", "").length() - 1;
        return depth <= 0 ? "." : String.join("/", Collections.nCopies(depth, ".."));
    }

    private String contentType() {
        return Strings.nullToEmpty(_request.header("Content-Type"));
    }

    /** Splits a multipart/form-data body into parts (parsed once). */
    private List<Part> parts() {
        if (_parts != null) {
            return _parts;
        }
        _parts = new ArrayList<>();
        Matcher boundary = BOUNDARY.matcher(contentType());
        if (!contentType().toLowerCase(Locale.ROOT).startsWith("multipart/form-data") || !boundary.find()) {
            return _parts;
        }
        _body = _request.bodyAsBytes();
        // ISO-8859-1 turns each character of the boundary into exactly one byte.
        byte[] delimiter = ("\r\n--" + boundary.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        // start points at the first "--boundary", and end is just past it.
        int start = indexOf(_body, delimiter, 2, 0); // the first boundary has no CRLF before it
        int end = start < 0 ? -1 : start + delimiter.length - 2;
        // Stops at the "--" that closes the last delimiter, or when the body runs out.
        while (end >= 0 && end + 2 <= _body.length && !(_body[end] == '-' && _body[end + 1] == '-')) {
            int headersEnd = indexOf(_body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0, end);
            // The CRLF before the next delimiter belongs to that delimiter, so it is not part of
            // the content.
            int next = headersEnd < 0 ? -1 : indexOf(_body, delimiter, 0, headersEnd + 4);
            // A truncated body stops parsing here, and the parts found so far are kept.
            if (next < 0) {
                break;
            }
            String headers = new String(_body, end, headersEnd - end, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILENAME.matcher(headers);
            // A missing name gives "", and a missing filename gives null for a plain field. A
            // filename of "" appears in neither parameters() nor uploadedFiles().
            _parts.add(new Part(name.find() ? name.group(1) : "", fileName.find() ? fileName.group(1) : null, headersEnd + 4, next));
            end = next + delimiter.length;
        }
        return _parts;
    }

    /** The index of pattern[offset..] in data at or after from, or -1. */
    private static int indexOf(byte[] data, byte[] pattern, int offset, int from) {
        outer:
        for (int i = from; i <= data.length - (pattern.length - offset); i++) {
            for (int j = offset; j < pattern.length; j++) {
                if (data[i + j - offset] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A multipart part: field name, file name (null for a plain field) and its content range in the body. */
    private static class Part {
        private final String _name;
        private final String _fileName;
        private final int _from;
        private final int _to;

        Part(String name, String fileName, int from, int to) {
            _name = name;
            _fileName = fileName;
            _from = from;
            _to = to;
        }
    }
}
