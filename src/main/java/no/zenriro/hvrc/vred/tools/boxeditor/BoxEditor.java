package no.zenriro.hvrc.vred.tools.boxeditor;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.PickQuad;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.Node;

/** Edits a box by dragging the handles of a widget.
 *  Supports box, cylinder, sphere, quad, centered sphere and torus modes,
 *  and uses a "pick plane" to constrain the drag movement.
 */
public class BoxEditor {

    private boolean isEnabled = false;

	/** The object being manipulated. */
	private BoxEditorUser user;

	private BoxEditorWidget widget;

	/** Last pick normal. */
	private Vec3 localNormal = new Vec3();

	/** Values when box edit started. */
	private Mat4 startT3D = new Mat4();
	private Vec3 startLower = new Vec3();
	private Vec3 startUpper = new Vec3();

	/** New values during edit ("updateTransform()"). */
	private Vec3 newLower = new Vec3();
	private Vec3 newUpper = new Vec3();

	private final PickQuad pickPlane;

	/** Intersection in world coords when the drag started. */
	private Vec3 startIntersection = new Vec3();

	/** The clicked handle. */
	private int selectedHandleIdx = -1;

	public Mode mode = Mode.BOX;
	
	public static enum Mode {
		BOX,
		CYLINDER,
		SPHERE,
		QUAD,
		CENTERED_SPHERE,
		TORUS_Z
	}

	public BoxEditor(final BoxEditorUser user, final TrainingViewer trainingViewer) {
		this.user = user;
		this.pickPlane = new PickQuad(trainingViewer.getView());
		
		user.addBranchGroup(pickPlane.pickPlaneBG);
		
		widget = new BoxEditorWidget(trainingViewer);
		widget.setVisible(isEnabled);
		user.addBranchGroup(widget);
		updateWidget();
	}

	public synchronized void setEnabled(boolean isEnabled) {
		if (this.isEnabled != isEnabled) {
			this.isEnabled = isEnabled;
			// Toggling also commits any open drag and shows or hides the widget.
			update();
		}
	}

	public synchronized boolean isEnabled() {
		return isEnabled;
	}

	public void setMode(final Mode mode) {
		this.mode = mode;
		// Corner spheres show only in box and quad modes, and quad mode has no height.
		widget.setSpheresVisible(mode == Mode.BOX || mode == Mode.QUAD);
		widget.setHasHeight(mode != Mode.QUAD);
	}

	/** The selected object changed. */
	public synchronized void update() {
		endTransform();
		updateWidget();
	}

	/** The view has changed. */
	public synchronized void viewChanged() {
		updateWidget();
	}

	public synchronized void updateWidget() {
		widget.setVisible(isEnabled);
		if (isTransforming()) {
			// While dragging, the widget shows the press transform with the pending bounds.
			widget.set(startT3D, newLower, newUpper);
		} else {
			widget.set(user.getTransform(), user.getLower(), user.getUpper());
		}
	}

	public synchronized boolean handleMouseEvent(final MouseEvent e) {
		boolean handled = false;

		final int modifiersEx = e.getModifiersEx();
		final int x = e.getX();
		final int y = e.getY();
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED: {
			if (e.getButton() == MouseEvent.BUTTON1) {
				handled = startTransform(x, y);
			}
			break;
		}
		case MouseEvent.MOUSE_DRAGGED: {
			boolean button1Down = (modifiersEx & InputEvent.BUTTON1_DOWN_MASK) != 0;
			// Drags are tracked through the held-button mask rather than getButton.
			if (isTransforming() && button1Down) {
				updateTransform(x, y);
				handled = true;
			}
			break;
		}
		case MouseEvent.MOUSE_RELEASED: {
			if (e.getButton() == MouseEvent.BUTTON1) {
				if (isTransforming()) {
					handled = true;
				}
				endTransform();
			}
			break;
		}
		case MouseEvent.MOUSE_MOVED: {
			// Returns true only while hovering over a handle, so the caller can consume the move.
			handled = updateWidgetPos(x, y);
			break;
		}
		}
		return handled;
	}

	/** Highlight the widget element we are hovering over. */
	public synchronized boolean updateWidgetPos(int x, int y) {
		Pick r = widget.pickWidget(x, y);
		int intersectionIdx = widget.indexOf(r.getNode());
		widget.highlight(intersectionIdx);
		return intersectionIdx != -1;
	}

	/** Returns {@code true} if we are dragging a handle. */
	public synchronized boolean startTransform(int x, int y) {
		// A new press first commits any drag still open.
		endTransform();
		
		startLower.set(user.getLower());
		startUpper.set(user.getUpper());
		newLower.set(startLower);
		newUpper.set(startUpper);
		
		final Pick r = widget.pickWidget(x, y);
		Node intersectionNode = r.getNode();
		selectedHandleIdx = widget.indexOf(intersectionNode);
		if (selectedHandleIdx != -1) {
			
			user.startDrag();

			startT3D.set(user.getTransform());
			startIntersection.set(r.getIntersectionWorld());
			localNormal.set(r.getNormalLocal());
			// The first four handles drag on a plane rotated from the object transform, through the pick point
			if (selectedHandleIdx < 4) {
				final Mat4 mat4 = user.getTransform();
				mat4.rotateEuler((float)Math.PI / 2f, 0f, 0f);
				mat4.setTranslation(r.getIntersectionWorld());
				pickPlane.fromTransform(mat4);
			} else {
				// The other handles drag on a plane built from the pick point, its normal and the view position.
				final Vec3 v = SGUtils.getWorldTransform(widget.viewNode).getTranslation();
				pickPlane.fromPosAndNormal(r.getIntersectionWorld(), r.getNormalWorld(), v);
			}
			widget.highlight(selectedHandleIdx);
		}
		return isTransforming();
	}

	public synchronized void updateTransform(int x, int y) {
		
		if (!isTransforming()) {
			return;
		}
		
		// A ray that misses the pick plane leaves the last values in place.
		final Vec3 newIntersection = pickPlane.pick(x, y);
		if (newIntersection == null) {
			return;
		}
		
		final Vec3 dragDistSnap = new Vec3();
		dragDistSnap.sub(newIntersection, startIntersection);
		// The world-space offset is turned into the object's local frame, where lower and upper
		// are kept.
		user.getTransform().invert_().transform(dragDistSnap);
		
		// The centre comes from the press bounds and stays fixed during the drag. Lower (0,0,0)
		// and upper (2,2,2) give (1,1,1).
		final Vec3 center = new Vec3(startLower).add_(startUpper).scale_(0.5f);
		
		// Every update starts again from the press values and applies the total offset since the
		// press, so deltas never pile up across drag events.
		newLower.set(startLower);
		newUpper.set(startUpper);
		
		// TODO: Never allow the upper value property to go below lower value value.
		//		 Snipstate will never do partial updates.
		// TODO: Allow for editing box without using SnipState, ie without explicitly using objects 
		// 		 values or property containers. (Useful for non-snipstate compatible stuff like markers.)
		// TODO: Allow for box rotation.
		switch (selectedHandleIdx) {
			
			case 0: {
				// bl
				newLower.x = Math.min(newUpper.x - 0.01f, newLower.x + dragDistSnap.x);
				newLower.z = Math.min(newUpper.z - 0.01f, newLower.z + dragDistSnap.z);
				break;
			}
			case 1: {
				// br
				newUpper.x = Math.max(newLower.x + 0.01f, newUpper.x + dragDistSnap.x);
				newLower.z = Math.min(newUpper.z - 0.01f, newLower.z + dragDistSnap.z);
				break;
			}
			case 2: {
				// tl
				newLower.x = Math.min(newUpper.x - 0.01f, newLower.x + dragDistSnap.x);
				newUpper.z = Math.max(newLower.z + 0.01f, newUpper.z + dragDistSnap.z);
				break;
			}
			case 3: {
				// tr
				newUpper.z = Math.max(newLower.z + 0.01f, newUpper.z + dragDistSnap.z);
				newUpper.x = Math.max(newLower.x + 0.01f, newUpper.x + dragDistSnap.x);
				break;
			}
			case 4: {
				// top handle
				newUpper.y = Math.max( newLower.y + 0.01f, newUpper.y + dragDistSnap.y );
				if (mode == Mode.SPHERE || mode == Mode.CENTERED_SPHERE || mode == Mode.TORUS_Z) {
					adjustWidthAndHeight(center, (newUpper.y - newLower.y) / 2f );
				}
				break;
			}
			case 5: { 
				//left
				newLower.x = Math.min( newUpper.x - 0.01f, newLower.x + dragDistSnap.x );
				// The distance from the centre to the dragged edge becomes the radius. Centre x 1
				// and new lower x -0.5 give r 1.5, so cylinder and sphere modes span -0.5 to 2.5
				// in x and 1.5 either side of centre z.
				adjustWidthAndHeight(center, center.x - newLower.x);
				
				if (mode == Mode.SPHERE) {
					// In sphere mode keep the height equal to the width
					newUpper.y = newLower.y + ( newUpper.x - newLower.x );
				}
				break;
				
			}
			case 6: {				
				// right
				newUpper.x = Math.max( newLower.x + 0.01f, newUpper.x + dragDistSnap.x );
				adjustWidthAndHeight(center, newUpper.x - center.x);

				if (mode == Mode.SPHERE) {
					// In sphere mode keep the height equal to the width
					newUpper.y = newLower.y + ( newUpper.x - newLower.x );
				}
				break;
				
			}
			case 7: {				
				// front
				newUpper.z = Math.max( newLower.z + 0.01f, newUpper.z + dragDistSnap.z );
				if (mode == Mode.TORUS_Z) {
					// The z extent mirrors about the centre. Centre z 1 and upper z 3 give lower z
					// -1.
					newLower.z = center.z - (newUpper.z - center.z);
				} else {
					adjustWidthAndHeight(center, newUpper.z - center.z);	
					if (mode == Mode.SPHERE) {
						newUpper.y = newLower.y + ( newUpper.x - newLower.x );
					}
				}
				break;
				
			}
			case 8: {				
				// back
				newLower.z = Math.min( newUpper.z - 0.01f, newLower.z + dragDistSnap.z);
				if (mode == Mode.TORUS_Z) {
					newUpper.z = center.z - (newLower.z - center.z);
				} else {
					adjustWidthAndHeight(center, center.z - newLower.z);
					if (mode == Mode.SPHERE) {
						newUpper.y = newLower.y + ( newUpper.x - newLower.x );
					}
				}
				break;
				
			}
			case 9: {				
				// bottom handle
				newLower.y = Math.min( newUpper.y - 0.01f, newLower.y + dragDistSnap.y );
				if (mode == Mode.SPHERE || mode == Mode.CENTERED_SPHERE || mode == Mode.TORUS_Z) {
					adjustWidthAndHeight(center, (newUpper.y - newLower.y) / 2f );
				}
				break;
				
			}
		}
		user.setDragChanges(new Mat4(startT3D), startLower, startUpper, newLower, newUpper, false);
		updateWidget();
	}

	private void adjustWidthAndHeight(final Vec3 center, float r) {
		// A handle dragged past the centre gives a negative radius. Clamping collapses the box to
		// the centre instead of inverting it.
		r = Math.max(0, r);
		if (mode == Mode.CYLINDER || mode == Mode.SPHERE || mode == Mode.CENTERED_SPHERE) {
			newLower.x = center.x - r;
			newUpper.x = center.x + r;
			newLower.z = center.z - r;
			newUpper.z = center.z + r;
		}
		if (mode == Mode.CENTERED_SPHERE) {
			newLower.y = center.y - r;
			newUpper.y = center.y + r;
		}
		if (mode == Mode.TORUS_Z) {
			newLower.set(center.x - r, center.y - r, newLower.z);
			newUpper.set(center.x + r, center.y + r, newUpper.z);
		}
	}

	public synchronized void endTransform() {
		if (isTransforming()) {
			// The index is cleared first so updateWidget reads the user's values instead of the
			// press transform.
			selectedHandleIdx = -1;
			// This final call passes true. Calls during the drag pass false.
			user.setDragChanges(new Mat4(startT3D), startLower, startUpper, newLower, newUpper, true);
			updateWidget();
		}
	}

	public synchronized boolean isTransforming() {
		return selectedHandleIdx != -1;
	}

}
