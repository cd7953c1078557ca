/*
 * Collects every mouse, motion, wheel and key event from one component into a queue, in arrival
 * order. The callbacks run on the AWT event thread, and LinkedBlockingQueue lets another thread
 * drain the events. Each listener method simply forwards to addEvent.
 */
package no.zenriro.hvrc.viewer.util.input;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.EventObject;
import java.util.concurrent.LinkedBlockingQueue;

public class InputQueue implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
    /**
     * The queue is unbounded, so adding never blocks or fails for capacity. A consumer that stops
     * draining makes it grow without limit.
     */
    public LinkedBlockingQueue<EventObject> queue = new LinkedBlockingQueue();

    public InputQueue(Component component) {
        // Without focus the component would receive no key events.
        component.setFocusable(true);
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
        component.addMouseWheelListener(this);
        component.addKeyListener(this);
    }

    /**
     * Single funnel for all eleven listener callbacks.
     */
    private void addEvent(EventObject e) {
        queue.add(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        addEvent(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        addEvent(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        addEvent(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        addEvent(e);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        addEvent(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        addEvent(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        addEvent(e);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        addEvent(e);
    }

    @Override
    public void keyTyped(KeyEvent e) {
        addEvent(e);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        addEvent(e);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        addEvent(e);
    }
}
