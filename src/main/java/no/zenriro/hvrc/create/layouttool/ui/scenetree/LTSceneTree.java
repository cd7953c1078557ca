/*
 * Swing panel that shows the scene's transform objects in a JTree and keeps the tree selection in
 * step with the scene model's selection. Model events reach modelPropertyChange, which by event
 * name schedules updateTransformTree on the event thread. That call can rebuild the nodes from the
 * room object, with viewpoint objects gathered into their own category, restore remembered
 * expansion, and then re-apply the model selection. Mouse and key handlers go the other way,
 * turning clicks and the Control key into SceneController selection calls. The expansion listener
 * records which object nodes the user expanded in expandedPaths, and sets the wasExpanded flag
 * that the mouse and selection listeners check.
 */
package no.zenriro.hvrc.create.layouttool.ui.scenetree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.core.application.mvc.AbstractView;
import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.input.MouseSelectionEditor;
import no.zenriro.hvrc.create.layouttool.layout.input.SelectionFilter;
import no.zenriro.hvrc.create.layouttool.layout.manikin.ManikinComponent;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.viewer.viewmanagement.ViewpointComponent;
import no.zenriro.hvrc.create.util.viewer.camera.CameraI18N;
import no.zenriro.hvrc.create.util.viewer.input.KeyMappings;
import no.zenriro.hvrc.create.util.viewer.viewmanagement.Viewpoint;

public class LTSceneTree extends JPanel implements AbstractView {
    
    private final static Logger log = Logger.getLogger(LTSceneTree.class.getName());

    private final SceneModel sceneModel;
    private final JTree jTree;

    private final DefaultTreeModel treeModel;
    private final DefaultMutableTreeNode rootNode;

    private final LTSceneTreePopup popup;

    /**
     * After a rebuild the viewpoint category sits at root child index 0 and the scene category at
     * index 1.
     */
    private final int viewpointIndex = 0;
    private final int sceneTreeIndex = 1;

    /**
     * Captured just before each rebuild, because removing the root's children loses the viewpoint
     * category's expansion state.
     */
    private boolean wasViewpointsExpanded = false;

    /**
     * Filled by buildSceneCategory with objects that carry a ViewpointComponent, and cleared at
     * the start of every rebuild.
     */
    private final List<TransformObject> viewpoints = new ArrayList<>();
    /**
     * Objects whose nodes the user expanded; updated only by the expansion listener and
     * re-expanded by name after every rebuild.
     */
    private final List<TransformObject> expandedPaths = new ArrayList<>();

    /**
     * True while updateTransformTree rebuilds and reselects, so expansion events caused by that
     * code do not touch expandedPaths or wasExpanded.
     */
    private boolean ignoreEvents = false;
    
    /**
     * Set by any user expand or collapse. While it is set, mouse releases and tree selection
     * events re-add the model selection, and a press that hits no object row does not clear the
     * selection.
     */
    private boolean wasExpanded = false;
    /**
     * Set by mouseReleased once it has re-applied the selection; the next press on an object row
     * then clears both flags.
     */
    private boolean wasExpandedFlagConsumed = false;


    public LTSceneTree(SceneModel sceneModel, SceneController sceneController, MouseSelectionEditor mse) {
        super();

        this.sceneModel = sceneModel;

        // The root's user object is this localized label; the renderer compares labels with it to
        // choose the root icon.
        rootNode = new DefaultMutableTreeNode(LayoutToolI18N.getString("Layout_Tool_Objects"));
        treeModel = new DefaultTreeModel(rootNode);
        jTree = new JTree(treeModel);

        jTree.setShowsRootHandles(false);
        jTree.putClientProperty("JTree.lineStyle", "Angled");
        // Discontiguous selection lets the tree show a multi-object model selection in which the
        // rows are not adjacent.
        jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        jTree.setEditable(false);
        jTree.setExpandsSelectedPaths(true);
        jTree.setDragEnabled(false);
        jTree.setInvokesStopCellEditing(true);
        jTree.setCellRenderer(new CustomRenderer());

        jTree.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseReleased(MouseEvent e) {
            	// After an expand or collapse the tree selection can drift from the model, so the
            	// model's selection is added back without first clearing the tree selection.
            	if (wasExpanded) {
            		log.log(Level.FINE,"Update all selections");
                  	List<TransformObject> selectedObjects = sceneModel.getSelection().getSelection();
                  	setSelectedObjects(selectedObjects, false);                		
                	wasExpandedFlagConsumed = true;
            	}
                // Whether the press or the release is the popup trigger depends on the platform,
                // so both handlers check it.
                if (e.isPopupTrigger()) {
                    showPopup(e.getX(), e.getY());
                }
            }

            // Yields null for a null path and for the root and category nodes, whose user objects
            // are not TransformObjects.
            private TransformObject getTransformObjectForPath(TreePath treePath) {
                TransformObject to = null;
                if (treePath != null) {
                    Object userObject = ((DefaultMutableTreeNode) treePath.getLastPathComponent()).getUserObject();
                    if (userObject instanceof TransformObject) {
                        to = (TransformObject) userObject;
                    }
                }
                return to;
            }

            public void mousePressed(MouseEvent e) {
                boolean isPopupTrigger = e.isPopupTrigger();
                TreePath treePath = jTree.getPathForLocation(e.getX(), e.getY());
                log.log(Level.FINE,"Path = {0}",treePath);
                TransformObject to = getTransformObjectForPath(treePath);
                if (to != null) {
                    log.log(Level.FINE,"Selection {0}", to);
                    boolean treeSelectedPath = jTree.isPathSelected(treePath);
                    boolean toCurrentlySelected = sceneModel.getSelection().contains(to);
                    log.log(Level.FINE,"Is selected in tree = {0}, Is selected in model = {1}", new Object[]{treeSelectedPath, toCurrentlySelected});
                    
                    // For an already selected object a plain press either toggles it off in
                    // multi-select mode or reduces a selection of several objects to just this
                    // one. A single selected object stays as it is. A popup trigger leaves the
                    // selection alone here.
                    if (toCurrentlySelected) {
                        if (!isPopupTrigger) {
                            if (sceneModel.isMultiSelect()) {
                                sceneController.setDeselectObject(to);
                            } else if (sceneModel.getSelection().size() > 1) {
                                sceneController.setClearSelection();
                                sceneController.setObjectSelected(to);
                            }
                        }
                    } else {
                    	// The filter can return another object instead of the clicked one. In that
                    	// case the clicked row is added to the tree selection only when that
                    	// object is now in the model selection and the row was not already
                    	// selected.
                    	TransformObject selectThis = SelectionFilter.filterSelectionToParent(to, sceneModel, sceneController);
                    	if (to == selectThis) {
                    		// no parent to filter to
                            sceneController.setObjectSelected(to);
                    	} else {
                    		// a parent was selected instead
                    		toCurrentlySelected = sceneModel.getSelection().contains(selectThis);
                    		if (!treeSelectedPath && toCurrentlySelected) {
                    			//select path in tree to replicate model in tree
                    			jTree.addSelectionPath(treePath);
                    		}
                    	}
                    }
                    // The expansion flags are reset only after a release has consumed them, so the
                    // press that follows the expanding click itself keeps wasExpanded set.
                    if (wasExpandedFlagConsumed) {
                    	wasExpanded = false;
                    	wasExpandedFlagConsumed = false;
                    }
                    if (isPopupTrigger) {
                      showPopup(e.getX(), e.getY());
                    }
                } else if (!wasExpanded ) {
                	log.log(Level.FINE,"No path selected, clear selection");
                	sceneController.setClearSelection();
                }
            }

            // Selects the object under the cursor before opening the popup so the popup acts on
            // it; rows without an object show no popup.
            void showPopup(int x, int y) {
                TreePath treePath = jTree.getPathForLocation(x, y);
                TransformObject to = getTransformObjectForPath(treePath);
                log.log(Level.FINE,"Show popup {0}");
                if (to != null) {
                    sceneController.setObjectSelected(to);
                    popup.show(to, x, y);
                }
            }
        });

        jTree.addTreeExpansionListener(new TreeExpansionListener() {

            public void treeExpanded(TreeExpansionEvent treeExpansionEvent) {
                if (!ignoreEvents) {
                    log.log(Level.FINE,"Tree expanded: {0}", treeExpansionEvent.getPath());
                    updateExpandedPaths(treeExpansionEvent.getPath(), true);
                    wasExpanded = true;
                }
            }

            public void treeCollapsed(TreeExpansionEvent treeExpansionEvent) {
                if (!ignoreEvents) {
                    log.log(Level.FINE,"Tree collapsed: {0}", treeExpansionEvent.getPath());
                    updateExpandedPaths(treeExpansionEvent.getPath(), false);
                    wasExpanded = true;
                }
            }

            // Example: expanding A then its child B gives the list [A, B]; collapsing A removes A
            // and then B as a descendant of A. Collapsing an untracked node removes nothing and
            // handles no descendants.
            void updateExpandedPaths(TreePath path, boolean isExpanded) {
                if (path != null) {
                    Object userObject = ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                    if (userObject instanceof TransformObject) {
                    	log.log(Level.FINE,"{0} {1}", new Object[]{isExpanded ? "add " : "remove ",((TransformObject) userObject).getName()});
                        boolean handled = isExpanded ? expandedPaths.add((TransformObject) userObject) : expandedPaths.remove(userObject);
                        if (handled && !isExpanded) {
                            //remove all children on removal so when the root node is re-expanded it only expands the one node again
                            TransformObject removedFromList = (TransformObject) userObject;
                            // Descendants are first collected into a new list and then removed,
                            // since removing from expandedPaths while streaming over it would fail
                            // with a ConcurrentModificationException.
                            expandedPaths.stream().filter(to -> to.isDescendant(removedFromList)).collect(Collectors.toList()).forEach(expandedPaths::remove);
                        }
                        log.log(Level.FINE,"Handled = {0}", handled);
                    }
                }
            }
        });
        
		// The selection listener is not guarded by ignoreEvents; it reacts only while wasExpanded
		// is set.
		jTree.addTreeSelectionListener(e -> {
			if (wasExpanded) {
				log.log(Level.FINE,"Update all selections");
				List<TransformObject> selectedObjects = sceneModel.getSelection().getSelection();
				setSelectedObjects(selectedObjects, false);
			}
		});

        jTree.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent ke) {
                // The isMultiSelect checks mean that auto-repeated key presses do not call the
                // controller again and again.
                if (KeyMappings.isKey(ke, KeyMappings.CONTROL) && !sceneModel.isMultiSelect()) {
                	log.log(Level.FINE,"CONTROL pressed, enable multi select");
                    sceneController.setMultiSelect(true);
                }

            }

            @Override
            public void keyReleased(KeyEvent ke) {
                if (KeyMappings.isKey(ke, KeyMappings.CONTROL) && sceneModel.isMultiSelect()) {
                	log.log(Level.FINE,"CONTROL released, disable multi select");
                    sceneController.setMultiSelect(false);
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(jTree);

        this.setLayout(new BorderLayout());
        this.add(scrollPane, BorderLayout.CENTER);

        // Created last; the mouse handlers read popup only when events arrive, after construction
        // has finished.
        popup = new LTSceneTreePopup(jTree, sceneController, sceneModel, mse);
    }

    /**
     * Deferred with invokeLater so the tree is changed only on the Swing event thread, whatever
     * thread delivers the model event. Without a rebuild only the selection is replaced.
     */
    void updateTransformTree(boolean reBuildTree) {
        SwingUtilities.invokeLater(() -> {
        	log.log(Level.FINE,"Update TransformTree started");
            ignoreEvents = true;
            if (reBuildTree) {
                rebuildSceneTree();
            }
            setSelectedObjects();
            ignoreEvents = false;
            log.log(Level.FINE,"Update TransformTree finished");
        });
    }

    private void rebuildSceneTree() {
    	log.log(Level.FINE,"Rebuild TransformTree");
        // Must run before removeAllChildren, which discards the node whose expansion is being
        // read.
        wasViewpointsExpanded = wasViewpointsExpanded(viewpointIndex);
        rootNode.removeAllChildren();

        treeModel.nodeChanged(rootNode);

        createTransformTree(AddToSceneFactory.getRoomTO(), rootNode);

        // A full structure change collapses the replaced subtree, so expandTreeCategories has to
        // restore expansion afterwards.
        treeModel.nodeStructureChanged(rootNode);

        expandTreeCategories();
    }

    /**
     * Returns false on the first build, when the root has no children yet, and for a negative
     * position.
     */
    private boolean wasViewpointsExpanded(int position) {
        boolean wasExpanded = false;
        if (rootNode.getChildCount() > 0 && position >= 0) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootNode.getChildAt(position);
            if (node != null) {
                wasExpanded = (jTree.isExpanded(new TreePath(node.getPath())));
            }
        }
        return wasExpanded;
    }

    /**
     * With a null room the root keeps no children, and expandTreeCategories then does nothing.
     */
    private void createTransformTree(TransformObject room, DefaultMutableTreeNode transformTreeNode) {
        viewpoints.clear();
        if (room != null) {
            // The scene nodes are inserted first and the viewpoint category is inserted at index 0
            // afterwards, which gives the 0/1 child order that expandTreeCategories relies on.
            buildSceneCategory(room, transformTreeNode);
            buildViewpointCategory();
        }
    }

    /**
     * Each node is inserted at index 0, so siblings appear in reverse list order: children [A, B,
     * C] show as C, B, A. A viewpoint object is left out of the hierarchy together with its
     * subtree and is listed in viewpoints instead.
     */
    private void buildSceneCategory(TransformObject transformObject, DefaultMutableTreeNode tn) {
        if (!transformObject.hasComponent(ViewpointComponent.class)) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(transformObject);
            treeModel.insertNodeInto(node, tn, 0);

            for (TransformObject to : transformObject.getChildrenList()) {
                buildSceneCategory(to, node);
            }
        } else {
            viewpoints.add(transformObject);
        }
    }

    /**
     * The category node is created even when there are no viewpoints; its children are also
     * inserted at index 0, so they appear in reverse collection order.
     */
    private void buildViewpointCategory() {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(CameraI18N.getString("Viewpoints"));
        treeModel.insertNodeInto(node, rootNode, 0);
        for (TransformObject to : viewpoints) {
            DefaultMutableTreeNode viewpointNode = new DefaultMutableTreeNode(to);
            treeModel.insertNodeInto(viewpointNode, node, 0);
        }
    }

    /**
     * The viewpoint category is expanded only if it was open before the rebuild, and the scene
     * category is always expanded. Remembered objects that no longer map to a node are skipped but
     * stay in expandedPaths.
     */
    private void expandTreeCategories() {
        if (rootNode.getChildCount() > 0) {
            expandTree((DefaultMutableTreeNode) rootNode.getChildAt(0), wasViewpointsExpanded);
            expandTree((DefaultMutableTreeNode) rootNode.getChildAt(1), true);
            for (TransformObject to : expandedPaths) {
                TreePath treePath = getTreePath(to);
                if (treePath != null) {
                    jTree.expandPath(treePath);
                }
            }
        }
    }

    /**
     * Only expands; a false flag leaves the node as it is rather than collapsing it.
     */
    private void expandTree(DefaultMutableTreeNode node, boolean wasExpanded) {
        if (node != null) {
            TreePath treePath = new TreePath(node.getPath());
            if (!jTree.isExpanded(treePath) && wasExpanded) {
                jTree.expandPath(treePath);
            }
        }
    }

    /**
     * Replaces the whole tree selection with the model's selection; used after every tree update.
     */
    private void setSelectedObjects() {
    	log.log(Level.FINE,"Set selected objects:");
	    List<TransformObject> selectedObjects = sceneModel.getSelection().getSelection();
	    setSelectedObjects(selectedObjects, true);
	}

    /**
     * Because the tree expands selected paths, adding a child's path also opens its parent to make
     * the row visible.
     */
    private void setSelectedObjects(List<TransformObject> selectedObjects, boolean clearSelection) {
        List<TreePath> selected = new ArrayList<>();

        buildTreeSelectionPath(selectedObjects, selected, true);

        // optionally drop the current tree selection before adding the new paths
        if (clearSelection) {
        	log.log(Level.FINE,"Clear current selection");
            jTree.getSelectionModel().clearSelection();
        }
        jTree.addSelectionPaths(selected.toArray(new TreePath[selected.size()]));
    }

    /**
     * Each object's descendants are also selected, so a selected group G with children X and Y
     * gives paths G, X, Y. A ROOM's children are not added. Objects with no tree node still have
     * their children visited.
     */
    private void buildTreeSelectionPath(Iterable<TransformObject> toList, List<TreePath> pathList, boolean checkChildren) {
        for (TransformObject transformObject : toList) {
            TreePath treePath = getTreePath(transformObject);
            if (treePath != null) {
            	log.log(Level.FINE,"Adding path for {0} = {1}", new Object[]{transformObject, treePath});
                pathList.add(treePath);
            }

            if (checkChildren && transformObject.getType() != TransformObject.ObjectType.ROOM) {
                buildTreeSelectionPath(Arrays.asList(transformObject.getChildrenList()), pathList, true);
            }
        }
    }

    /**
     * Lookup is by name, so objects sharing a name resolve to the same node. Any exception is
     * logged and treated as no path.
     */
    private TreePath getTreePath(TransformObject transformObject) {
        try {
            DefaultMutableTreeNode node = getNode(transformObject.getName());
            if (node == null) {
                return null;
            }
            TreeNode[] aTreeNode = ((DefaultTreeModel) jTree.getModel()).getPathToRoot(node);
            return new TreePath(aTreeNode);
        } catch (Exception e) {
            log.log(Level.SEVERE,e.toString(), e);
            return null;
        }
    }

    /**
     * Every node's label is compared, including the root and category labels; the first match in
     * breadth-first order wins, so shallower nodes are preferred.
     */
    private DefaultMutableTreeNode getNode(String name) {

        if (name == null) {
            return null;
        }

        DefaultMutableTreeNode retreivedMutableTreeNode = null;
        for (Enumeration<?> e = rootNode.breadthFirstEnumeration(); e.hasMoreElements();) {
            DefaultMutableTreeNode mutableTreeNode = (DefaultMutableTreeNode) e.nextElement();
            if (name.equals(mutableTreeNode.getUserObject().toString())) {
                retreivedMutableTreeNode = mutableTreeNode;
                break;
            }
        }
        return retreivedMutableTreeNode;
    }

    /**
     * Structural events trigger a rebuild plus reselect, hide and selection events only reselect,
     * and every event is also forwarded to the popup. For example POST_ObjectSelected leads to
     * updateTransformTree(false), which only resets the selection.
     */
    @Override
    public void modelPropertyChange(PropertyChangeEvent evt) {

        boolean reBuildTree = isEvent(evt, "POST_NewSceneLoaded", "POST_ClearScene", "POST_Undo", "POST_Redo",
                "POST_Group", "POST_UnGroup", "POST_Unlink", "POST_Delete", "POST_DeleteObject",
                "POST_Duplicate", "POST_Paste", "POST_Remove", "POST_Rename", "POST_ChangedObject", "POST_ChangedObjects",
                "POST_AddObject", "POST_ObjectsWasAdded", "ViewpointSelected");
        boolean updateTree = isEvent(evt, "POST_Hide", "POST_HideObject", "POST_ObjectSelected",
                "POST_DeselectObject", "POST_ClearSelection") || reBuildTree;

        if (updateTree) {
            updateTransformTree(reBuildTree);
        }

        popup.modelPropertyChange(evt);

    }

    /**
     * Exact, case-sensitive comparison against each given name in turn.
     */
    private boolean isEvent(PropertyChangeEvent evt, String... events) {
        for (String event : events) {
            if (evt.getPropertyName().equals(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The superclass call resets the foreground and enabled state for each row, so the changes
     * made in checkNodeType apply only to the row being painted. Icons are looked up on each paint
     * from the chosen classpath resource.
     */
    class CustomRenderer extends DefaultTreeCellRenderer {

        /**
         * Classpath resource names that getSystemResource resolves through the system class
         * loader.
         */
        private final static String NORMAL_ICON = "no/zenriro/hvrc/create/layouttool/ui/scenetree/images/layoutIcon.gif";
        private final static String GROUP_ICON = "no/zenriro/hvrc/create/layouttool/ui/scenetree/images/groupicon.gif";
        private final static String ROOM_ICON = "no/zenriro/hvrc/create/layouttool/ui/scenetree/images/modelIcon.gif";
        private final static String ROOT_ICON = "no/zenriro/hvrc/create/layouttool/ui/scenetree/images/rootIcon.gif";
        private final static String STRONG_LINK_ICON = "no/zenriro/hvrc/create/layouttool/ui/scenetree/images/stronglinkicon.gif";
        private final static String PARAMETRIC_ICON = "no/zenriro/hvrc/create/layouttool/ui/scenetree/images/parametricIcon.gif";
        private final static String CAMERA_ICON = "no/zenriro/hvrc/create/util/viewer/snapshot/ui/images/ButtonSnapshot.gif";
        private final static String CAMERA_ICON_LOCKED = "no/zenriro/hvrc/create/util/viewer/snapshot/ui/images/ButtonSnapshotLocked.gif";
        private final static String ACTIVE_CAMERA_ICON = "no/zenriro/hvrc/create/util/viewer/snapshot/ui/images/ButtonSnapshotActive.gif";
        private final static String ACTIVE_CAMERA_ICON_LOCKED = "no/zenriro/hvrc/create/util/viewer/snapshot/ui/images/ButtonSnapshotActiveLocked.gif";
        private final static String MANIKIN_ICON = "no/zenriro/hvrc/create/layouttool/ui/scenetree/images/manikinIcon.gif";

        private String imageString;

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            checkNodeType(value);

            if (imageString != null) {
                try {
                    // If the resource is missing, the URL is null and the icon set by the
                    // superclass stays.
                    URL imageUrl = ClassLoader.getSystemResource(imageString);
                    if (imageUrl != null) {
                        ImageIcon icon = new ImageIcon(imageUrl);
                        if (icon.getImage() != null) {
                            setIcon(icon);
                        }
                    }
                } catch (NullPointerException e) {
                    if (CREATEVersion.DEBUG) {
                        System.err.println(e.getMessage());
                    }
                }
            }
            return this;
        }

        void checkNodeType(Object node) {

            // Rows of this tree always come from DefaultMutableTreeNode instances, since the model
            // is built only from them.
            DefaultMutableTreeNode dmTreeNode = (DefaultMutableTreeNode) node;

            if (dmTreeNode != null) {
                if (dmTreeNode.getUserObject() instanceof TransformObject) {
                    TransformObject to = (TransformObject) dmTreeNode.getUserObject();
                    if (to.hasComponent(ViewpointComponent.class)) {
                        // SYSTEM viewpoints are drawn in grey and other viewpoints in black;
                        // hidden objects without a viewpoint are drawn disabled.
                        setForeground(to.getComponent(ViewpointComponent.class).type.get().equals(Viewpoint.Type.SYSTEM) ? new Color(109, 109, 109) : new Color(0, 0, 0));
                    } else if (!to.isVisible()) {
                        setEnabled(false);
                    }

                    imageString = getImageString(to);
                } else if (dmTreeNode.getUserObject() instanceof String) {
                    if (dmTreeNode.getUserObject().equals(rootNode.toString())) {
                        imageString = ROOT_ICON;
                    } else if (dmTreeNode.getUserObject().equals(CameraI18N.getString("Viewpoints"))) {
                        imageString = CAMERA_ICON;
                    }
                }
            }
        }

        /**
         * A linked object gets the link icon whatever its type. For a parametric viewpoint two
         * flags pick one of four camera icons: whether it is the model's selected viewpoint and
         * whether it is of SYSTEM type. A selected SYSTEM viewpoint, for example, gets
         * ACTIVE_CAMERA_ICON_LOCKED.
         */
        String getImageString(TransformObject transformObject) {
            String imageLink = NORMAL_ICON;

            if (transformObject.isLinked()) {
                imageLink = STRONG_LINK_ICON;
            } else {
                switch (transformObject.getType()) {
                    case GROUP:
                        imageLink = GROUP_ICON;
                        break;
                    case ROOM:
                        imageLink = ROOM_ICON;
                        break;
                    case PARAMETRIC:
                        imageLink = PARAMETRIC_ICON;
                        if (transformObject.hasComponent(ViewpointComponent.class)) {
                            boolean lock = transformObject.getComponent(ViewpointComponent.class).type.get().equals(Viewpoint.Type.SYSTEM);
                            imageLink = transformObject == sceneModel.getSelectedViewpoint() ? (lock ? ACTIVE_CAMERA_ICON_LOCKED : ACTIVE_CAMERA_ICON) : (lock ? CAMERA_ICON_LOCKED : CAMERA_ICON);
                        }
                        break;
                    case WALL_GROUP:
                        imageLink = PARAMETRIC_ICON;
                        break;
                    case CR_OBJECT:
                        imageLink = NORMAL_ICON;
                        // CR objects that carry a ManikinComponent get the manikin icon instead of
                        // the normal one.
                        if (transformObject.hasComponent(ManikinComponent.class)) {
                            imageLink = MANIKIN_ICON;
                        }
                        break;
                    default:
                        imageLink = NORMAL_ICON;
                        break;
                }
            }

            return imageLink;
        }

    }
}
