/*
 * Answers any HTTP request by sending the request's input parameter back as the response body,
 * labelled with whatever content type the caller names in its mime parameter.
 */
package com.obmevan.agents.hardware.ui.services;

import com.obmevan.agents.hardware.web.vos.RequestParameters;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class EchoWebService implements HttpHandler
{
	@Override
	public void handleHttpRequest(final HttpRequest request, final HttpResponse response,
			final HttpControl control) throws Exception
	{
		RequestParameters parameters = new RequestResponseHelper(request, response).parameters();

		// A missing input parameter gives an empty body rather than an error.
		String input = parameters.getProperty("input", "");

		// Without a mime parameter the body is served as plain text.
		String mime = parameters.getProperty("mime", "text/plain");

		// the caller picks the type: a page made of the input runs no script of it
		response.header("Content-Type", mime).header("Content-Security-Policy", "sandbox").content(input).end();
	}
}
