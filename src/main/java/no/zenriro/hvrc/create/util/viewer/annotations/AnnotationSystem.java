/*
 * Keeps the shared AnnotationList in step with the annotation components in a world and builds the
 * 3D annotation display once the scene graph can host it. The system listens to world structure
 * changes: attached or added annotation components put their annotation into the shared list, and
 * detached or removed ones take it out. The visualisation user is not built in setWorld but lazily
 * in update, on the first frame where the SceneGraphSystem has a viewer. setWorld and destroy both
 * tear down the current visualisation and clear the field.
 */
package no.zenriro.hvrc.create.util.viewer.annotations;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components.AnnotationComponent;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.SimulationSystem;
import no.zenriro.hvrc.vreng.core.StructureListener;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

public class AnnotationSystem extends SimulationSystem implements StructureListener {

	/**
	 * Null until update finds a viewer, and null again after setWorld or destroy.
	 */
	private NeoAnnotationVisUser neoAnnotationVisUser;

	/**
	 * The old world's visualisation is destroyed before the world changes, and the field is nulled
	 * so the next update rebuilds it for the new world; a null world only tears down.
	 */
	public void setWorld(World world) {
		if (neoAnnotationVisUser != null) {
			neoAnnotationVisUser.destroy();
		}
		super.setWorld(world);
		if (world != null) {
			// The weak registration is what routes attach, detach, add and remove callbacks for
			// the new world to this system.
			getWorld().addWeakStructureListener(this);
		}
		neoAnnotationVisUser = null;
	}

	public void update(float deltaTime) {
		// This runs every frame but does work only while no visualisation exists and the world is
		// live and not destroyed.
		if (neoAnnotationVisUser == null && getWorld() != null && !getWorld().isDestroyed()) {
			SceneGraphSystem sgs = getWorld().getSystem(SceneGraphSystem.class);
			// A viewer is required because the visualisation user reads its canvas, navigation
			// group and view tracker from it.
			if (sgs != null && sgs.getViewer() != null) {
				neoAnnotationVisUser = new NeoAnnotationVisUser(getWorld());
				// The "create.showAnnotations" preference sets the starting visibility, overriding
				// the hidden state the constructor sets.
				boolean visible = UserPreferences.getPrefs().getBooleanProperty("create.showAnnotations");
				neoAnnotationVisUser.setVisible(visible);
			}
		}
	}

	public NeoAnnotationVisUser getAnnotationVisUser() {
		return neoAnnotationVisUser;
	}

	public void componentAttached(SimulationObject obj, SimulationComponent comp) {
		if (comp instanceof AnnotationComponent) {
			addAnnotation((AnnotationComponent) comp);
		}
	}

	/**
	 * Annotations leave the list on the will-be-detached notification, so componentDetached has
	 * nothing left to do.
	 */
	public void componentWillBeDetached(SimulationObject obj, SimulationComponent comp) {
		if (comp instanceof AnnotationComponent) {
			removeAnnotation((AnnotationComponent) comp);
		}
	}

	public void componentDetached(SimulationObject obj, SimulationComponent comp) {		
	}

	/**
	 * A bulk add brings the objects' existing annotation components, and each of their annotations
	 * joins the shared list; objectsRemoved mirrors this.
	 */
	public void objectsAdded(SimulationObject... objects) {
		for (SimulationObject sto : objects) {
			sto.getComponents(AnnotationComponent.class).forEach(this::addAnnotation);
		}
	}

	public void objectsRemoved(SimulationObject... objects) {
		for (SimulationObject sto : objects) {
			sto.getComponents(AnnotationComponent.class).forEach(this::removeAnnotation);
		}
	}

	public void propertyListChanged(SimulationComponent comp) {}	
	
	private void addAnnotation(AnnotationComponent ann) {
		AnnotationList.getInstance().add(ann.getAnnotation());
	}

	private void removeAnnotation(AnnotationComponent ann) {
		AnnotationList.getInstance().remove(ann.getAnnotation());
	}

	public void destroy() {
		if (neoAnnotationVisUser != null) {
			neoAnnotationVisUser.destroy();
		}
		if (getWorld() != null) {
			getWorld().removeStructureListener(this);
		}
		neoAnnotationVisUser = null;
	}
}
