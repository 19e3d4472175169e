/*
 * Serves UI extension content under /ui-extensions/. This is either a named asset file, or a CSS
 * or JavaScript bundle produced by rendering a Groovy template over a map of extensions. The
 * extension event supplies the asset, JS and CSS maps on every request, so changes to them show on
 * the next request. The two templates, by contrast, are read only once, at construction. A request
 * for "<name>.css" or "<name>.js" renders just the extensions whose key is that name or lies under
 * it, and an empty name renders all of them. Everything else goes to the next handler.
 */
package com.obmevan.agents.hardware.ui.services;

import com.obmevan.agents.hardware.ui.HardwareUIPlugin;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.obmevan.plugins.ui.events.UIExtensionEvent;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import jodd.io.FileNameUtil;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class UIExtensionsService implements HttpHandler {
	private static final String PREFIX = "/ui-extensions/";

	private final UIExtensionEvent _extensions;
	private final TemplateEngine _engine = new TemplateEngine.GroovyTemplateEngine();
	/**
	 * Template text is read once in the constructor; a changed template resource needs a new
	 * instance.
	 */
	private final String _jsExtensionsTemplate;
	private final String _cssExtensionsTemplate;

	public UIExtensionsService(HardwareUIPlugin plugin, UIExtensionEvent extensions) {
		_extensions = extensions;
		_jsExtensionsTemplate = HardwareUIPlugin.getInfo().getResource("templates", "jsExtensions.gtmpl").read();
		_cssExtensionsTemplate = HardwareUIPlugin.getInfo().getResource("templates", "cssExtensions.gtmpl").read();
	}

	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
		if (!request.uri().startsWith(PREFIX)) {
			control.nextHandler();

			return;
		}

		// Strips the prefix; for example "/ui-extensions/charts.js" gives "charts.js", whose base
		// name is "charts".
		String fileName = new RequestResponseHelper(request, response).uri().substring(PREFIX.length());
		String baseFileName = FileNameUtil.getBaseName(fileName);

		Map<String, File> assets = _extensions.getAssets();
		Map<String, String> jsExtensions = _extensions.getJsExtensions();
		Map<String, String> cssExtensions = _extensions.getCssExtensions();

		// an empty base name selects all extensions, otherwise only the named one and its children
		if (assets.containsKey(fileName)) {
			sendAsset(request, response, assets.get(fileName));
		} else if (fileName.endsWith(".css")) {
			sendCssExtensions(request, response, baseFileName, baseFileName.isEmpty() ? cssExtensions : selectFromMap(cssExtensions, baseFileName));
		} else if (fileName.endsWith(".js")) {
			sendJsExtensions(request, response, baseFileName, baseFileName.isEmpty() ? jsExtensions : selectFromMap(jsExtensions, baseFileName));
		} else {
			control.nextHandler();
		}
	}

	private void sendAsset(HttpRequest request, HttpResponse response, File asset) throws IOException {
		RequestResponseHelper helper = new RequestResponseHelper(request, response);

		// The content type is probed from the file path, and the header is set before the helper
		// writes the file.
		response.header("Content-Type", Files.probeContentType(asset.toPath()));

		helper.serve(asset);
	}

	private void sendCssExtensions(HttpRequest request, HttpResponse response, String name, Map<String, String> extensions) {
		// The bindings are copied into a LinkedHashMap, so the template receives a mutable map
		// with "rootName" before "extensions". JS bundles are built the same way.
		response.header("Content-Type", "text/css").content(_engine.render(_cssExtensionsTemplate, Maps.<String, Object> newLinkedHashMap(ImmutableMap.<String, Object> builder().put("rootName", name).put("extensions", extensions).build()))).end();
	}

	private void sendJsExtensions(HttpRequest request, HttpResponse response, String name, Map<String, String> extensions) {
		response.header("Content-Type", "application/javascript").content(_engine.render(_jsExtensionsTemplate, Maps.<String, Object> newLinkedHashMap(ImmutableMap.<String, Object> builder().put("rootName", name).put("extensions", extensions).build()))).end();
	}

	/**
	 * Keeps a key equal to the name or starting with name plus "." or "/". With the name "charts",
	 * the keys "charts", "charts.line" and "charts/bar" are kept, but "chartsExtra" is not.
	 * Collectors.toMap builds a new map that need not keep the source order, and two equal keys
	 * cannot occur because the keys come from a map.
	 */
	private static <V> Map<String, V> selectFromMap(Map<String, V> map, String name) {
		return map.entrySet().stream().filter(entry -> entry.getKey().equals(name) || entry.getKey().startsWith(name + ".") || entry.getKey().startsWith(name + "/")).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}
}
