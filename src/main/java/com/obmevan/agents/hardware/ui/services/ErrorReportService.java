/*
 * Accepts an exception posted by a client as JSON, rebuilds it as an incident report and passes
 * that to the PureMVC facade as a HANDLE_EXCEPTION notification. The request is checked in order:
 * method, then presence of the exception field, then whether it parses. Each failed check ends the
 * response with its own status before anything is dispatched.
 */
package com.obmevan.agents.hardware.ui.services;

import com.obmevan.agents.configuration_module.model.vos.IncidentReport;
import com.obmevan.cattura_commons.utilities.exception.ExceptionUtils;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class ErrorReportService implements HttpHandler
{
	private final JSON _json = new JSON.Default();

	private final Facade _facade;

	public ErrorReportService(Facade facade)
	{
		_facade = facade;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control)
			throws Exception
	{
		// Any method other than POST, compared case-insensitively, gets 405 with no body.
		if (!request.method().equalsIgnoreCase("post"))
		{
			response.status(405).end();
			return;
		}

		String exception = request.postParam("exception");

		if (Strings.isNullOrEmpty(exception))
		{
			response.status(400).content("No exception found").end();
			return;
		}

		// A parse failure yields an absent result, which or(null) turns into null for the check
		// below.
		Map<String, Object> deserializedException = (Map<String, Object>)_json.parse(exception,
				Map.class).or(null);

		if (deserializedException == null)
		{
			response.status(400).content("Failed to parse exception").end();
			return;
		}

		Exception reportException = ExceptionUtils.convertFromMap(deserializedException);

		@SuppressWarnings("rawtypes")
		IncidentReport incident = new IncidentReport(reportException);
		incident.setInternal(true);
		// ImmutableMap rejects null values, so a missing header is stored as an empty string
		incident.setMetadata(ImmutableMap.of("User-Agent",
				Strings.nullToEmpty(request.header("User-Agent"))));

		// Whatever handles HANDLE_EXCEPTION on this facade receives the incident before the reply
		// is written.
		_facade.sendNotification("HANDLE_EXCEPTION", incident);

		// The body is the JSON literal true, sent once the notification call returns.
		response.header("Content-Type", "application/json").content("true").end();
	}
}
