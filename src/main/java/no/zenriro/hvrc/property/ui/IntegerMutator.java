/*
 * Turns horizontal mouse drags on a component into changes of an integer property. A press stores
 * the start point and start value. Each drag event and the release compute the start value plus
 * the horizontal pixel offset, clamped when the property enables clamping, and pass the start and
 * new values to a Listener with a flag that tells whether the drag is still in progress.
 */
package no.zenriro.hvrc.property.ui;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.util.MathUtils;

public class IntegerMutator {

    /**
     * Shared instance that ignores the start value and the dragging flag, so every drag step is
     * written straight to the property.
     */
    public static Listener defaultListener = new Listener() {
        @Override
        public void propertyChanged(Property property, Integer oldValue, Integer newValue, boolean isDragging) {
            property.set(newValue);
        }
    };

    private final Listener listener;
    private final JComponent component;
    private final Property<Integer> property;

    private Point dragStart;
    private Integer valueStart;

    public IntegerMutator(Listener listener, JComponent component,
                          Property<Integer> property) {
        this.listener = listener;
        this.component = component;
        this.property = property;

        // Only the cursor depends on read-only; the mouse listeners are attached either way, so
        // any read-only check on changes is left to the Listener.
        if (!property.isReadOnly()) {
            component.setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
        }

        component.addMouseListener(mouseListener);
        component.addMouseMotionListener(mouseListener);
    }

    public void destroy() {
        component.removeMouseListener(mouseListener);
        component.removeMouseMotionListener(mouseListener);
    }

    /**
     * Field initializers run before the constructor body, so this adapter already exists when the
     * constructor registers it.
     */
    private MouseAdapter mouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            dragStart = e.getPoint();
            valueStart = property.get();
        }

        public void mouseReleased(MouseEvent e) {
            // The offset is measured from the press point, not from the previous event: a press at
            // x=100 with value 10 and a release at x=130 give 40.
            Integer value = mutate(valueStart, e.getPoint().x - dragStart.x);
            listener.propertyChanged(property, valueStart, value, false);
        }

        public void mouseDragged(MouseEvent e) {
            Integer value = mutate(valueStart, e.getPoint().x - dragStart.x);
            listener.propertyChanged(property, valueStart, value, true);
        }
    };

    /**
     * Example: start 95 plus offset 20 with min 0 and max 100 and clamping enabled gives 100;
     * without clamping it gives 115.
     */
    private Integer mutate(Integer startValue, int value) {
        Integer v = startValue + value;

        if (property.isClampingEnabled()) {
            v = MathUtils.clamp(v, property.getMin(), property.getMax());
        }

        return v;
    }

    public interface Listener {
        public void propertyChanged(Property property, Integer oldValue, Integer newValue, boolean isDragging);
    }
}
