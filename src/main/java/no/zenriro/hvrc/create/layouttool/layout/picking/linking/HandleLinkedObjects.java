/*
 * Reparents transform objects under a new parent while re-expressing their world matrix in the
 * parent's frame. It also offers a helper that prints a scene-graph node and its ancestors. link
 * delegates to setLinking, which handles each child in turn.
 */
package no.zenriro.hvrc.create.layouttool.layout.picking.linking;

import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

public class HandleLinkedObjects {
	
	private static final Logger log = Logger
			.getLogger(HandleLinkedObjects.class.getName());

	/**
	 * links the children to the parent
	 * @param parent
	 * @param childs
	 * @return false if linking failed
	 */
	public static boolean link(
			TransformObject parent,
			TransformObject... childs) {
		return setLinking(parent, childs);
	}

	/*
	 * attach the childs to the parent
	 */
	private static boolean setLinking(TransformObject parent, TransformObject... childs) {
		Mat4 localTransform, global;
		for (TransformObject child : childs) {
			try {
			// A null parent, or a child equal to the parent, is skipped without error and still
			// counts as success.
			if (parent != null && !parent.equals(child)) {
				log.log(Level.FINE, "Linking {0} (child) to {1} (parent)", new Object[] {child,parent});

				localTransform = child.getTransform().getWorldTransform();
				global = parent.getTransform().getWorldRotationTransform();

				// The new local matrix is the inverse of the parent's world rotation transform
				// multiplied by the child's world matrix.
				global = global.invert_().mul_(localTransform);
				
				//set transform , don't trigger the changed events
				child.getTransform().transform.forceSet(global);
				
				// The child's root is moved under the parent's children group only after its local
				// matrix has been replaced.
				parent.getTransform().getChildrenBG().moveTo(child.getTransform().getRoot());


				// regain the yRotation
				child.getTransform().updateYRot();

			}
			} catch (Exception e) {
				// Any exception stops the loop and returns false. Children already processed stay
				// linked.
				if (CREATEVersion.DEBUG) {
					e.printStackTrace();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * recursive debugging method
	 * @param node
	 */
	public static void debugPrintSG(Node node) {

		System.out.println(node);
		System.out.println(" WorldTrans "
				+ SGUtils.getWorldTransform(node).getTranslation());
		System.out.println(" WorldEulerDeg "
				+ SGUtils.getWorldTransform(node).getEulerDeg());
		if (node instanceof TransformGroup) {
			System.out.println(" LocalTrans: "
					+ SGUtils.getTransform((TransformGroup) node).getTranslation());
			System.out.println(" LocalEulerDeg: "
					+ SGUtils.getTransform((TransformGroup) node).getEulerDeg());

		}

		// Recursion climbs through each parent until a node has none, so the output traces the
		// path to the root.
		if (node.getParent() != null) {
			debugPrintSG(node.getParent());
		}
	}

}
