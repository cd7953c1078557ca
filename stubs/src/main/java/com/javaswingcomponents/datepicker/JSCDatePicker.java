package com.javaswingcomponents.datepicker;

import java.awt.BorderLayout;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JPanel;

import org.jdesktop.swingx.JXDatePicker;

import com.javaswingcomponents.calendar.JSCCalendar;

/**
 * Stand-in for the javaswingcomponents date picker (not served by a registry): hands on to the
 * swingx JXDatePicker, in the calendar's time zone and locale and with the given format. A date
 * the user commits is reported to the calendar's selection listeners.
 */
public class JSCDatePicker extends JPanel {

    private final JSCCalendar calendar;
    private final JXDatePicker picker;

    public JSCDatePicker(DateFormat format, JSCCalendar calendar) {
        super(new BorderLayout());
        this.calendar = calendar;
        picker = new JXDatePicker(calendar.getLocale());
        picker.setTimeZone(calendar.getTimeZone());
        picker.setFormats(format);
        picker.addActionListener(e -> {
            if (JXDatePicker.COMMIT_KEY.equals(e.getActionCommand())) {
                calendar.fireDateSelected();
            }
        });
        add(picker, BorderLayout.CENTER);
    }

    public JSCCalendar getCalendar() {
        return calendar;
    }

    public Date getSelectedDate() {
        return picker.getDate();
    }

    public void setSelectedDate(Date date) {
        picker.setDate(date);
    }
}
