/*
 * Exposes API key management over the versioned API. The constructor creates an "api" group at
 * version 2.0 and hands this object to it, and the three annotated methods serve GET, POST and
 * DELETE on api/keys. Each method works through the key proxy: it lists keys, stores a newly
 * generated key, or removes a key that already exists.
 */
package com.obmevan.agents.hardware.api.v2;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.hardware.api.model.APIKeyProxy;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.annotations.API;
import com.obmevan.agents.hardware.api.vos.version.Version;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;

import java.util.List;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class APIAPI
{
	private final JSON _json = new JSON.Default();
	private final ApplicationFacade _facade;
	private final APIKeyProxy _proxy;
	private final APIBuilder _builder;
	private final APIBuilder.APIGroup _group;
	private final Element.Serializer _serializer = new Element.Serializer.Default();

	public APIAPI(Facade $facade, APIKeyProxy $proxy, APIBuilder $builder)
	{
		_facade = (ApplicationFacade) $facade;
		_builder = $builder;
		_proxy = $proxy;
		_group = _builder.group("api", "API", "Methods to manage the API.", Version.make(2, 0));

		// This runs after _group is assigned because it reads that field; the annotated methods of
		// this instance are the endpoints the group receives.
		_group.addMethodsFrom(this);
	}

	@API.Method(endpoint = "api/keys", verb = "GET", description = "Returns a lsit of all API keys.")
	public List<APIKeyProxy.APIKey> getKeys()
	{
		return _proxy.getKeys();
	}

	@API.Method(endpoint = "api/keys", verb = "POST", description = "Create an API key.")
	public APIKeyProxy.APIKey addKey()
	{
		APIKeyProxy.APIKey key = new APIKeyProxy.APIKey();
		// The key value is a random UUID string, so each POST makes a new key without any input
		// from the caller.
		key.setKey(java.util.UUID.randomUUID().toString());
		_proxy.addKey(key);
		return key;
	}

	@API.Method(endpoint = "api/keys/{key}", verb = "DELETE", description = "Remove an API key.")
	public boolean removeKey(String $key)
	{
		// An unknown key returns false rather than throwing, and the proxy's removeKey is then
		// never called.
		APIKeyProxy.APIKey key = _proxy.getKey($key).orElse(null);
		if(key == null) return false;
		_proxy.removeKey(key);
		return true;
	}
}
