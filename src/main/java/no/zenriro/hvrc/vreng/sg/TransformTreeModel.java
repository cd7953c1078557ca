/*
 * A Swing tree model that shows the transforms of a World as a hierarchy under a world root node.
 * rebuild merges requests into one task on the event thread, which tells listeners before and
 * after it replaces the root. Each build refills the Transform-to-node map that getNode reads, and
 * both use that map's monitor.
 */
package no.zenriro.hvrc.vreng.sg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.core.WorldTreeNode;

public class TransformTreeModel extends DefaultTreeModel {

	public static interface Listener {
		public void transformTreeModelWillRebuild(TransformTreeModel o);

		public void transformTreeModelHasBeenRebuilt(TransformTreeModel o);
	}

	/**
	 * A LinkedHashMap keeps the world's iteration order for the linking pass, so siblings are
	 * inserted in a stable order.
	 */
	private final Map<Transform, TransformTreeNode> transformNodeMap = new LinkedHashMap<>();
	private final AtomicBoolean sheduledForUpdate = new AtomicBoolean(false);
	public final List<Listener> listeners = Collections.synchronizedList(new ArrayList<>());
	public boolean sortChildren = true;

	public TransformTreeModel(World world) {
		// The initial root is a bare world node with no children until the first rebuild runs.
		super(new WorldTreeNode(world, true));
	}

	public void rebuild(final World world) {
		// Calls made while a rebuild is pending are absorbed. Clearing the flag at the start of
		// the task lets a request made during a build schedule one more.
		if (!sheduledForUpdate.getAndSet(true)) {
			SwingUtilities.invokeLater(() -> {
				sheduledForUpdate.set(false);
				// A synchronized list must be locked by hand while it is iterated.
				synchronized (listeners) {
					for (Listener l : listeners) {
						l.transformTreeModelWillRebuild(this);
					}
				}
				setRoot(buildNewRoot(world));
				synchronized (listeners) {
					for (Listener l : listeners) {
						l.transformTreeModelHasBeenRebuilt(this);
					}
				}
			});
		}
	}

	private DefaultMutableTreeNode buildNewRoot(World world) {
		WorldTreeNode root;
		synchronized (transformNodeMap) {
			transformNodeMap.clear();
			// The first pass creates nodes for the shown transforms only. The second pass links
			// them, so a parent may appear after its children in the world.
			for (SimulationObject object : world) {
				Transform transformComponent = object.getTransform();
				if (transformComponent.showInTransformTree()) {
					TransformTreeNode transformNode = new TransformTreeNode(transformComponent, true);
					transformNodeMap.put(transformComponent, transformNode);
				}
			}
			root = new WorldTreeNode(world, true);
			for (Transform transformComponent : transformNodeMap.keySet()) {
				TransformTreeNode child = transformNodeMap.get(transformComponent);
				Transform parent = transformComponent.parent.get();
				if (parent == null) {
					root.insertSorted(child, sortChildren);
				} else {
					TransformTreeNode parentNode = transformNodeMap.get(parent);
					if (parentNode != null) {
						parentNode.insertSorted(child, sortChildren);
					} else {
						// A parent missing from the map, for example one hidden from the tree,
						// leaves this child and its subtree unattached.
						System.err.println(getClass().getSimpleName() + " failed to rebuild correctly");
					}
				}
			}
		}
		return root;
	}

	public TransformTreeNode getNode(SimulationObject simulationObject) {
		TransformTreeNode transformNode;
		synchronized (transformNodeMap) {
			// Returns null for objects not shown in the tree or before the first build.
			transformNode = transformNodeMap.get(simulationObject.getTransform());
		}
		return transformNode;
	}
}
