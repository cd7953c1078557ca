/*
 * Drives the interactive placement of a new parametric object with the mouse.
 * createParametricObject picks a Creator for the requested class and arms the tool. While it is
 * armed, each press, release, drag and move picks the object under the cursor, passes that pick
 * through ParametricObjectFilter and hands it to the creator's edit. Once the creator reports
 * finished, the tool disarms, applies the scene's last used color and per-type dimension rules,
 * and passes the result to POHandler. finishCreation forces completion, reset drops the creator,
 * and snapPoint lets creators snap picked points to the grid.
 */
package no.zenriro.hvrc.create.layouttool.layout.input;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.creator.Creator;
import no.zenriro.hvrc.create.layouttool.layout.input.creator.DimensionCreator;
import no.zenriro.hvrc.create.layouttool.layout.input.creator.LineCreator;
import no.zenriro.hvrc.create.layouttool.layout.input.creator.PointCreator;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGrid;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridComponent;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapToGridSnapper;
import no.zenriro.hvrc.create.layouttool.layout.snaptogrid.SnapTool;
import no.zenriro.hvrc.create.layouttool.parametric.POHandler;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.DimensionObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POBitmapLabel;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POBox;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POComputerDisplay;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POComputerMonitor;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POCone;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POCylinder;
import no.zenriro.hvrc.create.util.parametric.neoparametric.PODoor;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POFrame;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POImageSurface;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POLabel;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POLine;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POMonitorStand;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POMosaicSurface;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPlanView;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPyramid;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POSphere;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairLShape;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairSpiral;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairStraight;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POStairUShape;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POTextArea;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POTube;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POViewpoint;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POWedge;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.SetColor;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSD;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.viewer.input.MouseEventTool;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Plane;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Color3f;

public class ParametricObjectCreator implements MouseMotionListener, MouseListener, MouseEventTool, SnapTool {

    private final static Logger log = Logger.getLogger(ParametricObjectCreator.class.getName());
    private final ObjectPicker picker;
    private final POHandler poHandler;
    private final SceneModel sceneModel;
    private final SceneController sceneController;
    /**
     * Creator for the object under construction; it is null when no creation is pending, and
     * handleMouseEvent then does no picking.
     */
    private Creator creator = null;
    /**
     * Handed to every new creator in createParametricObject.
     */
    private BranchGroup creationBG;
    /**
     * Gate for handleMouseEvent: the constructor turns it off, only a successful
     * createParametricObject turns it on, and a finished creation or reset turns it off again.
     */
    private boolean enabled = true;

    /**
     * Starts disarmed, so mouse events are ignored until createParametricObject finds a creator.
     */
    ParametricObjectCreator(ObjectPicker picker, POHandler poHandler, BranchGroup creationBG,
            SceneModel sceneModel, SceneController sceneController) {
        this.picker = picker;
        this.poHandler = poHandler;
        this.sceneModel = sceneModel;
        this.sceneController = sceneController;
        this.creationBG = creationBG;
        setEnabled(false);
    }

    private void setEnabled(boolean b) {
        enabled = b;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
    }

    @Override
    public void mousePressed(MouseEvent me) {
        handleMouseEvent(me);
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        handleMouseEvent(me);
    }

    @Override
    public void mouseEntered(MouseEvent me) {
    }

    @Override
    public void mouseExited(MouseEvent me) {
    }

    @Override
    public void mouseDragged(MouseEvent me) {
        handleMouseEvent(me);
    }

    @Override
    public void mouseMoved(MouseEvent me) {
        handleMouseEvent(me);
    }

    @Override
    public boolean handleMouseEvent(MouseEvent me) {
        // Returns false only when disabled; when enabled it returns true and so claims the event
        // even if no creator is set.
        if (!enabled) return false;
        if (creator != null) {
            // A pick on a non-interactable parametric object is replaced by what SelectionFilter
            // finds allowed, or by the room object, before the creator sees it.
            Selection sel = picker.selectTransformObject(me);
            ParametricObjectFilter.filterSelectedObject(sel);
            creator.edit(sel, me);
            // Checked after every edit, so the same event that completes the creator also commits
            // the object.
            finishCreator();
        }
        return true;
    }

    private void finishCreator() {
        // Does nothing until the creator reports finished; the object then comes from the
        // creator's transform object when it has one, otherwise straight from the creator.
        if (creator.isFinished()) {
            TransformObject creationTO = creator.getTransformObject();
            ParametricObject po = creationTO == null ? creator.getParametricObject() :
                    creationTO.getComponent(ParametricObjectComponent.class).getParametricObject();
            log.log(Level.FINE, "Finished creating parametric object = {0}", po);
            // Disarming stops further events from reaching this creator; the creator field itself
            // stays set until reset.
            setEnabled(false);
            if (po instanceof SetColor)  {
                Color3f color = sceneModel.getLastUsedColor(); 
                log.log(Level.FINE, "Set object color to last used color ({0})", color);
                ((SetColor) po).setColor(color);
            }
            if (po instanceof DimensionObject) {
                DimensionObject dpo = (DimensionObject)po;
                Vec3 d = dpo.getDimension();
                // orgD keeps the values from before the rules below: a spiral stair gets height 2,
                // a wedge keeps a quarter of its height and a frame 15 percent, so a wedge of 1 x
                // 2 x 1 becomes 1 x 0.5 x 1.
                Vec3 orgD = new Vec3(d);
                if (po instanceof POStairSpiral) {
                    d.setY_(2);
                } else if (po instanceof POWedge) {
                    d.scale(1, .25f, 1);
                } else if (po instanceof POFrame) {
                    d.scale(1, .15f, 1);
                }
                // setDimension runs only when a rule actually changed the vector, so every other
                // type is left as created.
                if (!orgD.equals(d)) {
                    log.log(Level.FINE, "Old dimension ({0}) of object was modified to fit parametric object constraints ({1})", new Object[]{orgD, d});
                    dpo.setDimension(d);
                }
            }
            // A creator that built a transform object hands that object over; otherwise only the
            // bare parametric object goes to POHandler, each with the creator's selection.
            if (creationTO != null) {
                poHandler.parametricObjectCreated(creationTO, creator.getSelection());
            } else {
                poHandler.parametricObjectCreated(po, creator.getSelection());
            }
        }
    }

    @Override
    public boolean isEventCriteriaSupported(MouseEvent me) {
        // Accepts events while button 1 is held, such as presses and drags, any release, and a
        // button-1 click; a move with no button held fails this test.
        return ((me.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK) ||
                me.getID() == MouseEvent.MOUSE_RELEASED ||
                me.getButton() == MouseEvent.BUTTON1 && me.getID() == MouseEvent.MOUSE_CLICKED;
    }

    public void createParametricObject(Class c) {
        // When no creator matches, creator is left null, a warning is logged and POHandler is told
        // creation is over, so later mouse events do nothing with it.
        creator = getCreator(c);
        if (creator != null) {
            creator.setCreationBG(creationBG);
            setEnabled(true);
        } else {
            log.log(Level.WARNING, "No ParametricObjectCreator registered for class {0}", c.getSimpleName());
            poHandler.creatorFinished();
        }
    }

    @SuppressWarnings("unchecked")
    public Creator getCreator(Class c) {
        // Tests use isAssignableFrom, so c matches when it is the listed class or one of its
        // supertypes, and the earliest matching branch wins. POLine gets a LineCreator;
        // POViewpoint, POWall, POPlanView, POComputerDisplay, POComputerMonitor and PODoor get a
        // PointCreator; the rest get a DimensionCreator, and an unknown class gives null.
        Creator creator = null;
        if (c.isAssignableFrom(POBox.class)) {
            creator = new DimensionCreator(POBox.class, this);
        } else if (c.isAssignableFrom(POCone.class)) {
            creator = new DimensionCreator(POCone.class, this);
        } else if (c.isAssignableFrom(POCylinder.class)) {
            creator = new DimensionCreator(POCylinder.class, this);
        } else if (c.isAssignableFrom(POTube.class)) {
            creator = new DimensionCreator(POTube.class, this);
        } else if (c.isAssignableFrom(POImageSurface.class)) {
            creator = new DimensionCreator(POImageSurface.class, this);
        } else if (c.isAssignableFrom(POLabel.class)) {
            creator = new DimensionCreator(POLabel.class, this);
        } else if (c.isAssignableFrom(POMosaicSurface.class)) {
            creator = new DimensionCreator(POMosaicSurface.class, this);
        } else if (c.isAssignableFrom(POPyramid.class)) {
            creator = new DimensionCreator(POPyramid.class, this);
        } else if (c.isAssignableFrom(POSphere.class)) {
            creator = new DimensionCreator(POSphere.class, this);
        } else if (c.isAssignableFrom(POStairSpiral.class)) {
            creator = new DimensionCreator(POStairSpiral.class, this);
        } else if (c.isAssignableFrom(POStairStraight.class)) {
            creator = new DimensionCreator(POStairStraight.class, this);
        } else if (c.isAssignableFrom(POTextArea.class)) {
            creator = new DimensionCreator(POTextArea.class, this);
        } else if (c.isAssignableFrom(POWedge.class)) {
            creator = new DimensionCreator(POWedge.class, this);
        } else if (c.isAssignableFrom(POLine.class)) {
            creator = new LineCreator(POLine.class, this, sceneController);
        } else if (c.isAssignableFrom(POBitmapLabel.class)) {
            creator = new DimensionCreator(POBitmapLabel.class, this);
        } else if (c.isAssignableFrom(POFrame.class)) {
            creator = new DimensionCreator(POFrame.class, this);
        } else if (c.isAssignableFrom(POViewpoint.class)) {
            creator = new PointCreator(POViewpoint.class, this);
        } else if (c.isAssignableFrom(LSD.class)) {
            creator = new DimensionCreator(LSD.class, this);
        } else if (c.isAssignableFrom(POWall.class)) {
            creator = new PointCreator(POWall.class, this);
        } else if (c.isAssignableFrom(POMonitorStand.class)) {
            creator = new DimensionCreator(POMonitorStand.class, this);
        } else if (c.isAssignableFrom(POPlanView.class)) {
            creator = new PointCreator(POPlanView.class, this);
        } else if (c.isAssignableFrom(POComputerDisplay.class)) {
            creator = new PointCreator(POComputerDisplay.class, this);
        } else if (c.isAssignableFrom(POComputerMonitor.class)) {
            creator = new PointCreator(POComputerMonitor.class, this);
        } else if (c.isAssignableFrom(PODoor.class)) {
            creator = new PointCreator(PODoor.class, this);
        } else if (c.isAssignableFrom(POStairUShape.class)) {
            creator = new DimensionCreator(POStairUShape.class, this);
        } else if (c.isAssignableFrom(POStairLShape.class)) {
            creator = new DimensionCreator(POStairLShape.class, this);
        }
        return creator;
    }

    public void reset() {
        // Drops the creator and disarms without notifying POHandler.
        creator = null;
        enabled = false;
    }

    public boolean isCreating() {
        return enabled && creator != null;
    }

    public void finishCreation() {
        // Asks the creator to complete early and, when it agrees, runs the normal finish path; the
        // tool is reset either way, so an unfinished creation is discarded.
        if (isCreating() && creator.finishCreation())
            finishCreator();
        reset();
    }

    @Override
    public boolean isSnapEnabled() {
        // A visible grid alone is enough to turn snapping on, even when snap-to-grid is off.
        return sceneModel.isSnapToGrid() || sceneModel.isShowGrid();
    }

	@Override
	public Vec3 snapPoint(Vec3 point, Vec3 normal, TransformObject tmpIgnoreTO) {
		
		// The grid snapper adjusts this plane in place, and the returned point is read from its
		// position afterwards.
		Plane plane = new Plane(point, normal);
		// A fresh temporary transform object is passed on every call, together with tmpIgnoreTO.
		SnapToGridComponent snapComp = SnapToGrid.getComponent(
				new TransformObject(TransformObject.ObjectType.TEMPORARY), tmpIgnoreTO, sceneModel);
		
		SnapToGridSnapper.snap(plane, snapComp);
		
		if (snapComp != null) {
			// With a snap component, the room's grid is hidden and this component's grid follows
			// the show-grid setting; without one, and with the grid shown and an object given,
			// only the global grid is aligned to a pose at point oriented by the plane.
			SnapToGridSnapper.setGridVisibleForGraph(AddToSceneFactory.getRoomTO(), false);
			snapComp.visible.set(sceneModel.isShowGrid());
		} else if (sceneModel.isShowGrid() && tmpIgnoreTO != null) {
			Mat4 pose = new Mat4().set_(plane.getRotationMatrix());
			pose.setTranslation(point);
			SnapToGrid.alignVisualGlobalGridOnly(pose, tmpIgnoreTO);
		}	
		
		// A new vector is returned, so callers may change it without touching the plane.
		return new Vec3(plane.pos);
	}

}
