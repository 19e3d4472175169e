/* Stand-in for the capture agent's saved publishing configuration (the real host is not available here):
 * the options used with a publisher at one time. */
package com.obmevan.agents.configuration_module.model.vos.capture;

import java.util.Map;

public class LectureTemplateOptionHistoryInstance {

    private final long _time;
    private Map<String, Object> _data;

    public LectureTemplateOptionHistoryInstance(long time, Map<String, Object> data) {
        _time = time;
        _data = data;
    }

    public long getTime() {
        return _time;
    }

    public Map<String, Object> getData() {
        return _data;
    }

    public void setData(Map<String, Object> data) {
        _data = data;
    }
}
