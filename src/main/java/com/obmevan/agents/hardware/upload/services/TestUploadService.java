/*
 * Serves a static HTML form that posts one file, in field Filedata, as multipart data and shows
 * the reply in an iframe named result.
 */
package com.obmevan.agents.hardware.upload.services;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class TestUploadService implements HttpHandler {

	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response, HttpControl control) throws Exception {
		// The relative action ./upload resolves against this page's path, /upload/test, to
		// /upload/upload.
		response.header("Content-Type", "text/html").content("<html><head><title>Test Upload</title></head><body><form action='./upload' method='POST' enctype='multipart/form-data' target='result'><input type='file' name='Filedata' /><input type='submit' /></form><iframe id='result' name='result' src='about:blank' /></body></html>").end();
	}

}
