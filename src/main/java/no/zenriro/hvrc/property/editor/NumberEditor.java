/*
 * Shows one numeric value as a label plus text field and turns user input into requests on a User
 * callback. Pressing Enter or leaving the field parses the text and commits it. Dragging
 * horizontally on the label or rolling the wheel over it derives a new value through User.mutate.
 * A drag sends adjust requests while the mouse moves and one final change on release.
 */
package no.zenriro.hvrc.property.editor;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class NumberEditor extends EditorPanel {
    private final User user;
    public final JLabel name;
    public final JTextField value;
    /**
     * Captured on mouse press and read by both drag and release, so every intermediate value is
     * computed afresh from the start value rather than accumulated step by step.
     */
    private Point dragStart;
    private Number valueStart;

    private final Listener listener = new Listener();

    public NumberEditor(User user) {
        this.user = user;

        name = user.createLabel();
        name.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
        name.addMouseListener(listener);
        name.addMouseMotionListener(listener);
        name.addMouseWheelListener(listener);

        value = user.createInput();
        value.setText("" + user.get());
        // Putting the caret at the start keeps the leading digits visible when the number is wider
        // than the field.
        value.setCaretPosition(0);
        value.addActionListener(listener);
        value.setDragEnabled(true);
        value.addFocusListener(listener);

        setLayout(new PropertyLayout());
        add(name);
        add(value);

        // A read-only value gets a disabled label, which blocks drag and wheel edits, and a
        // non-editable field.
        setEnabled(!user.isReadOnly());
    }

    public void removeListeners() {
        name.removeMouseListener(listener);
        name.removeMouseMotionListener(listener);
        name.removeMouseWheelListener(listener);
        value.removeActionListener(listener);
        value.removeFocusListener(listener);
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        name.setEnabled(enabled);
        value.setEditable(enabled);
    }

    public void setValue(Number n) {
        // Text is replaced only when it differs, so repeated updates with the same value don't
        // move the caret; the caret is reset to 0 only when the user isn't typing in the field.
        final String text = "" + n;
        if (!text.equals(value.getText())) {
            value.setText(text);
            if (!value.hasFocus()) {
                value.setCaretPosition(0);
            }
        }
    }

    /**
     * On unparsable text the field reverts to the current value and that value is returned, so
     * callers end up sending set(get(), get()) with equal old and new values.
     */
    private Number getValue() {
        try {
            return user.parse(value.getText());
        } catch (NumberFormatException e) {
            System.err.println("failed to parse, resetting text " + user.get());
            value.setText("" + user.get());
            value.setCaretPosition(0);
            return user.get();
        }
    }

    public interface User {
        JLabel createLabel();

        JTextField createInput();

        /**
         * adjust is true for intermediate drag updates and false for committed edits.
         */
        void set(Number oldValue, Number newValue, boolean adjust);

        Number get();

        boolean isReadOnly();

        /**
         * moved is a signed step count: horizontal pixels for drags, ten per wheel notch.
         */
        Number mutate(Number value, int moved);

        Number parse(String text) throws NumberFormatException;
    }

    class Listener implements ActionListener, FocusListener, MouseListener, MouseMotionListener, MouseWheelListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            user.set(user.get(), getValue(), false);
        }

        @Override
        public void focusGained(FocusEvent e) {
        }

        @Override
        public void focusLost(FocusEvent e) {
            user.set(user.get(), getValue(), false);
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        // Dragging on the label changes the value relative to where the drag started
        @Override
        public void mousePressed(MouseEvent e) {
            dragStart = e.getPoint();
            valueStart = user.get();
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (name.isEnabled()) {
                // The final commit uses the press-time value as old value, so the whole drag reads
                // as one change.
                final Number newValue = user.mutate(valueStart, e.getPoint().x - dragStart.x);
                user.set(valueStart, newValue, false);
            }
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {

            if (name.isEnabled()) {
                final Number newValue = user.mutate(valueStart, e.getPoint().x - dragStart.x);
                setValue(newValue);
                user.set(valueStart, newValue, true);
            }

        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (name.isEnabled()) {
                // Each notch moves 10 steps, and rotation is negated so rolling away from the user
                // raises the value: rotation -1 gives moved +10.
                final int step = 10;

                Number old = user.get();
                Number mutate = user.mutate(old, -e.getWheelRotation() * step);
                user.set(old, mutate, false);
            }
        }

    }

}
