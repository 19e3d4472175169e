/* Stand-in for the maker's task-queue task (com.obmevan.task_queue is not available here). */
package com.obmevan.task_queue.vos;

import java.util.Date;

public class Task {

    private final String _id;
    private final String _title;
    private final String _mediaPackageId;
    private final Date _creationDate;

    public Task(String id, String title, String mediaPackageId, Date creationDate) {
        _id = id;
        _title = title;
        _mediaPackageId = mediaPackageId;
        _creationDate = creationDate;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    /** The media package the task works on, or null. */
    public String getMediaPackageId() {
        return _mediaPackageId;
    }

    public Date getCreationDate() {
        return _creationDate;
    }
}
