/*
 * Calls a reflected method with arguments looked up by name in the request's parsed parameters,
 * and writes its return value as JSON. Each parameter's name comes from Paramo with one leading
 * '$' or '_' removed. A Handler.Parameter annotation on the parameter overrides that name. The
 * matching value, or null when the key is absent, is passed in declaration order.
 */
package com.obmevan.agents.hardware.api.vos.reflection;

import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

import jodd.paramo.MethodParameter;
import jodd.paramo.Paramo;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class APIMethodReflectionRequestHandler implements HttpHandler
{
    private final JSON   _json = new JSON.Default();

    private final Object            _targetInstance;
    private final Method            _targetMethod;
    private final APIBuilder.APIMethod _owner;

    public APIMethodReflectionRequestHandler(final APIBuilder.APIMethod $owner, final Object $targetInstance, final Method $targetMethod)
    {
        _owner = $owner;
        _targetMethod = $targetMethod;
        _targetInstance = $targetInstance;
    }

    @Override public void handleHttpRequest(final HttpRequest $request, final HttpResponse $response, final HttpControl $control) throws Exception
    {
        final Parameters params = _owner.getParameters($request);
        final Annotation[][] annotations = _targetMethod.getParameterAnnotations();
        final MethodParameter[] names = Paramo.resolveParameters(_targetMethod);
        // The capacity is the parameter count, because exactly one argument is added for each
        // parameter.
        final List<Object> arguments = Lists.newArrayListWithCapacity(annotations.length);

        for (int i = 0; i < annotations.length; i++)
        {
            // Drop the '$' or '_' prefix from the source parameter name
            String name  = names[i].getName();
            // Only one character is removed: "$id" becomes "id", while "__id" becomes "_id".
            if (name.startsWith("$") || name.startsWith("_")) name = name.substring(1);

            for (int ii = 0; ii < annotations[i].length; ii++)
            {
                // An annotated name takes precedence over the derived one, so a parameter named
                // $userId annotated with the value "user" reads the "user" key.
                if (annotations[i][ii] instanceof APIBuilder.Handler.Parameter)
                {
                    final APIBuilder.Handler.Parameter parameter = (APIBuilder.Handler.Parameter) annotations[i][ii];
                    name = parameter.value();
                }
            }

            if (params.containsKey(name))
            {
                arguments.add(params.get(name));
            }
            else
            {
                // A missing key passes null, which invoke rejects if the parameter is primitive.
                arguments.add(null);
            }
        }

        try
        {
            // Accessibility is restored in finally, even when the call or serialization throws;
            // the response is written only on success, so on failure the exception propagates and
            // no response is sent.
            _targetMethod.setAccessible(true);

            final Object value = _targetMethod.invoke(_targetInstance, arguments.toArray(new Object[arguments.size()]));
            $response.header("Content-Type", "application/json")
                     .content(_json.stringify(value).getOrRethrow())
                     .end();
        }
        finally
        {
            _targetMethod.setAccessible(false);
        }
    }
}
