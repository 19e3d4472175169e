/* Stand-in for the capture agent's scheduled capture: the template to record with and the media package made (the real host is not available here). */
package com.obmevan.agents.hardware.scheduler.model.tasks;

import com.obmevan.scheduler.model.abstracts.Task;

public class CaptureTask extends Task {

    private final String _templateID;
    private final String _mediaPackageID;

    public CaptureTask(String eventID, String templateID, String mediaPackageID) {
        super(eventID);
        _templateID = templateID;
        _mediaPackageID = mediaPackageID;
    }

    /** The capture template to record with, or null. */
    public String getTemplateID() {
        return _templateID;
    }

    /** The media package the capture makes. */
    public String getMediaPackageID() {
        return _mediaPackageID;
    }
}
