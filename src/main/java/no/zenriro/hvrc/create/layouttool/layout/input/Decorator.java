/*
 * Shows and hides the selection highlight of a scene object through its SelectionVisualisation
 * component. decorate reuses the object's component or adds one, then switches it on. unDecorate
 * switches it off, and when the object has no component of its own it falls back to the direct
 * children of a group.
 */
package no.zenriro.hvrc.create.layouttool.layout.input;

import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.application.model.SelectionVisualisation;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;

/**
 * Decorate an object in 3D space
 */
public class Decorator {

	private static final Logger log = Logger.getLogger(Decorator.class.getName());

	/**
	 * Both branches end with the same three flags set, so calling this repeatedly on the same
	 * object leaves one component in the same state.
	 */
	public static void decorate(TransformObject object, boolean dimension) {
		log.log(Level.FINE, "Decorate {0}, show dimensions = {1}", new Object[] { object, dimension });
		SelectionVisualisation sel = object.getComponent(SelectionVisualisation.class);

		if (sel == null) {
			sel = object.addComponent(SelectionVisualisation.class);
			sel.topSelection.forceSet(true);
			// Dimensions appear only when requested and the object is not in edit mode:
			// dimension=true on an editable object gives false.
			sel.showDimension.forceSet(dimension && !object.isEditable());
			sel.visible.forceSet(true);
		} else {
			sel.visible.forceSet(true);
			sel.showDimension.forceSet(dimension && !object.isEditable());
			sel.topSelection.forceSet(true);
		}

	}

	public static void unDecorate(TransformObject object) {
		log.log(Level.FINE, "Remove decoration from {0}", object);

		if (object != null) {
			SelectionVisualisation sel = object.getComponent(SelectionVisualisation.class);
			if (sel != null) {
				sel.visible.forceSet(false);
			} else {
				// Only direct children are checked, so deeper descendants keep their
				// visualisation.
				if (object.getType() == TransformObject.ObjectType.GROUP) {
					for (TransformObject child : object.getChildrenList()) {
						sel = child.getComponent(SelectionVisualisation.class);
						if (sel != null) {
							sel.visible.forceSet(false);
						}
					}
				} else {
					// Rooms without a component lose their whole visualisation subtree, but only
					// in debug builds.
					if (object.getType() == TransformObject.ObjectType.ROOM && CREATEVersion.DEBUG) {
						object.getVisualisationBG().removeAllChildren();
					}
				}
			}
		}
	}

}
