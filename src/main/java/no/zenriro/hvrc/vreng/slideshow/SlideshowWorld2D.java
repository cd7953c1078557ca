/*
 * Draws and edits rectangles on a panel, with undo and redo. Mouse events arrive through
 * processEvent. A press either starts a new rectangle (with Ctrl held) or picks the topmost
 * rectangle under the pointer and raises it. A drag then resizes or moves that rectangle, and a
 * release reports the move to the listener. Edits given to doEdit are applied and posted to an
 * UndoManager, whose state sets the text and enabled state of the Undo and Redo menu items. main
 * builds a demo frame with the canvas, a SlideshowUser pane and File and Edit menus.
 */
package no.zenriro.hvrc.vreng.slideshow;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.vred.edit.Edit;

public class SlideshowWorld2D extends JPanel {

    public interface Listener {
        void rectangleMoved( Rect r);
        void selectionChanged( Rect r);
    }

    /**
     * Receives selection changes and finished moves; it may be null, and each call checks for that
     * first.
     */
    public Listener listener;

    /**
     * Painted first to last, so later entries lie on top; hit testing walks the list backwards to
     * match.
     */
    List<Rect> rects = new ArrayList<>(Arrays.asList(
            new Rect("Rect1",200,50,100,100)
    ));
    public Rect        selectedRect = null;
    private Rect       dragRect = null;
    /**
     * Pointer position at press time; a move drag adds the pointer's offset from here to
     * dragRectStart.
     */
    private Point      dragMouseStart = new Point();
    /**
     * For a move drag this holds the rectangle's origin at press time; for a create drag it holds
     * the fixed corner at the press point.
     */
    private Point      dragRectStart = new Point();
    /**
     * True when Ctrl was held at press time, which makes the whole drag draw a new rectangle
     * instead of moving one.
     */
    private boolean    altDrag = false;

    JMenuItem undo  = new JMenuItem(new LambdaAction("Undo", this::undo)
            .put(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK)));
    JMenuItem redo  = new JMenuItem(new LambdaAction("Redo", this::redo)
            .put(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_MASK)));
    JMenuItem copy  = new JMenuItem(new LambdaAction("Copy", ()->{System.out.println("World2D.copy()");})
            .put(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK)));
    JMenuItem paste = new JMenuItem(new LambdaAction("Paste", ()->{System.out.println("World2D.paste()");})
            .put(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK)));

    private UndoManager undoManager;
    private UndoableEditSupport undoableEditSupport;

    /**
     * One shared listener instance, registered on every rectangle, so a change to any rectangle
     * property repaints the panel.
     */
    private PropertyChangeListener doRepaint = e->repaint();

    public SlideshowWorld2D() {
        undoManager = new UndoManager();
        undoableEditSupport = new UndoableEditSupport();
        undoableEditSupport.addUndoableEditListener(undoManager);
        // Sets the menu item texts and enabled states before any edit exists.
        refreshUndoRedo();
        setFocusable(true);
        // Without this, processEvent would not receive mouse and motion events while no mouse
        // listeners are registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

        for(Rect rect : rects){
            rect.addWeakPropertyChangeListener(doRepaint);
        }
    }

    /**
     * Gathers every rectangle's properties in list order; main gives them to the editor's model as
     * the properties to animate.
     */
    public List<Property> getSlideshowProperties() {
        List list = new ArrayList();
        for(Rect rect : rects){
            list.addAll(rect.getProperties());
        }
        return list;
    }

    public void doEdit(Edit edit){
        // Calling redo applies the edit, so it must not already be in effect; posting it
        // afterwards records it in undoManager for Undo.
        edit.redo();
        undoableEditSupport.postEdit(edit);
        refreshUndoRedo();
        repaint();
    }

    public void redo(){
        if(undoManager.canRedo()){
            System.out.println("Redo");
            undoManager.redo();
        }
        // Refreshes even when nothing was redone, so the menu items keep matching undoManager.
        refreshUndoRedo();
    }
    public void undo(){
        if(undoManager.canUndo()) {
            System.out.println("Undo");
            undoManager.undo();
        }
        refreshUndoRedo();
    }
    public void refreshUndoRedo(){
        // Runs later on the event dispatch thread, so the menu items update after the current
        // event has finished.
        SwingUtilities.invokeLater(()->{
            undo.setText(undoManager.getUndoPresentationName());
            undo.setEnabled(undoManager.canUndo());
            redo.setText(undoManager.getRedoPresentationName());
            redo.setEnabled(undoManager.canRedo());
        });

    }

    @Override
    protected void processEvent(AWTEvent e) {
        // The superclass runs first, so any registered listeners still receive the event.
        super.processEvent(e);
        if (e instanceof MouseEvent) {
            Point p = ((MouseEvent) e).getPoint();
            if(e.getID() == MouseEvent.MOUSE_PRESSED){
                requestFocusInWindow();
                handlePress((MouseEvent) e);
            }
            else if(e.getID() == MouseEvent.MOUSE_DRAGGED)handleDrag(p);
            else if(e.getID() == MouseEvent.MOUSE_RELEASED)handleRelease(p);
        }else if(e instanceof KeyEvent){
        }
    }

    private void handlePress(MouseEvent e) {
        Point p = e.getPoint();

        // Ctrl, not Alt, selects create mode.
        altDrag = (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) != 0;
        if(altDrag){
            // Starts as a zero-size rectangle at the press point with a random suffix in its name;
            // it is added to the list at once so it paints while being dragged.
            dragRect = new Rect("new"+Math.random(), p.x, p.y, 0, 0);// start new Rect
            dragRectStart.setLocation(p);
            dragRect.addWeakPropertyChangeListener(doRepaint);
            rects.add(dragRect);
        } else {
            dragRect = getRect(p.x, p.y);

            // A press on empty space sets the selection to null; the listener hears only real
            // changes.
            if(selectedRect!=dragRect){
                selectedRect = dragRect;
                if(listener!=null)listener.selectionChanged(selectedRect);
            }

            if (dragRect != null) {
                dragMouseStart = p;
                // Records the rectangle's origin so that dragging moves it relative to where it
                // started, instead of snapping its corner to the pointer.
                dragRectStart.setLocation(dragRect.x.get(),dragRect.y.get());

                // Move rect to last in list
                rects.remove(dragRect);
                // Moving it to the end raises it to the top for both painting and hit testing.
                rects.add(dragRect);
            }
        }
        repaint();
    }

    private void handleDrag(Point p) {
        if (dragRect != null) {
            if (altDrag) {
                // The rectangle spans the press point and the mouse, so dragging left or up moves
                // the origin. With a press at x = 100 and the mouse at 80, x becomes 80 and w 20.
                dragRect.x.set(Math.min(p.x, dragRectStart.x));
                dragRect.y.set(Math.min(p.y, dragRectStart.y));
                dragRect.w.set(Math.abs(p.x - dragRectStart.x));
                dragRect.h.set(Math.abs(p.y - dragRectStart.y));

            } else {
                // For example, a press at (120,60) on a rectangle at (100,50) with the pointer now
                // at (150,70) gives dx 30 and dy 10, so the origin becomes (130,60).
                int dx = p.x - dragMouseStart.x;
                int dy = p.y - dragMouseStart.y;
                dragRect.x.set(dragRectStart.x+dx);
                dragRect.y.set(dragRectStart.y+dy);
            }
            repaint();
        }
    }

    private void handleRelease(Point p) {
        // Only move drags released away from the press point are reported; a create drag, or a
        // release at the press point, sends nothing and leaves dragRect set.
        if (!altDrag && dragRect != null && !p.equals(dragMouseStart)) {
            if(listener!=null)listener.rectangleMoved(dragRect);
            dragRect = null;
        }
    }

    private Rect getRect(int x, int y) {
        for (Rect r : rectsInReverse()) {
            if (r.contains(x, y)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Reverses a copy, so the painting order kept in rects is not disturbed.
     */
    private List<Rect> rectsInReverse() {
        // Search rects from back
        ArrayList<Rect> ret = new ArrayList<>(rects);
        Collections.reverse(ret);
        return ret;
    }

    @Override
    public void paintComponent(Graphics g) {
        g.setColor(Color.DARK_GRAY);
        // Clears the whole panel each time, so rectangles moved away leave no trace.
        g.fillRect(0, 0, getWidth(), getHeight());

        for (Rect r : rects) {
            g.setColor(new Color(64,64,200));
            g.fillRect(r.x.get(), r.y.get(), r.w.get(), r.h.get());
            // The selected rectangle gets a red outline and all others a white one.
            g.setColor(r==selectedRect?Color.red:Color.white);
            g.drawRect(r.x.get(), r.y.get(), r.w.get(), r.h.get());
        }
    }

    public static void main(String[] args) {
        SlideshowWorld2D world = new SlideshowWorld2D();
        SlideshowUser user = new SlideshowUser(world);

        // The model animates the properties of the rectangles present at startup.
        user.editor.getModel().setProperties(world.getSlideshowProperties());

        world.listener = user;

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Animation", user.ui);
        tabs.addTab("Dummy", new JButton("AAAAAAAAA"));

        // Canvas on top and tabs below, with the divider placed 200 pixels down.
        JSplitPane jSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, world, tabs);
        jSplitPane.setDividerLocation(200);

        JMenu file = new JMenu("File");
        file.add(new LambdaAction("Exit", ()->System.exit(0)));

        JMenu edit = new JMenu("Edit");
        edit.add(world.undo);
        edit.add(world.redo);
        edit.addSeparator();
        edit.add(world.copy);
        edit.add(world.paste);

        JMenuBar menuBar = new JMenuBar();
        menuBar.add(file);
        menuBar.add(edit);

        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setJMenuBar(menuBar);
        f.add(jSplitPane);
        f.setSize(640, 480);
        f.setVisible(true);
    }

}
