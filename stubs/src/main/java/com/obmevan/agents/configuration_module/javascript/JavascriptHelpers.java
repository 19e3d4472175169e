/* Stand-in for the capture agent's script helper modules (the real host is not available here). */
package com.obmevan.agents.configuration_module.javascript;

import com.google.common.collect.ImmutableMap;
import com.obmevan.share.utils.json.parsing.JSON;

import java.util.Map;

public class JavascriptHelpers {

    /** Helper modules scripts can require by name: "json" is the shared JSON helper (stringify/parse). */
    public static Map<String, Object> getJavaScriptHelperModules() {
        return ImmutableMap.<String, Object>of("json", JSON.JSON);
    }
}
