/* Stand-in for the capture agent's media-package store (the real host is not available here):
 * the media packages of the host file and those that captures create, kept in memory. */
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaPackageProxy extends Proxy {

    public static final String NAME = "MediaPackageProxy";

    private final Map<String, MediaPackage> _mediaPackages = Collections.synchronizedMap(new LinkedHashMap<String, MediaPackage>());

    /** Reads "mediaPackages": [{"id", "title", "created" (epoch millis or ISO-8601), "tags", "outputs": {key: element}}];
     *  each one's folder is <storage>/mediaPackages/<id>. */
    @SuppressWarnings("unchecked")
    public MediaPackageProxy(HostFile host) {
        super(NAME);
        for (Map<String, Object> seed : host.list("mediaPackages")) {
            String id = (String) seed.get("id");
            MediaPackage mediaPackage = new MediaPackage(id, (String) seed.get("title"), HostFile.date(seed.getOrDefault("created", 0L)),
                new File(host.storage(), "mediaPackages" + File.separator + id));
            mediaPackage.getTags().addAll((List<String>) seed.getOrDefault("tags", Collections.emptyList()));
            for (Map.Entry<String, Object> output : ((Map<String, Object>) seed.getOrDefault("outputs", Collections.emptyMap())).entrySet()) {
                Optional<Element> element = Element.Factory.from(
                    new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(output.getValue()).getOrRethrow()));
                if (element.isPresent()) {
                    mediaPackage.attach(output.getKey(), element.get());
                }
            }
            addMediaPackage(mediaPackage);
        }
    }

    public void addMediaPackage(MediaPackage mediaPackage) {
        _mediaPackages.put(mediaPackage.getID(), mediaPackage);
    }

    /** The media package with this id, or MediaPackage.Option.INVALID. */
    public MediaPackage getMediaPackage(String id) {
        MediaPackage mediaPackage = _mediaPackages.get(id);
        return mediaPackage != null ? mediaPackage : MediaPackage.Option.INVALID;
    }

    public List<MediaPackage> getMediaPackages() {
        synchronized (_mediaPackages) {
            return new ArrayList<>(_mediaPackages.values());
        }
    }

    /** The media package written into this folder, or MediaPackage.Option.INVALID. */
    public MediaPackage getMediaPackageByRoot(File root) {
        for (MediaPackage mediaPackage : getMediaPackages()) {
            if (mediaPackage.getRoot().getAbsoluteFile().equals(root.getAbsoluteFile())) {
                return mediaPackage;
            }
        }
        return MediaPackage.Option.INVALID;
    }

    /** Forgets the media package (its folder stays); false when it was unknown. */
    public boolean deleteMediaPackage(MediaPackage mediaPackage) {
        return _mediaPackages.remove(mediaPackage.getID()) != null;
    }
}
