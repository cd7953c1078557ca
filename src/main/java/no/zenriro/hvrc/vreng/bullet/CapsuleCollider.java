/*
 * Gives a collider a capsule collision shape from radius and height, offset by position and
 * rotation and drawn by a capsule widget. The shape is built from fixed dimensions, so a size
 * change makes a new shape and passes it to init. Inside a world the collider first leaves the
 * PhysicsSystem and is added back afterwards, and a Capsule component on the same object gets the
 * same radius and height. Position and rotation changes only move the widget.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.CapsuleShape;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCapsule;
import no.zenriro.hvrc.utils.util.ArrayUtils;
import no.zenriro.hvrc.vreng.primitives.Capsule;

import org.jogamp.vecmath.Tuple3f;

@I18N
public class CapsuleCollider extends Collider {
	
	private final ResizableCapsule model = new ResizableCapsule();
	private final Widget3D widget = new Widget3D(model.getRootBG());
	
	public final Property<ColliderType> type = addMethod("Type");
	public final Property<Float> mass = addMethod("Mass");

    public final Property<Float> radius = addObjectProperty("Radius", 0.5f).clamp(0.0001f, Float.MAX_VALUE);
    public final Property<Float> height = addObjectProperty("Height", 1.0f).clamp(0.0001f, Float.MAX_VALUE);
    public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0, 0, 0));
    public final Property<Vec3> rotation = addObjectProperty("Rotation", new Vec3(0, 0, 0));
	public final Property<Boolean> visualise = addMethod("Visible", widget);
	/**
	 * Properties whose changes alter the scene graph and so trigger the ScenegraphContentChanged
	 * event.
	 */
	private final Object properties[] = new Object[] { position, rotation, visualise, radius, height };
	
    private CapsuleShape capsuleShape = new CapsuleShape(this.radius.get(), this.height.get());

    public CapsuleCollider() {
        this.init(capsuleShape);
        updateModel();
    }
    
	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		if (pce.getSource() == this.radius || pce.getSource() == this.height) {
	        update();
	        updateModel();
		} else if (pce.getSource() == position || pce.getSource() == rotation) {
			updateOffsetTG();
		}
		if (ArrayUtils.contains(properties, pce.getSource())) {
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }
	}

	private void update() {
		CapsuleShape capsule = new CapsuleShape(radius.get(), height.get());
        if (getWorld() != null) {
	        PhysicsSystem simSystem = getSystem(PhysicsSystem.class);
	        // The collider leaves the system before its shape is swapped and rejoins after, so the
	        // system takes it up with the new shape.
	        simSystem.removeCollider(this);
	        capsuleShape = capsule;
            this.init(capsuleShape);
	        simSystem.addCollider(this);
	        Capsule parallellCapsule = getSimulationObject().getComponent(Capsule.class);
	        if (parallellCapsule != null) {
	        	parallellCapsule.radius.set(radius.get());
	        	parallellCapsule.height.set(height.get());
	        }
	    } else {
	        capsuleShape = capsule;
	        this.init(capsuleShape);
	    }
	}

    private void updateModel() {
        // The model starts at y = radius − height/2 and runs along +y for height; with the
        // defaults that start is 0.5 − 0.5 = 0.
        model.set(radius.get(), new Vec3(0, -height.get() / 2 + radius.get(), 0), new Vec3(0, 1, 0), height.get());
    }
	private void updateOffsetTG() {
		widget.setTransform(getOffset());
	}
	
	@Override
	public Mat4 getOffset() {
		return new Mat4().translate((Tuple3f) position.get()).rotateEulerDeg((Tuple3f) rotation.get());
	}

	@Override
	public Widget3D getWidget() {
		return widget;
	}
}
