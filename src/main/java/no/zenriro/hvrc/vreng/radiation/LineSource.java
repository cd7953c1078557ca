/*
 * Line-shaped isotope source along the local z axis, centred on the origin and as long as the
 * length property. It is drawn as a magenta cylinder with matching endpoints.
 * createImmutableSource turns it into an immutable line source in world coordinates, carrying the
 * inherited activity and shielding snapshots. Changes to length rebuild the cylinder, and
 * scene-graph edits are announced with a ScenegraphContentChanged event.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableLineSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCylinder;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.vecmath.Color3f;

/**
 *	A cylinder source.
 */
@I18N
public class LineSource extends IsotopeSource {

	/**
	 * Length of this cylinder.
	 */
	public final Property<Float> length = addObjectProperty("Length", 1.0f);

	private final ResizableCylinder model = new ResizableCylinder();

	
	//----------------------------------------------------------
	//	Constructors
	//----------------------------------------------------------
	/**
	 *	Constructs the source.
	 */
	public LineSource() {
		updateModel();
	}

	//----------------------------------------------------------
	//	Methods
	//----------------------------------------------------------
	public ImmutableSource createImmutableSource() {
		Transform t = getTransform();
		// For length 1 the endpoints are z = -0.5 and z = 0.5.
		Vec3 start = new Vec3(0f, 0f, -length.get() / 2f);
		Vec3 end = new Vec3(0f, 0f, length.get() / 2f);
		// Without a transform the endpoints stay in local coordinates.
		if (t != null) {
			Mat4 wt = t.getWorldTransform();
			wt.transformAsPoint(start);
			wt.transformAsPoint(end);
		}
		return new ImmutableLineSource(0, getActivities(), getShielding(), start, end);
	}

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The superclass runs first so its activity and shielding dirty flags are updated before
        // the model is rebuilt.
        super.propertyChange(evt);
        if (evt.getSource() == length) {
            updateModel();
        }
    }

    public void updateModel() {
        model.set(0.1f, new Vec3(0, 0, -length.get() / 2f), new Vec3(0, 0, length.get() / 2f));
        model.setAppearance(BoxShield.colorApp(new Color3f(1, 0, 1)));
        // Tells listeners that the displayed geometry changed.
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
   
    @Override
    protected void attachedToWorld() {
        getSimulationObject().getTransform().addContent(model.getRootBG());
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSimulationObject().getTransform().removeContent(model.getRootBG());
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
