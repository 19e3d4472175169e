/* Stand-in for the maker's file wrapper (com.obmevan.cattura_commons is not available here). */
package com.obmevan.cattura_commons.vos.wrappers;

import java.io.File;

/** A file under a parent folder. */
public class FileWrapper extends File {

    public FileWrapper(File parent, String child) {
        super(parent, child);
    }
}
