/*
 * Shows a loaded VrmlScene as a Swing tree beside a scrolling property pane. setScene wraps each
 * node from the scene's define table in a BaseNodePropertyOwner, then rebuilds the whole panel.
 * The tree mirrors the nodes' parent links, and selecting an entry puts that wrapper's createUI
 * view in the pane. pollEventOuts polls every event-out of every wrapper and must be called by the
 * user of this panel. Each setScene replaces all wrappers, so ones held from getNodeWrapper stop
 * matching the tree.
 */
package no.zenriro.hvrc.utils.vrmlsensor;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import no.zenriro.hvrc.utils.swing.Split;

import org.jdesktop.j3d.loaders.vrml97.VrmlScene;
import org.jdesktop.j3d.loaders.vrml97.impl.BaseNode;

public class VrmlInspector extends JPanel {
    private JScrollPane inspector = new JScrollPane();
    /**
     * The LinkedHashMap keeps define-table order, which becomes the order of siblings in the tree;
     * a node listed twice keeps one entry, holding the later wrapper.
     */
    private Map<BaseNode, BaseNodePropertyOwner> nodeWrappers = new LinkedHashMap<>();

    public VrmlInspector() {
        super();
        inspector.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        inspector.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setLayout(new BorderLayout());
    }

    public void setScene(VrmlScene scene) {
        // The wrappers must be filled first, since the tree model is built from nodeWrappers.
        populateNodeWrappers(scene);
        updateInspector();
    }

    public void pollEventOuts() {
        for (BaseNodePropertyOwner wrapper : nodeWrappers.values()) {
            for (BaseNodePropertyOwner.EventOutProperty eventOut : wrapper.eventOuts) {
                eventOut.poll();
            }
        }
    }

    /**
     * Returns null for any node not in the define table of the last scene set.
     */
    public BaseNodePropertyOwner getNodeWrapper(BaseNode node) {
        return nodeWrappers.get(node);
    }

    private void populateNodeWrappers(VrmlScene scene) {
        nodeWrappers.clear();
        for (BaseNode node : SensorBrowser.getImplNodes(scene.getDefineTable())) {
            nodeWrappers.put(node, new BaseNodePropertyOwner(node));
        }
    }

    private void updateInspector() {
        TreeModel treeModel = createTreeModel();
        JTree tree = new JTree(treeModel);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // The lead path is null when the selection is cleared, and the hidden root has no
                // user object; both cases empty the pane.
                DefaultMutableTreeNode last = e.getNewLeadSelectionPath() == null ? null
                        : (DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
                if (last == null || last.getUserObject() == null) {
                    inspector.setViewportView(null);
                    return;
                }
                BaseNodePropertyOwner nodeWrapper = (BaseNodePropertyOwner) last.getUserObject();
                inspector.setViewportView(nodeWrapper.createUI());
            }
        });

        Window parent = SwingUtilities.getWindowAncestor(this);
        Split split = new Split(parent, Split.Center.BOTTOM, new JScrollPane(tree), inspector);
        split.setDividerLocation(300);

        // The previous split is dropped, and revalidate and repaint are needed because the panel
        // may already be on screen.
        removeAll();
        add(split);
        revalidate();
        repaint();
    }

    private TreeModel createTreeModel() {
        // Every tree node exists before any linking, so a child can find its parent no matter
        // which comes first in the map.
        Map<BaseNode, DefaultMutableTreeNode> baseNodeTreeNodeMap = createBaseNodeTreeNodeMap();
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

        for (BaseNodePropertyOwner wrapper : nodeWrappers.values()) {
            DefaultMutableTreeNode treeNode = baseNodeTreeNodeMap.get(wrapper.baseNode);
            DefaultMutableTreeNode parentNode = baseNodeTreeNodeMap.get(wrapper.baseNode.getBaseNodeParent());
            // A node whose parent is null or has no wrapper hangs from the root. For example, if a
            // defined Shape sits under an undefined Transform, the Shape becomes a top-level
            // entry.
            if (parentNode == null) {
                parentNode = rootNode;
            }
            parentNode.add(treeNode);
        }

        return new DefaultTreeModel(rootNode);
    }

    private Map<BaseNode, DefaultMutableTreeNode> createBaseNodeTreeNodeMap() {
        Map<BaseNode, DefaultMutableTreeNode> baseNodeTreeNodeMap = new LinkedHashMap<>();
        for (BaseNodePropertyOwner wrapper : nodeWrappers.values()) {
            baseNodeTreeNodeMap.put(wrapper.baseNode, new DefaultMutableTreeNode(wrapper));
        }
        return baseNodeTreeNodeMap;
    }

    public static void main(String[] args) {
        // Running this class starts SensorBehaviorTestApp with the same arguments.
        SensorBehaviorTestApp.main(args);
    }
}
