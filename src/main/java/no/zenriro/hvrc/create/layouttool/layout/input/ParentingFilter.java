/*
 * Moves a selection off objects that cannot act as a parent. A selected manikin or viewpoint
 * object is replaced by its nearest ancestor lacking that component, and a parametric object that
 * ParametricObjectFilter bars from parenthood by its nearest ancestor that is not such a barred
 * object; when no ancestor qualifies, the room object is used. Null and other selections pass
 * through unchanged, and the same Selection is modified and returned.
 */
package no.zenriro.hvrc.create.layouttool.layout.input;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;

public class ParentingFilter {

	//Method used to find an acceptable parent in the selection
	public static Selection filter(Selection sel) {
		// Only the first matching case applies, so a manikin inside a barred parametric object
		// ends on that parametric object, which is not checked again.
		TransformObject so = sel.selectedObject;
		if (so != null) {
			if (so.hasComponent(ManikinComponent.class)) {
				TransformObject parent = findParentWithoutComponent(ManikinComponent.class, so);
				sel.selectedObject = parent != null ? parent : AddToSceneFactory.getRoomTO();
			} else if (so.hasComponent(ViewpointComponent.class)) {
				TransformObject parent = findParentWithoutComponent(ViewpointComponent.class, so);
				sel.selectedObject = parent != null ? parent : AddToSceneFactory.getRoomTO();
			} else if (so.hasComponent(ParametricObjectComponent.class) && !ParametricObjectFilter.CanParametricObjectBeParent(so.getComponent(ParametricObjectComponent.class))) {
				TransformObject parent = findParentWithoutParametricObject(so);
				sel.selectedObject = parent != null ? parent : AddToSceneFactory.getRoomTO();
			}
		}
		return sel;
	}
	
	//Method used to find the first ancestor that is not a parametric object disallowed as parent
	private static TransformObject findParentWithoutParametricObject(TransformObject to) {
		TransformObject parent = to.getParentTransformObject();
		while (parent != null
		&& parent.hasComponent(ParametricObjectComponent.class)
		&& !ParametricObjectFilter.CanParametricObjectBeParent(parent.getComponent(ParametricObjectComponent.class))) {
			parent = parent.getParentTransformObject();
		}
		return parent;
	}

	//Method used to find the first ancestor without the given component type.
	private static <T extends LTComponent> TransformObject findParentWithoutComponent(Class<T> compClass, TransformObject to) {
		TransformObject parent = to.getParentTransformObject();
		while (parent != null && parent.hasComponent(compClass)) {
			parent = parent.getParentTransformObject();
		}
		return parent;
	}
}
