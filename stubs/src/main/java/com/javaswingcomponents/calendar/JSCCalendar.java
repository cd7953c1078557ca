package com.javaswingcomponents.calendar;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import com.javaswingcomponents.calendar.listeners.CalendarSelectionEvent;
import com.javaswingcomponents.calendar.listeners.CalendarSelectionEventType;
import com.javaswingcomponents.calendar.listeners.CalendarSelectionListener;

/**
 * Stand-in for the javaswingcomponents calendar (not served by a registry): the time zone and
 * locale a date picker shows its month in, and the listeners told when the user picks a date.
 * The month view itself is the one of the swingx date picker JSCDatePicker hands on to.
 */
public class JSCCalendar {

    private final TimeZone timeZone;
    private final Locale locale;
    private final List<CalendarSelectionListener> listeners = new CopyOnWriteArrayList<>();

    public JSCCalendar(TimeZone timeZone, Locale locale) {
        this.timeZone = timeZone;
        this.locale = locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Locale getLocale() {
        return locale;
    }

    public void addCalendarSelectionListener(CalendarSelectionListener l) {
        listeners.add(l);
    }

    /** Tells the listeners that the user picked a date. */
    public void fireDateSelected() {
        CalendarSelectionEvent e = new CalendarSelectionEvent(this, CalendarSelectionEventType.DATE_SELECTED);
        for (CalendarSelectionListener l : listeners) {
            l.selectionChanged(e);
        }
    }
}
