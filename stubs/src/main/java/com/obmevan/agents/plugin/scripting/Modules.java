/* Stand-in for the plug-in framework's CommonJS-style module loader (the real host is not available here). */
package com.obmevan.agents.plugin.scripting;

import com.google.common.io.Files;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The modules a Rhino script engine's scripts can {@code require(name)}: added Java objects by name, else
 * {@code name.js} (or {@code name}) from the include paths, evaluated once by the engine as a CommonJS module.
 */
public class Modules {

    private static final String WRAPPER = "(function (exports, module, require, __filename, __dirname) {%s\n})";

    private final ScriptEngine _engine;
    private final Map<String, Object> _modules = new LinkedHashMap<>();
    private final Map<String, Scriptable> _loaded = new HashMap<>();
    private List<File> _includePaths = new ArrayList<>();

    private Modules(ScriptEngine engine) {
        _engine = engine;
    }

    public static Modules forEngine(ScriptEngine engine) {
        return new Modules(engine);
    }

    public void setIncludePaths(List<File> includePaths) {
        _includePaths = new ArrayList<>(includePaths);
    }

    public void addModule(String name, Object module) {
        _modules.put(name, module);
    }

    /** The script function require(name), to be bound as a global of the engine. */
    public Object requirer() {
        return new Require();
    }

    private File find(String name) {
        for (File folder : _includePaths)
            for (String candidate : new String[] {name + ".js", name}) {
                File file = new File(folder, candidate);
                if (file.isFile())
                    return file;
            }
        throw Context.reportRuntimeError("Cannot find module '" + name + "'");
    }

    // The module's source wrapped in a function and evaluated by the engine (sharing its global bindings)
    private Function compile(File file) throws IOException, ScriptException {
        SimpleScriptContext context = new SimpleScriptContext();
        context.setBindings(_engine.getBindings(ScriptContext.ENGINE_SCOPE), ScriptContext.ENGINE_SCOPE);
        context.setBindings(new SimpleBindings(), ScriptContext.GLOBAL_SCOPE);
        context.setAttribute(ScriptEngine.FILENAME, file.getPath(), ScriptContext.GLOBAL_SCOPE);
        String source = Files.asCharSource(file, StandardCharsets.UTF_8).read();
        return (Function) _engine.eval(String.format(WRAPPER, source), context);
    }

    private class Require extends BaseFunction {

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            String name = Context.toString(args.length > 0 ? args[0] : null);
            Scriptable top = ScriptableObject.getTopLevelScope(scope);
            if (_modules.containsKey(name))
                return Context.javaToJS(_modules.get(name), top);

            File file = find(name);
            String path = file.getAbsolutePath();
            Scriptable module = _loaded.get(path);
            if (module == null) {
                module = cx.newObject(top);
                Scriptable exports = cx.newObject(top);
                ScriptableObject.putProperty(module, "id", path);
                ScriptableObject.putProperty(module, "exports", exports);
                _loaded.put(path, module); // a cyclic require sees the exports so far
                try {
                    compile(file).call(cx, top, module, new Object[] {exports, module, this, path, file.getParent()});
                } catch (IOException | ScriptException | RuntimeException error) {
                    _loaded.remove(path);
                    throw Context.throwAsScriptRuntimeEx(error);
                }
            }
            return ScriptableObject.getProperty(module, "exports");
        }
    }
}
