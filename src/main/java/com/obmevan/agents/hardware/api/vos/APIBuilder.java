/*
 * Builds a versioned HTTP API on a Webbit server: callers create groups, add methods to them
 * directly or by reflection over annotated objects, and give each method a handler. The
 * constructor installs one router that handles paths under /api/. It takes the target version from
 * the api-version header or the first path segment, picks the matching method with the highest
 * minor version and runs its handler; other requests go to the next handler. Each handler is
 * wrapped so that authorization runs first and any exception becomes a JSON error with status 404,
 * 403 or 500.
 */
package com.obmevan.agents.hardware.api.vos;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.hardware.api.exceptions.ForbiddenException;
import com.obmevan.agents.hardware.api.exceptions.NotFoundException;
import com.obmevan.agents.hardware.api.vos.annotations.API;
import com.obmevan.agents.hardware.api.vos.helpers.ParameterHelper;
import com.obmevan.agents.hardware.api.vos.reflection.APIMethodReflectionHTTPHandler;
import com.obmevan.agents.hardware.api.vos.reflection.APIMethodReflectionRequestHandler;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.obmevan.agents.hardware.api.vos.version.VersionChecker;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jodd.util.Base64;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.WebServer;
import org.webbitserver.rest.Rest;
import org.webbitserver.rest.UriTemplateProcessor;
import org.webbitserver.rest.furi.FuriProcessor;

@SuppressWarnings({"unused", "WeakerAccess"})
public final class APIBuilder
{
    private static final Splitter URI_SPLITTER = Splitter.on('/');
    private static final Joiner URI_JOINER = Joiner.on('/');
    private static final String API_PREFIX = "/api/";
    // One template engine is used both to register Rest routes and to match request paths against
    // method URIs, so both sides read templates the same way.
    private static final UriTemplateProcessor API_TEMPLATE_ENGINE = new FuriProcessor();

    // Groups are kept in creation order, and routing searches them in this order, which decides
    // ties between equally versioned matches.
    private List<APIGroup> _groups = Lists.newArrayList();

    private WebServer _server;
    private Rest _rest;

    private HttpHandler _router;

    // Copy-on-write, so a request streaming over the authenticators works on a fixed snapshot even
    // if one is added meanwhile.
    private List<Authenticator> _authenticators = Lists.newCopyOnWriteArrayList();

    public APIBuilder(WebServer server)
    {
        _server = server;
        // Rest receives routes only for method URIs that begin with "/"; see handler(HttpHandler).
        _rest = new Rest(server, API_TEMPLATE_ENGINE);

        // Selection reads the group list on every request, so methods added after construction are
        // still found.
        _router = (request, response, control) ->
        {
            APIMethod method = selectMethodForRequest(request).orElse(null);
            if (method == null)
            {
                // No API method matched, so the request is passed on and other handlers on the
                // server still get it.
                control.nextHandler();
                return;
            }

            // _handler is the authorizing delegate built in handler(HttpHandler), not the raw
            // handler the caller supplied.
            method._handler.handleHttpRequest(request, response, control);
        };
        _server.add(_router);
    }

    public WebServer getWebServer()
    {
        return _server;
    }

    public HttpHandler getHandler()
    {
        return _router;
    }

    @Deprecated
    public APIGroup group(String name, String title, String description, int version)
    {
        return group(name, title, description, version, true);
    }

    @Deprecated
    public APIGroup group(String name, String title, String description, int version, boolean isPublic)
    {
        // The int is turned into a Version through Version.make, so the deprecated overloads
        // behave like the Version ones.
        return group(name, title, description, Version.make(version), isPublic);
    }

    public APIGroup group(String name, String title, String description, Version version)
    {
        return group(name, title, description, version, true);
    }

    public APIGroup group(String name, String title, String description, Version version, boolean isPublic)
    {
        // Names are not checked for uniqueness; calling this twice with the same name yields two
        // separate groups.
        APIGroup group = new APIGroup(name, title, description, version, isPublic);
        _groups.add(group);

        return group;
    }

    public List<APIGroup> getGroups()
    {
        // Returns a snapshot, so groups added later do not appear in a list already returned.
        return ImmutableList.copyOf(_groups);
    }

    public List<APIGroup> getPublicGroups()
    {
        List<APIGroup> groups = Lists.newArrayList();
        for (APIGroup group : _groups)
            if (group.isPublic())
                groups.add(group);

        return ImmutableList.copyOf(groups);
    }

    /**
     * Get groups whose version passes the version check for the given version.
     * @param version version to use
     * @return Returns list of groups matching given version condition.
     */
    public List<APIGroup> getGroupsOfVersion(Version version)
    {
        // A group is kept when the checker built from the requested version accepts the group's
        // own version; groups keep their creation order.
        VersionChecker checker = VersionChecker.make(version);
        List<APIGroup> groups = Lists.newArrayList();

        for (APIGroup group : _groups)
            if (checker.check(group.getVersion()))
                groups.add(group);

        return ImmutableList.copyOf(groups);
    }

    public List<APIGroup> getPublicGroupsOfVersion(Version version)
    {
        VersionChecker checker = VersionChecker.make(version);
        List<APIGroup> groups = Lists.newArrayList();

        for (APIGroup group : _groups)
            if (group.isPublic() && checker.check(group.getVersion()))
                groups.add(group);

        return ImmutableList.copyOf(groups);
    }

    public List<APIMethod> getMethods()
    {
        // Each group contributes only its collapsed view from getMethods(), one method per name at
        // the group's version.
        List<APIMethod> methods = Lists.newArrayList();
        for (APIGroup group : _groups)
            methods.addAll(group.getMethods());
        return ImmutableList.copyOf(methods);
    }

    // Example: "/api/2/users/5" with no api-version header has the path split into ["", "api",
    // "2", "users", "5"]. The first two parts are dropped, "2" is parsed as the version and
    // removed, and "users/5" is matched. The joined endpoint has no leading slash, so method URIs
    // are compared as relative templates.
    private Optional<APIMethod> selectMethodForRequest(HttpRequest request)
    {
        if (!request.uri().startsWith(API_PREFIX))
            return Optional.empty();

        List<String> uriParts = URI_SPLITTER.splitToList(URI.create(request.uri()).getPath());
        List<String> endpointParts = Lists.newArrayList(uriParts);
        endpointParts.remove(0); // empty element
        endpointParts.remove(0); // api element

        // The header takes precedence; when it is present, the first path segment is never read as
        // a version.
        String versionString = request.header("api-version");
        Version targetVersion = null;
        boolean versionInURI = false;
        if (versionString == null)
        {
            versionString = endpointParts.get(0);
            versionInURI = true;
        }

        try
        {
            targetVersion = Version.make(versionString);
        }
        catch (IllegalArgumentException $ignore)
        {
            // The segment, or the header, is not a valid version, so it stays in the endpoint and
            // every group is searched with targetVersion left null.
            versionInURI = false;
        }

        if (versionInURI)
            endpointParts.remove(0);

        String requestAPIEndpoint = URI_JOINER.join(endpointParts);
        return selectMethodForRequest(targetVersion, request.method(), requestAPIEndpoint);
    }

    // The first match is kept and is replaced only by a match with a strictly higher minor
    // version; majors are not compared. Example: matching methods at 1.0 and 1.2 select 1.2, and
    // two at 1.1 keep the earlier one. With no target version, each group is searched at its own
    // version.
    private Optional<APIMethod> selectMethodForRequest(Version targetVersion, String verb, String requestURI)
    {
        APIMethod selectedMethod = null;
        for (APIGroup group : targetVersion != null ? getGroupsOfVersion(targetVersion) : getGroups())
            for (APIMethod method : targetVersion != null ? group.getMethodsOfVersion(targetVersion) : group.getMethods())
                if (method.getMethod().equalsIgnoreCase(verb) && API_TEMPLATE_ENGINE.extract(method.getURI(), requestURI) != null)
                    if (selectedMethod != null && method.getVersion().getMinor() > selectedMethod.getVersion().getMinor() || selectedMethod == null)
                        selectedMethod = method;

        return Optional.ofNullable(selectedMethod);
    }

    // An inner class, so the methods it creates register routes on the enclosing builder's Rest
    // instance.
    public final class APIGroup
    {
        /**
         * Every method ever added, including several versions of the same name; filtering by
         * version happens only when the list is read.
         */
        private final List<APIMethod> _methods = new ArrayList<>();

        private final String   _name;
        private final String   _description;
        private final String   _title;
        private final boolean _public;
        private final Version _version;

        APIGroup(String name, String title, String description, Version version)
        {
            this(name, title, description, version, true);
        }

        APIGroup(String name, String title, String description, Version version, boolean isPublic)
        {
            _name = name;
            _title = title;
            _description = description;
            _public = isPublic;
            _version = version;
        }

        public String getName()
        {
            return _name;
        }

        public String getTitle()
        {
            return _title;
        }

        public String getDescription()
        {
            return _description;
        }

        public boolean isPublic()
        {
            return _public;
        }

        public Version getVersion()
        {
            return _version;
        }

        public APIMethod method(String name, String uri, String description)
        {
            // A method without its own version inherits the group's version. Its verb defaults to
            // POST and it has no handler until handler() is called.
            return method(name, uri, description, _version);
        }

        public APIMethod method(String name, String uri, String description, String version)
        {
            return method(name, uri, description, Version.make(version));
        }

        public APIMethod method(String name, String uri, String description, Version version)
        {
            APIMethod method = new APIMethod(name, uri, description, version);
            _methods.add(method);

            return method;
        }

        /**
         * Adds every public method of the given object that is annotated with {@link API.Method} to this group.
         * Methods without the annotation are skipped.
         *
         * @param obj object to take methods from
         *
         * @return self
         */
        @SuppressWarnings("unchecked")
        public APIGroup addMethodsFrom(Object obj)
        {
            // getMethods() includes public inherited methods, and the JVM gives them in no fixed
            // order. The name defaults to the Java method name and the endpoint to that name. A
            // default endpoint has no leading "/", so it is reached only through the router and
            // not through Rest.
            for (Method m : obj.getClass().getMethods())
                if (m.isAnnotationPresent(API.Method.class))
                {
                    API.Method annotation = m.getAnnotation(API.Method.class);
                    String name = !Strings.isNullOrEmpty(annotation.name()) ? annotation.name() : m.getName();
                    String endpoint = !Strings.isNullOrEmpty(annotation.endpoint()) ? annotation.endpoint() : name;
                    Version version = !Strings.isNullOrEmpty(annotation.version()) ? Version.make(annotation.version()) : _version;

                    APIMethod apiMethod = method(name, endpoint, annotation.description(), version);
                    // The verb is set before the handler because handler(HttpHandler) picks the
                    // Rest route from _method at the time it is called.
                    apiMethod.verb(annotation.verb());

                    // process method's parameters
                    for (ParameterHelper.Parameter parameter : new ParameterHelper(m).getParameters())
                    {
                        // Parameters found by reflection always get an empty description.
                        String description = "";

                        // This is a Java class name, such as "int" or "java.lang.Integer".
                        // parseValue recognises only plain keywords, so "int" is parsed as a Long
                        // while "java.lang.Integer" stays a raw string unless API.Parameter gives
                        // a type.
                        String type = parameter.getType().getName();
                        String paramName = parameter.getName();

                        // Only one leading character is stripped: "$id" becomes "id" and "__x"
                        // becomes "_x".
                        if (paramName.startsWith("$") || paramName.startsWith("_"))
                            paramName = paramName.substring(1);

                        // If more than one API.Parameter is present, the last one wins; empty name
                        // or type values leave the reflected ones in place.
                        for (Annotation methodAnnotation : parameter.getAnnotations())
                        {
                            if (methodAnnotation instanceof API.Parameter)
                            {
                                API.Parameter parameterAnnotation = (API.Parameter) methodAnnotation;
                                if (!Strings.isNullOrEmpty(parameterAnnotation.name()))
                                    paramName = parameterAnnotation.name();
                                if (!Strings.isNullOrEmpty(parameterAnnotation.type()))
                                    type = parameterAnnotation.type();
                            }
                        }

                        apiMethod.param(type, paramName, description);
                    }

                    // The handlerType check ignores case, and any value other than "http" selects
                    // the request handler.
                    if (annotation.handlerType().equalsIgnoreCase("http"))
                        apiMethod.handler(new APIMethodReflectionHTTPHandler(apiMethod, obj, m));
                    else
                        apiMethod.handler(new APIMethodReflectionRequestHandler(apiMethod, obj, m));
                }

            return this;
        }

        public List<APIMethod> getMethods()
        {
            return getMethodsOfVersion(_version);
        }

        /**
         * For each name, keeps the accepted method with the highest minor version; ties keep the
         * first one seen. Example: "list" at 1.0, then 1.3, then 1.1 yields 1.3. The linked map
         * keeps the position where each name first appeared.
         */
        public List<APIMethod> getMethodsOfVersion(Version version)
        {
            Map<String, APIMethod> methods = Maps.newLinkedHashMap();
            VersionChecker checker = VersionChecker.make(version);

            for (APIMethod method : _methods)
            {
                if (!checker.check(method.getVersion()))
                    continue;

                if (!methods.containsKey(method.getName())
                        || methods.get(method.getName()).getVersion().getMinor() < method.getVersion().getMinor())
                    methods.put(method.getName(), method);
            }

            return ImmutableList.copyOf(methods.values());
        }
    }

    @Deprecated
    public void setAuthorizer(Authenticator authorizer)
    {
        // Every registered authenticator is replaced by this one.
        _authenticators.clear();
        _authenticators.add(authorizer);
    }

    public void addAuthenticator(Authenticator authenticator)
    {
        // Authenticators are consulted in the order they were added, and the first one that yields
        // a user wins.
        _authenticators.add(authenticator);
    }

    public interface Handler
    {
        /**
         * Retained at runtime so reflection can read it from the parameters of handler methods.
         */
        @Target(ElementType.PARAMETER)
        @Retention(RetentionPolicy.RUNTIME)
        @interface Parameter
        {
            String value() default "";
        }
    }

    public interface Authenticator
    {
        /**
         * Empty means this authenticator found no user it accepts in the request.
         */
        Optional<User> authenticate(HttpRequest request);

        abstract class BasicAuthenticator implements Authenticator
        {
            /**
             * limit(2) keeps a password containing ':' whole: "user:a:b" splits into "user" and
             * "a:b".
             */
            private static final Splitter COLON_SPLITTER = Splitter.on(':').limit(2);
            private static final String HTTP_AUTHORIZATION_HEADER = "Authorization";

            @Override
            public Optional<User> authenticate(HttpRequest request)
            {
                // no basic credentials given
                if (!request.hasHeader(HTTP_AUTHORIZATION_HEADER) || !request.header(HTTP_AUTHORIZATION_HEADER).startsWith("Basic "))
                    return Optional.empty();

                // The token after the first space is Base64-decoded. A decoded "user:pw" gives
                // username "user" and password "pw", while "user" with no colon gives an empty
                // password.
                List<String> credentials = ImmutableList.copyOf(COLON_SPLITTER.split(
                        Base64.decodeToString(request.header(HTTP_AUTHORIZATION_HEADER).split(" ")[1])));
                String username = credentials.get(0);
                String password = credentials.size() > 1 ? credentials.get(1) : "";

                return authenticate(username, password);
            }

            /**
             * Subclasses check the credentials and return empty to reject them.
             */
            public abstract Optional<User> authenticate(String username, String password);
        }

        @Deprecated
        class Chain implements Authenticator
        {
            /**
             * Package-private and mutable; the constructors copy the given authenticators into it.
             */
            final List<Authenticator> _authorizers = Lists.newArrayList();

            public Chain(Authenticator... authorizers)
            {
                this(Arrays.asList(authorizers));
            }

            public Chain(Collection<Authenticator> authorizers)
            {
                _authorizers.addAll(authorizers);
            }

            @Override
            public Optional<User> authenticate(HttpRequest request)
            {
                // Tries each authenticator in order and returns the first present user, as the
                // builder's own authenticator list does in authorize.
                for (Authenticator authorizer : _authorizers)
                {
                    Optional<User> result = authorizer.authenticate(request);
                    if (result.isPresent())
                        return result;
                }

                return Optional.empty();
            }
        }
    }

    public final class APIMethod
    {
        private String          _name;
        private String _uri;
        private String          _description;
        private Predicate<User> _authorization;
        private String          _authDescription;
        /**
         * Declaration order is kept; it decides the order of getParameters and of the parsed
         * parameter map.
         */
        private List<APIParameter> _parameters = Lists.newArrayList();
        private String _method = "POST";
        private HttpHandler _handler;
        private Version _version;
        /**
         * Serialises the error bodies written by handleException.
         */
        private JSON _json = new JSON.Default();

        APIMethod(String name, String uri, String description, Version version)
        {
            _name = name;
            _uri = uri;
            _description = description;
            _version = version;
        }

        /**
         * Changing the verb after handler() affects matching in the router but not the route
         * already registered on Rest.
         */
        public APIMethod verb(String method)
        {
            _method = method;
            return this;
        }

        public APIMethod param(String type, String name, String description)
        {
            _parameters.add(new APIParameter(type, name, description));
            return this;
        }

        public APIMethod param(String type, String name, String description, Object _default)
        {
            _parameters.add(new APIParameter(type, name, description, _default));
            return this;
        }

        public APIMethod requireAuth()
        {
            // Accepts any non-null user.
            return requireAuth(Predicates.<User>notNull(), "any valid user");
        }

        public APIMethod requireAuth(final String... permissions)
        {
            // The description lists the permissions joined by ", "; what counts as permitted is
            // decided by User.can.
            return requireAuth(user -> user.can(permissions), "This method requires the following permissions: " + Joiner.on(", ").join(permissions));
        }

        public APIMethod requireAuth(Predicate<User> predicate, String description)
        {
            // A null user fails before the predicate runs. A later requireAuth call replaces this
            // rule rather than combining with it.
            _authorization = user -> user != null && predicate.apply(user);
            _authDescription = description;

            return this;
        }

        public APIMethod handler(Handler handler)
        {
            // Uses a public method named "handle". If there are overloads, the last one in
            // getMethods() order is taken, and that order is not fixed. An
            // IllegalArgumentException is thrown if there is none.
            Method handle = null;
            for (Method method : handler.getClass().getMethods())
                if (method.getName().equals("handle"))
                    handle = method;

            if (handle == null)
                throw new IllegalArgumentException("Handler object must contain a method called `handle`");

            return handler(new APIMethodReflectionRequestHandler(this, handler, handle));
        }

        public APIMethod handler(HttpHandler handler)
        {
            // The delegate reads _authorization on each request, so requireAuth still applies when
            // it is called after handler().
            _handler = new APIHandlerDelegate(handler);

            // Only absolute URIs go to Rest, routed by verb, and unknown verbs are registered as
            // POST. Relative URIs are served only by the API router.
            if (_uri.startsWith("/"))
            {
                if (_method.equalsIgnoreCase("post"))
                    _rest.POST(_uri, _handler);
                else if (_method.equalsIgnoreCase("get"))
                    _rest.GET(_uri, _handler);
                else if (_method.equalsIgnoreCase("put"))
                    _rest.PUT(_uri, _handler);
                else if (_method.equalsIgnoreCase("delete"))
                    _rest.DELETE(_uri, _handler);
                else
                    _rest.POST(_uri, _handler);
            }

            return this;
        }

        public String getName()
        {
            return _name;
        }

        public String getURI()
        {
            return _uri;
        }

        public String getDescription()
        {
            return _description;
        }

        public String getMethod()
        {
            return _method;
        }

        public String getAuthDescription()
        {
            return _authDescription;
        }

        public Version getVersion()
        {
            return _version;
        }

        public boolean requiresAuth()
        {
            return _authorization != null;
        }

        public List<APIParameter> getParameters()
        {
            return ImmutableList.copyOf(_parameters);
        }

        /**
         * A parameter counts as a URL parameter when "{name}" appears in the simplified URI.
         * Example: "users{/id}" simplifies to "users/{id}", so "id" is a URL parameter.
         */
        public List<APIParameter> getURLParameters()
        {
            ImmutableList.Builder<APIParameter> parameters = ImmutableList.builder();
            String uriWithoutOperators = getSimplifiedURI();

            for (APIParameter parameter : getParameters())
                if (uriWithoutOperators.contains("{" + parameter.getName() + "}"))
                    parameters.add(parameter);

            return parameters.build();
        }

        public Parameters getParameters(HttpRequest request)
        {
            Map<String, Object> returnValue = Maps.newLinkedHashMap();

            // The map is empty when the template has no '{'. It can be null when the template
            // engine finds no match, and then URL parameters are skipped.
            Map parameters = extractFromURI(request);
            if (parameters != null)
                for (APIParameter parameter : getURLParameters())
                    returnValue.put(parameter.getName(), parameter.parseValue((String) parameters.get(parameter.getName())));

            for (APIParameter parameter : getRequestParameters())
            {
                Object value;
                // POST reads form body parameters and any other verb reads the query string. A
                // missing request parameter without a default is left out of the map.
                if (getMethod().equalsIgnoreCase("post"))
                    value = parameter.parseValue(request.postParam(parameter.getName()));
                else
                    value = parameter.parseValue(request.queryParam(parameter.getName()));

                if (value != null)
                    returnValue.put(parameter.getName(), value);
            }

            return new Parameters(returnValue);
        }

        public List<APIParameter> getRequestParameters()
        {
            ImmutableList.Builder<APIParameter> parameters = ImmutableList.builder();
            List<APIParameter> urlParameters = getURLParameters();

            for (APIParameter parameter : getParameters())
                if (!urlParameters.contains(parameter))
                    parameters.add(parameter);

            return parameters.build();
        }

        public String getSimplifiedURI()
        {
            final String URI_TEMPLATE_OPERATORS = "+#./;?&=,!@|";
            // First "{/" becomes "/{", then operator characters are stripped inside each brace.
            // Example: "users{/id}{?limit,offset}" becomes "users/{id}{limitoffset}", so "limit"
            // and "offset" are not treated as URL parameters.
            String returnURI = getURI().replace("{/", "/{");

            // The matcher scans the URI as it was before any replacement; each replace builds a
            // new string and does not disturb the scan.
            Matcher matcher = Pattern.compile("\\{(.*?)\\}").matcher(returnURI);
            while (matcher.find())
            {
                String expression = matcher.group();
                String variable = expression;

                for (char operator : URI_TEMPLATE_OPERATORS.toCharArray())
                    variable = variable.replace(Character.toString(operator), "");

                if (!expression.equals(variable))
                    returnURI = returnURI.replace(expression, variable);
            }

            return returnURI;
        }

        @Override
        public String toString()
        {
            return String.format("APIMethod(name=%s; version=%s: %s %s)", getName(), getVersion(), getMethod(), getURI());
        }

        /**
         * Cuts the request path from the first place where the literal text before the template's
         * first '{' appears, which drops "/api/<version>/". Example: template "users/{id}" and
         * path "/api/2/users/5" give "users/5" and then {id=5}. If that prefix does not occur in
         * the path, substring(-1) throws.
         */
        private Map<String, Object> extractFromURI(HttpRequest request)
        {
            String uri = URI.create(request.uri()).getPath();
            int indexOfToken = _uri.indexOf('{');
            if (indexOfToken < 0)
                return Collections.emptyMap();

            uri = uri.substring(uri.indexOf(_uri.substring(0, indexOfToken)));
            return API_TEMPLATE_ENGINE.extract(_uri, uri);
        }

        /**
         * Runs authorization and then the wrapped handler. Any exception from either becomes a
         * JSON error response, so it does not reach Webbit.
         */
        private class APIHandlerDelegate implements HttpHandler
        {
            private final HttpHandler _delegate;

            APIHandlerDelegate(HttpHandler delegate)
            {
                _delegate = delegate;
            }

            @Override
            public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception
            {
                try
                {
                    if (_authorization != null)
                        authorize(request, response);

                    _delegate.handleHttpRequest(request, response, control);
                }
                catch (Exception exception)
                {
                    handleException(response, exception);
                }
            }

            private void authorize(HttpRequest request, HttpResponse response) throws ForbiddenException
            {
                // The user comes from the first authenticator that returns one, and is null when
                // none does or none is registered.
                User user = _authenticators.stream()
                        .map(authenticator -> authenticator.authenticate(request))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .findFirst()
                        .orElse(null);

                // The message is built before the check so that it can name the user, or say that
                // no user was authenticated.
                String forbiddenMessage = "Access to '" + _name + "' is forbidden";
                if (user == null)
                    forbiddenMessage += " for non-authenticated user";
                else
                    forbiddenMessage += " for user '" + user.getUsername() + "'";
                if (_authorization != null && !_authorization.apply(user))
                    throw new ForbiddenException(forbiddenMessage);
            }

            private void handleException(HttpResponse response, Exception exception)
            {
                int status = 500; // Internal Server Error (assume the worst)

                // Only the exception and its direct cause are inspected. Example: a
                // RuntimeException wrapping NotFoundException gives 404, but one wrapped twice
                // gives 500. NotFoundException is tested before ForbiddenException.
                if (exception instanceof NotFoundException || exception.getCause() instanceof NotFoundException)
                    status = 404; // Not Found
                else if (exception instanceof ForbiddenException || exception.getCause() instanceof ForbiddenException)
                    status = 403; // Forbidden

                // The body is {"error": {...}}, and the response is ended here rather than passed
                // to the next handler.
                response.status(status)
                        .content(_json.stringify(
                                ImmutableMap.<String, Object>builder().put("error", simpleConvertToMap(exception)).build()).getVal())
                        .end();
            }

            /**
             * Follows the cause chain. Example: a RuntimeException "x" caused by NotFoundException
             * "y" gives {type: RuntimeException, message: x, cause: {type: NotFoundException,
             * message: y}}.
             */
            private Map<String, Object> simpleConvertToMap(Throwable throwable)
            {
                Map<String, Object> map = Maps.newLinkedHashMap();
                map.put("type", throwable.getClass().getSimpleName());
                map.put("message", throwable.getMessage());

                if (throwable.getCause() != null)
                    map.put("cause", simpleConvertToMap(throwable.getCause()));

                return Collections.unmodifiableMap(map);
            }
        }
    }

    public final class APIParameter
    {
        private String _name;
        private String _description;
        private String _type;

        /**
         * A non-null default marks the parameter as optional and is returned whenever the raw
         * value is missing.
         */
        private Object _default;

        public APIParameter(String type, String name, String description)
        {
            this(type, name, description, null);
        }

        public APIParameter(String type, String name, String description, Object defaultValue)
        {
            _name = name;
            _type = type;
            _description = description;
            _default = defaultValue;
        }

        public String getName()
        {
            return _name;
        }

        public String getDescription()
        {
            return _description;
        }

        public boolean isOptional()
        {
            return _default != null;
        }

        public Object getDefault()
        {
            return _default;
        }

        Object parseValue(String rawValue)
        {
            // A missing value yields the default, which may itself be null.
            if (rawValue == null)
                return _default;
            else
            {
                // Type keywords are compared in lower case, so "Int" and "INT" both count as int.
                String type = getType().toLowerCase();
                // Every integer keyword yields a Long, even "int"; text that is not a number
                // throws NumberFormatException.
                if (type.equals("int") || type.equals("integer") || type.equals("long"))
                    return Long.parseLong(rawValue);
                else if (type.equals("float") || type.equals("double"))
                    return Double.parseDouble(rawValue);
                else if (type.equals("list") || type.equals("string list") || type.equals("list of strings"))
                    return ImmutableList.copyOf(Iterables.transform(Arrays.asList(rawValue.split(",")),
                            new Function<String, String>()
                            {
                                @Override
                                public String apply(String string)
                                {
                                    return string.trim();
                                }
                            }));
                else if (type.equals("int list") || type.equals("integer list") || type.equals("list of integers"))
                    return ImmutableList.copyOf(Iterables.transform(Arrays.asList(rawValue.split(",")),
                            new Function<String, Integer>()
                            {
                                @Override
                                public Integer apply(String string)
                                {
                                    return Integer.parseInt(string.trim());
                                }
                            }));
                else if (type.equals("double list") || type.equals("float list") || type.equals("list of floats") || type.equals("list of doubles"))
                    return ImmutableList.copyOf(Iterables.transform(Arrays.asList(rawValue.split(",")),
                            new Function<String, Double>()
                            {
                                @Override
                                public Double apply(String string)
                                {
                                    return Double.parseDouble(string.trim());
                                }
                            }));
                else if (type.equals("boolean"))
                    return Boolean.valueOf(rawValue);
            }

            // Unrecognised types, including Java class names such as "java.lang.String", return
            // the raw string unchanged.
            return rawValue;
        }

        public String getType()
        {
            return _type;
        }
    }
}
