/*
 * Funnels every mouse, motion and wheel event of one component into a single consumer. The
 * constructor registers the three listeners at once, and destroy removes those same instances, so
 * delivery continues until destroy is called.
 */
package no.zenriro.hvrc.utils.swing;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.function.Consumer;

public class MouseEventDelegator {
    
    private final Component c;
    private final MouseListener mouseListener;
    private final MouseMotionListener mouseMotionListener;
    private final MouseWheelListener mouseWheelListener;

    /**
     * The consumer receives all event kinds through one method and can tell them apart with getID;
     * wheel events arrive as MouseWheelEvent.
     */
    public MouseEventDelegator(Component c, Consumer<MouseEvent> mouseEventConsumer) {
        this.c = c;
        mouseListener = new MouseListener() {
            @Override public void mouseClicked(MouseEvent e) { mouseEventConsumer.accept(e); }
            @Override public void mousePressed(MouseEvent e) { mouseEventConsumer.accept(e); }
            @Override public void mouseReleased(MouseEvent e) { mouseEventConsumer.accept(e); }
            @Override public void mouseEntered(MouseEvent e) { mouseEventConsumer.accept(e); }
            @Override public void mouseExited(MouseEvent e) { mouseEventConsumer.accept(e); }
        };
        c.addMouseListener(mouseListener);

        mouseMotionListener = new MouseMotionListener() {
            @Override public void mouseDragged(MouseEvent e) { mouseEventConsumer.accept(e); }
            @Override public void mouseMoved(MouseEvent e) { mouseEventConsumer.accept(e); }
        };
        c.addMouseMotionListener(mouseMotionListener);

        // A lambda fits because a MouseWheelEvent is a MouseEvent.
        mouseWheelListener = e -> mouseEventConsumer.accept(e);
        c.addMouseWheelListener(mouseWheelListener);
    }
    
    /**
     * Removal needs the stored listener instances, which is why they are kept as fields.
     */
    public void destroy() {
        c.removeMouseListener(mouseListener);
        c.removeMouseMotionListener(mouseMotionListener);
        c.removeMouseWheelListener(mouseWheelListener);
    }
}
