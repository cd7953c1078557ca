package com.javaswingcomponents.calendar.listeners;

import java.util.EventListener;

/**
 * Stand-in for the javaswingcomponents calendar (not served by a registry): hears the selections
 * made in a calendar.
 */
public interface CalendarSelectionListener extends EventListener {

    void selectionChanged(CalendarSelectionEvent e);
}
