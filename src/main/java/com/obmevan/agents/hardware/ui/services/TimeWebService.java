/*
 * Answers every request with the current epoch time in milliseconds, sent as a bare JSON number;
 * it never passes the request to another handler.
 */
package com.obmevan.agents.hardware.ui.services;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class TimeWebService implements HttpHandler {
	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
		response.header("Content-Type", "application/json").content(String.valueOf(System.currentTimeMillis())).end();
	}
}
