/*
 * Generates the source text of a standalone Java HTTP client for the API that an APIBuilder
 * describes at one version. describe first appends a fixed header holding the client class, its
 * host, serializer and timeout fields. It then adds one inner class per public group, with one
 * method per API method, followed by fixed support classes for results, path navigation,
 * serialization, exceptions and HTTP calls. For each API method, describe calls encodeSignature
 * for the declaration, encodeData for the request map and encodeURL for the target address, and
 * encodeData calls encodeArgument for each parameter. JavaFormat holds no instance state, so its
 * public methods may be called in any order.
 */
package com.obmevan.agents.hardware.api.vos.formats;

import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIGroup;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIMethod;
import com.obmevan.agents.hardware.api.vos.APIBuilder.APIParameter;
import com.obmevan.agents.hardware.api.vos.APIDescriptionFormat;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Map;

/**
 * Implements APIDescriptionFormat by returning Java source as plain text, built from the names,
 * types, URIs and HTTP verbs the APIBuilder reports for the chosen version.
 */
public class JavaFormat implements APIDescriptionFormat
{
    /**
     * Holds the keys that describe looks up in its options map.
     */
    private static class Options
    {
        /**
         * Key whose String value names the generated client class; when it is absent, CLASS_NAME
         * below is used.
         */
        public static final String CLASS_NAME = "className";
    }

    /**
     * Fallback client class name, used when the options map has no className entry or maps it to
     * null.
     */
    private static final String CLASS_NAME = "CaptureCastAPI";

    /**
     * Plain text fits because describe returns Java source code as a string, not a compiled class.
     */
    @Override
    public String contentType()
    {
        return "text/plain";
    }

    /**
     * Builds the whole client in one pass and in a fixed order: imports, class header, one field
     * and inner class per public group, then APIResult, APIException, Navigator, Serializer, the
     * HTTP helpers and the closing brace. The host is pasted without escaping into the string
     * literal of the emitted no-argument constructor, so it must hold no quote or backslash for
     * the output to compile. The options map is read directly and so must not be null.
     */
    @Override
    public String describe (final APIBuilder descriptor, final Version version, final String host, final Map<String,Object> options)
    {
        // Every piece of output goes into this one builder, which is returned only at the end. The
        // emitted header sets a 30-second timeout, stored as 30000 milliseconds, and installs a
        // Serializer.Default. That serializer loads the org.codehaus.jackson ObjectMapper by
        // reflection on first use; if the class is absent, serialize falls back to toString and
        // deserialize returns the text unchanged, and the lookup is retried on each call.
        // Otherwise deserialize picks the target type from the text: a leading "[" gives List, a
        // leading quote gives String, true or false in any case gives Boolean, and anything else
        // gives Object.
        final StringBuilder result = new StringBuilder();
        // A className option overrides the default. Its value is cast to String, so a non-String
        // value fails here with ClassCastException. The resolved name appears in the class header,
        // in both constructors and in the qualified APIException references inside APIResult.
        final String apiClassName = (String)MoreObjects.firstNonNull(options.get(Options.CLASS_NAME), CLASS_NAME);

        /**
         * Imports
         */
        result.append("import java.io.BufferedReader;\r\n")
              .append("import java.io.IOException;\r\n")
              .append("import java.io.InputStream;\r\n")
              .append("import java.io.InputStreamReader;\r\n")
              .append("import java.io.OutputStream;\r\n")
              .append("import java.net.HttpURLConnection;\r\n")
              .append("import java.net.URL;\r\n")
              .append("import java.net.URLEncoder;\r\n")
              .append("import java.util.LinkedHashMap;\r\n")
              .append("import java.util.Map;\r\n")
              .append("import java.util.List;\r\n")
              .append("import java.util.regex.Matcher;\r\n")
              .append("import java.util.regex.Pattern;\r\n")
              .append("import java.util.Arrays;\r\n")
              .append("import java.util.ArrayList;\r\n")
              .append("import java.util.Collection;\r\n")
              .append("import java.util.Collections;\r\n")
              .append("import java.util.concurrent.TimeUnit;\r\n")
              .append("import java.lang.reflect.Method;\r\n\r\n");

        /**
         * Class definition
         */
        result.append("public class ").append(apiClassName).append(" \r\n")
              .append("{\r\n")
              .append("    private String _host;\r\n")
              .append("    private Serializer _serializer;\r\n")
              .append("    private int _timeout = (int)TimeUnit.SECONDS.toMillis(30);\r\n")
              .append("    public ").append(apiClassName).append(" () {this(\"").append(host).append("\");}\r\n")
              .append("    public ").append(apiClassName).append(" (final String $host)\r\n")
              .append("    {\r\n")
              .append("        _host = $host;\r\n")
              .append("        _serializer = new Serializer.Default();\r\n")
              .append("    }\r\n")
              .append("    public void setSerializer (final Serializer $serializer)\r\n")
              .append("    {\r\n")
              .append("        _serializer = $serializer;\r\n")
              .append("    }\r\n")
              .append("    public void setTimeout (final int $timeout)\r\n")
              .append("    {\r\n")
              .append("        _timeout= $timeout;\r\n")
              .append("    }\r\n\r\n");

        // Only the public groups of the requested version are emitted. Each group becomes an
        // instance field named exactly like the group plus an inner class with the capitalised
        // name, so callers write client.group.method(...).
        for (final APIGroup group : descriptor.getPublicGroupsOfVersion(version))
        {
            // Only the first character is capitalised: a group named "cameraSettings" yields the
            // class CameraSettings while the field stays cameraSettings. An empty group name makes
            // substring(0, 1) throw StringIndexOutOfBoundsException.
            final String className = group.getName().substring(0, 1).toUpperCase() + group.getName().substring(1);

            // The field is initialised with new ClassName(). Because the emitted inner class is
            // not static, each group object belongs to one client instance, and its methods read
            // that instance's _host, _serializer and _timeout.
            result.append("    public final ").append(className).append(" ").append(group.getName()).append(" = new ").append(className).append("();\r\n");

            // Opens the group's inner class, which is closed once all of the group's methods have
            // been appended.
            result.append("    public class ").append(className).append("\r\n")
                  .append("    {\r\n");

            // Each API method of the group becomes one client method whose body builds the data
            // map and makes exactly one HTTP call.
            for (final APIMethod method : group.getMethods())
            {
                // Only request parameters go into the data map, while the signature declares every
                // parameter and encodeURL substitutes the URL parameters. Whether a value travels
                // in the path, in the query or body, or in both therefore depends on which lists
                // the APIBuilder puts it in.
                final List<APIParameter> requestParameters = method.getRequestParameters();
                
                // Emits the method body: the data map from encodeData, then one call to the helper
                // named by the lower-cased verb, so GET becomes get(url, data). Helpers are
                // emitted only for GET, POST, PUT and DELETE, so the verb must be one of these for
                // the output to compile. get puts the query string after "?", while post, put and
                // delete send it as a form-encoded UTF-8 body. All four set the Host header and
                // both timeouts, join response lines with \n, trim the result, wrap any failure in
                // APIException and pass the text to APIResult.
                result.append("        ").append(encodeSignature(method)).append("\r\n")
                      .append("        {\r\n")
                      .append(encodeData(requestParameters)).append("\r\n")
                      .append("            return new APIResult(").append(method.getMethod().toLowerCase()).append("(").append(encodeURL(group, method)).append(",").append("data").append("));\r\n")
                      .append("        }\r\n")
                      .append("    \r\n");
            }

            result.append("    }\r\n\r\n");
        }

        /**
         * return class
         */
        result.append("    public class APIResult\n")
              .append("    {\n")
              .append("        private String _stringBody;\n")
              .append("        private Object _parsedBody;\n")
              .append("        APIResult (final String $body)\n")
              .append("        {\n")
              .append("            _stringBody = $body;\n")
              .append("            try\n")
              .append("            {\n")
              .append("                _parsedBody = _serializer.deserialize($body);\n")
              .append("            }\n")
              .append("            catch (final Exception $exception)\n")
              .append("            {\n")
              .append("                throw new ").append(apiClassName).append(".APIException(\"Problem deserializing data: \" + $exception.getLocalizedMessage(), $exception);\n")
              .append("            }\n")
              .append("        }\n")
              .append("        APIResult (final String $body, final Object $parsedBody) { _stringBody = $body; _parsedBody = $parsedBody;};\n")
              .append("        public Object get () {return _parsedBody;}\n")
              .append("        public APIResult get (final String $key) {return get($key, null);}\n")
              .append("        public APIResult get (final String $key, final Object $default)\n")
              .append("        {\n")
              .append("            final Object object = new Navigator(get()).navigate($key, $default);\n")
              .append("            try\n")
              .append("            {\n")
              .append("                return new APIResult(object != null ? _serializer.serialize(object) : \"null\", object);\n")
              .append("            }\n")
              .append("            catch (final Exception $exception)\n")
              .append("            {\n")
              .append("                throw new ").append(apiClassName).append(".APIException(\"Problem serializing data: \" + $exception.getLocalizedMessage(), $exception);\n")
              .append("            }\r\n")
              .append("        }\n")
              .append("        public APIResult get (final int $key) {return get(String.valueOf($key));}\n")
              .append("        public APIResult get (final int $key, final Object $default) {return get(String.valueOf($key), $default);}\n")
              .append("        public List<?> keys ()\n")
              .append("        {\n")
              .append("            if (_parsedBody instanceof Map)\n")
              .append("            {\n")
              .append("                return Collections.unmodifiableList(new ArrayList<String>(((Map)_parsedBody).keySet()));\n")
              .append("            }\n")
              .append("            else if(_parsedBody instanceof Collection)\n")
              .append("            {\n")
              .append("                final List<Integer> keys = new ArrayList<Integer>();\n")
              .append("                for (int i = 0; i < ((Collection)_parsedBody).size(); i++)\n")
              .append("                {\n")
              .append("                    keys.add(i);\n")
              .append("                }\n")
              .append("                return Collections.unmodifiableList(keys);\n")
              .append("            }\n")
              .append("            else\n")
              .append("            {\n")
              .append("                return Collections.EMPTY_LIST;\n")
              .append("            }\n")
              .append("        }\n")
              .append("        public List<APIResult> values ()\n")
              .append("        {\n")
              .append("            final List<APIResult> values = new ArrayList<APIResult>();\n")
              .append("            for (final Object key : keys())\n")
              .append("            {\n")
              .append("                values.add(get(key.toString()));\n")
              .append("            }\n")
              .append("            return Collections.unmodifiableList(values);\n")
              .append("        }\n")
              .append("        public double toDouble () {return _parsedBody instanceof Number ? ((Number)_parsedBody).doubleValue() : Double.parseDouble(_parsedBody.toString());}\n")
              .append("        public int toInt () {return _parsedBody instanceof Number ? ((Number)_parsedBody).intValue() : Integer.parseInt(_parsedBody.toString());}\n")
              .append("        public long toLong () {return _parsedBody instanceof Number ? ((Number)_parsedBody).longValue() : Long.parseLong(_parsedBody.toString());}\n")
              .append("        public String toString () {return String.valueOf(_parsedBody);}\n")
              .append("        public String toUnparsedString () {return _stringBody;}\n")
              .append("    }\r\n\r\n");

        /**
         * API Exception Class
         */
        result.append("    public static class APIException extends RuntimeException\n")
              .append("    {\n")
              .append("        APIException (final String $message) {super($message);}\n")
              .append("        APIException (final Throwable $cause) {super($cause);}\n")
              .append("        APIException (final String $message, final Throwable $cause) {super($message, $cause);}\n")
              .append("    }\r\n\r\n");

        /**
         * Navigator Class
         */
        result.append("    private static class Navigator\r\n")
              .append("    {\r\n")
              .append("        private Object _subject;\r\n")
              .append("        public Navigator (final Object $subject) {_subject = $subject;}\r\n")
              .append("        public Object navigate (final String $path) {return navigate($path, null);}\r\n")
              .append("        public <VALUE> VALUE navigate (final String $path, final VALUE $default)\r\n")
              .append("        {\r\n")
              .append("            final List<String> pathparts = parseNavString($path);\r\n")
              .append("            Object subject = _subject;\r\n")
              .append("            for (final String part : pathparts)\r\n")
              .append("            {\r\n")
              .append("                 if (subject instanceof Map)\r\n")
              .append("                 {\r\n")
              .append("                     final Map map = (Map)subject;\r\n")
              .append("                     if (!map.containsKey(part))\r\n")
              .append("                     {\r\n")
              .append("                         return $default;\r\n")
              .append("                     }\r\n")
              .append("                     subject = map.get(part);\r\n")
              .append("                 }\r\n")
              .append("                 else if (subject instanceof List)\r\n")
              .append("                 {\r\n")
              .append("                     final int index = Integer.parseInt(part);\r\n")
              .append("                     final List list = (List)subject;\r\n")
              .append("                     if (list.size() <= index)\r\n")
              .append("                     {\r\n")
              .append("                         return $default;\r\n")
              .append("                     }\r\n")
              .append("                     subject = list.get(index);\r\n")
              .append("                 }\r\n")
              .append("                 else\r\n")
              .append("                 {\r\n")
              .append("                     return $default;\r\n")
              .append("                 }\r\n")
              .append("            }\r\n")
              .append("            return (VALUE)subject;\r\n")
              .append("        }\r\n")
              .append("        private static List<String> parseNavString (String $navString)\r\n")
              .append("        {\r\n")
              .append("            final Matcher matcher = Pattern.compile(\"\\\\[(.*?)\\\\]\").matcher($navString);\r\n")
              .append("            while (matcher.find())\r\n")
              .append("            {\r\n")
              .append("                final String expression = matcher.group();\r\n")
              .append("                $navString = $navString.replace(expression, \"->\" + expression.substring(1, expression.length() - 1));\r\n")
              .append("            }\r\n")
              .append("            return Arrays.asList($navString.replaceFirst(\"^(->|::)\", \"\").split(\"->|::\"));\r\n")
              .append("        }\r\n")
              .append("    }\r\n");

        /**
         * Serializers
         */
        result.append("    public interface Serializer\r\n")
              .append("    {\r\n")
              .append("        public String serialize (final Object $object);\r\n")
              .append("        public Object deserialize (final String $string);\r\n")
              .append("        public static class Default implements Serializer\r\n")
              .append("        {\r\n")
              .append("            private Object _objectMapper;\r\n")
              .append("            private Method _readValue;\r\n")
              .append("            private Method _writeValue;\r\n")
              .append("            public String serialize (final Object $object)\r\n")
              .append("            {\r\n")
              .append("                final Method writeValue = getWriteMethod();\r\n")
              .append("                if (writeValue == null)\r\n")
              .append("                {\r\n")
              .append("                    return $object.toString();\r\n")
              .append("                }\r\n")
              .append("                try\r\n")
              .append("                {\r\n")
              .append("                    return (String)writeValue.invoke(getObjectMapper(), $object);\r\n")
              .append("                }\r\n")
              .append("                catch (final Exception exception)\r\n")
              .append("                {\r\n")
              .append("                    throw new RuntimeException(exception);\r\n")
              .append("                }\r\n")
              .append("            }\r\n")
              .append("            public Object deserialize (final String $string)\r\n")
              .append("            {\r\n")
              .append("                final Method readValue = getReadMethod();\r\n")
              .append("                if (readValue == null)\r\n")
              .append("                {\r\n")
              .append("                    return $string;\r\n")
              .append("                }\r\n")
              .append("                try\r\n")
              .append("                {\r\n")
              .append("                    Class deserializeTo = Object.class;\r\n")
              .append("                    if ($string.startsWith(\"[\"))\r\n")
              .append("                    {\r\n")
              .append("                        deserializeTo = List.class;\r\n")
              .append("                    }\r\n")
              .append("                    else if ($string.startsWith(\"\\\"\"))\r\n")
              .append("                    {\r\n")
              .append("                        deserializeTo = String.class;\r\n")
              .append("                    }\r\n")
              .append("                    else if ($string.equalsIgnoreCase(\"true\") || $string.equalsIgnoreCase(\"false\"))\r\n")
              .append("                    {\r\n")
              .append("                        deserializeTo = Boolean.class;\r\n")
              .append("                    }\r\n")
              .append("                    return readValue.invoke(getObjectMapper(), $string, deserializeTo);\r\n")
              .append("                }\r\n")
              .append("                catch (final Exception exception)\r\n")
              .append("                {\r\n")
              .append("                    throw new RuntimeException(exception);\r\n")
              .append("                }\r\n")
              .append("            }\r\n")
              .append("            private Method getReadMethod ()\r\n")
              .append("            {\r\n")
              .append("                if (_readValue == null)\r\n")
              .append("                {\r\n")
              .append("                    final Object mapper = getObjectMapper();\r\n")
              .append("                    if (mapper == null)\r\n")
              .append("                    {\r\n")
              .append("                        return null;\r\n")
              .append("                    }\r\n")
              .append("                    try\r\n")
              .append("                    {\r\n")
              .append("                        _readValue = mapper.getClass().getMethod(\"readValue\", String.class, Class.class);\r\n")
              .append("                    }\r\n")
              .append("                    catch (final Exception exception)\r\n")
              .append("                    {\r\n")
              .append("                        throw new RuntimeException(exception);\r\n")
              .append("                    }\r\n")
              .append("                }\r\n")
              .append("                return _readValue;\r\n")
              .append("            }\r\n")
              .append("            private Method getWriteMethod ()\r\n")
              .append("            {\r\n")
              .append("                if (_writeValue == null)\r\n")
              .append("                {\r\n")
              .append("                    final Object mapper = getObjectMapper();\r\n")
              .append("                    if (mapper == null)\r\n")
              .append("                    {\r\n")
              .append("                        return null;\r\n")
              .append("                    }\r\n")
              .append("                    try\r\n")
              .append("                    {\r\n")
              .append("                        _writeValue = mapper.getClass().getMethod(\"writeValueAsString\", Object.class);\r\n")
              .append("                    }\r\n")
              .append("                    catch (final Exception exception)\r\n")
              .append("                    {\r\n")
              .append("                        throw new RuntimeException(exception);\r\n")
              .append("                    }\r\n")
              .append("                }\r\n")
              .append("                return _writeValue;\r\n")
              .append("            }\r\n")
              .append("            private Object getObjectMapper ()\r\n")
              .append("            {\r\n")
              .append("                if (_objectMapper == null)\r\n")
              .append("                {\r\n")
              .append("                    try\r\n")
              .append("                    {\r\n")
              .append("                        final Class omClass = Class.forName(\"org.codehaus.jackson.map.ObjectMapper\");\r\n")
              .append("                        _objectMapper = omClass.newInstance();\r\n")
              .append("                    }\r\n")
              .append("                    catch (final ClassNotFoundException cnfe)\r\n")
              .append("                    {\r\n")
              .append("                    }\r\n")
              .append("                    catch (final Exception exception)\r\n")
              .append("                    {\r\n")
              .append("                        throw new RuntimeException(exception);\r\n")
              .append("                    }\r\n")
              .append("                }\r\n")
              .append("                return _objectMapper;\r\n")
              .append("            }\r\n")
              .append("        }\r\n")
              .append("    }\r\n\r\n");

        /**
         * API client methods
         */
        result.append("    private String buildQueryString (final Map<String,?> $data) throws IOException\r\n")
              .append("    {\r\n")
              .append("        final StringBuilder qs = new StringBuilder();\r\n")
              .append("        for (final Map.Entry<String,?> entry : $data.entrySet())\r\n")
              .append("        {\r\n")
              .append("            if (entry.getValue() != null)\r\n")
              .append("            {\r\n")
              .append("                qs.append(URLEncoder.encode(entry.getKey(), \"utf-8\")).append(\"=\").append(URLEncoder.encode(String.valueOf(entry.getValue()), \"utf-8\")).append(\"&\");\r\n")
              .append("            }\r\n")
              .append("        }\r\n")
              .append("        return qs.toString();\r\n")
              .append("    }\r\n\r\n")
              .append("    private String readInput (final InputStream $in) throws IOException\r\n")
              .append("    {\r\n")
              .append("        final StringBuilder output = new StringBuilder();\r\n")
              .append("        final BufferedReader in = new BufferedReader(new InputStreamReader($in));\r\n")
              .append("        try\r\n")
              .append("        {\r\n")
              .append("            for (String line = in.readLine(); line != null; line = in.readLine())\r\n")
              .append("            {\r\n")
              .append("                output.append(line).append(\"\\n\");\r\n")
              .append("            }\r\n")
              .append("        }\r\n")
              .append("        finally\r\n")
              .append("        {\r\n")
              .append("            in.close();\r\n")
              .append("        }\r\n")
              .append("        return output.toString().trim();\r\n")
              .append("    }\r\n\r\n")
              .append("    private String get (final String $url, final Map<String,?> $data)\r\n")
              .append("    {\r\n")
              .append("        try\r\n")
              .append("        {\r\n")
              .append("            final URL url = new URL($url + \"?\" + buildQueryString($data));\r\n")
              .append("            final HttpURLConnection connection = (HttpURLConnection)url.openConnection();\r\n")
              .append("            connection.setReadTimeout(_timeout);\r\n")
              .append("            connection.setConnectTimeout(_timeout);\r\n")
              .append("            connection.setRequestMethod(\"GET\");\r\n")
              .append("            connection.setRequestProperty(\"Host\",_host);\r\n")
              .append("            return readInput(connection.getInputStream());\r\n")
              .append("        }\r\n")
              .append("        catch (final Exception exception)\r\n")
              .append("        {\r\n")
              .append("            throw new APIException(exception);\r\n")
              .append("        }\r\n")
              .append("    }\r\n\r\n")
              .append("    private String post (final String $url, final Map<String,?> $data)\r\n")
              .append("    {\r\n")
              .append("        try\r\n")
              .append("        {\r\n")
              .append("            final URL url = new URL($url);\r\n")
              .append("            final HttpURLConnection connection = (HttpURLConnection)url.openConnection();\r\n")
              .append("            connection.setReadTimeout(_timeout);\r\n")
              .append("            connection.setConnectTimeout(_timeout);\r\n")
              .append("            connection.setRequestMethod(\"POST\");\r\n")
              .append("            connection.setRequestProperty(\"Content-Type\",\"application/x-www-form-urlencoded;charset=utf-8\");\r\n")
              .append("            connection.setRequestProperty(\"Host\",_host);\r\n")
              .append("            connection.setDoOutput(true);\r\n")
              .append("            final OutputStream out = connection.getOutputStream();\r\n")
              .append("            out.write(buildQueryString($data).getBytes(\"utf-8\"));\r\n")
              .append("            out.flush();\r\n")
              .append("            out.close();\r\n")
              .append("            return readInput(connection.getInputStream());\r\n")
              .append("        }\r\n")
              .append("        catch (final Exception exception)\r\n")
              .append("        {\r\n")
              .append("            throw new APIException(exception);\r\n")
              .append("        }\r\n")
              .append("    }\r\n\r\n")
              .append("    private String put (final String $url, final Map<String,?> $data)\r\n")
              .append("    {\r\n")
              .append("        try\r\n")
              .append("        {\r\n")
              .append("            final URL url = new URL($url);\r\n")
              .append("            final HttpURLConnection connection = (HttpURLConnection)url.openConnection();\r\n")
              .append("            connection.setReadTimeout(_timeout);\r\n")
              .append("            connection.setConnectTimeout(_timeout);\r\n")
              .append("            connection.setRequestMethod(\"PUT\");\r\n")
              .append("            connection.setRequestProperty(\"Content-Type\",\"application/x-www-form-urlencoded;charset=utf-8\");\r\n")
              .append("            connection.setRequestProperty(\"Host\",_host);\r\n")
              .append("            connection.setDoOutput(true);\r\n")
              .append("            final OutputStream out = connection.getOutputStream();\r\n")
              .append("            out.write(buildQueryString($data).getBytes(\"utf-8\"));\r\n")
              .append("            out.flush();\r\n")
              .append("            out.close();\r\n")
              .append("            return readInput(connection.getInputStream());\r\n")
              .append("        }\r\n")
              .append("        catch (final Exception exception)\r\n")
              .append("        {\r\n")
              .append("            throw new APIException(exception);\r\n")
              .append("        }\r\n")
              .append("    }\r\n\r\n")
              .append("    private String delete (final String $url, final Map<String,?> $data)\r\n")
              .append("    {\r\n")
              .append("        try\r\n")
              .append("        {\r\n")
              .append("            final URL url = new URL($url);\r\n")
              .append("            final HttpURLConnection connection = (HttpURLConnection)url.openConnection();\r\n")
              .append("            connection.setReadTimeout(_timeout);\r\n")
              .append("            connection.setConnectTimeout(_timeout);\r\n")
              .append("            connection.setRequestMethod(\"DELETE\");\r\n")
              .append("            connection.setRequestProperty(\"Content-Type\",\"application/x-www-form-urlencoded;charset=utf-8\");\r\n")
              .append("            connection.setRequestProperty(\"Host\",_host);\r\n")
              .append("            connection.setDoOutput(true);\r\n")
              .append("            final OutputStream out = connection.getOutputStream();\r\n")
              .append("            out.write(buildQueryString($data).getBytes(\"utf-8\"));\r\n")
              .append("            out.flush();\r\n")
              .append("            out.close();\r\n")
              .append("            return readInput(connection.getInputStream());\r\n")
              .append("        }\r\n")
              .append("        catch (final Exception exception)\r\n")
              .append("        {\r\n")
              .append("            throw new APIException(exception);\r\n")
              .append("        }\r\n")
              .append("    }\r\n\r\n");

        /**
         * End class definition
         */
        result.append("}");

        // The appended Navigator, used by APIResult.get, rewrites each "[x]" in a path as "->x",
        // drops a leading "->" or "::" and splits on either separator, so "a->b[0]::c" becomes a,
        // b, 0, c. It then walks maps by key and lists by parsed index. It returns the default as
        // soon as a key is absent, an index is not below the list size or a non-container is
        // reached. A non-numeric part applied to a list throws NumberFormatException.
        return result.toString();
    }

    /**
     * Builds the Java declaration of one client method. For example, getStatus with parameter id
     * of type "int" and name of type "string" gives "public final APIResult getStatus (final int
     * id,final String name)". The checks below reduce each parameter's type string to int, long,
     * double or String.
     */
    public String encodeSignature (final APIMethod method)
    {
        final StringBuilder builder = new StringBuilder();
        // Declares every parameter the method reports. encodeURL and encodeData refer to
        // parameters by name, so those names must appear here for the emitted body to compile.
        final List<APIParameter> parameters = method.getParameters();

        builder.append("public final APIResult ").append(method.getName()).append(" (");
        for (final APIParameter parameter : parameters)
        {
            builder.append("final ");

            // Checks run in order and match substrings case-sensitively. "uint32" therefore maps
            // to int, a type containing both "int" and "long" also maps to int, and "Integer",
            // which has no lowercase "int", falls through to String.
            if (parameter.getType().contains("int"))
            {
                builder.append("int");
            }
            else if (parameter.getType().contains("long"))
            {
                builder.append("long");
            }
            else if (parameter.getType().contains("float") || parameter.getType().contains("double"))
            {
                // float and double both become double in the generated signature.
                builder.append("double");
            }
            else
            {
                // Any other type, including booleans and strings, is declared as String.
                builder.append("String");
            }

            builder.append(" ").append(parameter.getName()).append(",");
        }

        // Drops the comma after the last parameter. The guard keeps an empty list from deleting
        // the opening parenthesis, so a method without parameters ends in " ()".
        if (!parameters.isEmpty())
        {
            builder.setLength(builder.length() - 1);
        }

        return builder.append(")").toString();
    }

    /**
     * Produces a Java string expression rather than a finished URL; the emitted method evaluates
     * it at call time against the client's _host.
     */
    public String encodeURL (final APIGroup group, final APIMethod method)
    {
        String url = method.getSimplifiedURI();

        // Only URL parameters are substituted, and replace swaps every occurrence of a
        // placeholder, so a name used twice in the URI is filled in both places.
        for (final APIParameter parameter : method.getURLParameters())
        {
            // Splices a parameter in by closing the literal, concatenating the variable and
            // reopening the literal: "devices/{id}/status" becomes devices/" + id + "/status. The
            // value is therefore inserted as-is, with no URL encoding. Placeholders that match no
            // URL parameter stay as literal braces.
            url = url.replace("{" + parameter.getName() + "}", "\" + " + parameter.getName() + " + \"");
        }

        // A relative URI is placed under /api/ followed by the group version. If the version
        // prints as 2, the example becomes /api/2/devices/" + id + "/status. A URI starting with
        // "/" is used unchanged.
        if (!url.startsWith("/"))
            url = "/api/" + group.getVersion() + "/" + url;

        return "\"http://\" + _host + \"" + url + "\"";
    }

    /**
     * Emits the statements that fill a local map named data, which the call line built by describe
     * then passes to the HTTP helper.
     */
    public String encodeData (final List<APIParameter> parameters)
    {
        // LinkedHashMap keeps insertion order, so values reach the query string or body in list
        // order. The emitted buildQueryString skips null values, URL-encodes keys and values as
        // UTF-8 and ends each pair with "&". For example, id 7 and name "a b" give
        // "id=7&name=a+b&".
        final StringBuilder builder = new StringBuilder("            final Map<String,Object> data = new LinkedHashMap<String,Object>();\r\n");
        for (final APIParameter parameter : parameters)
        {
            // The parameter name serves both as the quoted map key and as the variable name, so it
            // must be a valid Java identifier with no quote in it.
            builder.append("            data.put(\"").append(parameter.getName()).append("\",").append(encodeArgument(parameter)).append(");\r\n");
        }
        return builder.toString();
    }

    /**
     * Converts every argument to text with String.valueOf, so numbers are sent in decimal form. A
     * null String argument becomes the text "null" and is still sent, because buildQueryString
     * drops only values that are null.
     */
    public String encodeArgument (final APIParameter parameter)
    {
        return "String.valueOf(" + parameter.getName() + ")";
    }
}
