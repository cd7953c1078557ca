/*
 * Builds a fixed chain of ten capsule-shaped rigid bodies joined by hinge constraints and adds
 * them straight to the PhysicsSystem's dynamics world, with one cylinder widget per link under a
 * shared parent widget. Every property change, startPhysics and attaching to a world run update,
 * which tears down all links and constraints and, when enabled, builds new ones. Each link is its
 * own MotionState, so the simulation writes link poses back into the scene graph. stopPhysics
 * returns the widgets to their starting poses.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.CapsuleShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.HingeConstraint;
import com.bulletphysics.dynamics.constraintsolver.TypedConstraint;
import com.bulletphysics.linearmath.MotionState;
import com.bulletphysics.linearmath.Transform;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableCylinder;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.vecmath.Vector3f;

public class Chain extends SimulationComponent implements PhysicsObject {

	private final Widget3D widget = new Widget3D(SGUtils.createBranchGroup());
	public final Property<Collider> colliderA = addObjectProperty("ColliderA", Collider.class);
	public final Property<Collider> colliderB = addObjectProperty("ColliderB", Collider.class);
	public final Property<Boolean> enabled = addObjectProperty("Enabled", true);

	/**
	 * Both lists belong to this component and are emptied by removeLinks; update and removeLinks
	 * are synchronized so the lists change together.
	 */
	private final List<TypedConstraint> constraints = new ArrayList<>();
	private final List<Link> links = new ArrayList<>();

	@Override
	protected void attachedToWorld() {
		update();
		getSimulationObject().getTransform().addContent(widget);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	protected void willBeDetachedFromWorld() {
		removeLinks();
		getSimulationObject().getTransform().removeContent(widget);
		notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
	}

	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		update();
	}

	@Override
	public void startPhysics() {
		update();
	}

	@Override
	public void stopPhysics() {
		for (Link link : links) {
			SGUtils.setWorldTransform(link.widget.getTransformGroup(), link.startTransform);
		}
	}

	private synchronized void removeLinks() {
		PhysicsSystem system = getSystem(PhysicsSystem.class);
		// Constraints are removed before the bodies they join.
		for (TypedConstraint constraint : constraints) {
			system.dynamicsWorld.removeConstraint(constraint);
		}
		constraints.clear();
		for (Link link : links) {
			system.dynamicsWorld.removeRigidBody(link.body);
			link.widget.detach();
		}
		links.clear();
	}

	public synchronized void update() {
		if (getWorld() == null)
			return;
		widget.removeAllContent();
		removeLinks();
		PhysicsSystem system = getSystem(PhysicsSystem.class);
		if (enabled.get()) {
			Link lastLink;
			Link link = lastLink = new Link(new Mat4().rotateEulerDeg(0, 0, -90));
			links.add(link);
			// Nine more links after the first make ten, with nine hinges between neighbours.
			for (int i = 1; i < 10; i++) {
				// Link i sits i units along x and is turned −90° about z; odd-numbered links also
				// get a 90° turn about x, so neighbouring links alternate orientation.
				Mat4 groundTransform = new Mat4().translate(i, 0, 0).rotateEulerDeg(0, 0, -90);
				if (i % 2 == 1)
					groundTransform = new Mat4().rotateEulerDeg(90, 0, 0).translate(i, 0, 0).rotateEulerDeg(0, 0, -90);
				link = new Link(groundTransform);
				links.add(link);
				// Hinge pivots lie half a unit along each link's local y, at the top of the
				// previous link and the bottom of the new one; with links one unit apart they
				// meet, e.g. between links at x = 2 and x = 3 at x = 2.5.
				Mat4 mat4A = new Mat4().translate(0, 0.5f, 0);
				Mat4 mat4B = new Mat4().translate(0, -0.5f, 0);

				Transform ta = BulletUtils.toBulletTransform(mat4A);
				Transform tb = BulletUtils.toBulletTransform(mat4B);

				HingeConstraint hc = new HingeConstraint(lastLink.body, link.body, ta, tb);
				constraints.add(hc);
				lastLink = link;
			}
			// All bodies are in the world before any constraint refers to them.
			for (Link lnk : links) {
				system.dynamicsWorld.addRigidBody(lnk.body);
				widget.addContent(lnk.widget);
			}
			for (TypedConstraint constraint : constraints) {
				// The true flag stops collisions between the two bodies each hinge links.
				system.dynamicsWorld.addConstraint(constraint, true);
			}
		}
	}

	/**
	 * Each link owns its capsule shape, rigid body and cylinder widget, and serves as the body's
	 * MotionState: Bullet reads the starting pose through getWorldTransform and writes simulated
	 * poses through setWorldTransform.
	 */
	class Link extends MotionState {
		Mat4 startTransform;
		ResizableCylinder model = new ResizableCylinder();
		Widget3D widget = new Widget3D(model.getRootBG());
		CapsuleShape collisionShape;
		RigidBody body;

		Link(Mat4 startTransform) {
			this.startTransform = startTransform;
			widget.setTransform(this.startTransform);
			float radius = 0.1f;
			float height = 0.9f;
			collisionShape = new CapsuleShape(radius, height);
			// The drawn cylinder spans the same 0.9 height as the capsule shape, centred on the
			// link's origin.
			model.set(radius, new Vec3(0, -height / 2, 0), new Vec3(0, height / 2, 0));
			Vector3f localInertial = new Vector3f(0, 0, 0);
			float mass = 1f;
			BulletVec3 inertia = new BulletVec3(localInertial);
			// Inertia comes from the capsule shape for a mass of 1, so each link is a dynamic
			// body.
			collisionShape.calculateLocalInertia(mass, inertia);
			RigidBodyConstructionInfo rigidBodyConstructionInfo = new RigidBodyConstructionInfo(mass,
					this, collisionShape, inertia);
			body = new RigidBody(rigidBodyConstructionInfo);
			// Lets code holding only the body get back to its Link.
			body.setUserPointer(this);
			body.setWorldTransform(getWorldTransform(new Transform()));
			body.setInterpolationWorldTransform(getWorldTransform(new Transform()));
		}

		public Transform getWorldTransform(Transform transform) {
			return BulletUtils.toBulletTransform(widget.getWorldTransform(), transform);
		}

		public void setWorldTransform(Transform transform) {
			Mat4 mat4 = new Mat4();
			mat4.setTranslation(BulletVec3.toVector3f(transform.origin));
			// Writes the simulated pose as the widget's world transform, converting back from the
			// javax.vecmath types.
			mat4.setRotationScale(BulletMatrix3.toMatrix3f(transform.basis));
			SGUtils.setWorldTransform(widget.getTransformGroup(), mat4);
		}
	}
}
