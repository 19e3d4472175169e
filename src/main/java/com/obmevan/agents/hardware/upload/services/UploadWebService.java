/*
 * Exposes a FileStorageProxy, fetched from the facade on each request, over HTTP. Uploads to
 * /upload or /upload/<tags> store files under tags taken from the path. /files lists every entry
 * as JSON, /files/<hash>/<name> returns stored bytes, and /delete removes the entry given by an id
 * of the form "hash/name". fileEntryToReturnObject builds the id and path that the last two routes
 * parse back. Any unmatched URI goes on to the next handler.
 */
package com.obmevan.agents.hardware.upload.services;

import com.obmevan.agents.configuration_module.model.proxies.FileStorageProxy;
import com.obmevan.agents.configuration_module.model.utilities.FileUtilities;
import com.obmevan.agents.configuration_module.model.vos.FileStorageEntry;
import com.obmevan.agents.hardware.web.vos.RequestResponseHelper;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.awt.Dimension;
import java.io.File;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import jodd.io.FileNameUtil;
import jodd.io.FileUtil;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class UploadWebService implements HttpHandler {

	/**
	 * An upload whose lowercased extension is in this list is skipped without an error: it gets no
	 * key in the response map.
	 */
	private final List<String> BAD_EXTENSIONS = Arrays.asList("js", "php",
			"html", "htm", "exe", "vbs", "bat", "pl", "py", "css");
	/**
	 * If any of these is among the path tags, a non-image upload ends the whole request with a
	 * 400, even if earlier files in the same request were already stored.
	 */
	private final List<String> IMAGE_ONLY_TAGS = Arrays.asList("stitcher", "nosignal");
	private Facade _facade;
	private File _fileUploadDirectory;
	private final JSON _json = new JSON.Default();
	private final static Logger LOGGER = Logger
			.getLogger(UploadWebService.class.getSimpleName());

	public UploadWebService(Facade facade, File fileUploadDirectory) {
		_facade = facade;
		_fileUploadDirectory = fileUploadDirectory;
	}

	@Override
	public void handleHttpRequest(HttpRequest request, HttpResponse response,
	                              HttpControl control) throws Exception {
		// No proxy can be fetched without a facade, so every request is passed on.
		if (_facade == null) {
			control.nextHandler();
			return;
		}
		FileStorageProxy storage = (FileStorageProxy) _facade
				.retrieveProxy(FileStorageProxy.NAME);
		RequestResponseHelper helper = new RequestResponseHelper(request,
				response).uploadDirectory(_fileUploadDirectory);
		String uri = helper.uri();
		// Matches "/upload" exactly or with further segments, but not e.g. "/uploads".
		if (uri.equals("/upload") || uri.startsWith("/upload/")) {
			Map<String, File> uploadedFiles = Maps.newLinkedHashMap(helper
					.uploadedFiles());
			// With limit 3, "/upload/a/b/c" gives ["upload","a","b/c"], so there are at most two
			// tags and the second keeps any further slashes. "/upload/" gives ["upload",""], which
			// is one empty tag.
			String[] uriParts = uri.substring(1).split("/", 3);
			List<String> tags = Collections.EMPTY_LIST;
			if (uriParts.length > 1) {
				// Path segments after "/upload" are used as tags
				tags = Arrays.asList(uriParts).subList(1, uriParts.length);
			}
			Map<String, Object> returnPaths = Maps.newLinkedHashMap();
			// Each result is keyed by the same key the helper used for the upload; the linked map
			// keeps upload order.
			for (String filePath : uploadedFiles.keySet()) {
				File file = uploadedFiles.get(filePath);
				String originalName = file.getName();
				boolean badFile = false;
				for (String badExtension : BAD_EXTENSIONS) {
					if (FileNameUtil.getExtension(originalName).toLowerCase(Locale.ROOT).equals(
							badExtension)) {
						badFile = true;
					}
				}
				if (!badFile) {
					String fileName = originalName;
					// The prefixed name appears only in the error message below; the entry is
					// stored under originalName.
					fileName= (Math.round(Math.random() * 1000000) + "") + System.nanoTime() + "-" + fileName;
					boolean isImage = FileUtilities.isImage(file);
					for (String tag : IMAGE_ONLY_TAGS) {
						if (tags.contains(tag)) {
							if (!isImage) {
								String errorMessage = "File " + fileName +
										" was not an image (was of type: " + FileUtilities.getType(file) +
										") and an image was needed";
								LOGGER.warning(errorMessage);
								response.status(400)
										.header("Content-Type", "application/json")
										.content(_json.stringify(ImmutableMap.of("error", errorMessage)).getOrRethrow())
										.end();
								return;
							}
						}
					}
					// The holders let the entry be swapped for the one already stored, and isNew
					// be changed, before the response is built.
					AtomicReference<FileStorageEntry> entry = new AtomicReference<FileStorageEntry>(new FileStorageEntry(originalName, file));
					AtomicBoolean isNewFile = new AtomicBoolean(true);
					entry.get().setTags(tags);
					// If addFileEntry returns false, the stored entry with the same name and hash
					// is fetched, and the response describes that entry.
					if (!storage.addFileEntry(entry.get())) {
						entry.set(storage.getEntry(entry.get().getName(), entry.get().getHash()));
						// Example: uploading with tags [a,b] onto an entry tagged [a] gives
						// difference {b}. The tags are merged to {a,b}, with order lost through
						// the HashSet, the entry is updated and isNew is true. Uploading with [a]
						// alone writes nothing and reports isNew false.
						boolean hasNewTags = !Sets.difference(ImmutableSet.copyOf(tags), ImmutableSet.copyOf(entry.get().getTags())).isEmpty();
						isNewFile.set(hasNewTags);
						if (hasNewTags) {
							Set<String> allTags = Sets.newHashSet(entry.get().getTags());
							allTags.addAll(tags);
							entry.get().setTags(ImmutableList.copyOf(allTags));
							storage.updateFileEntry(entry.get());
						}
					}
					Map<String, Object> fileInfo = fileEntryToReturnObject(request, entry.get());
					fileInfo.put("originalName", originalName);
					fileInfo.put("isNew", isNewFile.get());
					// Width and height are measured again when the uploaded file was detected as
					// an image, overwriting any values fileEntryToReturnObject put in.
					if (isImage) {
						Dimension imageSize = ImageUtilities.getImageSize(entry.get().getFile());
						fileInfo.put("width", imageSize.width);
						fileInfo.put("height", imageSize.height);
					}
					returnPaths.put(filePath, fileInfo);
				}
			}
			// Yields "{}" if no file was kept, for example when every upload had a listed
			// extension.
			response.header("Content-Type", "application/json").content(
					JSON.JSON.stringify(returnPaths).getOrRethrow())
					.end();
			return;
		} else if (uri.equals("/files")) {
			List<Map<String, Object>> returnval = Lists.newArrayList();
			for (FileStorageEntry entry : storage.getAllFiles()) {
				returnval.add(fileEntryToReturnObject(request, entry));
			}
			response.header("Content-Type", "application/json").content(
					JSON.JSON.stringify(returnval).getOrRethrow())
					.end();
			return;

		} else if (uri.startsWith("/files/")) {
			// "/files/abc/my%20pic.png" gives hash "abc" and name "my pic.png" after decoding. The
			// limit lets the name contain slashes. With fewer parts or no matching entry, control
			// falls through to nextHandler.
			String[] uriParts = uri.substring(1).split("/", 3);
			if (uriParts.length == 3) {
				String hash = uriParts[1];
				String fileName = URLDecoder.decode(uriParts[2], Charsets.UTF_8.name());
				FileStorageEntry entry = storage.getEntry(fileName, hash);
				if (entry != null) {
					// stored files of any kind: a page among them runs no script
					response.header("Content-Security-Policy", "sandbox").content(
							FileUtil.readBytes(entry.getFile()))
							.end();
					return;
				}
			}

		} else if (uri.equals("/delete")) {
			// A new helper is built without an upload directory, only to read the request
			// parameters.
			Parameters parms = new RequestResponseHelper(request, response).parameters();
			String id = parms.getProperty("id");
			// Id "abc/photo.jpg" gives hash "abc" and name "photo.jpg". The split is on every
			// slash, so only the first segment after the hash is used as the name.
			String[] idParts = id == null ? new String[0] : id.split("/");
			// Replies false for a missing or one-part id and for an unknown entry; replies true
			// after deleteEntry.
			if(idParts.length < 2) {
				response.header("Content-Type", "application/json").content("false").end();
				return;
			}
			String hash = idParts[0];
			String name = idParts[1];
			FileStorageEntry entry = storage.getEntry(name, hash);
			if(entry == null) {
				response.header("Content-Type", "application/json").content("false").end();
				return;
			}
			storage.deleteEntry(entry);
			response.header("Content-Type","application/json").content("true").end();
			return;
		}
		control.nextHandler();

	}

	private Map<String, Object> fileEntryToReturnObject(HttpRequest request, FileStorageEntry entry) {
		String entryId = entry.getHash() + "/" + entry.getName();
		String path = "files/" + entryId;
		String httpPath = "http://" + request.header("Host") + "/" + path;
		Map<String, Object> fileInfo = Maps.newLinkedHashMap();
		fileInfo.put("tags", entry.getTags());
		fileInfo.put("id", entryId);
		fileInfo.put("extension", entry.getExtension());
		fileInfo.put("hash", entry.getHash());
		fileInfo.put("file", entry.getFile().toString());
		fileInfo.put("name", entry.getName());
		fileInfo.put("image", entry
				.isImage());
		fileInfo.put("dateCreated", entry
				.getDateCreated().getTime());
		fileInfo.put("type", entry.getType());
		fileInfo.put("metadata", entry
				.getMetadata());
		fileInfo.put("url", httpPath);
		fileInfo.put("path", path);

		// Reads the file on each call to measure it, only for entries the storage flags as images.
		if (entry.isImage()) {
			Dimension imageSize = ImageUtilities
					.getImageSize(entry.getFile());
			fileInfo.put("width", imageSize.width);
			fileInfo.put("height", imageSize.height);
		}
		return fileInfo;
	}

}
