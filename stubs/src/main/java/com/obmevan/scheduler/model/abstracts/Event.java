/* Stand-in for the maker's scheduler event: a titled time range, possibly in a group (com.obmevan.scheduler is not available here). */
package com.obmevan.scheduler.model.abstracts;

import java.util.Date;

public abstract class Event {

    private String _id;
    private String _groupID;
    private String _title;
    private Date _startTime;
    private Date _stopTime;

    public String getID() {
        return _id;
    }

    public void setID(String id) {
        _id = id;
    }

    /** The group the event belongs to, or null. */
    public String getGroupID() {
        return _groupID;
    }

    public void setGroupID(String groupID) {
        _groupID = groupID;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public Date getStartTime() {
        return _startTime;
    }

    public void setStartTime(Date startTime) {
        _startTime = startTime;
    }

    public Date getStopTime() {
        return _stopTime;
    }

    public void setStopTime(Date stopTime) {
        _stopTime = stopTime;
    }

    /** True when the two time ranges overlap (touching ends do not). */
    public boolean overlaps(Event other) {
        return _startTime.before(other.getStopTime()) && other.getStartTime().before(_stopTime);
    }

    /** Stand-in values for "no such event". */
    public static final class Option extends Event {

        public static final Option INVALID = new Option();

        private Option() {
            setStartTime(new Date(0));
            setStopTime(new Date(0));
        }
    }
}
