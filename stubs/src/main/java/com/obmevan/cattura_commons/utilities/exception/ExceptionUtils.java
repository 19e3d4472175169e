/* Stand-in for the maker's exception helpers (com.obmevan.cattura_commons is not available here). */
package com.obmevan.cattura_commons.utilities.exception;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Converts exceptions to and from plain maps {class, message, stackTrace} (e.g. for JSON). */
public class ExceptionUtils {

    public static Map<String, Object> convertToMap(Throwable error) {
        List<Map<String, Object>> trace = new ArrayList<>();
        for (StackTraceElement element : error.getStackTrace()) {
            Map<String, Object> frame = new LinkedHashMap<>();
            frame.put("className", element.getClassName());
            frame.put("methodName", element.getMethodName());
            frame.put("fileName", element.getFileName());
            frame.put("lineNumber", element.getLineNumber());
            trace.add(frame);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("class", error.getClass().getName());
        map.put("message", error.getMessage());
        map.put("stackTrace", trace);
        return map;
    }

    /** An Exception of the named class when it is a Java exception with a (String) constructor, else a plain one. */
    public static Exception convertFromMap(Map<String, Object> map) {
        String className = String.valueOf(map.get("class"));
        String message = map.get("message") == null ? null : String.valueOf(map.get("message"));
        Exception exception;
        try {
            // loaded without initialising, so only Exception classes ever run code
            exception = Class.forName(className, false, ExceptionUtils.class.getClassLoader()).asSubclass(Exception.class).getConstructor(String.class).newInstance(message);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError unknown) {
            exception = new Exception(map.containsKey("class") ? className + ": " + message : message);
        }
        exception.setStackTrace(stackTrace(map.get("stackTrace")));
        return exception;
    }

    // Frames are maps as written by convertToMap; other entries (e.g. a browser's text lines) become their text
    private static StackTraceElement[] stackTrace(Object trace) {
        List<StackTraceElement> elements = new ArrayList<>();
        if (trace instanceof List)
            for (Object frame : (List<?>) trace) {
                if (frame instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) frame;
                    Object line = map.get("lineNumber");
                    elements.add(new StackTraceElement(String.valueOf(map.get("className")), String.valueOf(map.get("methodName")),
                            map.get("fileName") == null ? null : String.valueOf(map.get("fileName")),
                            line instanceof Number ? ((Number) line).intValue() : -1));
                } else
                    elements.add(new StackTraceElement("", String.valueOf(frame), null, -1));
            }
        else if (trace instanceof String)
            for (String line : ((String) trace).split("\n"))
                elements.add(new StackTraceElement("", line.trim(), null, -1));
        return elements.toArray(new StackTraceElement[0]);
    }
}
