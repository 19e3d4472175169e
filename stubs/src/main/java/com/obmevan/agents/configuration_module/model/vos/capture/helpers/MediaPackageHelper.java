/* Stand-in for the capture agent's media-package helper (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.vos.capture.helpers;

import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;

import java.util.Collections;
import java.util.List;

public class MediaPackageHelper {

    private static final String TABLE_OF_CONTENTS = "tableOfContents";

    private final MediaPackage _mediaPackage;

    /** The package may be null or MediaPackage.Option.INVALID: it then has no tags and an empty table. */
    public MediaPackageHelper(MediaPackage mediaPackage) {
        _mediaPackage = mediaPackage;
    }

    public List<String> getTags() {
        return _mediaPackage != null ? _mediaPackage.getTags() : Collections.<String>emptyList();
    }

    /** The package's table of contents (output "tableOfContents"); a new empty one is attached when it has none. */
    public TableOfContents getTableOfContents() {
        if (_mediaPackage == null) {
            return new TableOfContents();
        }
        synchronized (_mediaPackage.getOutputs()) {
            Element table = _mediaPackage.getOutputs().get(TABLE_OF_CONTENTS);
            if (!(table instanceof TableOfContents)) {
                table = new TableOfContents();
                _mediaPackage.attach(TABLE_OF_CONTENTS, table);
            }
            return (TableOfContents) table;
        }
    }
}
