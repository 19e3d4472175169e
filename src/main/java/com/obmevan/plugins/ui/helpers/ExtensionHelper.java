/*
 * Registers files from disk on a UIExtensionEvent as suppliers, so each file is read only when the
 * event's getters run. Files ending in .tmpl are compiled with Lodash and wrapped as "extension =
 * (...)". addFromDirectory walks a tree recursively and turns file names into extension names.
 * Reads that fail later surface as RuntimeException from the event's getters.
 */
package com.obmevan.plugins.ui.helpers;

import com.obmevan.agents.configuration_module.javascript.Lodash;
import com.obmevan.plugins.ui.events.UIExtensionEvent;
import com.google.common.base.Charsets;
import com.google.common.base.Suppliers;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.function.Supplier;

import jodd.io.FileNameUtil;

public class ExtensionHelper {
    private static final String EXTENSION_TEMPLATE_WRAPPER = "extension = (%s)";
    /**
     * With false, no supplier is memoized, so every getter call rereads the file and picks up
     * edits.
     */
    private static final boolean CACHE_FILES = false;

    private final UIExtensionEvent _event;
    private final Lodash _lodash = new Lodash();

    public ExtensionHelper(UIExtensionEvent event) {
        _event = event;
    }

    public void addJsExtension(final String name, final File file) throws IOException {
        _event.addJsExtension(name, stringSupplierFromFile(file, CACHE_FILES));
    }

    public void addLodashTemplate(final String name, final File file) throws IOException {
        _event.addJsExtension(name, templateSupplierFromFile(file, CACHE_FILES));
    }

    public void addCssExtension(final String name, final File file) throws IOException {
        _event.addCssExtension(name, stringSupplierFromFile(file, CACHE_FILES));
    }

    /**
     * Example: "ui/" over index.js, grid.css, logo.png and sub/a.tmpl gives JS "ui", CSS
     * "ui/grid", asset "ui/logo.png" and JS "ui/sub/a".
     */
    public void addFromDirectory(final String extensionName, final File file) throws IOException {
        String name = extensionName;
        // Strips one trailing slash so that names do not get a double slash.
        if (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);

        // listFiles returns null for a path that is not a readable directory, which makes this
        // loop throw. Because listing order is unspecified, if two files map to the same name,
        // either one can win.
        for (File child : file.listFiles()) {
            String extension = FileNameUtil.getExtension(child.getName());
            String basename = FileNameUtil.getBaseName(child.getName());
            String extensionTokenName = name + "/" + basename;

            if (child.isDirectory())
                addFromDirectory(extensionTokenName, child);
            else if (extension.equalsIgnoreCase("js"))
                addJsExtension(basename.equals("index") ? name : extensionTokenName, child);
            else if (extension.equalsIgnoreCase("tmpl"))
                addLodashTemplate(basename.equals("index") ? name : extensionTokenName, child);
            else if (extension.equalsIgnoreCase("css"))
                addCssExtension(extensionTokenName, child);
            else {
                // Asset names keep the full file name, extension included, unlike the JS and CSS
                // names.
                _event.addAsset(name + "/" + child.getName(), child);
            }
        }
    }

    /**
     * The existence check runs inside the lambda, so a missing template fails only when the
     * supplier is evaluated.
     */
    private Supplier<String> templateSupplierFromFile(final File file, boolean cached) throws IOException {
        Supplier<String> supplier = () -> {
            try {
                Supplier<String> s = stringSupplierFromFile(file, cached);
                return String.format(EXTENSION_TEMPLATE_WRAPPER,
                        _lodash.template(s.get()).toString());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };

        // When cached, the first compiled result is reused on every later call.
        return cached ? Suppliers.memoize(supplier::get)::get : supplier;
    }

    private static Supplier<String> stringSupplierFromFile(final File file, boolean cached) throws IOException {
        // JS and CSS files are checked when they are registered, so a missing file fails the add
        // call at once.
        if (!file.exists())
            throw new NoSuchFileException(file.toString());

        Supplier<String> supplier = () -> {
            try {
                return Files.toString(file, Charsets.UTF_8);
            } catch (IOException error) {
                throw new RuntimeException(error);
            }
        };

        return cached ? Suppliers.memoize(supplier::get)::get : supplier;
    }
}
