package com.javaswingcomponents.calendar.listeners;

/**
 * Stand-in for the javaswingcomponents calendar (not served by a registry): what a calendar
 * selection event reports.
 */
public enum CalendarSelectionEventType {
    /** The user chose a date. */
    DATE_SELECTED
}
