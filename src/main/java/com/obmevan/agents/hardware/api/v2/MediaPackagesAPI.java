/*
 * Serves media packages over HTTP as endpoints in the "mediaPackages" group. It lists and pages
 * packages, returns a single package, reads and edits a package's table of contents, and attaches
 * output elements to a package. The constructor registers every endpoint through build(). Each
 * handler reads its declared parameters, asks the media package proxy for data and writes a JSON
 * body. Table of contents reads go through MediaPackageHelper, while deletes and updates are sent
 * as facade notifications carrying a Request whose result decides the reply.
 */
package com.obmevan.agents.hardware.api.v2;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.FileStorageProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.FileStorageEntry;
import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.agents.configuration_module.model.vos.UserVO;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.capture.helpers.MediaPackageHelper;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class MediaPackagesAPI {

  /**
   * Used only by stringify to turn response objects into JSON text.
   */
  private final JSON _json = new JSON.Default();
  private final ApplicationFacade _facade;
  private final MediaPackageProxy _proxy;
  private final APIBuilder _builder;
  private final APIBuilder.APIGroup _group;
  /**
   * Shared by the update handler to parse a posted table of contents entry into a
   * TableOfContents.Entry.
   */
  private final Element.Serializer _serializer = new Element.Serializer.Default();

  public MediaPackagesAPI(Facade $facade, MediaPackageProxy $proxy, APIBuilder $builder) {
    // The facade must be an ApplicationFacade, or construction fails here with a
    // ClassCastException.
    _facade = (ApplicationFacade) $facade;
    _builder = $builder;
    _proxy = $proxy;

    _group = _builder.group("mediaPackages", "Media Packages", "Methods to work with media packages.", 2);

    // build() calls methods on _group right away, so it must run after the group is created above.
    build();
  }

  @SuppressWarnings("Duplicates")
  private void build() {

    /**
     * Returns a list of media packages on the unit.
     */
    AtomicReference<APIBuilder.APIMethod> getMediaPackages = new AtomicReference<>();
    // The handler needs the APIMethod that this same chained call produces, so it can parse its
    // own parameters. An anonymous class can only capture effectively final locals, so the method
    // goes into a final AtomicReference that is filled once the chain returns. The handler reads
    // it with get() only when a request arrives, by which time it is set.
    getMediaPackages.set(_group.method("getMediaPackages", "mediaPackages", "Returns a list of media packages on this unit.")
      .param("integer", "page", "Page number", 0)
      .param("integer", "perPage", "Number of captures per page", 50)
      .verb("GET")
      .handler(new HttpHandler() {
        @Override
        public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
          // Gives the declared parameters keyed by name; numeric ones are read below through
          // Number.
          Map<String, Object> parameters = getMediaPackages.get().getParameters($request);

          // Sorting a fresh ArrayList leaves the order of the proxy's own collection untouched.
          List<MediaPackage> packages = Lists.newArrayList(_proxy.getMediaPackages());
          // Values are cast to Number and truncated with intValue, so a non-numeric value here
          // throws ClassCastException out of the handler.
          int page = ((Number) parameters.get("page")).intValue();
          int perPage = ((Number) parameters.get("perPage")).intValue();

          // Sort the list newest first by creation date.
          Collections.sort(packages, new Comparator<MediaPackage>() {
            @Override
            public int compare(MediaPackage $package1, MediaPackage $package2) {
              // Comparing the second package to the first reverses natural order, so later
              // creation dates sort first.
              return $package2.getCreationDate().compareTo($package1.getCreationDate());
            }
          });

          // Rounds up so a partial last page counts. For example, 120 packages at 50 per page
          // gives ceil(2.4) = 3 pages, and an empty list gives 0.
          int numberOfPages = (int) Math.ceil(packages.size() / (double) perPage);
          // A page past the end is pulled back to the last page, so page 7 with 3 pages becomes 2.
          // With no pages it becomes 0 so the slice below is empty rather than out of range.
          if (page > numberOfPages - 1)
            page = numberOfPages != 0 ? numberOfPages - 1 : 0;

          // Negative page numbers fall back to the first page.
          if (page < 0)
            page = 0;

          // For page 2 at 50 per page over 120 packages, start is 100 and finish is capped at the
          // list size, 120, so the last page holds 20 packages.
          int start = page * perPage;
          int finish = (start + perPage < packages.size()) ? start + perPage : packages.size();

          // The reply reports the page actually served after clamping, which can differ from the
          // requested one.
          $response.header("Content-Type", "application/json")
            .content(stringify(ImmutableMap.builder()
              .put("packages", packages.size() >= finish ? packages.subList(start, finish) : packages)
              .put("total", packages.size())
              .put("pages", numberOfPages)
              .put("page", page)
              .build()))
            .end();
        }
      }));

    /**
     * Returns a single media package.
     */
    AtomicReference<APIBuilder.APIMethod> getMediaPackage = new AtomicReference<>();
    getMediaPackage.set(_group.method("getMediaPackage", "mediaPackages/{id}", "Returns a single media package on this capture unit.")
      .verb("GET")
      .param("string", "id", "The ID of the media package you want to get.")
      .handler(new HttpHandler() {
        @Override
        public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
          Map<String, Object> parameters = getMediaPackage.get().getParameters($request);

          // Whatever the proxy returns for the id is serialized as it stands.
          $response.header("Content-Type", "application/json")
            .content(stringify(_proxy.getMediaPackage((String)parameters.get("id"))))
            .end();
        }
      }));

    /**
     * Returns the entire table of contents for a media package.
     */
    AtomicReference<APIBuilder.APIMethod> getTableOfContents = new AtomicReference<>();
    getTableOfContents.set(_group.method("getTableOfContents", "mediaPackages/{id}/tableOfContents", "Returns the Table of Contents for a media package.")
      .verb("GET")
      .param("string", "id", "The ID of the media package to get the Table of Contents for.")
      .handler(new HttpHandler() {
        @Override
        public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
          Map<String, Object> parameters = getTableOfContents.get().getParameters($request);
          // The package is looked up by the id path segment and wrapped so its table of contents
          // can be read.
          MediaPackage mediaPackage = _proxy.getMediaPackage((String)parameters.get("id"));
          MediaPackageHelper helper = new MediaPackageHelper(mediaPackage);

          // Writes the whole table of contents as JSON text.
          $response.header("Content-Type", "application/json")
            .content(helper.getTableOfContents().to("").getContent())
            .end();
        }
      }));

    /**
     * Returns a single entry from the table of contents.
     */
    AtomicReference<APIBuilder.APIMethod> getTableOfContentsEntryForSourceIdAtTimestamp = new AtomicReference<>();
    getTableOfContentsEntryForSourceIdAtTimestamp.set(_group.method(
      "getTableOfContentsEntryForSourceIdAtTimestamp",
      "mediaPackages/{id}/tableOfContents/{+sourceId}/{timestampSeconds}",
      "Returns a single entry in the Table of Contents for a single sourceId for a media package."
    )
      .verb("GET")
      .param("string", "id", "The ID of the media package to get the Table of Contents for.")
      .param("string", "sourceId", "The Source ID to get the Table of Contents for.")
      .param("integer", "timestampSeconds", "Timestamp, in seconds, to get the entry of.")
      .handler(new HttpHandler() {
        @Override
        public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
          // Uses the same three parameters as the DELETE and POST routes on this path; the verb
          // picks the handler.
          Map<String, Object> parameters = getTableOfContentsEntryForSourceIdAtTimestamp.get().getParameters($request);
          MediaPackage mediaPackage = _proxy.getMediaPackage((String)parameters.get("id"));
          MediaPackageHelper helper = new MediaPackageHelper(mediaPackage);

          String sourceId = (String)parameters.get("sourceId");
          int timestampSeconds = ((Number) parameters.get("timestampSeconds")).intValue();

          // Scans only the entries for this source and matches on the entry's timestamp converted
          // to whole seconds. For example, an entry at 90 seconds answers a request for 90.
          for (TableOfContents.Entry entry : helper.getTableOfContents().forSourceId(sourceId).asList())
            if (entry.getTimestamp().getTimestamp().toSeconds() == timestampSeconds) {
              // Only the first matching entry is returned.
              $response.header("Content-Type", "application/json")
                .content(entry.to("").getContent())
                .end();

              // Returning here stops the 404 reply below from being written after a match.
              return;
            }

          // No entry at that second for the source gives a 404 with a JSON null body.
          $response.header("Content-Type", "application/json")
            .status(404)
            .content("null")
            .end();
        }
      }));

    /**
     * Removes a single entry from the table of contents.
     */
    AtomicReference<APIBuilder.APIMethod> removeTableOfContentsEntryForSourceIdAtTimestamp = new AtomicReference<>();
    removeTableOfContentsEntryForSourceIdAtTimestamp.set(_group.method(
      "removeTableOfContentsEntryForSourceIdAtTimestamp",
      "mediaPackages/{id}/tableOfContents/{+sourceId}/{timestampSeconds}",
      "Remove a single entry from the Table of Contents."
    )
      .verb("DELETE")
      .param("string", "id", "The ID of the media package to get the Table of Contents for.")
      .param("string", "sourceId", "The Source ID to get the Table of Contents for.")
      .param("integer", "timestampSeconds", "Timestamp, in seconds, to remove.")
      .handler(new HttpHandler() {
        @Override
        public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
          Map<String, Object> parameters = removeTableOfContentsEntryForSourceIdAtTimestamp.get().getParameters($request);
          MediaPackage mediaPackage = _proxy.getMediaPackage((String)parameters.get("id"));
          String sourceId = (String)parameters.get("sourceId");
          int timestampSeconds = ((Number) parameters.get("timestampSeconds")).intValue();

          // The delete is not done here. It is packed into a Request as the system user, carrying
          // the package's ID, the source ID and the timestamp in seconds.
          Request request = new Request(
            UserVO.SYSTEM, new Parameters(ImmutableMap.builder()
            .put("id", mediaPackage.getID())
            .put("sourceId", sourceId)
            .put("timestamp", timestampSeconds)
            .build()));
          // The notification is routed by the facade to whatever handles DELETE_VIDEO_SEGMENT,
          // which reports back through the request.
          _facade.sendNotification("DELETE_VIDEO_SEGMENT", request);

          // The result is read from the request after the notification has been sent.
          Object response = request.get();

          // Only an identical Boolean.FALSE turns into 404; any other result keeps the status
          // unchanged and is serialized as the body.
          if (response == Boolean.FALSE)
            $response.status(404);

          $response.header("Content-Type", "application/json")
            .content(stringify(response))
            .end();
        }
      }));

    /**
     * Updates/Adds an entry in the table of contents.
     */
    AtomicReference<APIBuilder.APIMethod> updateTableOfContentsEntryForSourceIdAtTimestamp = new AtomicReference<>();
    updateTableOfContentsEntryForSourceIdAtTimestamp.set(_group.method(
      "updateTableOfContentsEntryForSourceIdAtTimestamp",
      "mediaPackages/{id}/tableOfContents/{+sourceId}/{timestampSeconds}",
      "Add or update a single entry in the Table of Contents."
    )
      .verb("POST")
      .param("string", "id", "The ID of the media package to get the Table of Contents for.")
      .param("string", "sourceId", "The Source ID to get the Table of Contents for.")
      .param("integer", "timestampSeconds", "Timestamp, in seconds, to add.")
      .param("json", "entry", "TableOfContents.Entry object.")
      .handler(new HttpHandler() {
        @Override
        public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
          Map<String, Object> parameters = updateTableOfContentsEntryForSourceIdAtTimestamp.get().getParameters($request);
          MediaPackage mediaPackage = _proxy.getMediaPackage((String)parameters.get("id"));
          String sourceId = (String)parameters.get("sourceId");
          int timestampSeconds = ((Number) parameters.get("timestampSeconds")).intValue();
          String entryJSON = (String)parameters.get("entry");

          // Parses the posted JSON into an entry; orNull yields null when parsing gives no entry.
          TableOfContents.Entry entry = _serializer.elementFromString(
            new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, entryJSON),
            TableOfContents.Entry.class)
            .orNull();

          // An unparseable entry is rejected with 400 and a JSON null body before any notification
          // is sent.
          if (entry == null) {
            $response.header("Content-Type", "application/json")
              .status(400)
              .content("null")
              .end();

            return;
          } else {
            // The source ID from the path always overrides any source ID given in the posted
            // entry.
            entry.setSourceID(sourceId);

            // The path timestamp is applied only when the posted entry has none; an entry that
            // carries its own timestamp keeps it.
            if (entry.getTimestamp() == null)
              entry.setTimestamp(new Timestamp(timestampSeconds, TimeUnit.SECONDS));
          }

          // The request carries the path timestamp and the entry re-serialized to text. The source
          // ID travels inside the entry rather than as its own key.
          Request request = new Request(
            UserVO.SYSTEM, new Parameters(ImmutableMap.builder()
            .put("id", mediaPackage.getID())
            .put("timestamp", timestampSeconds)
            .put("entry", entry.to("").getContent())
            .build()));
          // Sent as a facade notification; the handler for UPDATE_VIDEO_SEGMENT reports its
          // outcome on the request.
          _facade.sendNotification("UPDATE_VIDEO_SEGMENT", request);

          Object response = request.get();

          // Only an identical Boolean.FALSE becomes 404; other results are returned as the JSON
          // body.
          if (response == Boolean.FALSE)
            $response.status(404);

          $response.header("Content-Type", "application/json")
            .content(stringify(response))
            .end();
        }
      }));

    /**
     * Returns the table of contents for only a single sourceId.
     */
    AtomicReference<APIBuilder.APIMethod> getTableOfContentsForSourceId = new AtomicReference<>();
    getTableOfContentsForSourceId.set(_group.method("getTableOfContentsForSourceId", "mediaPackages/{id}/tableOfContents/{+sourceId}", "Returns the Table of Contents for a single sourceId for a media package.")
      .verb("GET")
      .param("string", "id", "The ID of the media package to get the Table of Contents for.")
      .param("string", "sourceId", "The Source ID to get the Table of Contents for.")
      .handler(new HttpHandler() {
        @Override
        public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
          Map<String, Object> parameters = getTableOfContentsForSourceId.get().getParameters($request);
          MediaPackage mediaPackage = _proxy.getMediaPackage((String)parameters.get("id"));
          MediaPackageHelper helper = new MediaPackageHelper(mediaPackage);
          String sourceId = (String)parameters.get("sourceId");

          // Writes only the part of the table of contents that belongs to this source.
          $response.header("Content-Type", "application/json")
            .content(helper.getTableOfContents().forSourceId(sourceId).to("").getContent())
            .end();
        }
      }));

    /**
     * Attaches a new element to an existing media package.
     */
    AtomicReference<APIBuilder.APIMethod> attachToMediaPackage = new AtomicReference<>();
    attachToMediaPackage.set(_group.method("attachToMediaPackage", "mediaPackages/{id}/outputs/{key}", "Attaches an output element to a media package.")
      .verb("POST")
      .param("string", "id", "The ID of the media package you want to attach this element to.")
      .param("string", "key", "The key for this output.")
      .param("json", "element", "The element object for this output.")
      .handler(new HttpHandler() {
        @Override
        public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
          Map<String, Object> parameters = attachToMediaPackage.get().getParameters($request);
          String key = (String)parameters.get("key");
		      // The file storage proxy is looked up by name in the facade on every request.
		      FileStorageProxy storageProxy = (FileStorageProxy)_facade.retrieveProxy(FileStorageProxy.NAME);

          MediaPackage mediaPackage = _proxy.getMediaPackage((String)parameters.get("id"));

          // A missing package and the INVALID sentinel both fall through to the plain JSON null
          // reply at the end.
          if (mediaPackage != null && mediaPackage != MediaPackage.Option.INVALID) {
            // The element type is decided by Element.Factory from the posted JSON; orNull yields
            // null when nothing can be built.
            Element element = Element.Factory.from(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, (String)parameters.get("element"))).orNull();

            if (element == null) {
              $response.header("Content-Type", "application/json")
                .status(400)
                .content("null")
                .end();
              return;
            }

            // Asset paths are matched against file storage. When an entry matches, the asset is
            // pointed at that stored file's absolute path. Otherwise the posted path is kept as
            // given.
            if (element instanceof Asset) {
              Asset asset = (Asset)element;
              FileStorageEntry storageEntry = storageProxy.findEntryByPath(asset.getPath());

              if (storageEntry != null)
                asset.setPath(storageEntry.getFile().getAbsolutePath());
            }

            // Attaches under the given key to the package object returned by the proxy.
            mediaPackage.attach(key, element);

            // The reply echoes the element as attached, including any rewritten asset path.
            $response.header("Content-Type", "application/json")
              .content(element.to("").getContent())
              .end();
          } else
            $response.header("Content-Type", "application/json")
              .content("null")
              .end();
        }
      }));
  }

  // Helpers
  private String stringify(Object $object) {
    // getOrRethrow turns a serialization failure into an exception thrown out of the calling
    // handler.
    return _json.stringify($object).getOrRethrow();
  }

}
