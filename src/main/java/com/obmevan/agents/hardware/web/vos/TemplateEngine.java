package com.obmevan.agents.hardware.web.vos;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Renders a template source with variables.
 */
public interface TemplateEngine {

    String render(String templateSource, Map<?, ?> variables);

    /**
     * Groovy templates (JSP-like {@code <% %>}, {@code <%= %>} and {@code ${}}); compiled templates are cached by source.
     */
    class GroovyTemplateEngine implements TemplateEngine {

        private final SimpleTemplateEngine _engine = new SimpleTemplateEngine();
        /**
         * Compiled templates are keyed by their whole source text, and at most 100 are kept. Once
         * more distinct sources arrive, some entries are evicted and those sources are compiled
         * again on their next use.
         */
        private final Cache<String, Template> _templates = CacheBuilder.newBuilder().maximumSize(100).build();

        /**
         * A null variables map renders like an empty one. Compile failures surface as
         * IllegalArgumentException.
         */
        @Override
        public String render(String templateSource, Map<?, ?> variables) {
            try {
                // Guava wraps a checked loader failure in ExecutionException and an unchecked one
                // in UncheckedExecutionException, so both catches below are needed.
                Template template = _templates.get(templateSource, () -> _engine.createTemplate(templateSource));
                // a copy, because the template may assign variables and the caller's map may be immutable
                return template.make(variables == null ? new LinkedHashMap<>() : new LinkedHashMap<>(variables)).toString();
            } catch (ExecutionException | UncheckedExecutionException e) {
                // Unwrapped to the cause so the caller sees the compile error itself, not Guava's
                // wrapper.
                throw new IllegalArgumentException("Template does not compile: " + e.getCause(), e.getCause());
            } catch (Exception e) { // Groovy may throw checked exceptions undeclared
                // Runtime failures while rendering pass through unchanged; only checked ones are
                // wrapped.
                throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
            }
        }
    }
}
