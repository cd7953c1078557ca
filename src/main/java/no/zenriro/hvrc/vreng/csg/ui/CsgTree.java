/*
 * Presents a CSG node hierarchy, held in a Property, as a Swing JTree. The tree model is rebuilt
 * only when node identity, child counts, names or icons no longer match what the current model
 * shows. Each CsgNode gets one cached wrapper that carries its inspector panel, its current tree
 * node and its saved expansion state, so inspectors survive rebuilds and expansion and selection
 * can be restored. Selection changes send the wrapper's inspector to the inspectable consumer and
 * the wrapper to the proxy-selection consumer. Add, delete and duplicate are submitted as
 * CsgAddEdit or CsgDeleteEdit through editor.doEdit, and set must be called before the tree shows
 * any model.
 */
package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.csg.CsgBox;
import no.zenriro.hvrc.utils.csg.CsgCone;
import no.zenriro.hvrc.utils.csg.CsgCylinder;
import no.zenriro.hvrc.utils.csg.CsgI18N;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.csg.CsgOperation.Operator;
import no.zenriro.hvrc.utils.csg.CsgSphere;
import no.zenriro.hvrc.utils.csg.CsgTorus;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.PopupTriggerHandler;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.util.SafeBundle;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.inspector.Inspectable;
import no.zenriro.hvrc.vred.ui.inspector.PropertyOwnerInspect;

/**
 * Tree view of a csg node hierarchy, from the root operation
 * down to the leaf nodes (primitives).
 */
public class CsgTree extends DefaultPropertyOwner {

	/**
	 * The root last used to build the model; subPropertyListener reports hierarchy changes under
	 * it as a change of the whole property.
	 */
	public CsgNode currentRoot = null;
	JTree tree = new JTree();
	private Editor editor;
	/**
	 * doSelectionChanged and set call this without a null check, so it must not be null.
	 */
	private final Consumer<Inspectable> inspectableConsumer;
	private Consumer<CsgNodeWrapper> proxySelectionConsumer;
	/**
	 * Receives a brand-new root node when nothing is shown yet, so it must be set for that path of
	 * addCsgNode.
	 */
	private final Consumer<CsgNode> createObjectConsumer;
	/**
	 * Source of the root node; while null, the tree has no model at all.
	 */
	public Property<CsgNode> property;
	private DefaultTreeSelectionModel treeSelectionModel = new DefaultTreeSelectionModel();
	/**
	 * Held in a field so that the listener registered through addWeakListener stays reachable for
	 * as long as this tree.
	 */
	private final PropertyChangeListener propertyChangeListener = e -> buildAndSetModel();
	private final PropertyChangeListener subPropertyListener = e -> {
		if (property != null) {
			property.propertyChanged(currentRoot);
		}
	};
	/**
	 * Wrappers are looked up by node, so nodes that survive a rebuild keep their inspector and
	 * expansion state.
	 */
	private final WeakHashMap<CsgNode, CsgNodeWrapper> nodeWrapperMap = new WeakHashMap<>();

	/**
	 * The tree is built empty here because property is still null, so buildAndSetModel sets a null
	 * model.
	 */
	public CsgTree(Editor editor, Consumer<Inspectable> inspectableConsumer,
			Consumer<CsgNodeWrapper> proxySelectionConsumer,
			Consumer<CsgNode> createObjectConsumer) {
		this.editor = editor;
		this.inspectableConsumer = inspectableConsumer;
		this.proxySelectionConsumer = proxySelectionConsumer;
		this.createObjectConsumer = createObjectConsumer;

		tree.setCellRenderer(new Renderer());
		// The row under the pointer is selected before the menu is built, so applyEnabled on each
		// action sees the clicked node; a click on empty space clears the selection and disables
		// every Add entry.
		tree.addMouseListener(PopupTriggerHandler.create(e -> {
			CsgNodeWrapper wrapper = getObjectAt(e.getX(), e.getY());
			select(wrapper);

			JPopupMenu popup = new JPopupMenu();
			popup.add(new CsgCutAction(this).applyEnabled());
			popup.add(new CsgCopyAction(this).applyEnabled());
			popup.add(new CsgPasteAction(this).applyEnabled());

			popup.add(new CsgDeleteAction(this).applyEnabled());
			popup.add(new CsgDuplicateAction(this).applyEnabled());

			popup.addSeparator();

			// The localized primitive name is both the menu label and the name given to the new
			// node.
			SafeBundle primitivesBundle = new SafeBundle("no/zenriro/hvrc/vreng/primitives/primitives");
			popup.add(createAddAction(wrapper, primitivesBundle.get("Box"), CsgBox.class, null));
			popup.add(createAddAction(wrapper, primitivesBundle.get("Sphere"), CsgSphere.class, null));
			popup.add(createAddAction(wrapper, primitivesBundle.get("Cylinder"), CsgCylinder.class, null));
			popup.add(createAddAction(wrapper, primitivesBundle.get("Cone"), CsgCone.class, null));
			popup.add(createAddAction(wrapper, primitivesBundle.get("Torus"), CsgTorus.class, null));

			// For operations, the operator's toString is used as both label and node name.
			popup.add(createAddAction(wrapper, Operator.UNION.toString(), CsgOperation.class, Operator.UNION));
			popup.add(createAddAction(wrapper, Operator.DIFFERENCE.toString(), CsgOperation.class, Operator.DIFFERENCE));
			popup.add(createAddAction(wrapper, Operator.INTERSECTION.toString(), CsgOperation.class,
					Operator.INTERSECTION));

			popup.show(e.getComponent(), e.getX(), e.getY());
		}));
		// A cleared selection has no lead path and is passed on as a null wrapper.
		treeSelectionModel.addTreeSelectionListener(e -> {
			TreePath newPath = e.getNewLeadSelectionPath();
			doSelectionChanged(newPath != null ? getEditorNodeWrapperFrom(newPath.getLastPathComponent()) : null);
		});
		// Single selection lets the rest of the class read just one path through getSelectionPath.
		treeSelectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(treeSelectionModel);

		tree.setDragEnabled(true);
		tree.setDropMode(DropMode.ON_OR_INSERT);
		tree.setTransferHandler(new CsgTreeTransferHandler(editor, this));

		// Puts these actions under the tree's standard cut, copy and paste keys, so the usual
		// keyboard shortcuts reach them.
		tree.getActionMap().put("cut", new CsgCutAction(this));
		tree.getActionMap().put("copy", new CsgCopyAction(this));
		tree.getActionMap().put("paste", new CsgPasteAction(this));

		buildAndSetModel();
	}

	/**
	 * When nothing is selected the inspector consumer receives null.
	 */
	private void doSelectionChanged(CsgNodeWrapper wrapper) {
		PropertyOwnerInspect inspect = null;
		if (inspectableConsumer != null && wrapper != null) {
			inspect = wrapper.inspect;
		}
		inspectableConsumer.accept(inspect);
		if (proxySelectionConsumer != null) {
			proxySelectionConsumer.accept(wrapper);
		}
	}

	/**
	 * Order matters: the listener moves to the new property, the model is rebuilt, proxy's wrapper
	 * is selected (an unknown proxy clears selection), and then the inspector is cleared even
	 * though that selection may have just shown one.
	 */
	public void set(Property<CsgNode> property, CsgNode proxy) {
		if (this.property != null) {
			this.property.removeListener(propertyChangeListener);
		}
		this.property = property;
		if (this.property != null) {
			this.property.addWeakListener(propertyChangeListener);
		}

		buildAndSetModel();
		select(nodeWrapperMap.get(proxy));
		inspectableConsumer.accept(null);
	}

	/**
	 * Uses the wrapper's treeNode, which buildTree reassigns on every rebuild, so the path belongs
	 * to the current model.
	 */
	public void select(CsgNodeWrapper nodeWrapper) {
		if (nodeWrapper != null) {
			tree.setSelectionPath(new TreePath(nodeWrapper.treeNode.getPath()));
		} else {
			tree.setSelectionPath(null);
		}
	}

	/**
	 * Returns null for anything that is not a CsgTreeNode holding a wrapper.
	 */
	private CsgNodeWrapper getEditorNodeWrapperFrom(Object treeNode) {
		if (treeNode instanceof CsgTreeNode) {
			CsgTreeNode eRTreeNode = (CsgTreeNode) treeNode;
			if (eRTreeNode.getUserObject() instanceof CsgNodeWrapper)
				return ((CsgNodeWrapper) eRTreeNode.getUserObject());
		}
		return null;
	}

	/**
	 * The action captures the clicked wrapper, so it adds next to or into that node even if
	 * selection changes later.
	 */
	private LambdaAction createAddAction(CsgNodeWrapper wrapper, String name,
			Class<? extends CsgNode> clazz, Operator operator) {
		LambdaAction action = new LambdaAction(VREditorI18N.get("Add") + " " + name, () -> {
			addCsgNode(wrapper, name, clazz, operator);
		});
		action.setEnabled(wrapper != null);
		return action;
	}

	private CsgNodeWrapper getObjectAt(int x, int y) {
		// getRowForLocation is negative when the point lies outside every row.
		if (tree.getRowForLocation(x, y) >= 0) {
			CsgTreeNode node = (CsgTreeNode) tree.getPathForLocation(x, y).getLastPathComponent();
			return (CsgNodeWrapper) node.getUserObject();
		}
		return null;
	}

	private void addNewCsgNode(String nodeName, Class<? extends CsgNode> clazz,
			Operator operator) {
		CsgNode node = createInstance(nodeName, clazz, operator);
		createObjectConsumer.accept(node);
	}

	private void addCsgNode(CsgNodeWrapper wrapper, String nodeName, Class<? extends CsgNode> clazz,
			Operator operator) {
		CsgNode node = createInstance(nodeName, clazz, operator);
		addCsgNode(wrapper, node);
	}

	/*
	 * Adds into an operation at its end, or after a primitive in its parent.
	 * Without a target the node is added to the root.
	 */
	public void addCsgNode(CsgNodeWrapper parentWrapper, CsgNode node) {
		// Example: a selected primitive at index 2 of its parent gets the new node at index 3; a
		// selected operation gets it appended after its last child.
		CsgOperation parent = null;
		int index = 0;

		if (parentWrapper == null) {
			Object root = tree.getModel().getRoot();
			if (root instanceof CsgTreeNode) {
				// The model root is assumed to be a CsgOperation; with no model the root is not a
				// CsgTreeNode and nothing is added.
				parent = (CsgOperation) ((CsgTreeNode) root).getCsgNodeWrapper().csgNode;
				index = parent.getChildren().size();
			}
		} else {
			Object selectedObject = parentWrapper.csgNode;
			if (selectedObject instanceof CsgOperation) {
				parent = (CsgOperation) selectedObject;
				index = parent.getChildren().size();
			} else {
				CsgNode object = (CsgNode) selectedObject;
				if (object.getParent() != null) {
					parent = object.getParent();
					index = parent.getIndexOfChild(object) + 1;
				}
			}
		}
		// A parentless primitive, or a missing model, leaves parent null and no edit is made.
		if (parent != null) {
			editor.doEdit(new CsgAddEdit(this, parent, node, index, property));
		}
	}

	/**
	 * The operator is applied only to operations; for primitives it is ignored.
	 */
	public static CsgNode createInstance(String nodeName, Class<? extends CsgNode> clazz, Operator operator) {
		CsgNode node = PropertyOwnerFactory.create(clazz);
		if (node instanceof CsgOperation) {
			((CsgOperation) node).operator.set(operator);
		}
		node.name.set(nodeName);
		return node;
	}

	/**
	 * A rebuild happens only when structureMatches fails, so property events that change nothing
	 * visible keep the current model, selection and expansion untouched.
	 */
	private void buildAndSetModel() {
		if (property == null) {
			tree.setModel(null);
		} else {
			CsgNode newRoot = property.get();
			{
				if (tree.getModel() == null || !structureMatches(tree.getModel().getRoot(), newRoot)) {
					currentRoot = newRoot;
					// Forwards any change within the new root's hierarchy to the property, which
					// in turn triggers this method again.
					currentRoot.hierarchyListeners.addWeakListener(subPropertyListener);
					// Selection and expansion must be read from the old model before setModel
					// replaces it.
					CsgNodeWrapper selectedNode = getSelectedWrapper();
					for (CsgNodeWrapper wrapper : nodeWrapperMap.values()) {
						TreePath tp = new TreePath(wrapper.treeNode.getPath());
						wrapper.isExpanded = tree.isExpanded(tp);
					}

					// buildTree reuses existing wrappers but gives each a fresh tree node.
					DefaultTreeModel model = new DefaultTreeModel(buildTree(newRoot));
					tree.setModel(model);

					// Expand any nodes that were expanded previously
					Enumeration breadthFirstEnumeration = ((CsgTreeNode) tree
							.getModel().getRoot()).breadthFirstEnumeration();
					while (breadthFirstEnumeration.hasMoreElements()) {
						CsgTreeNode node = (CsgTreeNode) breadthFirstEnumeration.nextElement();
						CsgNodeWrapper wrapper = getEditorNodeWrapperFrom(node);
						if (wrapper.isExpanded)
							tree.expandPath(new TreePath(wrapper.treeNode.getPath()));
					}

					// Expand all nodes 
					for (int i = 0; i < tree.getRowCount(); i++) {
					    tree.expandRow(i);
					}
					
					// Restore selection if the selected node is still in the tree
					if (selectedNode != null && selectedNode.treeNode.getRoot() == tree.getModel().getRoot()) {
						tree.setSelectionPath(new TreePath(selectedNode.treeNode.getPath()));
					} else {
						// Otherwise consumers are told the selection is gone so the inspector does
						// not keep showing a removed node.
						doSelectionChanged(null);
					}
				}
			}
		}
	}

	/**
	 * Compares depth-first by identity, rendered text and icon, and child count. Example: an
	 * operation shown with 2 children that now holds 3 fails the size check. Anything that is not
	 * a CsgTreeNode counts as a match, which is why the caller checks for a null model first.
	 */
	private boolean structureMatches(Object node, CsgNode newRoot) {
		if (node instanceof CsgTreeNode) {
			CsgTreeNode csgTreeNode = (CsgTreeNode) node;
			CsgNodeWrapper wrapper = csgTreeNode.getCsgNodeWrapper();
			if (wrapper.csgNode != newRoot) {
				return false; // Different node at this position
			}
			// A rename or operator change alters no structure but must still force a rebuild,
			// since the tree gets no per-node notification.
			if (wrapper.hasTextOrIconChanged()) {
				// Text or icon on the TreeNode changed
				return false;
			}
			if (newRoot instanceof CsgOperation) {
				CsgOperation newRootGroup = (CsgOperation) newRoot;
				if (newRootGroup.size() != csgTreeNode.getChildCount()) {
					return false;
				}
				for (int i = 0; i < csgTreeNode.getChildCount(); i++) {
					if (!structureMatches(csgTreeNode.getChildAt(i), newRootGroup.get(i))) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Builds the tree depth-first, creating a wrapper and inspector only the first time a node is
	 * seen.
	 */
	private CsgTreeNode buildTree(CsgNode node) {
		CsgNodeWrapper wrapper = nodeWrapperMap.get(node);
		if (wrapper == null) {
			PropertyOwnerInspect inspect = new PropertyOwnerInspect(editor, node);
			Class<? extends CsgNode> clazz = node.getClass();
			String text = clazz.getSimpleName();
			// The inspector header shows the localized simple class name.
			text = CsgI18N.get(text);
			inspect.getHeader().setHeaderText(text);
			inspect.getHeader().setIcon(null);
			// Opens every collapsible section so the inspector shows all properties at once.
			expandCollapsablePanes(inspect.getContent());
			wrapper = new CsgNodeWrapper(node, inspect);
			nodeWrapperMap.put(node, wrapper);
		}
		CsgTreeNode treeNode = new CsgTreeNode(wrapper);
		wrapper.treeNode = treeNode;
		List<? extends CsgNode> children = CsgNode.getChildren(node);
		for (CsgNode n : children) {
			treeNode.add(buildTree(n));
		}
		return treeNode;
	}

	/**
	 * Walks the component tree iteratively, using the list as a stack by removing from its end.
	 */
	private void expandCollapsablePanes(Container component) {
		List<Container> queue = new ArrayList<>();
		queue.add(component);
		while (!queue.isEmpty()) {
			Container container = queue.remove(queue.size() - 1);
			for (int i = 0; i < container.getComponentCount(); i++) {
				Component c = container.getComponent(i);
				if (c instanceof Container) {
					queue.add((Container) c);
				}
				if (c instanceof CollapsablePane) {
					((CollapsablePane) c).setCollapsed(false);
				}
			}
		}
	}

	/**
	 * Three cases: add at the selection; with no model, create a new root; otherwise append to the
	 * root.
	 */
	public void addCsgNode(String nodeName, Class<? extends CsgNode> clazz, Operator operator) {
		CsgNodeWrapper wrapper = getSelectedWrapper();
		if (wrapper != null) {
			addCsgNode(wrapper, nodeName, clazz, operator);
		} else if (tree.getModel() == null) {
			// True when clazz is CsgOperation or a supertype of it, so the new node can itself
			// become the root.
			if (clazz.isAssignableFrom(CsgOperation.class)) {
				addNewCsgNode(nodeName, clazz, operator);
			} else {
				CsgNode node = createInstance(nodeName, clazz, operator);
				// Wrap the primitive in a new operation that becomes the root.
				CsgOperation proxy = PropertyOwnerFactory.create(CsgOperation.class);
				// A primitive cannot be a root, so it is wrapped in a new operation that is handed
				// to createObjectConsumer instead.
				proxy.name.set("Name");
				proxy.add(node);
				createObjectConsumer.accept(proxy);
			}
		} else {
			addCsgNode(((CsgTreeNode) tree.getModel().getRoot()).getCsgNodeWrapper(), nodeName, clazz, operator);
		}

	}

	/**
	 * Cut is a clipboard copy followed by a delete edit of the same selection.
	 */
	public void cut() {
		copy();
		delete();
	}

	public void copy() {
		CsgNodeWrapper wrapper = getSelectedWrapper();
		if (wrapper != null) {
			// The transferable serves as both contents and clipboard owner.
			TransferableCsgNode t = new TransferableCsgNode(wrapper.csgNode);
			Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			systemClipboard.setContents(t, t);
		}
	}

	/**
	 * Accepts the node flavor, or text beginning with the csg tag; other content is reported on
	 * stderr, and any exception is printed rather than thrown.
	 */
	public void paste() {
		try {
			Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (systemClipboard.isDataFlavorAvailable(TransferableCsgNode.FLAVOR)) {
				new TransferableCsgNode((CsgNode) systemClipboard.getData(TransferableCsgNode.FLAVOR)).paste(editor, this);
			} else if (systemClipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				String text = (String) systemClipboard.getData(DataFlavor.stringFlavor);
				if (text.startsWith("<csg>")) {
					new TransferableCsgNode(text).paste(editor, this);
				} else {
					// At most the first 80 characters of the rejected text are printed.
					System.err
							.println("CsgPasteAction string flavor text must start with <csg>, not: " + text
									.substring(0,
											Math.min(text.length(), 80)));
				}
			} else {
				System.err.println("CsgPasteAction flavor not supported: "
						+ Arrays.toString(systemClipboard.getAvailableDataFlavors()));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void delete() {
		CsgNodeWrapper wrapper = getSelectedWrapper();
		if (wrapper != null) {
			delete(wrapper);
		}
	}

	/**
	 * Only nodes with a parent can be deleted, so the root stays.
	 */
	private void delete(CsgNodeWrapper wrapper) {
		if (wrapper.csgNode.getParent() != null) {
			editor.doEdit(new CsgDeleteEdit(this, wrapper.csgNode.getParent(), wrapper.csgNode, property));
		} else {
			System.err.println("Delete root not implemented");
		}
	}

	public void duplicate() {
		CsgNodeWrapper wrapper = getSelectedWrapper();
		if (wrapper != null) {
			duplicate(wrapper);
		}
	}

	/**
	 * The XML round trip yields a copy sharing no objects with the original. Example: a node at
	 * index 1 gets its copy at index 2.
	 */
	private void duplicate(CsgNodeWrapper wrapper) {
		CsgNode objectToDuplicate = wrapper.csgNode;
		CsgOperation parent = objectToDuplicate.getParent();

		if (parent != null) {
			// Copy through an xml round trip
			String xml = CsgIO.toXml(objectToDuplicate);
			CsgNode duplicate = CsgIO.fromXml(xml);

			int index = parent.getIndexOfChild(objectToDuplicate) + 1;
			editor.doEdit(new CsgAddEdit(this, parent, duplicate, index, property));
		} else {
			System.err.println("Duplicate root not implemented");
		}
	}

	/**
	 * Null when nothing is selected.
	 */
	public CsgNodeWrapper getSelectedWrapper() {
		TreePath selectionPath = tree.getSelectionPath();
		if (selectionPath != null && selectionPath.getLastPathComponent() instanceof CsgTreeNode) {
			return (CsgNodeWrapper) ((CsgTreeNode) selectionPath.getLastPathComponent()).getUserObject();
		}
		return null;
	}

	public CsgNode getSelectedNode() {
		CsgNodeWrapper selectedWrapper = getSelectedWrapper();
		return selectedWrapper != null ? selectedWrapper.csgNode : null;
	}

	/**
	 * The explicit call notifies consumers whether or not the selection model fires an event for
	 * an already empty selection.
	 */
	public void selectNone() {
		tree.setSelectionPath(null);
		doSelectionChanged(null);
	}

	/**
	 * A node with no wrapper clears the selection.
	 */
	public void select(CsgNode csgNode) {
		select(nodeWrapperMap.get(csgNode));
	}

	/**
	 * Records each rendered name and icon on the wrapper so structureMatches can detect changes
	 * the tree was not told about.
	 */
	static class Renderer extends DefaultTreeCellRenderer {

		/**
		 * Icons load once per class; the operation icons resolve relative to this class's package,
		 * the primitive ones from an absolute path.
		 */
		static ImageIcon unionImage = new ImageIcon(CsgTree.class.getResource("union.png"));
		static ImageIcon differenceImage = new ImageIcon(CsgTree.class.getResource("difference.png"));
		static ImageIcon intersectionImage = new ImageIcon(CsgTree.class.getResource("intersection.png"));

		static ImageIcon boxImage = new ImageIcon(CsgTree.class.getResource("/no/zenriro/hvrc/vred/ui/images/box16.png"));
		static ImageIcon sphereImage = new ImageIcon(CsgTree.class.getResource("/no/zenriro/hvrc/vred/ui/images/sphere16.png"));
		static ImageIcon cylinderImage = new ImageIcon(CsgTree.class.getResource("/no/zenriro/hvrc/vred/ui/images/cylinder16.png"));
		static ImageIcon coneImage = new ImageIcon(CsgTree.class.getResource("/no/zenriro/hvrc/vred/ui/images/cone16.png"));
		static ImageIcon torusImage = new ImageIcon(CsgTree.class.getResource("/no/zenriro/hvrc/vred/ui/images/torus16.png"));

		public Renderer() {
		}

		/**
		 * Caches the text and icon for the CsgTreeNode being rendered.
		 * 
		 */
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object node, boolean sel, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			// The superclass sets the label from the wrapper's toString, which is the node's name.
			super.getTreeCellRendererComponent(tree, node, sel, expanded, leaf, row, hasFocus);
			if (node instanceof CsgTreeNode) {
				CsgTreeNode csgTreeNode = (CsgTreeNode) node;
				Object object = csgTreeNode.getUserObject();
				if (object instanceof CsgNodeWrapper) {
					CsgNodeWrapper nodeWrapper = (CsgNodeWrapper) object;
					nodeWrapper.lastRenderedText = nodeWrapper.toString();
					nodeWrapper.lastIcon = getIconForCsgNode(nodeWrapper.csgNode);
					setIcon(nodeWrapper.lastIcon);
				}
			}
			return this;
		}

		/**
		 * Returns null for other node types or operators, leaving the row without an icon.
		 */
		static Icon getIconForCsgNode(CsgNode node) {
			Icon icon = null;
			if (node instanceof CsgOperation) {
				switch (((CsgOperation) node).operator.get()) {
				case UNION:
					icon = unionImage;
					break;
				case DIFFERENCE:
					icon = differenceImage;
					break;
				case INTERSECTION:
					icon = intersectionImage;
					break;
				default:
					break;
				}
			} else if (node instanceof CsgBox) {
				icon = boxImage;
			} else if (node instanceof CsgSphere) {
				icon = sphereImage;
			} else if (node instanceof CsgCylinder) {
				icon = cylinderImage;
			} else if (node instanceof CsgCone) {
				icon = coneImage;
			} else if (node instanceof CsgTorus) {
				icon = torusImage;
			}
			return icon;
		}
	}

	/**
	 * The user object is a CsgNodeWrapper; getCsgNodeWrapper casts without checking.
	 */
	public static class CsgTreeNode extends DefaultMutableTreeNode {

		public CsgTreeNode(CsgNodeWrapper wrapper) {
			super(wrapper);
		}

		public CsgNodeWrapper getCsgNodeWrapper() {
			return (CsgNodeWrapper) getUserObject();
		}

	}

	/**
	 * Wraps a CsgNode in the CsgTree.
	 * 
	 * Used for:
	 * 1. Renderer (text and icon)
	 * 2. Retaining expanded state when rebuilding the model
	 * 3. Property inspector (per node)
	 * 4. Selection (just ui state)
	 */
	public static class CsgNodeWrapper {
		public CsgNode csgNode;
		public PropertyOwnerInspect inspect;
		/**
		 * Points at the node from the most recent build; select and buildAndSetModel rely on this.
		 */
		public CsgTreeNode treeNode;
		/**
		 * Meaningful only between the save and the restore inside buildAndSetModel.
		 */
		public boolean isExpanded;
		/**
		 * Written by the renderer and compared by hasTextOrIconChanged.
		 */
		public String lastRenderedText = "";
		public Icon lastIcon = null;

		public CsgNodeWrapper(CsgNode n, PropertyOwnerInspect i) {
			csgNode = n;
			inspect = i;
		}

		@Override
		public String toString() {
			// The node's name, used as the tree label.
			return csgNode.name.get();
		}

		/** Whether the name or icon differ from what was last rendered. */
		public boolean hasTextOrIconChanged() {
			if (!csgNode.name.get().equals(lastRenderedText)) {
				return true;
			} else if (Renderer.getIconForCsgNode(csgNode) != lastIcon) {
				return true;
			}
			return false;
		}

	}

}
