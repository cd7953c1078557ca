/*
 * Edits a Date property with a name label and a date picker built for the default time zone and
 * locale, using a medium date format. Selecting a date in the picker's calendar sends the picked
 * date to the listener's requestPropertyChange. Property notifications reset the picker to the
 * property's value on the event dispatch thread.
 */
package no.zenriro.hvrc.property.editor;

import com.javaswingcomponents.calendar.JSCCalendar;
import com.javaswingcomponents.calendar.listeners.CalendarSelectionEventType;
import com.javaswingcomponents.datepicker.JSCDatePicker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class DateEditor extends JPanel implements PropertyChangeListener, PropertyEditor {

    private final Property<Date> property;
    private final PropertyEditorListener listener;
    private JLabel name;
    private JSCDatePicker datePicker;

    public DateEditor(final PropertyEditorListener listener, final Property<Date> property) {
        this.listener = listener;
        this.property = property;
        property.addWeakListener(this);

        this.datePicker = howToCreateADatePicker();
        // Only DATE_SELECTED events request a change; other calendar selection events are ignored.
        this.datePicker.getCalendar().addCalendarSelectionListener(e -> {
            if (e.getCalendarSelectionEventType() == CalendarSelectionEventType.DATE_SELECTED) {
                updateProperty();
            }
        });

        name = PropertyEditorUI.createLabel(property.getDisplayName(), property.getType());

        // Shows the property's current date before the components are added.
        updateTheUI();

        setLayout(new PropertyLayout());
        add(name, "name");
        add(datePicker, "value");
    }

    /**
     * Compare the day (and not the time)
     */
    private static boolean isSameDay(final Date date1, final Date date2) {
        // Compares the year, month and day strings formatted in the default time zone. For
        // example, 09:00 and 23:00 on the same day give equal strings.
        final SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
        return dateformat.format(date1).equals(dateformat.format(date2));
    }

    public static Calendar dateToCalendar(final Date date) {
        // The calendar uses the default time zone and locale.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return calendar;
    }

    public static Date calendarToDate(final Calendar calendar) {
        return calendar.getTime();
    }

    public void removeListeners() {
        property.removeListener(this);
    }

    public JComponent getEditorUI() {
        return this;
    }

    private void updateProperty() {
        // The old value is read from the property and the new one from the picker.
        final Object oldValue = property.get();
        listener.requestPropertyChange(property, oldValue, getValueFromUI());
    }

    /**
     * If reading the picker throws, the error is logged, the picker is reset to the property's
     * value, and the exception is rethrown wrapped. No change request is made in that case.
     */
    private Object getValueFromUI() {
        try {
            return datePicker.getSelectedDate();
        }
        catch (final Exception e) {
            System.err.println("failed to parse Date, resetting text " + property);
            updateTheUI();
            throw new RuntimeException(e);
        }
    }

    protected void updateTheUI() {
        datePicker.setSelectedDate(property.get());
    }

    public void propertyChange(PropertyChangeEvent e) {
        UIUtils.invokeInEDT(() -> updateTheUI());
    }

    /**
     * Create a date picker
     */
    private JSCDatePicker howToCreateADatePicker() {
        // The JVM defaults are read once, when the picker is created.
        final TimeZone timeZone = TimeZone.getDefault();
        final Locale locale = Locale.getDefault();

        final JSCCalendar calendar = new JSCCalendar(timeZone, locale);
        final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        return new JSCDatePicker(format, calendar);
    }
}
