package com.javaswingcomponents.calendar.listeners;

import java.util.EventObject;

/**
 * Stand-in for the javaswingcomponents calendar (not served by a registry): a selection made in
 * a calendar.
 */
public class CalendarSelectionEvent extends EventObject {

    private final CalendarSelectionEventType type;

    public CalendarSelectionEvent(Object source, CalendarSelectionEventType type) {
        super(source);
        this.type = type;
    }

    public CalendarSelectionEventType getCalendarSelectionEventType() {
        return type;
    }
}
