/*
 * Collects named JavaScript and CSS sources as suppliers, plus named asset files, on a synchronous
 * event. Each map keeps insertion order, and adding an existing name replaces its value but keeps
 * its first position. The JS and CSS getters run every supplier on each call, so the caller gets
 * fresh text each time.
 */
package com.obmevan.plugins.ui.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Synchronous;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.AbstractMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@Synchronous
public class UIExtensionEvent extends Event {
    private final Map<String, Supplier<String>> _jsExtensions = Maps.newLinkedHashMap();
    private final Map<String, Supplier<String>> _cssExtensions = Maps.newLinkedHashMap();
    private final Map<String, File> _assets = Maps.newLinkedHashMap();

    public void addJsExtension(String name, Supplier<String> source) {
        _jsExtensions.put(name, source);
    }

    /**
     * Each call runs every stored supplier again, and any exception a supplier throws reaches the
     * caller.
     */
    public Map<String, String> getJsExtensions() {
        return evaluateMap(_jsExtensions);
    }

    public void addCssExtension(String name, Supplier<String> source) {
        _cssExtensions.put(name, source);
    }

    public Map<String, String> getCssExtensions() {
        return evaluateMap(_cssExtensions);
    }

    public void addAsset(String name, File file) {
        _assets.put(name, file);
    }

    public Map<String, File> getAssets() {
        // Returns a snapshot, so later addAsset calls do not change a map already handed out.
        return ImmutableMap.copyOf(_assets);
    }

    /**
     * Keys come from one map and are unique, so the merge function never runs. Collectors.toMap
     * fails with a NullPointerException if a supplier returns null.
     */
    private static <K, V> Map<K, V> evaluateMap(Map<K, Supplier<V>> map) {
        return map.entrySet().stream()
                .map(
                        e -> new AbstractMap.SimpleEntry<K, V>(e.getKey(), e.getValue().get()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> second, Maps::newLinkedHashMap));
    }
}
