/*
 * Draws a flat width-by-height rectangle as a blended, double-sided quad and places it in the HUD
 * scene graph. The constructor builds the geometry and puts the shape under rootBG. Attaching to
 * the world, or changing Parent, moves rootBG under the parent container's group; with no parent
 * set, it goes under the HUD system's centre anchor group. Width or Height changes rewrite the
 * four corners in place, and detaching removes rootBG from its group.
 */
package no.zenriro.hvrc.vreng.hud2;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.hud.HUDSystem;
import no.zenriro.hvrc.vreng.hud.HUDTransform;
import no.zenriro.hvrc.vreng.j3d.App;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransparencyAttributes;

@I18N
public class HUDRectangle2 extends SimulationComponent {
    private final App app = new App();
    /**
     * Four vertices with coordinates only; updateGeometry overwrites them in place, which relies
     * on ALLOW_COORDINATE_WRITE being set in the constructor.
     */
    private final QuadArray quad = new QuadArray(4, QuadArray.COORDINATES);
    public final SortableShape shape = new SortableShape(quad, app);
    public final Property<HUDContainerInterface> parent 
            = addObjectProperty("Parent", HUDContainerInterface.class);

    public Property<Integer> width = addObjectProperty("Width", 10);
    public Property<Integer> height = addObjectProperty("Height", 10);
    /**
     * Colour and SortValue are registered through addMethod on app and shape rather than as stored
     * object properties.
     */
    public Property<Color> colour = addMethod("Color", app);
    public Property<Integer> sortValue = addMethod("SortValue", shape);

    /**
     * rootBG holds the shape and is attached to the parent's group or the default group.
     */
    private final BranchGroup rootBG = SGUtils.createBranchGroup();

    public HUDRectangle2() {
    	app.getTransparencyAttributes().setTransparencyMode(
    			TransparencyAttributes.BLENDED);
    	app.setCullFace(PolygonAttributes.CULL_NONE);
    	shape.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
    	quad.setCapability(QuadArray.ALLOW_COORDINATE_WRITE);
    	updateGeometry();
    	rootBG.addChild(shape);
    }

    @EventMethod
    public void update(){
    	Transform t = getTransform();
    	if (t != null){
    		t.transformData.get();
    	}
    }
    
    @Override
    protected void propertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == width || evt.getSource() == height){
            updateGeometry();
        } else if (evt.getSource() == parent){
            updateParent();
        }
    }
    
    @Override
    protected void attachedToWorld() {
        updateParent();
    }

    @Override
    protected void willBeDetachedFromWorld() {
        rootBG.detach();
    }
    
    private void updateParent(){
        HUDContainerInterface p = parent.get();
        Group c = null;
        if (p != null){
        	c = p.getBG();
        } else {
        	c = getDefaultBG();
        }
        // rootBG is only moved when the target group differs, so repeated calls with the same
        // parent do nothing; if the resolved group is null, rootBG is left detached.
        if (rootBG.getParent() != c){
            rootBG.detach();
            if (c != null){
            	c.addChild(rootBG);
            }
        }
    }

    private void updateGeometry() {
    	float w = width.get();
    	float h = height.get();
    	// Corners run counter-clockwise from the origin; with the defaults of 10 by 10 they are
    	// (0,0), (10,0), (10,10) and (0,10), all at z = 0.
    	Rectangle2D r = new Rectangle2D.Float(0, 0, w, h);
        double [] array = {r.getX(), r.getY(), 0,
                           r.getX() + r.getWidth(), r.getY(), 0,
                           r.getX() + r.getWidth(), r.getY() + r.getHeight(), 0,
                           r.getX(), r.getY() + r.getHeight(), 0};
        quad.setCoordinates(0, array);
        // Announces ScenegraphContentChanged with empty old and new values after every geometry
        // rewrite.
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    /**
     * Returns null when the component is not in a world or the world has no HUDSystem, which
     * leaves the rectangle unattached.
     */
    public Group getDefaultBG() {
        World world = getWorld();
        if (world == null)
            return null;
        HUDSystem hudSystem = world.getSystem(HUDSystem.class);
        if (hudSystem == null)
            return null;
        return hudSystem.getScreenAnchorGroup(HUDTransform.ScreenAnchor.CENTER);
    }
}
