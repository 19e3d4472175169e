/* Stand-in for the capture agent's media package (the real host is not available here):
 * one recording: its folder, tags and output elements (the table of contents among them). */
package com.obmevan.agents.configuration_module.model.vos.capture;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaPackage {

    private final String _id;
    private final String _title;
    private final Date _creationDate;
    private final File _root;
    private final List<String> _tags = new ArrayList<>();
    private final Map<String, Element> _outputs = Collections.synchronizedMap(new LinkedHashMap<String, Element>());

    public MediaPackage(String id, String title, Date creationDate, File root) {
        _id = id;
        _title = title;
        _creationDate = creationDate;
        _root = root;
    }

    public String getID() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public Date getCreationDate() {
        return _creationDate;
    }

    public File getRoot() {
        return _root;
    }

    public List<String> getTags() {
        return _tags;
    }

    public Map<String, Element> getOutputs() {
        return _outputs;
    }

    /** Adds (or replaces) an output under this key. */
    public void attach(String key, Element element) {
        _outputs.put(key, element);
    }

    /** A copy without the table of contents, for listings. */
    public static class WithoutTOC extends MediaPackage {
        public WithoutTOC(MediaPackage mediaPackage) {
            super(mediaPackage.getID(), mediaPackage.getTitle(), mediaPackage.getCreationDate(), mediaPackage.getRoot());
            getTags().addAll(mediaPackage.getTags());
            synchronized (mediaPackage._outputs) {
                for (Map.Entry<String, Element> output : mediaPackage._outputs.entrySet()) {
                    if (!(output.getValue() instanceof TableOfContents)) {
                        attach(output.getKey(), output.getValue());
                    }
                }
            }
        }
    }

    /** Stands for "no such media package". */
    public static final class Option extends MediaPackage {
        public static final Option INVALID = new Option();

        private Option() {
            super(null, null, null, null);
        }

        @Override
        public void attach(String key, Element element) {
            // nothing to attach to
        }
    }
}
