package no.zenriro.hvrc.utils.awt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Label;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/**
 * Displays tooltips for AWT components.
 */
public class AWTToolTipManager implements MouseListener {
    /**
     * Single shared instance. It adds itself as a mouse listener to every component that is given
     * tip text.
     */
    private static AWTToolTipManager singleton = new AWTToolTipManager();
    private Component currentComponent;
    /**
     * Maps each component to its tip string. removeToolTipText drops both the entry and the
     * listener.
     */
    private Map componentToTipMap = new HashMap();
    private Label label = new Label();
    private Window window;
    private Point tooltipLoc = new Point();
    private Thread currentThread = null;

    /**
     * Don't allow anything outside this class to construct this.
     */
    private AWTToolTipManager()
    {
        label.setBackground((Color)javax.swing.UIManager.get("ToolTip.background"));
    }

    public static AWTToolTipManager getInstance() { return singleton;}
    
    /**
     * Set the tip text for the specified component.
     * @param comp The component to display tooltips for.
     * @param tipText The text to display.
     */

    public void setToolTipText(Component comp, String tipText)
    {
        componentToTipMap.put(comp,tipText);
        comp.removeMouseListener(this);
        comp.addMouseListener(this);
    }

    /**
     * Remove a component from the tooltip map.
     * @param comp The component to remove.
     */

    public void removeToolTipText(Component comp)
    {
        componentToTipMap.remove(comp);
        comp.removeMouseListener(this);
    }

    /**
     * Pop up a tooltip
     * @param comp The component to display the tip for.
     * @param loc The location to display it at, relative to the
     * upper left corner of the component.
     */

    public void showToolTip(Component comp, Point loc)
    {
        // These fields are set before the old displayer is interrupted. The new displayer reads
        // them when it runs.
        currentComponent = comp;
        tooltipLoc = loc;
        hideToolTip();
        currentThread = new Thread(new ToolTipDisplayer());
        currentThread.start();                
    }

    /**
     * Hide a tooltip
     */

    public void hideToolTip()
    {
        if (currentThread != null) {
            currentThread.interrupt();
        }
    }

    /**
     * Show it when entering the component.
     */

    public void mouseEntered(MouseEvent e)
    {
        Component source = (Component) e.getSource();
        if (source != null) {
            // Anchors the tip at the bottom centre of the component; the displayer then offsets it
            // 12 pixels right and down. For example, a 100x20 button gives (50, 20), so the window
            // opens at that point's screen position plus (12, 12).
            Point loc = new Point(source.getWidth() / 2,
                    source.getHeight());
            showToolTip(source,loc);
        }
    }
    
    /**
     * hide it when exiting the component.
     */
    
    public void mouseExited(MouseEvent e)
    {
        if (e.getSource() == currentComponent) {
            hideToolTip();
        }
    }
    
    /**
     * Hide it when pressing.  This prevents it from being showed at
     * the same time as a popup menu.
     */
    
    public void mousePressed(MouseEvent e)
    {
        if (e.getSource() == currentComponent) {
            hideToolTip();
        }
    }

    /**
     * Ignore mouse releases.
     */

    public void mouseReleased(MouseEvent e)
    {
    }
    
    /**
     * Ignore mouse clicks.
     */

    public void mouseClicked(MouseEvent e)
    {
    }

    /**
     * Create our window.  This calls getParent() up the component
     * tree until it finds one with no parent, hopefully the top level
     * frame.
     */

    private void createWindow()
    {
        Component comp = currentComponent;

        // Climb getParent() until the root of the component tree is reached.
        do {
            Component p = comp.getParent();
            if (p == null) {
                break;
            }
            comp = p;
        } while(true);

        // The root must be a Window, or this cast throws ClassCastException.
        window = new Window((Window)comp);
        // The window is created once and reused for tips on every component, so it stays owned by
        // the first component's frame.
        window.add(label,BorderLayout.CENTER);
    }

    /**
     * This makes and shows the tip.
     */
    
    private class ToolTipDisplayer implements Runnable {
        /**
         * Runs until displays for a while, and then waits until
         * completion.  This next sets up our window, positions it
         * relative to the component, and then shows it for a
         * while. If the thread is interrupted, then it stops
         * immediately while still hiding the window.
         */
        
        public synchronized void run()
        {
            try {
                // If the component has no registered tip, hide any visible tip and do nothing
                // else.
                if (componentToTipMap.containsKey(currentComponent)) {
                    // Waits Swing's initial delay first, so quickly passing over a component shows
                    // nothing. An interrupt during either sleep ends up in the catch, which hides
                    // the window.
                    Thread.sleep(ToolTipManager.sharedInstance().getInitialDelay());
                    String tipText = (String)componentToTipMap.get(currentComponent);
                    label.setText(tipText);
                    if (window == null) {
                        createWindow();
                    }
                    window.pack();
                    // Works on a copy so the screen conversion leaves tooltipLoc unchanged.
                    Point loc = new Point(tooltipLoc);
                    SwingUtilities.convertPointToScreen(loc, currentComponent);
                    window.setLocation(loc.x + 12,loc.y + 12);
                    window.setVisible(true);
                    // The tip stays visible for Swing's dismiss delay and is then hidden.
                    Thread.sleep(ToolTipManager.sharedInstance().getDismissDelay());
                    window.setVisible(false);
                }
                else {
                    if (window != null) {
                        window.setVisible(false);
                    }
                }
            }
            catch (InterruptedException ex) {
                if (window != null) {
                    window.setVisible(false);
                }
                return;                
            }
            finally {
                // Runs on every exit path, so the window ends up hidden and currentThread is
                // cleared if it still refers to this thread.
                if (window != null) {
                    window.setVisible(false);
                }
                if (currentThread == Thread.currentThread()) {
                    currentThread = null;
                }
            }
        }
        
    }
}
