/*
 * Serves files from a root directory. A request whose path names an existing file inside the root
 * is handled here, and any other request goes to the next handler. Files ending in .ghtml are read
 * as UTF-8 and rendered through the template engine, with the request, response, JSON helper,
 * plugin and facade bound as template variables. All other files go to the inherited static file
 * handler.
 */
package com.obmevan.agents.hardware.ui.services;

import com.obmevan.agents.hardware.ui.HardwareUIPlugin;
import com.obmevan.agents.hardware.web.vos.TemplateEngine;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.handler.StaticFileHandler;

public class HtdocsWebService extends StaticFileHandler {
	private HardwareUIPlugin _plugin;
	private File _root;
	private TemplateEngine _templateEngine;
	private Facade _facade;

	public HtdocsWebService(HardwareUIPlugin plugin, Facade facade, File root, TemplateEngine engine) {
		super(root);

		_plugin = plugin;
		_root = root;
		_templateEngine = engine;
		_facade = facade;
	}

	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
		// Drops the query string so only the path picks the file; for example "/index.ghtml?x=1"
		// becomes "/index.ghtml".
		String path = request.uri().split("[?]")[0];
		File fullFile = new File(_root.getAbsolutePath() + File.separator + path);

		// A path such as "/../other.txt" can exist on disk and still be refused here, because it
		// resolves outside the root.
		if (fullFile.exists() && isInsideRoot(fullFile)) {
			// .ghtml files are rendered as templates, everything else is served statically
			if (fullFile.getName().endsWith(".ghtml")) {
				try {
					response.header("Content-Type", "text/html").content(_templateEngine.render(Files.toString(fullFile, Charsets.UTF_8), Maps.<String, Object> newLinkedHashMap(ImmutableMap.<String, Object> builder().put("request", request).put("response", response).put("JSON", JSON.JSON).put("plugin", _plugin).put("facade", _facade).build()))).end();
				} catch (Exception exception) {
					StringWriter out = new StringWriter();

					exception.printStackTrace(new PrintWriter(out));

					response.header("Content-Type", "text/plain").status(500).content(out.toString()).end();
				}
			} else {
				super.handleHttpRequest(request, response, control);
			}
		} else {
			control.nextHandler();
		}
	}

	/**
	 * Both sides are canonicalized, which resolves ".." segments and symbolic links before
	 * comparing. Path.startsWith compares whole name elements, so a sibling directory "/web2" does
	 * not count as inside the root "/web".
	 */
	private boolean isInsideRoot(File file) throws IOException {
		Path rootPath = _root.getCanonicalFile().toPath();
		return file.getCanonicalFile().toPath().startsWith(rootPath);
	}
}
