/*
 * Holds the HUD's screen-anchored scene-graph groups and keeps the Width and Height properties in
 * step with the viewer's canvas size. setViewer connects everything. It binds the anchor groups to
 * the view tracker, hangs their root under the viewer's HUD group, registers the canvas listener
 * and seeds the size. From then on the listener refreshes Width and Height on each resize or show
 * event. destroy undoes the attachment, the binding and the listener, and components find their
 * parent group through getScreenAnchorGroup.
 */
package no.zenriro.hvrc.vreng.hud;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.hud.AnchorGroupViewBinding;
import no.zenriro.hvrc.utils.j3d.hud.AnchorGroups;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Group;

@I18N
public class HUDSystem extends SimulationSystem {
    /**
     * Width and Height hold the canvas size in pixels and stay at 1 until setViewer reads the
     * canvas.
     */
    public final Property<Integer> width = addObjectProperty("Width", 1);
    public final Property<Integer> height = addObjectProperty("Height", 1);
    public final AnchorGroups anchorGroups = new AnchorGroups();
    private AnchorGroupViewBinding anchorGroupViewBinding;
    private TrainingViewer viewer;

    public void setViewer(TrainingViewer viewer) {
        this.viewer = viewer;
        this.anchorGroupViewBinding = new AnchorGroupViewBinding(anchorGroups, viewer.viewTracker);
        
        Canvas3D canvas = viewer.viewTracker.getCanvas();

        viewer.hudBG.addChild(anchorGroups.getRootBG());
        canvas.addComponentListener(canvasListener);

        // The size is seeded here because the listener only reports later resize or show events.
        width.set(canvas.getWidth());
        height.set(canvas.getHeight());
    }
    
    @Override
    public void destroy() {
        anchorGroups.getRootBG().detach();
        // Both checks cover destroy running before setViewer, when neither the binding nor the
        // viewer exists; detaching the root is harmless either way.
        if (anchorGroupViewBinding != null) {
            anchorGroupViewBinding.destroy();
        }
        if (viewer != null) {
            viewer.viewTracker.getCanvas().removeComponentListener(canvasListener);
        }
    }
    
    public Group getScreenAnchorGroup(HUDTransform.ScreenAnchor screenAnchor) {
        return anchorGroups.getGroup(screenAnchor.anchor);
    }
    
    /**
     * The same listener instance is added in setViewer and removed in destroy, so removal finds
     * it.
     */
    private final ComponentListener canvasListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            width.set(e.getComponent().getWidth());
            height.set(e.getComponent().getHeight());
        }
        
        @Override
        public void componentShown(ComponentEvent e) {
            width.set(e.getComponent().getWidth());
            height.set(e.getComponent().getHeight());
        }
    };
    
    @Override
    public String toString() {
        // The display name is looked up in HUDI18N by the simple class name.
        return HUDI18N.get(getClass().getSimpleName());
    }
}
