/*
 * Passes an HTTP request to a method invoked by reflection, filling each of its parameters
 * according to its declared type. The target can receive the raw request, response and control
 * objects, as well as the parameters parsed by the owning API method. The target must write the
 * response itself, because its return value is discarded.
 */
package com.obmevan.agents.hardware.api.vos.reflection;

import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.cattura_commons.vos.parsing.Parameters;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

@SuppressWarnings("unused")
public class APIMethodReflectionHTTPHandler implements HttpHandler
{
    private final Object               _targetInstance;
    private final Method               _targetMethod;
    private final APIBuilder.APIMethod _owner;




    public APIMethodReflectionHTTPHandler(final APIBuilder.APIMethod $owner, final Object $targetInstance, final Method $targetMethod)
    {
        _owner = $owner;
        _targetMethod = $targetMethod;
        _targetInstance = $targetInstance;
    }

    @Override public void handleHttpRequest(final HttpRequest $request, final HttpResponse $response, final HttpControl $control) throws Exception
    {
        try
        {
            // Access is opened just for the call and closed again in finally, even when invoke
            // throws.
            _targetMethod.setAccessible(true);
            _targetMethod.invoke(_targetInstance, collectArguments($request, $response, $control));
        }
        finally
        {
            _targetMethod.setAccessible(false);
        }
    }


    /**
     * Types are matched by exact class, not by subtype, and any other type receives null, which
     * invoke rejects for a primitive parameter. For example, a method taking (HttpRequest,
     * Parameters, String) gets the request, the parsed parameters and null.
     */
    private Object[] collectArguments(final HttpRequest $request, final HttpResponse $response, final HttpControl $control)
    {
        return Arrays.asList(_targetMethod.getParameterTypes()).stream()
                .map($type -> {
                    if ($type == HttpRequest.class)  return $request;
                    if ($type == HttpResponse.class) return $response;
                    if ($type == HttpControl.class)  return $control;
                    // The owner parses the request again for each Parameters-typed argument.
                    if ($type == Parameters.class)   return _owner.getParameters($request);
                    return null;
                })
                .collect(Collectors.toList())
                .toArray();
    }
}
