/*
 * Connects an LSD display description to an LSD parametric object on the same simulation object.
 * It pushes the display's image URL to that object and caches the object's width, depth and
 * height. The cached sizes then centre the display with a translation matrix and scale its shapes
 * from unit coordinates to world size. The component listens both to its own lsdDisplay property
 * and to the current display's imageUrl, and either event triggers a refresh.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.DefaultLSD;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSD;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDDisplay;
import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class LSDComponent extends SimulationComponent implements PropertyChangeListener {
    /**
     * Replacing this display swaps which imageUrl the component listens to.
     */
    public final Property<LSDDisplay> lsdDisplay = addObjectProperty("lsdDisplay", new DefaultLSD());

    /**
     * These three fields keep their constructor values of 1, 1 and 0 until updateLSD finds an LSD
     * parametric object.
     */
    private float physicalWidth;
    private float physicalHeight;
    private float offset;

    public LSDComponent() {
        this.physicalWidth = 1.0f;
        this.physicalHeight = 1.0f;
        this.offset = 0.0f;
    }

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// On a display swap, it unsubscribes from the old display's imageUrl and subscribes to the
		// new one, so only the current display's URL edits reach this listener.
		if (evt.getSource() == lsdDisplay) {
            if(evt.getOldValue() != null) {
                ((LSDDisplay)evt.getOldValue()).imageUrl.removeListener(this);
            }
			System.out.println("Listening to changes for lsdDisplay");
			lsdDisplay.get().imageUrl.addListener(this);
		} 
		// Every event, including imageUrl changes arriving through the added listener, refreshes
		// the LSD.
		updateLSD();
    }
    
    @Override
	public void attachedToWorld() {
		updateLSD();
	}

	/**
	 * Does nothing without an owner. For each LTParametricComponent whose object is an LSD, it
	 * sets the image URL and caches its width, depth and height; if several match, the last one's
	 * sizes remain.
	 */
	void updateLSD() {
        System.out.println(this.getClass().getSimpleName() + ".updateLSD");
        if (getSimulationObject() != null) {
            for (LTParametricComponent ltParametricComponent : getSimulationObject().getComponents(LTParametricComponent.class)) {
                if (ltParametricComponent.getParametricObject() instanceof LSD) {
                    ((LSD) ltParametricComponent.getParametricObject()).setImageUrl(lsdDisplay.get().getImageUrl());
                    this.physicalWidth  = ((LSD) ltParametricComponent.getParametricObject()).getWidth();
                    this.physicalHeight = ((LSD) ltParametricComponent.getParametricObject()).getDepth();
                    this.offset         =  ((LSD) ltParametricComponent.getParametricObject()).height.get();
                }
            }
		}
    }

    public float getPhysicalWidth() {
        return this.physicalWidth;
    }

    public float getPhysicalHeight() {
        return this.physicalHeight;
    }

    public float getPhysicalOffset() {
        return this.offset;
    }

    public Mat4 getLSDPhysicalOffset() {
        // find center. PhysicalWidth and physicalHeight is xz coordinates
        
        float xOffset  = -0.5f * getPhysicalWidth();
        // The depth is used for z. With width 2, depth 4 and offset 0.5, the translation is (-1,
        // 0.5, -2), putting the display's centre at the origin.
        float zOffset  = -0.5f * getPhysicalHeight();
        Mat4 physicalOffset = new Mat4();
        physicalOffset.setTranslation_(new Vec3(xOffset, getPhysicalOffset(), zOffset));
        
        return physicalOffset;
    }
    /* A list of shapes with boundingbox coordinates in pixels (0.0..1.0 < width/height) is transformed
    into a realworld corrdinates */
    public List<LSDShape> getShapesScaledToVW() {
        // Uses the sizes cached by the most recent updateLSD, so it gives unit-scaled results
        // until that has run with an LSD present.
        List<LSDShape> virtualWorldShapes = getShapesScaledToVW(lsdDisplay.get().getShapes(), this.physicalWidth, this.physicalHeight);
        return virtualWorldShapes;
    }

    /**
     * Builds a new list holding LSDShape.getScaled for each input shape, in the same order; an
     * empty input gives an empty list.
     */
    public static List<LSDShape> getShapesScaledToVW(List<LSDShape> lsdShapes, float width, float height) {

        List<LSDShape> virtualWorldShapes = new ArrayList<LSDShape>();
        for (LSDShape shape :  lsdShapes) {
            LSDShape worldShape = LSDShape.getScaled(shape, width, height);
            virtualWorldShapes.add(worldShape);
        }
        return virtualWorldShapes;
    }

    /**
     * True when any bbox edge lies outside 0..1, right is less than left, top is greater than
     * bottom, or minTextHeight exceeds 0.3; for example, left 0.2 with right 0.1 is invalid.
     */
    static boolean isInvalid(LSDShape worldShape) {
        return worldShape.bbox.left < 0.0f ||
                worldShape.bbox.left > 1.0f ||
                worldShape.bbox.right < worldShape.bbox.left ||
                worldShape.bbox.right > 1.0f ||
                worldShape.bbox.bottom > 1.0f ||
                worldShape.bbox.bottom < 0.0f ||
                worldShape.bbox.top > worldShape.bbox.bottom ||
                worldShape.bbox.top < 0.0f ||
                worldShape.minTextHeight > 0.3f;
    }

}
