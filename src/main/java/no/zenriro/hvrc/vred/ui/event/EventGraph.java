/*
 * Draws, in a scroll pane, one row per simulation component that has event outs or is the target
 * of one, with out labels in a middle column, target method labels in a right column, and a spline
 * from each out to its target. The model (eventObjects, links, componentLabels) is built lazily on
 * the first View paint by searching the editor's world for EventOut properties, and is rebuilt
 * only after the Refresh popup action sets eventObjects to null. layoutLabels computes every
 * label's bounds from preferred sizes and is run by both the View and Header paints. Labels are
 * painted by hand at those bounds, and mouse handling in View drives link highlighting,
 * drag-scrolling and the popup.
 */
package no.zenriro.hvrc.vred.ui.event;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.event.EventOut;

/** The event graph displays the event outs of the components in the world
 * and the event ins they target, connected by splines.
  */
public class EventGraph extends JScrollPane {
    private Editor editor;
    /** A map of event objects, in the order they were found. */
    private Map<SimulationObject, EventObject> eventObjects;
    /** A list of links between labels. */
    private List<Pair<JLabel, JLabel>> links = new ArrayList<>();
    /** A list of references to all component labels. */
    private List<JLabel> componentLabels = new ArrayList<>();
    
    /**
     * Horizontal space between the out and in columns, and also how far each spline's control
     * points lie beyond its end points.
     */
    private int splineGap = 100;
    private Header header = new Header();
    private View view = new View();
    /** The label that the mouse is currently over. */
    private JLabel mouseOverLbl = null;

    /**
     * One border instance shared by every out and in label.
     */
    Border border = BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(1, 1, 1, 1),
        BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(1, 1, 1, 1)));

    public EventGraph(Editor editor) {
        // No horizontal scrollbar, because the view's width comes from layoutLabels.
        super(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.editor = editor;
        setViewportView(view);
        setColumnHeaderView(header);
        setPreferredSize(new Dimension(600, 400));
        setBorder(BorderFactory.createEmptyBorder());
        
        // Enabling the masks lets processEvent receive mouse events even when no mouse listener is
        // registered.
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    @Override
    protected void processEvent(AWTEvent event) {
        // Normal dispatch runs first; the popup is shown afterwards on the trigger event.
        super.processEvent(event);
        if (event instanceof MouseEvent me && me.isPopupTrigger()) {
            JPopupMenu popup = new JPopupMenu();
            popup.add(new AbstractAction(VREditorI18N.get("Refresh")) {
                public void actionPerformed(ActionEvent event) {
                    // Discards the model so the next View paint rebuilds it from the world.
                    eventObjects = null;
                    repaint();
                }
            });
            popup.show(this, me.getX(), me.getY());
        }
    }

    /** Creates the data structure of default view, with all event outputs and inputs. */
    private void createDataStructure() {
        if (eventObjects != null) {
            return;
        }
        
        eventObjects = new LinkedHashMap<>();
        // The lists are replaced together with the map, so a rebuild does not keep labels or links
        // from the old model.
        links = new ArrayList<>();
        componentLabels = new ArrayList<>();
        
        // Search for all properties of the class EventOut in the world.
        for (Property property : (List<Property>) (List) editor.getWorld().search(null, EventOut.class).properties()) {
            SimulationComponent component = (SimulationComponent) property.owner;
            EventObject eventObject = getOrAddEventObject(component.getSimulationObject());
            EventComponent eventSrc = eventObject.getOrAddEventComponent(component);
            // The out label is created even when there is no target, so unconnected outs still
            // show up.
            JLabel outLbl = eventSrc.addOut(property);
            EventOut eventOut = (EventOut)property.get();
            
            if (eventOut != null && eventOut.target != null) {
                SimulationComponent target = eventOut.target;
                EventComponent eventDst = getOrAddEventObject(target.getSimulationObject()).getOrAddEventComponent(target);
                // In labels are keyed by method name, so several outs aimed at the same method on
                // one component share one label and converge on it.
                JLabel inLbl = eventDst.addIn(eventOut.methodName);
                
                links.add(new Pair<>(outLbl, inLbl));
            }
        }
        
        layoutLabels();
    }
    
    /**
     * Keeps the first-seen order of simulation objects, which sets the row order.
     */
    private EventObject getOrAddEventObject(SimulationObject so) {
        EventObject eventObject = eventObjects.get(so);
        if (eventObject == null) {
            eventObject = new EventObject();
            eventObjects.put(so, eventObject);
        }
        return eventObject;
    }
    
    /** Sets the actual position of each JLabel, according to the specified splineGap, and total size. */
    private void layoutLabels() {
        // Guards the Header paint, which can run before the View has built the model.
        if (eventObjects == null) {
            return;
        }
        
        int nameW = 0; 
            for (JLabel lbl : componentLabels) {
                nameW = Math.max(nameW, lbl.getPreferredSize().width);      
        }
        
        int outW = 0; 
        int inW = 0; 
        // Every in label comes from a link, so scanning link targets covers all in labels.
        for (Pair<JLabel, JLabel> link : links) {
            JLabel inLbl = link.getSecond();
            inW = Math.max(inW, inLbl.getPreferredSize().width);
        }
        for (EventObject eo : eventObjects.values()) {
            for (EventComponent ec : eo.eventComponents.values()) {
                for (JLabel lbl : ec.outs.values()) {
                    outW = Math.max(outW, lbl.getPreferredSize().width);
                }
            }
        }
        
        // E.g. nameW 120, outW 80 and splineGap 100 give x0 = 140 and x1 = 320.
        int x0 = nameW + 20;
        int x1 = x0 + outW + splineGap;
        
        int y = 0;        
        for (SimulationObject so : eventObjects.keySet()) {
            EventObject eventObj = eventObjects.get(so);
            for (SimulationComponent comp : eventObj.eventComponents.keySet()) {
                EventComponent eventComp = eventObj.eventComponents.get(comp);
                // Outs and ins are stacked in their own columns; the component row is as tall as the longest column.
                int ins = y;
                int outs = y;
                for (Property p : eventComp.outs.keySet()) {
                    JLabel lbl = eventComp.outs.get(p);
                    lbl.setBounds(x0, outs, outW, lbl.getPreferredSize().height);
                    outs += lbl.getHeight();
                }
                for (String m : eventComp.ins.keySet()) {
                    JLabel lbl = eventComp.ins.get(m);
                    lbl.setBounds(x1, ins, inW, lbl.getPreferredSize().height);
                    ins += lbl.getHeight();
                }
                // E.g. three 20-pixel outs, one 20-pixel in and a 16-pixel name label give ymax =
                // y + 60, and the name label is stretched to 60.
                int ymax = Math.max(y + eventComp.label.getPreferredSize().height, Math.max(ins,outs));
                eventComp.label.setBounds(0, y, nameW, ymax - y);
                y = ymax;
            }
        }
        
        // Header labels reuse the body's column positions so the headings line up.
        int headerH = header.nameLbl.getPreferredSize().height;
        header.nameLbl.setBounds(0, 0, nameW, headerH);
        header.outLbl.setBounds(x0, 0, outW, headerH);
        header.inLbl.setBounds(x1, 0, inW, headerH);
        
        // The preferred size is only changed when it differs, because revalidating on every paint
        // would trigger layout again.
        Dimension size = new Dimension(x1 + inW, y);
        if (!size.equals(view.getPreferredSize())) {
            view.setPreferredSize(size);
            view.revalidate();
        }
    }

    /**
     * Labels have no parent laying them out, so the graphics origin is moved to the label's bounds
     * while it paints and then moved back.
     */
    private void paintLabel(Graphics2D g, JLabel lbl) {
        g.translate(lbl.getX(), lbl.getY());
        lbl.paint(g);
        g.translate(-lbl.getX(), -lbl.getY());
    }
    
    /**
     * Groups the components of one simulation object that take part in events.
     */
    class EventObject {
        /* The event components of this simulation object, in insertion order. */
        Map<SimulationComponent,EventComponent> eventComponents = new LinkedHashMap<>();

        EventComponent getOrAddEventComponent(SimulationComponent component) {
            EventComponent eventComponent = eventComponents.get(component);
            if (eventComponent == null) {
                eventComponent = new EventComponent(component);
                eventComponents.put(component, eventComponent);
            }
            return eventComponent;
        }
    }
    
    class EventComponent {
        LinkedHashMap<Property<EventOut>, JLabel> outs = new LinkedHashMap<>();
        LinkedHashMap<String, JLabel> ins = new LinkedHashMap<>();
        JLabel label;

        EventComponent(SimulationComponent comp) {
            // Registering the label here lets layoutLabels size the name column from every
            // component label.
            label = new JLabel(comp.getSimulationObject().getName() + "." + comp.toString());
            EventGraph.this.componentLabels.add(label);
        }

        JLabel addOut(Property<EventOut> property) {
            // Returns the existing label for a property already added, so repeated calls create no
            // duplicates.
            JLabel lbl = outs.get(property);
            if (lbl == null) {
                lbl = new JLabel(property.getDisplayName());
                lbl.setBorder(border);
                lbl.setHorizontalAlignment(SwingConstants.RIGHT);
                outs.put(property, lbl);
            }
            return lbl;
        }

        JLabel addIn(String method) {
            JLabel lbl = ins.get(method);
            if (lbl == null) {
                lbl = new JLabel(method);
                lbl.setBorder(border);
                ins.put(method, lbl);
            }
            return lbl;
        }
    }

    class Header extends JComponent {
        JLabel nameLbl;
        JLabel outLbl;
        JLabel inLbl;

        Header() {
            nameLbl = creatHeaderLabel(VREditorI18N.get("Component_Name"));
            outLbl = creatHeaderLabel(VREditorI18N.get("Event_Out"));
            inLbl = creatHeaderLabel(VREditorI18N.get("Event_In"));

            // Header height follows the name heading's preferred height; width comes from the
            // scroll pane.
            setPreferredSize(nameLbl.getPreferredSize());
        }

        private JLabel creatHeaderLabel(String text) {
            JLabel lbl = new JLabel(text);
            Font f = lbl.getFont();
            lbl.setFont(f.deriveFont(Font.BOLD, f.getSize() + 2));
            lbl.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
            return lbl;
        }

        public void paintComponent(Graphics g) {
            // Layout is run here as well, since the header can paint before the View does.
            layoutLabels();
            Graphics2D d = (Graphics2D) g;
            d.setColor(getBackground());
            // Fills down to the last pixel row, which becomes the dark separator line.
            d.fillRect(0, 0, getWidth(), nameLbl.getHeight() - 1);
            d.setColor(Color.DARK_GRAY);
            d.fillRect(0, nameLbl.getHeight() - 1, getWidth(), 1);
            // Vertical divider at the right edge of the name column.
            int x = nameLbl.getX() + nameLbl.getWidth();
            d.drawLine(x, 0, x, getHeight());

            paintLabel(d, nameLbl);
            paintLabel(d, outLbl);
            paintLabel(d, inLbl);
        }
    }

    class View extends JComponent {
        /**
         * Press position in the parent's coordinates, kept for drag-scrolling.
         */
        Point pressPoint = null;
        int pressScrollValue = 0;

        View() {
            setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void processEvent(AWTEvent ev) {
            super.processEvent(ev);

            if (ev instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) ev;
                if (me.isPopupTrigger()) {
                    // The popup is handled by the outer pane, with coordinates converted to its
                    // space.
                    EventGraph.this.processEvent(SwingUtilities.convertMouseEvent(this, me, EventGraph.this));
                }
                Point p = me.getPoint();
                // The first link whose out or in label contains the point becomes the highlight,
                // and the method returns at once.
                if (me.getID() == MouseEvent.MOUSE_MOVED || me.getID() == MouseEvent.MOUSE_RELEASED) {
                    for (Pair<JLabel, JLabel> link : links) {
                        if (link.getFirst().getBounds().contains(p)) {
                            if (mouseOverLbl != link.getFirst()) {
                                mouseOverLbl = link.getFirst();
                                repaint();
                            }
                            return;
                        }
                        if (link.getSecond().getBounds().contains(p)) {
                            if (mouseOverLbl != link.getSecond()) {
                                mouseOverLbl = link.getSecond();
                                repaint();
                            }
                            return;
                        }
                    }
                }
                else if (me.getID() == MouseEvent.MOUSE_EXITED) {
                    if (mouseOverLbl != null) {
                        mouseOverLbl = null;
                        repaint();
                    }
                }
                else if (me.getID() == MouseEvent.MOUSE_PRESSED) {
                    mouseOverLbl = null;
                    // Parent coordinates are used because the view itself moves while scrolling,
                    // which would shift a point measured in its own space.
                    pressPoint = SwingUtilities.convertPoint(this, p, getParent());
                    pressScrollValue = EventGraph.this.getVerticalScrollBar().getValue();
                }
                else if (me.getID() == MouseEvent.MOUSE_DRAGGED) {
                    Point d = SwingUtilities.convertPoint(this, p, getParent());
                    // E.g. press at y 200 with scroll value 50, then drag to y 170: ymove is 30
                    // and the scroll value becomes 80, so the content follows the mouse.
                    int ymove = pressPoint.y - d.y;
                    EventGraph.this.getVerticalScrollBar().setValue(pressScrollValue + ymove);
                }
            }

        }

        public void paintComponent(Graphics g) {
            Graphics2D d = (Graphics2D) g;
            d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            createDataStructure(); // Only rebuilt after the data structure has been reset

            layoutLabels();

            paintBackground(d);
            paintLabels(d);
            paintLinks(d);
        }

        /**
         * Stripes each row with colours 4 above and 4 below the parent background per channel,
         * clamped to 0–255, e.g. grey 238 gives 242 and 234.
         */
        private void paintBackground(Graphics2D d) {
            // paint background
            Color bg = getParent().getBackground();
            int dc = 4;
            Color c0 = new Color(Math.min(255, bg.getRed() + dc), Math.min(255, bg.getGreen() + dc),
                    Math.min(255, bg.getBlue() + dc));
            Color c1 = new Color(Math.max(0, bg.getRed() - dc), Math.max(0, bg.getGreen() - dc), Math.max(0, bg
                    .getBlue()
                    - dc));

            // The count runs across all objects, so stripes alternate row by row even across
            // object boundaries.
            int count = 0;
            for (SimulationObject so : eventObjects.keySet()) {
                EventObject eventObj = eventObjects.get(so);
                for (SimulationComponent comp : eventObj.eventComponents.keySet()) {
                    JLabel nameLbl = eventObj.eventComponents.get(comp).label;
                    d.setColor(count % 2 == 0 ? c0 : c1);
                    d.fillRect(0, nameLbl.getY(), getWidth(), nameLbl.getHeight());
                    count++;
                }
            }
        }
        
        private void paintLabels(Graphics2D d) {
            for (SimulationObject so : eventObjects.keySet()) {
                EventObject eventObj = eventObjects.get(so);
                for (SimulationComponent comp : eventObj.eventComponents.keySet()) {
                    EventComponent eventComp = eventObj.eventComponents.get(comp);
                    for (Property p : eventComp.outs.keySet()) {
                        JLabel lbl = eventComp.outs.get(p);
                        paintLabel(d, lbl);
                    }
                    for (String m : eventComp.ins.keySet()) {
                        JLabel lbl = eventComp.ins.get(m);
                        paintLabel(d, lbl);
                    }
                    // The name label is painted after its row's out and in labels.
                    paintLabel(d, eventComp.label);
                }
            }
        }
        
        private void paintLinks(Graphics2D d) {
            // Draw the links between out and in labels.
            int s = 6; // size of rectangles piercing through the spline.

            for (Pair<JLabel,JLabel> link : links) {
                JLabel outLbl = link.getFirst();
                JLabel inLbl = link.getSecond();

                // A link is highlighted when the mouse is over either of its end labels.
                boolean over = mouseOverLbl == outLbl || mouseOverLbl == inLbl;

                if (over) {
                    d.setStroke(new BasicStroke(3));
                }
                d.setColor(over ? Color.BLUE.darker() : Color.BLACK);

                int outX1 = outLbl.getX() + outLbl.getWidth();
                int outY1 = outLbl.getY() + outLbl.getHeight() / 2;
                int inX0 = inLbl.getX();
                int inY0 = inLbl.getY() + inLbl.getHeight() / 2;

                // The curve runs from just right of the out label to just left of the in label;
                // control points splineGap further out make the tangents at both ends mostly
                // horizontal.
                GrapihcsUtils.drawCardinalSpline(d, 1.0f, 1.0f, new Point2D.Float(outX1 - splineGap, outY1),
                        new Point2D.Float(outX1 + s, outY1), new Point2D.Float(inX0 - s, inY0), new Point2D.Float(
                                inX0 + splineGap, inY0));

                // Small squares mark both ends of the link; s / 2 is integer division, giving 3.
                d.fillRect(outX1, (int) (outY1 - s / 2), s, s);
                d.fillRect((int) (inX0 - s), (int) (inY0 - s / 2), s, s);

                if (over) {
                    // Restores the thin stroke, since the Graphics object keeps it for the links
                    // drawn after this one.
                    d.setStroke(new BasicStroke(1));
                }
            }
        }
    }
}
