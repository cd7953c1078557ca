/*
 * Splits a loaded model into one TransformObject per scene-graph node below the model root's first
 * child, following the same hierarchy. Each new object gets a ModelNodeComponent whose nodePath
 * records the child indices on the way down. The original object's ModelComponent is replaced by a
 * root ModelNodeComponent. The new objects and the converted original go to the controller as a
 * single change.
 */
package no.zenriro.hvrc.create.layouttool.layout.scene;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelNodeComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;

public class ModelSplitter {

	/**
	 * Each level adds "<index>;" to the path and the path ends with the marker: the second child
	 * of the first top node gets "0;1;x".
	 */
	private static String SEPARATOR = ";";
	private static String NODE_MARKER = "x";
	private static String MISSING_DEF_NAME = "model_node";

	public static boolean splitSG(ModelComponent mc, SceneController controller) {

		List<TransformObject> newObjs = new ArrayList<TransformObject>();
		Map<Object, String> names = SGUtils.toObjectNames(mc.namedObjects);
		// Only the children of this first child are split; if it is not a Group, nothing is
		// created and the method returns false.
		Node root = mc.getModelRoot().getChild(0);
		List<Node> listNodes;
		if (root instanceof Group) {
			listNodes = SGUtils.getChildren((Group) root);
			for (int i = 0; i < listNodes.size(); i++) {
				Node node = listNodes.get(i);
				createObjForNode(node, i, mc.url.get(), mc.getTransformObject(), names, newObjs);
			}
		}
		// The original object is converted only when at least one node became a new object.
		if (!newObjs.isEmpty()) {
			TransformObject newObj = mc.getTransformObject();

			ModelNodeComponent component = newObj.addComponent(ModelNodeComponent.class);
			component.isModelRoot.set(true);
			component.url.set(mc.url.get());
			component.nodePath.forceSet("");

			newObj.removeComponent(mc);
			newObjs.add(newObj);

			// All new objects and the converted original are reported in one call.
			controller.setChangedObjects(newObjs, true, LayoutToolI18N.getString("Add_Object"));
			return true;
		}
		return false;
	}

	private static void createObjForNode(
			Node source,
			int index,
			String url,
			TransformObject parent,
			Map<Object, String> names,
			List<TransformObject> newObjs) {

		String prefix = "";
		ModelNodeComponent mnc = parent.getComponent(ModelNodeComponent.class);
		if (mnc != null) {
			// The prefix is the parent's path with its trailing marker removed: the parent "0;x"
			// gives the prefix "0;", and its child at index 1 gets "0;1;x".
			int nxIndex = mnc.nodePath.get().indexOf(NODE_MARKER);
			prefix = mnc.nodePath.get().substring(0, nxIndex);
		}
		String nodePath = prefix + index + SEPARATOR + NODE_MARKER;
		// A node with no name falls back to MISSING_DEF_NAME, and the name is then made unique.
		String objName = names.containsKey(source) ? names.get(source) : MISSING_DEF_NAME;

		TransformObject newObj = new TransformObject(TransformObject.ObjectType.CR_OBJECT);
		newObj.setName(UniqueIdFactory.generateUniqueName(objName));
		ModelNodeComponent component = newObj.addComponent(ModelNodeComponent.class);
		component.nodePath.set(nodePath);
		component.url.set(url);

		// Objects are added before their children, so newObjs lists each parent ahead of its
		// descendants.
		newObjs.add(newObj);

		// A Group is marked as holding no geometry of its own, and its children are turned into
		// objects depth-first.
		if (source instanceof Group) {
			component.containsGeometry.set(false);
			List<Node> childNodes = SGUtils.getChildren((Group) source);

			for (int i = 0; i < childNodes.size(); i++) {
				createObjForNode(childNodes.get(i), i, url, newObj, names, newObjs);
			}
		}

		parent.addChildObj(newObj);

		// The TransformGroup's matrix is copied into the new object, so the object keeps that
		// node's placement relative to its parent.
		if (source instanceof TransformGroup) {
			Mat4 sgMatrix = SGUtils.getTransform((TransformGroup) source);
			newObj.getTransform().transform.set(sgMatrix);
		}
	}
}
