/*
 * Registers media-package endpoints on an API group: a paged list, lookup by id, attaching an
 * output element, and delete, which is declared with "1.1". Each handler reads typed parameters
 * through its own APIMethod, resolves packages through the media-package proxy and answers JSON.
 * Lookup and delete answer 404 with a "null" body for a null package or any MediaPackage.Option
 * value, while attach rejects only null and Option.INVALID.
 */
package com.obmevan.agents.hardware.api.v1;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.FileStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.FileStorageEntry;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.hardware.api.APIPlugin;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class MediaPackagesAPI {

    private ApplicationFacade _facade;
    private MediaPackageProxy _mediaPackageProxy;
    private APIBuilder _builder;
    private APIBuilder.APIGroup _group;

    public MediaPackagesAPI(Facade facade, MediaPackageProxy mediaPackageProxy, APIBuilder builder, APIBuilder.APIGroup group){
        _facade = (ApplicationFacade)facade;
        _builder = builder;
        _mediaPackageProxy = mediaPackageProxy;
        _group = group;
        build();
    }

    private void build(){

        // page defaults to 0 and perPage to 50 when the request omits them.
        final APIBuilder.APIMethod getMediaPackages = _group.method("getMediaPackages", "mediaPackages", "Returns a list of media packages on this unit.")
                .param("integer", "page", "Page number", 0)
                .param("integer", "perPage", "Number of captures per page", 50)
                .verb("GET");

        getMediaPackages.handler((request, response, control) -> {
            Map<String, Object> parameters = getMediaPackages.getParameters(request);
            // Copied into a new list so the sort below does not reorder the proxy's collection.
            List<MediaPackage> packages = Lists.newArrayList(_mediaPackageProxy.getMediaPackages());

            int page = ((Number) parameters.get("page")).intValue();
            int perPage = ((Number) parameters.get("perPage")).intValue();

            // newest first
            Collections.sort(packages, (package1, package2) -> {
                return package2.getCreationDate().compareTo(package1.getCreationDate());
            });

            // Rounds up, e.g. 120 packages at 50 per page give 3 pages, and no packages give 0.
            int numberOfPages = (int) Math.ceil(((double) packages.size()) / ((double) perPage));

            // Clamps an out-of-range page to the last one, e.g. page 7 of 3 becomes 2; with 0
            // pages it becomes 0, and a negative page becomes 0 on the next line.
            if (page > numberOfPages - 1) page = numberOfPages != 0 ? numberOfPages - 1 : 0;
            if (page < 0) page = 0;

            // For page 2, perPage 50 and 120 packages, start is 100 and finish is capped at 120;
            // an empty list gives 0 and 0, an empty sublist.
            int start = page * perPage;
            int finish = (start + perPage) < packages.size() ? start + perPage : packages.size();

            response.header("Content-Type", "application/json")
                    .content(APIPlugin.stringify(
                            ImmutableMap.builder()
                                    .put("packages", packages.size() >= finish? packages.subList(start, finish) : packages)
                                    .put("total", packages.size())
                                    .put("pages", numberOfPages)
                                    .put("page", page)
                                    .build()))
                    .end();
        });

        // The {id} segment of the path supplies the id parameter read below.
        final APIBuilder.APIMethod getMediaPackage = _group.method("getMediaPackage", "mediaPackages/{id}", "Returns a single media package on this capture unit.")
                .verb("GET")
                .param("string", "id", "The ID of the media package you want to get.");

        getMediaPackage.handler((request, response, control) -> {
            Map<String, Object> parameters = getMediaPackage.getParameters(request);
            MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackage((String) parameters.get("id"));
            // Option values are treated as absent, just like null.
            if (mediaPackage != null && !(mediaPackage instanceof MediaPackage.Option)) {
                response.header("Content-Type", "application/json").content(APIPlugin.stringify(mediaPackage)).end();
                return;
            }
            response.status(404).header("Content-Type", "application/json").content("null").end();
        });

        final APIBuilder.APIMethod attachToMediaPackage = _group.method("attachToMediaPackage", "mediaPackages/{id}/outputs/{key}", "Attaches an output element to a media package.")
                .verb("POST")
                .param("string", "id", "The ID of the media package you want to attach this element to.")
                .param("string", "key", "The key for this output.")
                .param("json", "element", "The element object for this output.");

        attachToMediaPackage.handler((request, response, control) -> {
            Map<String, Object> parameters = attachToMediaPackage.getParameters(request);
            String key = (String) parameters.get("key");
            FileStorageProxy storageProxy = (FileStorageProxy) _facade.retrieveProxy(FileStorageProxy.NAME);
            MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackage((String) parameters.get("id"));
            // Only null and Option.INVALID are refused here, so other Option values reach attach.
            if (mediaPackage != null && !(mediaPackage == MediaPackage.Option.INVALID)) {
                // The element arrives as a JSON string; a parse failure yields null through orNull
                // and a 400 below.
                Element element = Element.Factory.from(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, (String)parameters.get("element"))).orNull();
                if (element == null) {
                    response.status(400).header("Content-Type", "application/json").content("null").end();
                    return;
                }
                // An Asset path that matches a file-storage entry is replaced with that file's
                // absolute path; an unmatched path is kept as given.
                if (element instanceof Asset) {
                    Asset asset = (Asset)element;
                    FileStorageEntry storageEntry = storageProxy.findEntryByPath(asset.getPath());
                    if (storageEntry != null) {
                        asset.setPath(storageEntry.getFile().getAbsolutePath());
                    }
                }
                mediaPackage.attach(key, element);
                // The reply is the element re-serialised via to(""), not the raw input.
                response.header("Content-Type", "application/json").content(element.to("").getContent()).end();
                return;
            }
            response.status(404).header("Content-Type", "application/json").content("null").end();
        });

        final APIBuilder.APIMethod deleteMediaPackage = _group.method("deleteMediaPackage","mediaPackages/{id}", "Deletes a media package.", "1.1")
                .verb("DELETE")
                .param("string", "id", "The ID of the media package you want to delete.");
        deleteMediaPackage.handler((request, response, control) -> {
            Map<String, Object> parameters = deleteMediaPackage.getParameters(request);
            MediaPackage mediaPackage = _mediaPackageProxy.getMediaPackage((String)parameters.get("id"));
            // Same absence test as the single lookup; on success the body is true.
            if(mediaPackage != null && !(mediaPackage instanceof MediaPackage.Option)){
                _mediaPackageProxy.deleteMediaPackage(mediaPackage);
                response.header("Content-Type", "application/json").content(APIPlugin.stringify(true)).end();
                return;
            }

            response.status(404).header("Content-Type", "application/json").content("null").end();
        });
    }
}
