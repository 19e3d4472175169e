/*
 * Registers file-upload HTTP handlers on a web server. Loading the plugin creates a temp directory
 * under the plugin root. Each WebServerEvent then adds a test form page and a storage handler that
 * uses the facade and that directory.
 */
package com.obmevan.agents.hardware.upload;

import com.obmevan.agents.configuration_module.model.interfaces.Observer;
import com.obmevan.agents.configuration_module.model.interfaces.Plugin;
import com.obmevan.agents.configuration_module.model.vos.plugin.PluginInfo;
import com.obmevan.agents.hardware.upload.services.TestUploadService;
import com.obmevan.agents.hardware.upload.services.UploadWebService;
import com.obmevan.agents.hardware.web.vos.events.WebServerEvent;

import java.io.File;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.WebServer;

@PluginImplementation
public class UploadServicePlugin implements Plugin {

	public static final String NAME = UploadServicePlugin.class.getName();
	
	@Inject.Info
	public PluginInfo<Plugin> _info;

	@Inject.Facade
	private Facade _facade;

	private File _tempFiles;
	
	public UploadServicePlugin() {

	}

	@On.Load
	public void onLoad() {
		// mkdirs also creates any missing parent directories.
		_tempFiles = new File(_info.getRoot().get().getAbsolutePath() + File.separator + "temp");
		if(_tempFiles.exists() == false) {
			_tempFiles.mkdirs();
		}
	}

	@Observer.Observes(event = WebServerEvent.class)
	public void onWebServerCreate(WebServerEvent serverEvent) {
		WebServer server = serverEvent.getWebServer();
		// Added before the general handler, which would otherwise treat /upload/test as an upload
		// tagged "test".
		server.add("/upload/test", new TestUploadService());
		server.add(new UploadWebService(_facade, _tempFiles));
	}
	
	
}
