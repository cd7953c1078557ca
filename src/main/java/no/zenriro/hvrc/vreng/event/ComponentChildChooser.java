/*
 * Shows a modal dialog where the user picks one ComponentChild from a tree arranged as world,
 * simulation object, component and child, or picks "Do nothing", which maps to a caller-supplied
 * empty value. Each call to selectComponentChild rebuilds the tree through initSelect. That step
 * resets the node maps, creates object and component nodes on demand, sorts the objects by name
 * and preselects the node equal to the old selection. Showing the dialog blocks until OK, Cancel
 * or a double-click hides it. The result is then read from the selected field, which stays null on
 * Cancel. The radio buttons drive updateEnabled.
 */
package no.zenriro.hvrc.vreng.event;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.ui.IconFactory;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

public class ComponentChildChooser {
   /**
    * Contract for one choosable entry: the component decides which tree branch the entry hangs
    * under, and the name and icon decide how it is shown and sorted.
    */
   public interface ComponentChild {
      SimulationComponent getComponent(); // Used only to create tree.
      String getDisplayName();
      Icon getIcon();
   }
   
   final JDialog dialog;
   final JRadioButton activate = new JRadioButton(EventI18N.get("Activate"));
   final JRadioButton doNothing = new JRadioButton(EventI18N.get("Do_nothing"));
   final JButton ok = new JButton(EventI18N.get("OK"));
   final JButton cancel = new JButton(EventI18N.get("Cancel"));
   final JTree tree = new JTree();
   
   private List<? extends ComponentChild> listOfData;
   /**
    * One node per component, so all children of the same component share a parent node; cleared on
    * every initSelect.
    */
   private final Map<SimulationComponent, DefaultMutableTreeNode> compNodes =
      new HashMap<SimulationComponent, DefaultMutableTreeNode>();
   /**
    * One node per simulation object, attached directly under root; cleared on every initSelect.
    */
   private final Map<SimulationObject, DefaultMutableTreeNode> objNodes =
      new HashMap<SimulationObject, DefaultMutableTreeNode>();
   /**
    * Replaced on every initSelect by a node whose user object is the world.
    */
   private DefaultMutableTreeNode root = new DefaultMutableTreeNode();
   private ComponentChild oldSelection = null;
   /**
    * Set by populateTree to the node whose child equals oldSelection; stays null when no listed
    * child matches.
    */
   private DataTreeNode oldNode = null;

   /**
    * Result of the last dialog run: emptyData for "Do nothing", a tree child for Activate, null
    * after Cancel or closing.
    */
   private ComponentChild selected = null;
   
   /**
    * Value returned for "Do nothing"; an old selection equal to it opens the dialog in "Do
    * nothing" mode.
    */
   private ComponentChild emptyData;
   
   public ComponentChildChooser(JFrame mainFrame, ComponentChild none) {
      // Modal, so setVisible(true) in selectComponentChild does not return until the dialog is
      // hidden.
      dialog = new JDialog(mainFrame, EventI18N.get("Select_Event"), true);
      emptyData = none;
      initComponents();
   }
   
   private void initComponents() {
      Listener listener = new Listener();
      ok.addActionListener(listener);
      cancel.addActionListener(listener);
      UIUtils.bindEscAndEnterToOkAndCancel(dialog.getRootPane(), ok, cancel);
      activate.addActionListener(listener);
      doNothing.addActionListener(listener);

      // Makes Activate and Do nothing mutually exclusive.
      ButtonGroup group = new ButtonGroup();
      group.add(activate);
      group.add(doNothing);

      // Three columns with the first growing; the middle row grows so the tree takes any extra
      // height.
      dialog.setLayout(new MigLayout("", "[grow][][]", "[][grow][]"));
      dialog.add(activate, "split 2");
      dialog.add(doNothing, "wrap");
      dialog.add(new JScrollPane(tree), "grow, spanx 3, wrap paragraph");
      dialog.add(ok, "tag ok");
      dialog.add(cancel, "tag cancel");
      dialog.pack();

      tree.setCellRenderer(new Renderer());
      tree.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent e) {
            // A double-click accepts the tree selection directly, bypassing OK; handleDoubleClick
            // ignores clicks that leave no child node selected.
            if (e.getClickCount() == 2)
               handleDoubleClick();
         }
      });
      tree.addTreeSelectionListener(new TreeSelectionListener() {
         @Override
         public void valueChanged(TreeSelectionEvent e) {
            // Any selection change re-evaluates whether OK may be pressed.
            updateEnabled();
         }
      });
   }
   
   private void handleDoubleClick() {
      ComponentChild selected = getSelectedInTree();
      if (selected != null) {
         this.selected = selected;
         // Hiding the modal dialog lets selectComponentChild return.
         dialog.setVisible(false);
      }
   }
   
   // Returns true if the user made a selection.
   public boolean selectComponentChild(ComponentChild oldSelected, 
                                       World world, 
                                       List<? extends ComponentChild> listOfData) 
   {
      initSelect(oldSelected, world, listOfData);
      dialog.setVisible(true);
      // Also true when "Do nothing" was chosen, since selected is then emptyData.
      return selected != null;
   }
   
   void initSelect(ComponentChild oldSelection, 
                   World world, 
                   List<? extends ComponentChild> listOfData) 
   {
      this.oldSelection = oldSelection;
      oldNode = null;
      this.listOfData = listOfData;
      compNodes.clear();
      objNodes.clear();
      root = new DefaultMutableTreeNode(world);
      // populateTree must run before the old-node check below, because it is what sets oldNode.
      populateTree();
      tree.setModel(new DefaultTreeModel(root));
      
      // A null old selection or one equal to emptyData starts in "Do nothing" mode with no tree
      // selection.
      if (oldSelection == null || oldSelection.equals(emptyData))
         doNothing.setSelected(true);
      else {
         activate.setSelected(true);
         // When the old selection is not among the listed children, nothing is preselected and OK
         // stays disabled until the user picks a child.
         if (oldNode != null) {
            TreePath path = new TreePath(oldNode.getPath());
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
         }
      } 
      updateEnabled();
      dialog.pack();
      dialog.setLocationRelativeTo(dialog.getParent());
      // Cleared last so a result from a previous run can never leak into this one.
      selected = null;
   }

   private void updateEnabled() {
      // Under "Do nothing" the tree is disabled but keeps its selection, so switching back to
      // Activate restores it.
      tree.setEnabled(activate.isSelected());
      if (activate.isSelected())
         ok.setEnabled(getSelectedInTree() != null);
      else
         ok.setEnabled(true);
   }

   private void populateTree() {
      // Matching uses equals, so an equal but distinct instance of the old selection is still
      // found; if several children match, the last one wins.
      for (ComponentChild child : listOfData) {
         DataTreeNode node = new DataTreeNode(child);
         DefaultMutableTreeNode compNode = getComponentNode(child.getComponent());
         compNode.add(node);
         if (child.equals(oldSelection))
            oldNode = node;
      }
      // Non-recursive, so only the object nodes are sorted; components and children keep the order
      // of listOfData.
      sort(root, false);
   }

   /**
    * The first request for a component creates its node and hangs it under its simulation object's
    * node, which is itself created on demand.
    */
   private DefaultMutableTreeNode getComponentNode(SimulationComponent component) {
      DefaultMutableTreeNode node = compNodes.get(component);
      if (node == null) {
         node = new DefaultMutableTreeNode(component);
         compNodes.put(component, node);
         DefaultMutableTreeNode objNode = getObjectNode(component.getSimulationObject());
         objNode.add(node);
      }
      return node;
   }

   private DefaultMutableTreeNode getObjectNode(SimulationObject object) {
      DefaultMutableTreeNode node = objNodes.get(object);
      if (node == null) {
         node = new DefaultMutableTreeNode(object);
         objNodes.put(object, node);
         root.add(node);
      }
      return node;
   }

   /**
    * Returns null when nothing is selected or when the selected node is the world, an object or a
    * component rather than a DataTreeNode.
    */
   private ComponentChild getSelectedInTree() {
      ComponentChild selected = null;
      TreePath selection = tree.getSelectionPath();
      if (selection != null) {
         Object last = selection.getLastPathComponent();
         if (last instanceof DataTreeNode)
            selected = ((DataTreeNode) last).child;
      }
      return selected;
   }
   
   public ComponentChild getSelected() {
      return selected;
   }
   
   class Listener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
         // The radio buttons only refresh enabling. With Activate and a non-child tree node
         // selected, selected stays null and OK leaves the dialog open. Cancel hides the dialog
         // with selected still null.
         if (e.getSource() == activate)
            updateEnabled();
         else if (e.getSource() == doNothing)
            updateEnabled();
         else if (e.getSource() == ok) {
            // Trigger empty event if selected.
            if (doNothing.isSelected())
               selected = emptyData;
            else if (tree.getSelectionCount() > 0)
               selected = getSelectedInTree();
            if (selected != null)
               dialog.setVisible(false);
         }
         else if (e.getSource() == cancel)
            dialog.setVisible(false);
      }
   }   

   /**
    * Its toString supplies both the label shown by the renderer and the key used by sort.
    */
   static class DataTreeNode extends DefaultMutableTreeNode {
      final ComponentChild child;
      
      public DataTreeNode(ComponentChild child) {
         super(child);
         this.child = child;
      }
      
      @Override
      public String toString() {
         return child.getDisplayName();
      }
   }
   
   static class Renderer extends DefaultTreeCellRenderer {
      @Override
      public Component getTreeCellRendererComponent(JTree tree, 
                                                    Object value, 
                                                    boolean sel, 
                                                    boolean expanded, 
                                                    boolean leaf, 
                                                    int row, 
                                                    boolean hasFocus) 
      {
         super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
         // Children use their own icon. World, object and component nodes get an icon looked up by
         // their user object's class.
         if (value instanceof DataTreeNode)
            setIcon(((DataTreeNode) value).child.getIcon());
         else if (value instanceof DefaultMutableTreeNode)
            setIcon(IconFactory.getIcon(((DefaultMutableTreeNode) value).getUserObject().getClass()));
         return this;
      }
   }
   
   /**
    * Leaves are returned untouched. Otherwise the children are copied, ordered case-insensitively
    * by toString, then re-added in that order. For example "b", "A", "C" becomes "A", "b", "C".
    * Collections.sort is stable, so equal names keep their previous order.
    */
   private void sort(DefaultMutableTreeNode node, boolean recursive) {
      if (node.isLeaf())
         return;
      else {
         List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>(); 
         for (int i = 0; i < node.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
            nodes.add(child);
            if (recursive)
               sort(child, recursive);
         }
         Collections.sort(nodes, new Comparator<DefaultMutableTreeNode>() {
            public int compare(DefaultMutableTreeNode o1, DefaultMutableTreeNode o2) {
               return o1.toString().compareToIgnoreCase(o2.toString());
            }});
         node.removeAllChildren();
         for (DefaultMutableTreeNode child : nodes)
            node.add(child);
      }
   }
   
}
