/*
 * Turns an HTTP request into a framework notification and returns the result as JSON. The handler
 * looks up the session for the request and builds a Request from the caller and the parsed
 * parameters. The caller is the fixed user if one was given, otherwise the session user. It sends
 * that Request under the configured notification name, then reads request.get() once the
 * notification has been dispatched. Three protected hooks let a subclass change how parameters are
 * read, how the result is shaped and what happens on failure.
 */
package com.obmevan.agents.hardware.api.vos;

import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.hardware.web.proxies.UserSessionProxy;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.MoreObjects;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

@SuppressWarnings("Duplicates")
public class NotificationRequestHandler implements HttpHandler
{
    private static final JSON JSON = new JSON.Default();

    private final Facade               _facade;
    private final String               _notification;
    private final APIBuilder.APIMethod _method;
    /**
     * Optional fixed user; while it is null, each request uses the user of its session instead.
     */
    private       UserVO               _user         = null;

    public NotificationRequestHandler(final Facade $facade, final String $notification, final APIBuilder.APIMethod $method)
    {
        _facade = $facade;
        _notification = $notification;
        _method = $method;
    }

    public NotificationRequestHandler(final Facade $facade, final String $notification, final APIBuilder.APIMethod $method, UserVO $user)
    {
        this($facade, $notification, $method);

        _user = $user;
    }

    @Override
    public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception
    {
        try
        {
            final UserSessionProxy      sessionProxy = (UserSessionProxy) _facade.retrieveProxy(UserSessionProxy.NAME);
            final UserSessionProxy.Session session      = sessionProxy.getSessionForRequest($request, $response);

            // firstNonNull prefers the constructor-supplied user; if both it and the session user
            // are null, Guava throws, and that exception goes to onError.
            final Request request = new Request(MoreObjects.firstNonNull(_user, (UserVO) session.getUser()), prepareParameters($request));

            _facade.sendNotification(_notification, request);

            // The value is read only after sendNotification returns, so whatever handling the
            // notification triggered has already run.
            final Object value = prepareReturnValue(request.get());

            final String content;
            // Element values render their own content; anything else goes through the shared JSON
            // instance, where getOrRethrow turns a serialization failure into an exception caught
            // below.
            if (value instanceof Element)
                content = ((Element) value).to("").getContent();
            else
                content = JSON.stringify(value).getOrRethrow();

            $response.header("Content-Type", "application/json")
                     .content(content)
                     .end();
        }
        catch (final Exception $exception)
        {
            onError($exception, $request, $response, $control);
        }
    }

    protected Parameters prepareParameters(final HttpRequest $request) throws Exception
    {
        return _method.getParameters($request);
    }

    protected Object prepareReturnValue(final Object $retval)
    {
        return $retval;
    }

    protected void onError(final Exception $exception, final HttpRequest $request, final HttpResponse $response, final HttpControl $control)
    {
        // By default the failure is wrapped and rethrown out of handleHttpRequest with no response
        // written; overriding this lets a subclass answer the request instead.
        throw new RuntimeException($exception);
    }
}
