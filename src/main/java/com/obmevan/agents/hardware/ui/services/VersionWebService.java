/*
 * Answers every request with the updater proxy's current version, serialized as JSON; it never
 * calls the next handler, so any path it is mounted on ends here.
 */
package com.obmevan.agents.hardware.ui.services;

import com.obmevan.agents.configuration_module.model.proxies.UpdaterProxy;
import com.obmevan.share.utils.json.parsing.JSON;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class VersionWebService implements HttpHandler {
	private Facade _facade;
	private JSON _json = new JSON.Default();

	public VersionWebService(Facade facade) {
		_facade = facade;
	}

	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
		// The proxy is fetched from the facade on each request instead of being kept in a field.
		UpdaterProxy updater = (UpdaterProxy) _facade.retrieveProxy(UpdaterProxy.NAME);

		response.header("Content-Type", "application/json").content(_json.stringify(updater.getVersionInfo().getCurrentVersion()).getOrRethrow()).end();
	}
}
