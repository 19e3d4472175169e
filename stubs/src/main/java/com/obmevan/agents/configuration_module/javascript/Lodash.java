/* Stand-in for the capture agent's lodash bridge (the real host is not available here); runs the real lodash (webjar) in Rhino. */
package com.obmevan.agents.configuration_module.javascript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/** Compiles lodash templates to JavaScript function source. */
public class Lodash {

    private static final String LODASH = "/META-INF/resources/webjars/lodash/4.17.21/lodash.js";

    private static Scriptable _scope; // shared by all instances, loaded on first use

    /** The compiled template: its toString() is the template function's JavaScript source. */
    public String template(String source) throws IOException {
        synchronized (Lodash.class) {
            Context cx = Context.enter();
            try {
                cx.setOptimizationLevel(-1); // lodash.js has functions too large for compiled bytecode
                Scriptable scope = scope(cx);
                Scriptable lodash = (Scriptable) ScriptableObject.getProperty(scope, "_");
                Object compiled = ScriptableObject.callMethod(cx, lodash, "template", new Object[] {source});
                return Context.toString(ScriptableObject.getProperty((Function) compiled, "source"));
            } finally {
                Context.exit();
            }
        }
    }

    private static Scriptable scope(Context cx) throws IOException {
        if (_scope == null) {
            Scriptable scope = cx.initStandardObjects();
            try (InputStream input = Lodash.class.getResourceAsStream(LODASH)) {
                if (input == null)
                    throw new IOException("lodash is not on the class path: " + LODASH);
                try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
                    cx.evaluateReader(scope, reader, "lodash.js", 1, null);
                }
            }
            _scope = scope;
        }
        return _scope;
    }
}
