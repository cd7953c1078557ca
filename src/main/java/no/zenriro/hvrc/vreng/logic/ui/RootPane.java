/*
 * Editing surface for the logic graph that turns context-menu requests into add-node callbacks and
 * primary-button drags into marquee selection. The constructor installs one handler for every
 * event type. A press stores the anchor point, each drag resizes the rectangle and rebuilds the
 * selection from scratch, and a release hides the rectangle. The press and drag steps share
 * pressPos and pressSelection. The static helpers map a descendant's coordinates and bounds into
 * this pane's space by composing parent transforms.
 */
package no.zenriro.hvrc.vreng.logic.ui;

import com.google.common.collect.Sets;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Affine;

import no.zenriro.hvrc.vreng.logic.Link;
import no.zenriro.hvrc.vreng.logic.LogicNode;

public class RootPane extends Pane {
    /**
     * Marquee drawn while dragging; it lives in logicUI.top rather than among this pane's
     * children, and is hidden on release.
     */
    private Rectangle rectangle = new Rectangle();
    private Point2D.Double pressPos = new Point2D.Double();
    /**
     * Snapshot of the selection, taken only when the press had Ctrl held; otherwise null, and
     * reset to null on release.
     */
    private List pressSelection = null;

    public RootPane(LogicUI logicUI, BiConsumer<Double, Double> addNodeFunction, Node... children) {
        super(children);
        rectangle.setFill(new Color(0.658823529411764706, 0.792156862745098039, 0.925490196078431345, 0.5));
        rectangle.setStroke(new Color(0.658823529411764706, 0.792156862745098039, 0.925490196078431345, 1));
        logicUI.top.getChildren().add(rectangle);

        addEventHandler(Event.ANY, (Event event) -> {
            // Screen coordinates are passed on because the callback places a pop-up window;
            // consuming the event keeps it from reaching other handlers.
            if (event.getEventType() == ContextMenuEvent.CONTEXT_MENU_REQUESTED && addNodeFunction != null) {
                ContextMenuEvent me = (ContextMenuEvent) event;
                addNodeFunction.accept(me.getScreenX(), me.getScreenY());
                event.consume();
            }

            // Disable right and left click on pane. Middle for panning is ok.
            if (event instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) event;
                if (me.getButton() != MouseButton.MIDDLE) event.consume();
                if (me.getButton() == MouseButton.PRIMARY) {
                    if (me.getEventType() == MouseEvent.MOUSE_PRESSED) {
                        if (me.isControlDown()) {
                            pressSelection = new ArrayList(logicUI.selection);
                        }
                        pressPos.setLocation(me.getX(), me.getY());
                    } else if (me.getEventType() == MouseEvent.MOUSE_DRAGGED) {
                        rectangle.setVisible(true);
                        double mx = me.getX();
                        double my = me.getY();
                        // Taking min and max lets the drag go in any direction: press (100, 50)
                        // dragged to (40, 80) gives origin (40, 50), width 60 and height 30.
                        rectangle.setTranslateX(Math.min(mx, pressPos.getX()));
                        rectangle.setTranslateY(Math.min(my, pressPos.getY()));
                        rectangle.setWidth(Math.max(mx, pressPos.getX()) - rectangle.getTranslateX());
                        rectangle.setHeight(Math.max(my, pressPos.getY()) - rectangle.getTranslateY());
                        // Only the ui objects of nodes and links that implement Selectable and
                        // touch the rectangle are collected, so anything the marquee no longer
                        // covers drops out on the next drag.
                        Set set = new HashSet();
                        for (LogicNode node : logicUI.logic.nodes) {
                            if (node.ui instanceof Selectable && node.ui.intersects(rectangle)) {
                                set.add(node.ui);
                            }
                        }
                        for (Link link : logicUI.logic.getAllLinks()) {
                            if (link.ui instanceof Selectable && link.ui.intersects(rectangle)) {
                                set.add(link.ui);
                            }
                        }
                        if (pressSelection != null) {
                            // With Ctrl held, items under the marquee toggle against the snapshot:
                            // a selection of {A, B} and a marquee over {B, C} yield {A, C}.
                            logicUI.setSelection(Sets.symmetricDifference(new HashSet(pressSelection), set));
                        } else {
                            logicUI.setSelection(set);
                        }

                    } else if (me.getEventType() == MouseEvent.MOUSE_RELEASED) {
                        pressSelection = null;
                        rectangle.setVisible(false);
                    }
                }
            }
        });
    }

    // local coordinates to RootPane coordinates
    public static Affine localToRootPane(Node node) {
        Affine affine = new Affine();
        // Walks up to the first RootPane ancestor but does not include it. Prepending applies each
        // parent's transform after its child's, so the result maps local points outward. Without a
        // RootPane ancestor, it maps to the top node of the scene graph.
        while (node != null && !(node instanceof RootPane)) {
            affine.prepend(new Affine(node.getLocalToParentTransform()));
            node = node.getParent();
        }
        return affine;
    }

    public static Bounds getBounds(Node node) {
        Bounds bounds = node.getBoundsInLocal();
        // The transformed box is axis aligned, so a rotated node yields the box that encloses its
        // rotated local bounds.
        Bounds b2 = localToRootPane(node).transform(bounds);
        return b2;
    }
}
