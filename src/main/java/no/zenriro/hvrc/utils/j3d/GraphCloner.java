package no.zenriro.hvrc.utils.j3d;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

/**
 * Node cloner that expands groups (to remove issues with SharedGroups).
 * Supports selective cloning of branch groups.
 */
public class GraphCloner {

	/**
	 * Shapes can be transformed to clones here, or just cloned, which is the simplest case.
	 */
	public interface ShapeCloner {
		Shape3D cloneShape(Shape3D shape);
	}

	/**
	 * Clones shapes, removes links.
	 * Groups that end up without children are removed.
	 */
	public static Node cloneShapes(Node node, ShapeCloner shapeCloner) {
		return cloneShapes(node, shapeCloner, new SGUtils.NodeFilter(true, false));
	}

	public static Node cloneShapes(Node node, ShapeCloner shapeCloner, SGUtils.NodeFilter filter) {
		// A rejected node becomes an empty BranchGroup, which a parent then drops as empty.
		if (!filter.apply(node)) {
			return SGUtils.createBranchGroup();
		}

		if (node instanceof Shape3D) {
			return shapeCloner.cloneShape((Shape3D) node);
		} else if (node instanceof Link) {
			Link link = (Link) node;
			// The shared group is copied inline for every Link, so N Links give N separate copies.
			return cloneShapes(link.getSharedGroup(), shapeCloner, filter);
		} else if (node instanceof Group) {
			Group group = (Group) node;
			// Groups other than TransformGroup become plain BranchGroups.
			Group clone = new BranchGroup();

			if (node instanceof TransformGroup) {
				// Only the transform is copied; the new TransformGroup gets no capabilities.
				TransformGroup tg = new TransformGroup();
				Transform3D transform = SGUtils.getTransform((TransformGroup) node);
				tg.setTransform(transform);
				clone = tg;
			}

			for (int i = 0; i < group.numChildren(); i++) {
				Node child = cloneShapes(group.getChild(i), shapeCloner, filter);
				// Pruning is bottom-up, so a subtree with no shapes disappears entirely.
				if (child instanceof Group && ((Group) child).numChildren() == 0) {
					continue; // remove groups with no shapes
				}
				clone.addChild(child);
			}
			return clone;
		} else {
			// Other leaves such as lights or behaviors become empty groups and are pruned by their
			// parent.
			return SGUtils.createBranchGroup();
		}
	}

}
